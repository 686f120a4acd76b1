/*
 * Keeps the last inbound timestamp of each access point in shared local maps and periodically
 * pings, then terminates, access points that have gone quiet. Messages on the watchdog put and
 * event addresses record a timestamp and clear the ping flag. The delete address drops one entry
 * and its communication adapter, and delete.all stops the timer and terminates every connection.
 * Each timer run sorts a copy of the timestamps newest first. An overdue access point is pinged on
 * one run and terminated on a later run unless a fresh timestamp has cleared its ping flag in
 * between.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.service;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

@WaitForCondition("persistent.data.loaded")
public class AccessPointWatchdog extends AbstractVerticle
{
	/**
	 * static logger instance for any Access Point activity
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointWatchdog.class);
	
	/** local timer ID as reference for stopping the timer **/
	private long periodicWatchTimerId;
	/**
	 * Read once in start, with a fixed default; its bytes go into every PING payload built by
	 * periodicAliveWatch.
	 */
	private String sgtinCrrfd;
	private byte[] sgtinCrrfdBytes;
	
	
	@Override
	public void start()
	{		
		sgtinCrrfd = ServiceProperties.get("Crrfd.SGTIN", "3014F711A000050000000000");
		sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);
		
		EventBus eventBus = vertx.eventBus();
		
		// base data maps
		final LocalMap<String, Long> accessPointIdToTimestamp = vertx.sharedData().getLocalMap("access.points.connected.handlerid.lastin");
		// Per-SGTIN flag: false after each inbound timestamp, true once a PING has been sent; true
		// on an overdue check leads to termination.
		final LocalMap<String, Boolean> accessPointPinged = vertx.sharedData().getLocalMap("access.points.connected.pinged");
		final LocalMap<String, ICommunicationAdapter> commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
		
				
		/** Logic **/
		Handler<Message<JsonObject>> updateTimestamp = new Handler<Message<JsonObject>>() 
		{			
			@Override
			public void handle(Message<JsonObject> jsonMsg) 
			{
				String sgtin = jsonMsg.body().getString("AccessPointId");
				// getLong yields a Long that is unboxed here, so a message without "Timestamp"
				// throws a NullPointerException; values are compared with
				// System.currentTimeMillis, so senders must use epoch milliseconds.
				long timestamp = jsonMsg.body().getLong("Timestamp");
				
				if(accessPointIdToTimestamp.get(sgtin) != null)
				{
					accessPointIdToTimestamp.replace(sgtin, timestamp);			
				}
				else
				{
					accessPointIdToTimestamp.put(sgtin, timestamp);
				}
				
				// Resetting to false means the next overdue check sends a fresh PING rather than
				// terminating the connection.
				if(accessPointPinged.get(sgtin) != null)
				{
					accessPointPinged.replace(sgtin, Boolean.FALSE);			
				}
				else
				{
					accessPointPinged.put(sgtin, Boolean.FALSE);
				}
			}
		};
		
		Handler<Message<JsonObject>> deleteHandlerId = new Handler<Message<JsonObject>>() 
		{			
			@Override
			public void handle(Message<JsonObject> message) 
			{
				String sgtin = message.body().getString("AccessPointId");
				// The lookup delete is only forwarded for access points the watchdog knows, while
				// the communication adapter is removed in either case.
				if(accessPointIdToTimestamp.get(sgtin) != null)
				{
					// trigger deletion at persistent WebSocket lookup data 
					JsonObject jsonMsg = new JsonObject();
					jsonMsg.put("AccessPointId", sgtin);
					eventBus.send("access.point.lookup.delete", jsonMsg);
					
					accessPointIdToTimestamp.remove(sgtin);
					logger.trace("AP {}: removed Access Point from Watchdog", sgtin);
				}
				
				// delete communication adapter at local shared data
				if(commAdapterMap.get(sgtin) != null)
				{
					commAdapterMap.remove(sgtin);
				}
			}
		};
		
		
		Handler<Message<JsonObject>> shutdownAllAccessPointConnections = new Handler<Message<JsonObject>>() 
		{			
			@Override
			public void handle(Message<JsonObject> message) 
			{
				logger.info("SYSTEM: closing all active Access Point connections in preparation of server shutdown");
				// Cancelling first stops further periodic checks from pinging or terminating
				// entries while they are being torn down here.
				vertx.cancelTimer(periodicWatchTimerId);
				logger.info("SYSTEM: stopped periodic Access Point Watchdog");
				
				Iterator<String> walker = accessPointIdToTimestamp.keySet().iterator();
				while(walker.hasNext()) 
				{	
					String sgtin = walker.next();
					accessPointIdToTimestamp.remove(sgtin);
															
					JsonObject lookupDeleteMsg = new JsonObject();
					lookupDeleteMsg.put("AccessPointId", sgtin);
					eventBus.send("access.point.lookup.delete", lookupDeleteMsg);
					
					LocalMap<String, String> sgtinToHandlerId = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");
					String handlerId = sgtinToHandlerId.get(sgtin);
					
					JsonObject terminateConnectionMsg = new JsonObject();
					terminateConnectionMsg.put("AccessPointId", sgtin);
					terminateConnectionMsg.put("connectionTerminateEventOrigin", "connectionTerminateReasonServerShutdown");
					// Published rather than sent, so every consumer of the terminate address
					// receives it, with the shutdown reason attached.
					eventBus.publish("access.point.connection.terminate", terminateConnectionMsg);						
				}
			}
		};
		
		eventBus.consumer("access.point.watchdog.put", updateTimestamp);
		
		eventBus.consumer("access.point.watchdog.event", updateTimestamp);
		
		eventBus.consumer("access.point.watchdog.delete", deleteHandlerId);
		
		eventBus.consumer("access.point.watchdog.delete.all", shutdownAllAccessPointConnections);
		
		
		// start periodic timer
		int idleTimeoutSeconds = 600;
		// The check interval defaults to 600 seconds; a numeric "Watchdog.Interval" such as "30"
		// gives a 30000 ms period, and a non-numeric value keeps 600. This sets how often checks
		// run, not how old a timestamp may get.
		if(ServiceProperties.get("Watchdog.Interval") != null)
		{
			try
			{
				int watchdogInterval = Integer.parseInt(ServiceProperties.get("Watchdog.Interval"));
				if(idleTimeoutSeconds != watchdogInterval)
					idleTimeoutSeconds = watchdogInterval;
			}
			catch(NumberFormatException nfe)
			{ /** no action, use default value as defined before  **/ }
		}
		// The returned id is kept so the delete.all handler can cancel this timer.
		periodicWatchTimerId = vertx.setPeriodic(idleTimeoutSeconds * 1000, new Handler<Long>() 
		{
			@Override
			public void handle(Long timerID)
			{
				periodicAliveWatch(accessPointIdToTimestamp, eventBus);						
			}
		});
		
	}
		
	/**
	 * Copies the shared timestamps into a plain map, orders them newest first and decides per
	 * entry whether to ping or terminate, using the shared ping flags as state between runs.
	 */
	public void periodicAliveWatch(LocalMap<String, Long> accessPointIdToTimestamp, EventBus eventBus)
	{
		logger.info("SYSTEM: Access Point Watchdog running periodic connection check...");
		
		Map<String, Long> sortableAccessPointIdToTimestampMap = new ConcurrentHashMap<String, Long>();
		for(String key : accessPointIdToTimestamp.keySet())
		{
		    sortableAccessPointIdToTimestampMap.put(key, accessPointIdToTimestamp.get(key));
		}
		
		Iterator<Entry<String, Long>> walker = entriesSortedByValuesDescending(sortableAccessPointIdToTimestampMap).iterator();
		while(walker.hasNext()) 
		{	
			Entry<String, Long> entry = walker.next();
			
			// kill idle connections and ping a casually idle connection immediately without killing the connection
			long currentTime = System.currentTimeMillis();
			// With the default keep-alive of 15 s the limit is 15000 ms; a timestamp 20000 ms old
			// is overdue. The property is read for each entry, so a changed value applies on the
			// next run.
			if((currentTime - entry.getValue()) > ServiceProperties.getInt("AccessPoint.Keep.Alive.Timeout.Seconds", 15) * 1000L)
			{
				String sgtin = entry.getKey();
				
				LocalMap<String, Boolean> accessPointPinged = vertx.sharedData().getLocalMap("access.points.connected.pinged");
				// Overdue access points with no ping flag are skipped entirely.
				if(accessPointPinged.get(sgtin) != null)
				{
					boolean pingState = accessPointPinged.get(sgtin);
					// Boolean.FALSE is unboxed against the primitive, so this compares values, not
					// references.
					if(pingState == Boolean.FALSE)
					{
						logger.trace("AP {}: sending PING request to Access Point", sgtin);													
						// send PING request to Access Point
						if(sgtin != null)
						{
							JsonObject pingRequest = new JsonObject();
							pingRequest.put("AccessPointId", sgtin);
							pingRequest.put("FrameData", AccessPointFrameFactory.createPINGPayload(sgtin, sgtinCrrfdBytes));
							pingRequest.put("DirectCommand", "PingAccessPoint");
							eventBus.send("access.point.outgoing", pingRequest);
						}
						// Set after sending, so the next overdue run terminates unless a new
						// timestamp resets the flag first. With a 600 s interval, an access point
						// that stays silent is pinged on one run and terminated about 600 s later.
						accessPointPinged.replace(sgtin, Boolean.TRUE);
					}
					else if(pingState == Boolean.TRUE)
					{
						// continue with Access Point kill
						if(accessPointIdToTimestamp.get(sgtin) != null)
						{
							// trigger deletion at persistent WebSocket lookup data 
							JsonObject lookupDeleteMsg = new JsonObject();
							lookupDeleteMsg.put("AccessPointId", sgtin);
							// WebSocketManager's lookup delete handler removes this SGTIN's ping
							// flag when it finds a lookup entry, so later runs skip it at the null
							// check although its timestamp entry stays.
							eventBus.send("access.point.lookup.delete", lookupDeleteMsg);
							
							// terminate Access Point websocket connection
							JsonObject terminateConnectionMsg = new JsonObject();
							terminateConnectionMsg.put("AccessPointId", sgtin);
							terminateConnectionMsg.put("connectionTerminateEventOrigin", "connectionTerminateReasonWatchdogIdle");
							eventBus.publish("access.point.connection.terminate", terminateConnectionMsg);						
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Sorts a copy of the entries by value with the comparison reversed; for example {a=100,
	 * b=300} yields b then a. A null value would throw during compareTo.
	 */
	static <K,V extends Comparable<? super V>> 
    List<Entry<K, V>> entriesSortedByValuesDescending(Map<K,V> map) 
	{
        List<Entry<K,V>> sortedEntries = new ArrayList<Entry<K,V>>(map.entrySet());
        Collections.sort(sortedEntries, new Comparator<Entry<K,V>>() 
        {
            @Override
            public int compare(Entry<K,V> e1, Entry<K,V> e2) 
            {
                return e2.getValue().compareTo(e1.getValue());
            }
        });
        return sortedEntries;
    }
	
	/**
	 * Returns a precise number of all active websocket connections to Access Points
	 * @return int
	 */
	public int getActiveConnections() 
	{
		// Counts every access point with a recorded timestamp, including ones already pinged and
		// awaiting termination.
		LocalMap<String, Long> accessPointIdToTimestamp = vertx.sharedData().getLocalMap("access.points.connected.handlerid.lastin");
		return accessPointIdToTimestamp.size();
	}
	
	
}
