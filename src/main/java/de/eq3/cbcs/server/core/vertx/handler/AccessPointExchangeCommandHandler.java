package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem.BlackListReason;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Starts an access point exchange (ACCESS_POINT_EXCHANGE of backend.command.hmip): the network key and the devices of
 * the old access point move to the new one, carried out by a {@link GetEncryptedNetworkkeyResponseHandler}.
 * <p>
 * An old access point that is unknown or not connected, or an unknown new one, gets
 * RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED at once. Else both are blacklisted (ACCESS_POINT_EXCHANGE) until the handler
 * ends the exchange, at the latest for {@link #BLACKLIST_TIMEOUT}. With KeyServer.Mode LOCAL the network key is this
 * server's own and only the devices move; in the key server modes the old access point's coprocessor hands over its
 * network key (HomeMaticIPTRXRemoteCommAdapter.ADDRESS_GET_ENCRYPTED_NETWORK_KEY) for the key server to re-encrypt
 * it for the new one. A coprocessor that refuses or does not answer counts as a key server that refuses.
 */
public final class AccessPointExchangeCommandHandler {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointExchangeCommandHandler.class);

	/** milliseconds */
	private static final long BLACKLIST_TIMEOUT = 60000;

	/**
	 * Only static use.
	 */
	private AccessPointExchangeCommandHandler() {
	}

	/**
	 * Never replies directly. A rejection is published on backend.notification.hmip, and every
	 * other outcome is left to the GetEncryptedNetworkkeyResponseHandler.
	 */
	public static void handle(final Vertx vertx, final AccessPointExchangeCommandDTO command) {
		final String oldId = command.getAccessPointId();
		final String newId = command.getNewAccessPointId();
		final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.accesspoints");
		final ShareableHMIPAccessPoint oldAccessPoint = accessPoints.get(oldId);
		final ShareableHMIPAccessPoint newAccessPoint = accessPoints.get(newId);
		// Only the old access point has to be connected, in LOCAL mode too. The new one only has
		// to be known.
		if (oldAccessPoint == null || !oldAccessPoint.isConnected() || newAccessPoint == null) {
			logger.warn("AP {}: exchange for {} rejected, an access point is unknown or the old one not connected", oldId, newId);
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointExchangeNotificationDTO(oldId, command.getCallerId(),
					command.getRequestId(), BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, newId).toJson());
			return;
		}
		final LocalMap<String, ShareableAccessPointBlackListItem> blackList = vertx.sharedData()
				.getLocalMap("server.hmip.core.access.point.blacklist");
		// The timer is set first so that its id can go into the blacklist item. When it fires it
		// removes both ids, whatever item they hold by then.
		final long timerId = vertx.setTimer(BLACKLIST_TIMEOUT, timeout -> {
			blackList.remove(oldId);
			blackList.remove(newId);
		});
		// One item serves both ids, so both share the same reason and timer.
		final ShareableAccessPointBlackListItem item = new ShareableAccessPointBlackListItem(BlackListReason.ACCESS_POINT_EXCHANGE, timerId);
		// Both ids are blacklisted before any key work starts.
		blackList.put(oldId, item);
		blackList.put(newId, item);

		final GetEncryptedNetworkkeyResponseHandler exchange = new GetEncryptedNetworkkeyResponseHandler(vertx, oldAccessPoint,
				newAccessPoint, command.getCallerId(), command.getRequestId());
		logger.info("AP {}: exchange for {} started", oldId, newId);
		// Without the property the mode is KEYSERVER. Only exactly "LOCAL" (case-sensitive) skips
		// the coprocessor.
		if (ServiceProperties.get("KeyServer.Mode", "KEYSERVER").equals("LOCAL")) {
			// LOCAL mode: no network key is requested and only the devices move.
			exchange.handleNetworkKeyExchange(false);
			return;
		}
		// The old access point's coprocessor is asked; the new access point's id goes along as
		// SGTIN bytes.
		final JsonObject request = new JsonObject().put("AccessPointId", oldId).put("SGTIN", ByteArrayUtils.getBytes(newId));
		vertx.eventBus().<JsonObject>send(HomeMaticIPTRXRemoteCommAdapter.ADDRESS_GET_ENCRYPTED_NETWORK_KEY, request, reply -> {
			if (reply.succeeded()) {
				// A reply that arrived is passed on whole; the handler decides whether it is a
				// refusal.
				exchange.handle(reply);
			} else {
				logger.warn("AP {}: no network key from the coprocessor: {}", oldId, reply.cause().getMessage());
				// An empty reply with no request stands for a refusal, the same as an unanswered
				// key server request.
				exchange.update(null, new KeyServerReplyAndInclusionDataContainer(new JsonObject(), null));
			}
		});
	}
}
