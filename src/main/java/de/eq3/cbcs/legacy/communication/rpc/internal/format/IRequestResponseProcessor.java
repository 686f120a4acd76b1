package de.eq3.cbcs.legacy.communication.rpc.internal.format;

import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.AnnotationAwareRpcHandler;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the requests and writes the responses of the server side of one wire format.
 */
public interface IRequestResponseProcessor {

  /**
   * Reading failures come as RpcException; encoding names the charset of the incoming bytes.
   */
  RpcRequest parseRequest(AnnotationAwareRpcHandler handler, InputStream in, String encoding) throws RpcException;

  /**
   * Writes a result or a fault as given; only I/O failures are thrown.
   */
  void serializeResponse(RpcResponse response, OutputStream out, String encoding) throws IOException;
}
