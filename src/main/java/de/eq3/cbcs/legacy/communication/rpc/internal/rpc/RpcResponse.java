package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

/**
 * The answer to an XML-RPC call: its result, or a fault (a struct of faultCode and faultString).
 */
public class RpcResponse {

  private final Object result;
  private final boolean fault;

  /**
   * For a fault, result should be the faultCode/faultString struct, since it is written as the
   * fault value.
   */
  public RpcResponse(Object result, boolean fault) {
    this.result = result;
    this.fault = fault;
  }

  /** A fault with the code -1 (generic error) and the message. */
  public static RpcResponse fault(String message) {
    RpcStruct struct = new RpcStruct();
    // Boxed to Integer, so it is written as i4.
    struct.put("faultCode", -1);
    struct.put("faultString", message);
    return new RpcResponse(struct, true);
  }

  public Object getResult() {
    return result;
  }

  public boolean isFault() {
    return fault;
  }
}
