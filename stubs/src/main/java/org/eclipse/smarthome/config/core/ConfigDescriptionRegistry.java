package org.eclipse.smarthome.config.core;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Eclipse SmartHome's ConfigDescriptionRegistry: asks its providers.
 */
public class ConfigDescriptionRegistry {

	private final List<ConfigDescriptionProvider> providers = new CopyOnWriteArrayList<ConfigDescriptionProvider>();

	public void addConfigDescriptionProvider(ConfigDescriptionProvider provider) {
		providers.add(provider);
	}

	/** The parameters described under the URI; none for a null or unknown URI. */
	public List<ConfigDescriptionParameter> getConfigDescription(URI uri) {
		if (uri != null) {
			for (ConfigDescriptionProvider provider : providers) {
				List<ConfigDescriptionParameter> parameters = provider.getConfigDescription(uri);
				if (parameters != null) {
					return parameters;
				}
			}
		}
		// Empty, where the real registry returns null.
		return Collections.emptyList();
	}
}
