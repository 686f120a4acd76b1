package org.osgi.util.tracker;

/**
 * Stand-in for the ServiceTrackerCustomizer of the eshlight runtime's service registry
 * ({@link org.osgi.framework.ServiceRegistry}): told of each service.
 */
public interface ServiceTrackerCustomizer {

	/**
	 * The OSGi method takes a ServiceReference and returns the tracked object.
	 */
	void addingService(Object service);
}
