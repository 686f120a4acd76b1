package de.eq3.cbcs.server.core.devicemanagement;

import io.vertx.core.shareddata.Shareable;

/**
 * Shared data of a LAN router access point ("devicemanagement.hmip.accesspoint.router.meta.data"): the id of its
 * master (primary) access point, and the local key it is to use instead of its master key, if any.
 */
public class ShareableRouterMetaData implements Shareable {

  private final String accessPointId;
  private final String masterAccessPointId;
  /**
   * This is the only mutable field, and null means no local key. The array is stored and returned
   * as is, so later changes to it by a caller show here.
   */
  private byte[] localKey;

  public ShareableRouterMetaData(String accessPointId, String masterAccessPointId) {
    this.accessPointId = accessPointId;
    this.masterAccessPointId = masterAccessPointId;
  }

  public String getAccessPointId() {
    return accessPointId;
  }

  public String getMasterAccessPointId() {
    return masterAccessPointId;
  }

  /** @return true if the router is to be reconfigured to use its local key */
  public boolean isUseLocalKey() {
    return localKey != null;
  }

  public byte[] getLocalKey() {
    return localKey;
  }

  /**
   * Passing null makes isUseLocalKey false again.
   */
  public void setLocalKey(byte[] localKey) {
    this.localKey = localKey;
  }
}
