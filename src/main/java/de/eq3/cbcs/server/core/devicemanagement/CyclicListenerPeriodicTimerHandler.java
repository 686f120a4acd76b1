package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashSet;
import java.util.Set;

/**
 * The periodic cyclic listener watchdog of one access point: a device with a cyclic timeout interval
 * ({@link DirectCyclicTimeoutUpdate}) that was not heard of for longer than that is reported UNREACH, and
 * reachable again once it was heard of.
 * <p>
 * When a device was last heard of is read from the shared map {@link #SHARED_MAP_LAST_RECEIVED} (device id ->
 * time stamp in ms), which the receive path keeps; a device missing there counts from its first check.
 */
public class CyclicListenerPeriodicTimerHandler implements Handler<Long> {

  public static final String SHARED_MAP_LAST_RECEIVED = "devicemanagement.hmip.devices.last.received";

  private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(CyclicListenerPeriodicTimerHandler.class);

  private final Vertx vertx;
  private final ShareableHMIPAccessPoint accessPoint;
  /** the devices reported unreachable */
  private final Set<String> unreachDevices = new HashSet<>();

  public CyclicListenerPeriodicTimerHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint) {
    this.vertx = vertx;
    this.accessPoint = accessPoint;
  }

  @Override
  public void handle(Long timerId) {
    LocalMap<String, Long> intervals = vertx.sharedData().getLocalMap(DirectCyclicTimeoutUpdate.SHARED_MAP_CYCLIC_TIMEOUT);
    LocalMap<String, Long> lastReceived = vertx.sharedData().getLocalMap(SHARED_MAP_LAST_RECEIVED);
    long now = System.currentTimeMillis();
    for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
      Long interval = intervals.get(device.getID());
      if (interval == null) {
        continue;
      }
      // putIfAbsent stores "now" for a device never heard of and returns null. So such a device is
      // not overdue on this check, and its count starts here.
      Long last = lastReceived.putIfAbsent(device.getID(), now);
      // The test is strictly greater. With the 10,800,000 ms default, a device last heard exactly
      // 3 h ago is still reachable.
      boolean overdue = last != null && now - last > interval;
      // Set.add is false for a device already reported, so UNREACH true goes out once per silence.
      // Likewise, remove only sends false for a device that was reported.
      if (overdue && unreachDevices.add(device.getID())) {
        // This is integer seconds: 10,900,000 ms of silence logs 10900.
        log.info("AP {}: device {} missed its cyclic messages for {} s, now unreachable", accessPoint.getID(), device.getID(),
            (now - last) / 1000);
        VertxNotificationUtil.sendUnreach(vertx, device, true);
      } else if (!overdue && unreachDevices.remove(device.getID())) {
        VertxNotificationUtil.sendUnreach(vertx, device, false);
      }
    }
  }
}
