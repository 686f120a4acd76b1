package de.eq3.cbcs.legacy.communication.rpc;

import java.util.LinkedHashMap;

/**
 * An XML-RPC struct: member names to values (Integer, Boolean, String, Double, byte[], RpcStruct, Object[]).
 */
public class RpcStruct extends LinkedHashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  public RpcStruct() {
  }

  /**
   * Copies the members; LinkedHashMap keeps insertion order, so members are written in that order.
   */
  public RpcStruct(RpcStruct struct) {
    super(struct);
  }
}
