package de.eq3.cbcs.legacy.communication.rpc;

/**
 * An XML-RPC document could not be read, or the call was answered by a fault.
 */
public class RpcSerializationException extends RpcException {

  private static final long serialVersionUID = 1L;

  /**
   * The XML reader wraps every parse failure in this, runtime exceptions included.
   */
  public RpcSerializationException(String message, Throwable cause) {
    super(message, cause);
  }
}
