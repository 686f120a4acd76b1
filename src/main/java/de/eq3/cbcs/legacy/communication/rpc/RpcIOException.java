package de.eq3.cbcs.legacy.communication.rpc;

/**
 * The other side of an XML-RPC call could not be reached or did not answer.
 */
public class RpcIOException extends RpcException {

  private static final long serialVersionUID = 1L;

  /**
   * A subclass of RpcException, so catching RpcException covers unreachable peers too.
   */
  public RpcIOException(String message, Throwable cause) {
    super(message, cause);
  }
}
