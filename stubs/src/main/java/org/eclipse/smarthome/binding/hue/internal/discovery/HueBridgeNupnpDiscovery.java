package org.eclipse.smarthome.binding.hue.internal.discovery;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.binding.hue.HueBindingConstants;
import org.eclipse.smarthome.binding.hue.internal.HueBridge;
import org.eclipse.smarthome.binding.hue.internal.exceptions.ApiException;
import org.eclipse.smarthome.config.discovery.DiscoveryResultBuilder;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.vertx.core.json.JsonArray;

/**
 * Stand-in for the Hue binding's N-UPnP discovery: asks the N-UPnP service (the system property
 * <code>hue.nupnp.url</code>, by default Philips' service) for the bridges of this network,
 * <code>[{"id":..,"internalipaddress":..}]</code>, and reports each one that answers with its config, its
 * serial number being its MAC address without colons (as {@code HmESHBridge.addGateway} has it).
 */
public class HueBridgeNupnpDiscovery extends DiscoveryService {

	private Logger logger = LoggerFactory.getLogger(HueBridgeNupnpDiscovery.class);

	public HueBridgeNupnpDiscovery() {
		super(HueBindingConstants.BINDING_ID);
	}

	@Override
	public void startScan() {
		String url = System.getProperty("hue.nupnp.url", "https://www.meethue.com/api/nupnp");
		JsonArray bridges;
		try {
			bridges = new JsonArray(HueBridge.request("GET", url, null));
		} catch (IOException e) {
			logger.warn("N-UPnP service {}: {}", url, e.toString());
			return;
		}
		for (int i = 0; i < bridges.size(); i++) {
			String ip = bridges.getJsonObject(i).getString("internalipaddress");
			try {
				String serial = new HueBridge(ip).getConfig().getMACAddress().replaceAll(":", "");
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("ipAddress", ip);
				properties.put("serialNumber", serial);
				thingDiscovered(DiscoveryResultBuilder.create(new ThingUID(HueBindingConstants.THING_TYPE_BRIDGE, serial))
						.withLabel("Philips hue (" + ip + ")").withProperties(properties).build());
			} catch (IOException | ApiException e) {
				logger.warn("Hue bridge {} does not answer: {}", ip, e.toString());
			}
		}
	}
}
