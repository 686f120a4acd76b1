package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The description of a device or channel as the XML-RPC API passes it: a struct with the members TYPE, ADDRESS,
 * VERSION, and for a device CHILDREN, FIRMWARE, for a channel PARENT, PARENT_TYPE, INDEX.
 */
public class DeviceDescription extends RpcStruct {

  private static final long serialVersionUID = 1L;

  /**
   * Null when the struct has no TYPE member; a non-String TYPE throws ClassCastException.
   */
  public String getType() {
    return (String) get("TYPE");
  }
}
