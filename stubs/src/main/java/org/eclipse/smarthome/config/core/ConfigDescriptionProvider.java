package org.eclipse.smarthome.config.core;

import java.net.URI;
import java.util.List;

/**
 * Stand-in for Eclipse SmartHome's ConfigDescriptionProvider: the parameters of a config description.
 */
public interface ConfigDescriptionProvider {

	/** The parameters described under the URI, or null if this provider does not know it. */
	List<ConfigDescriptionParameter> getConfigDescription(URI uri);
}
