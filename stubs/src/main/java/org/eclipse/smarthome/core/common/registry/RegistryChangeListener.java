package org.eclipse.smarthome.core.common.registry;

/**
 * Stand-in for Eclipse SmartHome's RegistryChangeListener (the one change the inbox follows).
 */
public interface RegistryChangeListener<E> {

	void added(E element);
}
