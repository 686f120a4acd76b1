package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

/**
 * An XML-RPC call: the method name and its parameters.
 */
public class RpcRequest {

  private final String methodName;
  private final Object[] params;

  public RpcRequest(String methodName, Object... params) {
    this.methodName = methodName;
    // Kept as passed, not copied; varargs lets callers list parameters directly.
    this.params = params;
  }

  public String getMethodName() {
    return methodName;
  }

  public Object[] getParams() {
    return params;
  }
}
