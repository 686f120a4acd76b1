package de.eq3.eshlight.runtime;

import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.config.discovery.DiscoveryResult;
import org.eclipse.smarthome.core.thing.internal.ThingRegistryImpl;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;

/**
 * The inbox that approves every result it keeps: each thing found becomes a thing in the registry.
 */
public class AllwaysApproveInBox extends AbstractInBox {

	public AllwaysApproveInBox(ThingTypeRegistry thingTypeRegistry, ThingRegistryImpl thingRegistry,
			ConfigDescriptionRegistry configDescriptionRegistry) {
		super(thingTypeRegistry, thingRegistry, configDescriptionRegistry);
	}

	@Override
	public synchronized boolean add(DiscoveryResult result) {
		// Only kept results are approved, so an existing thing is never created twice.
		if (!super.add(result)) {
			return false;
		}
		// Runs under the same lock, so no other add can come between keeping and approving.
		approve(result.getThingUID());
		return true;
	}
}
