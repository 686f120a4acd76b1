/*
 * Maintains the two-way lookup between access point SGTINs and WebSocket handler ids, plus
 * per-connection data in shared local maps, driven by four event bus addresses. The put address
 * registers a pairing, and the first handler id for an SGTIN wins. The delete address removes the
 * pairing and all data keyed by SGTIN or handler id, marks the shared access point disconnected,
 * requests a persistence save and publishes a disconnect notification. The two get addresses
 * answer lookups in either direction and reply only when a match exists. With JMX_ENABLED, the
 * connection count is sent to the metrics address at start and after each successful put or
 * delete.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.service;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

@WaitForCondition("persistent.data.loaded")
public class WebSocketManager extends AbstractVerticle
{
	/**
	 * instance logger for any Access Point activity
	 */
	private IEQ3Logger logger;

	/**
	 * Each instance gets a logger for its runtime class.
	 */
	public WebSocketManager()
	{
		this.logger = EQ3LoggerFactory.getLogger(getClass());
	}
	
	@Override
	public void start() 
	{
		EventBus eventBus = vertx.eventBus();
		
		// all maps for WebSocket connections data areas
		final LocalMap<String, String> sgtinToHandlerId = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");
		final LocalMap<String, String> sgtinToHardwareVersion = vertx.sharedData().getLocalMap("access.points.connected.sgtin.hardware.version");
		final LocalMap<String, String> sgtinToFirmwareVersion = vertx.sharedData().getLocalMap("access.points.connected.sgtin.firmware.version");
		final LocalMap<String, String> handlerIdToSGTIN = vertx.sharedData().getLocalMap("access.points.connected.handlerid.sgtin");
		// Keys and security counters are keyed by handler id; this class only removes them, on
		// delete.
		final LocalMap<String, byte[]> handlerIdToWSKey = vertx.sharedData().getLocalMap("access.points.connected.handlerid.wskey");
		final LocalMap<String, byte[]> handlerIdToOTKey = vertx.sharedData().getLocalMap("access.points.connected.handlerid.otkey");
		final LocalMap<String, Integer> handlerIdToSecCounterInb = vertx.sharedData().getLocalMap("access.points.connected.handlerid.sec.count.inbound");
		final LocalMap<String, Integer> handlerIdToSecCounterOut = vertx.sharedData().getLocalMap("access.points.connected.handlerid.sec.count.outbound");
		
		// map for confirmed Access Point connections
		final LocalMap<String, Long> confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");
		// Shared with AccessPointWatchdog; clearing an SGTIN here makes the watchdog skip it on
		// later checks.
		final LocalMap<String, Boolean> accessPointPinged = vertx.sharedData().getLocalMap("access.points.connected.pinged");
		final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
						
		/** Logic **/
		if(ServiceProperties.getBool("JMX_ENABLED", false))
		{
			// set initial stats
			JsonObject accessPointConnMetrics = new JsonObject();
			// Publishes an initial count of zero so the gauge starts from a known value.
			accessPointConnMetrics.put("action", "set");
			accessPointConnMetrics.put("name", "access point connections");
			accessPointConnMetrics.put("n", 0);
			eventBus.send("cbcs.cloud.metrics", accessPointConnMetrics);
		}
		
		Handler<Message<JsonObject>> createWebSocketReferences = new Handler<Message<JsonObject>>() 
		{			
			@Override
			public void handle(Message<JsonObject> jsonMsg) 
			{				
				String sgtin = jsonMsg.body().getString("SGTIN");
				String handlerId = jsonMsg.body().getString("WebSocketHandlerId");
				// An SGTIN already in the lookup is ignored, so a second connection with another
				// handler id leaves the old pairing in place until a delete arrives. Hardware and
				// firmware versions are set to fixed strings.
				if(sgtinToHandlerId.get(sgtin) == null)
				{
					sgtinToHandlerId.put(sgtin, handlerId);
					sgtinToHardwareVersion.put(sgtin, "hw_version0.1");
					sgtinToFirmwareVersion.put(sgtin, "fw_version0.1");
					handlerIdToSGTIN.put(handlerId, sgtin);
					if(logger.isTraceEnabled())
						logger.trace("SYSTEM: Access Point (SGTIN " + sgtin + ")" + " was put to Lookup with handlerId " + handlerId);
					
					if(ServiceProperties.getBool("JMX_ENABLED", false))
					{
						JsonObject accessPointConnMetrics = new JsonObject();
						accessPointConnMetrics.put("action", "set");
						accessPointConnMetrics.put("name", "access point connections");
						// Reports the number of SGTINs now in the lookup.
						accessPointConnMetrics.put("n", sgtinToHandlerId.size());
						eventBus.send("cbcs.cloud.metrics", accessPointConnMetrics);
					}
				}												
			}
		};
		
		Handler<Message<JsonObject>> deleteWebSocketReferences = new Handler<Message<JsonObject>>() 
		{			
			@Override
			public void handle(Message<JsonObject> jsonMsg) 
			{				
				String sgtin = jsonMsg.body().getString("AccessPointId");
				if(sgtinToHandlerId.get(sgtin) != null)
				{
					String handlerId = sgtinToHandlerId.get(sgtin);
					// Removal needs both directions present; if the reverse entry is missing,
					// nothing is removed and no save or notification is sent.
					if(handlerIdToSGTIN.get(handlerId) != null)
					{
						// removeIfPresent only removes when the key still maps to the given value,
						// so a pairing changed in the meantime is left intact.
						sgtinToHandlerId.removeIfPresent(sgtin, handlerId);
						handlerIdToSGTIN.removeIfPresent(handlerId, sgtin);
						sgtinToHardwareVersion.remove(sgtin);
						sgtinToFirmwareVersion.remove(sgtin);
						confirmedAccessPoints.remove(sgtin);
						accessPointPinged.remove(sgtin);
						
						// destroy data if active Access Point connection exists
						handlerIdToSecCounterInb.remove(handlerId);
						handlerIdToSecCounterOut.remove(handlerId);
						handlerIdToWSKey.remove(handlerId);
						handlerIdToOTKey.remove(handlerId);
						
						if(logger.isTraceEnabled())
							logger.trace("AP {}: removed references for Access Point with handlerId {} from Lookup and Watchdog", sgtin, handlerId);
												
						// adjust "connection" information of the shared Access Point object
						ShareableHMIPAccessPoint accessPointObject = accessPointMap.get(sgtin);
						if(accessPointObject != null)
						{	
							accessPointObject.setConnected(false);
						}
						
						// save access point state to persistence
						PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, sgtin);
						eventBus.send("persistence.hmip", saveCommandDTO.toJson());
						
						// send Access Point disconnected notification
						AccessPointNotificationDTO notification = new AccessPointNotificationDTO(sgtin, "remoteAdapter", -1, BackendNotificationType.ACCESS_POINT_DISCONNECTED);
						// Published so every subscriber to the notification address sees the
						// disconnect.
						eventBus.publish("backend.notification.hmip", notification.toJson());
						
						if(ServiceProperties.getBool("JMX_ENABLED", false))
						{
							JsonObject accessPointConnMetrics = new JsonObject();
							accessPointConnMetrics.put("action", "set");
							accessPointConnMetrics.put("name", "access point connections");
							accessPointConnMetrics.put("n", sgtinToHandlerId.size());
							eventBus.send("cbcs.cloud.metrics", accessPointConnMetrics);
						}
					}	
				}
				else
				{
					if(logger.isTraceEnabled())
						logger.trace("SYSTEM: found no Access Point with ID {} within Lookup", sgtin);
				}
			}
		};
		
		Handler<Message<JsonObject>> getWebSocketHandlerIdFromLookup = new Handler<Message<JsonObject>>() 
		{			
			@Override
			public void handle(Message<JsonObject> jsonMsg) 
			{
				String sgtin = jsonMsg.body().getString("SGTIN");
				
				if(sgtinToHandlerId.get(sgtin) != null)
				{
					JsonObject response = new JsonObject();
					response.put("WebSocketHandlerId", sgtinToHandlerId.get(sgtin));
					// Unknown SGTINs get no reply, so a requester waiting for one sees its request
					// time out.
					jsonMsg.reply(response);					
				}					
			}
		};
		
		Handler<Message<JsonObject>> getSGTINFromLookup = new Handler<Message<JsonObject>>() 
		{			
			@Override
			public void handle(Message<JsonObject> jsonMsg) 
			{
				String handlerId = jsonMsg.body().getString("WebSocketHandlerId");
				String SGTIN = null;
				if(handlerIdToSGTIN.get(handlerId) != null)
				{	
					SGTIN = handlerIdToSGTIN.get(handlerId);
				}
				// Logs "none" when the handler id has no SGTIN; no reply follows in that case.
				logger.trace("SYSTEM: SGTIN lookup for handlerId {} found {}", handlerId, (SGTIN != null) ? SGTIN : "none");
				if(SGTIN != null)
				{
					JsonObject response = new JsonObject();
					response.put("SGTIN", SGTIN);
					jsonMsg.reply(response);					
				}					
			}
		};
				
		eventBus.consumer("access.point.lookup.put", createWebSocketReferences);
		
		// AccessPointWatchdog sends to this address when it drops or terminates an access point.
		eventBus.consumer("access.point.lookup.delete", deleteWebSocketReferences);
		
		eventBus.consumer("access.point.lookup.get.by.sgtin", getWebSocketHandlerIdFromLookup);
		
		eventBus.consumer("access.point.lookup.get.by.wsid", getSGTINFromLookup);
	}
	
	
}
