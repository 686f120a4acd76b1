package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPDevice;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Sets the cyclic timeout interval of one device: how long the device may stay silent before the cyclic listener
 * watchdog ({@link CyclicListenerPeriodicTimerHandler}) reports it unreachable. Only cyclic listeners that send
 * their cyclic status messages are watched; the interval of the others is removed.
 * <p>
 * The intervals are kept in the shared map {@link #SHARED_MAP_CYCLIC_TIMEOUT} (device id -> milliseconds).
 */
public class DirectCyclicTimeoutUpdate {

  public static final String SHARED_MAP_CYCLIC_TIMEOUT = "devicemanagement.hmip.devices.cyclic.timeout";

  /** configuration parameter (channel 0) that switches the cyclic status messages of a device on or off */
  public static final String PARAMETER_CYCLIC_INFO_MSG = "CYCLIC_INFO_MSG";

  /** a cyclic device that was not heard of for this time is unreachable (milliseconds) */
  public static final long DEFAULT_CYCLIC_TIMEOUT_INTERVAL = 3 * 60 * 60 * 1000L;

  private final Vertx vertx;
  private final String deviceId;

  public DirectCyclicTimeoutUpdate(Vertx vertx, String deviceId) {
    this.vertx = vertx;
    this.deviceId = deviceId;
  }

  /**
   * For a device that was just added: cyclic listeners send their cyclic status messages by default.
   */
  public void calculateAndSetCyclicTimeoutInterval() {
    setInterval(isCyclicListener() ? DEFAULT_CYCLIC_TIMEOUT_INTERVAL : 0);
  }

  /**
   * For a device loaded at start: its stored configuration may have switched the cyclic status messages off.
   *
   * @param deviceConfiguration the stored configuration of the device (parameter values by name), may be null
   */
  public void calculateAndSetCyclicTimeoutIntervalOnStartup(JsonObject deviceConfiguration) {
    // A missing configuration or a missing parameter counts as switched on. Only an explicit false
    // stops the watch.
    boolean cyclicInfoMessages = deviceConfiguration == null
        || deviceConfiguration.getBoolean(PARAMETER_CYCLIC_INFO_MSG, Boolean.TRUE);
    // Both conditions must hold, otherwise 0 removes the device from the watch.
    setInterval(cyclicInfoMessages && isCyclicListener() ? DEFAULT_CYCLIC_TIMEOUT_INTERVAL : 0);
  }

  private boolean isCyclicListener() {
    LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
    HMIPDevice device = devices.get(deviceId);
    // An unknown device, or one without a listener mode, counts as not cyclic, so its interval is
    // removed.
    return device != null && device.getListenerMode() != null && device.getListenerMode().isCyclicListener();
  }

  private void setInterval(long interval) {
    LocalMap<String, Long> intervals = vertx.sharedData().getLocalMap(SHARED_MAP_CYCLIC_TIMEOUT);
    // Any interval of 0 or below removes the entry, and the watchdog then skips the device.
    if (interval > 0) {
      intervals.put(deviceId, interval);
    } else {
      intervals.remove(deviceId);
    }
  }
}
