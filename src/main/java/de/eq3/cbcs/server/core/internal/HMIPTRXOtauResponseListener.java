package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.eventbus.EventBus;
import io.vertx.core.json.JsonObject;

/**
 * Listens for the low-level MAC messages of live firmware updates and publishes each, as hex "data", to
 * firmware.live.update.ll.mac.notification.&lt;access point id&gt;, where the update handler of that access point listens.
 */
public class HMIPTRXOtauResponseListener implements ILowLevelMacRxEventListener {
	private final EventBus eventBus;

	public HMIPTRXOtauResponseListener(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void lowLevelMacRxEvent(String accessPointId, byte[] data) {
		// publish: every listener of that access point's address gets it, and with none it is
		// lost. Hex puts the bytes into JSON as a string.
		eventBus.publish("firmware.live.update.ll.mac.notification." + accessPointId,
				new JsonObject().put("data", ByteArrayUtils.getHexString(data)));
	}
}
