package de.eq3.eshlight.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.ConfigDescriptionProvider;

/**
 * {@link SimpleXMLConfigurationDescriptionProvider} provides the config descriptions of the lightify and hue
 * thing types, read from the resource <code>/eshlight/config-descriptions.txt</code>: one a line, the URI
 * and then its parameters, <code>name*</code> for a required one, <code>name=value</code> for one with a
 * decimal default.
 */
public class SimpleXMLConfigurationDescriptionProvider implements ConfigDescriptionProvider {

	private final Map<URI, List<ConfigDescriptionParameter>> descriptions = new HashMap<URI, List<ConfigDescriptionParameter>>();

	public SimpleXMLConfigurationDescriptionProvider() {
		// Read once, when the provider is built.
		for (String[] line : readLines("/eshlight/config-descriptions.txt")) {
			List<ConfigDescriptionParameter> parameters = new ArrayList<ConfigDescriptionParameter>();
			for (int i = 1; i < line.length; i++) {
				// "SOFTONOFF=0.5" gives SOFTONOFF with the default "0.5". "uRL*" gives a required
				// uRL with no default. Anything after a second '=' is ignored.
				String[] nameAndDefault = line[i].split("=");
				String name = nameAndDefault[0];
				boolean required = name.endsWith("*");
				parameters.add(new ConfigDescriptionParameter(required ? name.substring(0, name.length() - 1) : name,
						required, nameAndDefault.length > 1 ? nameAndDefault[1] : null));
			}
			// A later line with the same URI replaces the earlier one.
			descriptions.put(URI.create(line[0]), parameters);
		}
	}

	@Override
	public List<ConfigDescriptionParameter> getConfigDescription(URI uri) {
		// Null for a URI not in the resource.
		return descriptions.get(uri);
	}

	/** The lines of a resource but blank ones and comments (#), each split at blanks. */
	static List<String[]> readLines(String resource) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				SimpleXMLConfigurationDescriptionProvider.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			// Each line is trimmed before the checks, so an indented '#' still marks a comment. A
			// '#' after the first field is kept as text.
			return reader.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#"))
					.map(line -> line.split("\\s+")).collect(Collectors.toList());
		} catch (IOException e) {
			// Unchecked, so a read failure breaks the constructor.
			throw new UncheckedIOException(e);
		}
	}
}
