/*
 * Keeps one connection to a Lightify gateway and polls it. Each poll connects if needed, lists the
 * lights, hands each listed light to its thing's handler, then marks the gateway online. Any
 * IOException marks the gateway offline and drops the connection, so the next poll reconnects.
 */
package de.eq3.esh.binding.lightify.internal.handler;

import de.eq3.esh.binding.lightify.LightifyBindingConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.BaseBridgeHandler;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.m7n.lightify.Connection;
import se.m7n.lightify.Light;

/**
 * The handler of a Lightify gateway (its address in the property <code>uRL</code>): connects, lists the
 * lights every two seconds and gives each light that has a thing its state.
 */
public class LightifyBridgeHandler extends BaseBridgeHandler {

	private Logger logger = LoggerFactory.getLogger(LightifyBridgeHandler.class);

	/**
	 * Volatile so that readers outside the polling code, such as
	 * LightifyLightHandler.handleCommand, see the latest connection or null.
	 */
	private volatile Connection connection;

	public LightifyBridgeHandler(Thing thing) {
		super(thing);
	}

	/** The connection to the gateway, or null while there is none. */
	Connection getConnection() {
		return connection;
	}

	@Override
	public void initialize() {
		// Connecting is left to poll, so a gateway that cannot be reached only shows up as OFFLINE
		// there.
		startPolling(2);
	}

	@Override
	public void dispose() {
		super.dispose();
		disconnect();
	}

	@Override
	protected void poll(boolean scan) {
		try {
			if (connection == null) {
				connection = new Connection(InetAddress.getByName(new URL(thing.getProperties().get("uRL")).getHost()));
			}
			for (Light light : connection.getLights()) {
				ThingTypeUID thingTypeUID = new ThingTypeUID(LightifyBindingConstants.BINDING_ID,
						String.format("0x%04X", light.getType()));
				BaseThingHandler handler = lightListed(new ThingUID(thingTypeUID, thing.getUID(), light.getAddress()),
						light.getName(), new HashMap<String, Object>(), scan);
				// A null handler is skipped. The cast relies on the factory giving every
				// non-bridge lightify thing a LightifyLightHandler.
				if (handler != null) {
					((LightifyLightHandler) handler).update(light);
				}
			}
			updateStatus(ThingStatus.ONLINE);
		} catch (IOException e) {
			logger.warn("Lightify gateway {}: {}", thing.getUID(), e.toString());
			updateStatus(ThingStatus.OFFLINE);
			// Clearing the connection makes the next poll open a fresh one instead of reusing a
			// broken one.
			disconnect();
		}
	}

	private void disconnect() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
			logger.debug("close: {}", e.toString());
		}
		// Cleared even when close fails, so a failed connection is never handed out by
		// getConnection again.
		connection = null;
	}
}
