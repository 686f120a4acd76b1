package de.eq3.cbcs.legacy.communication.rpc;

/**
 * An XML-RPC call could not be made or answered.
 */
public class RpcException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Common base, so catching it handles both reachability and reading failures.
   */
  public RpcException(String message, Throwable cause) {
    super(message, cause);
  }
}
