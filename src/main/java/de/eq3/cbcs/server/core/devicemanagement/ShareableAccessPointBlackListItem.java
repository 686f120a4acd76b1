package de.eq3.cbcs.server.core.devicemanagement;

import io.vertx.core.shareddata.Shareable;

/**
 * An entry of the shared access point blacklist ("server.hmip.core.access.point.blacklist"): an access point
 * whose connection requests are rejected, why, and the vert.x timer that removes the entry again
 * (0 if there is none).
 */
public class ShareableAccessPointBlackListItem implements Shareable {

  /** Why an access point is blacklisted */
  public enum BlackListReason {
    /** the access point takes part in an access point exchange (network key hand-over) */
    ACCESS_POINT_EXCHANGE
  }

  private final BlackListReason reason;
  /**
   * Both fields are final, so an item never changes once shared. Another reason or timer needs a
   * new item.
   */
  private final long timerId;

  public ShareableAccessPointBlackListItem(BlackListReason reason, long timerId) {
    this.reason = reason;
    this.timerId = timerId;
  }

  public BlackListReason getReason() {
    return reason;
  }

  public long getTimerId() {
    return timerId;
  }
}
