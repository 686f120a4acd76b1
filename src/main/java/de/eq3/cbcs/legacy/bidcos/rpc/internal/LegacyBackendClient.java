/*
 * Wraps the XML-RPC endpoint of one backend. Each typed method (event, listDevices, newDevices,
 * deleteDevices) puts the interface id first and goes through call. call opens a connection to
 * httpURL, writes the serialized request, parses the answer with the shared processor and records
 * in the dead flag whether the backend could be reached. A fault answer counts as reached, so only
 * an IOException makes a backend dead.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.CachedAnnotationAwareReflectiveAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;

import io.vertx.core.shareddata.Shareable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * An XML-RPC client of one backend (registered by init with its URL and interface id), over HTTP POST. Its calls
 * block: make them off the event loop. A backend whose last call could not reach it is dead.
 */
public class LegacyBackendClient implements Shareable {

  /**
   * Used for both the connect timeout and the read timeout, so a silent backend can block one call
   * for about 10 s in each phase.
   */
  private static final int TIMEOUT_MILLIS = 10000;
  /**
   * Static, so every client and every worker thread that makes calls uses this one processor
   * instance.
   */
  private static final XmlRequestResponseProcessor FORMAT = new XmlRequestResponseProcessor(
      new CachedAnnotationAwareReflectiveAccess());

  private final String encoding;
  private final String interfaceID;
  private final String httpURL;
  /**
   * Volatile because call writes it on a worker thread, while isDead can be read from another
   * thread.
   */
  private volatile boolean dead;

  public LegacyBackendClient(String encoding, String interfaceID, String httpURL) {
    this.encoding = encoding;
    this.interfaceID = interfaceID;
    this.httpURL = httpURL;
  }

  public String getInterfaceID() {
    return interfaceID;
  }

  public String getHttpURL() {
    return httpURL;
  }

  public boolean isDead() {
    return dead;
  }

  public void event(String address, String key, Object value) throws RpcSerializationException, RpcIOException {
    call("event", interfaceID, address, key, value);
  }

  /** @return the backend's devices, structs with at least ADDRESS and VERSION */
  public Object[] listDevices() throws RpcSerializationException, RpcIOException {
    // The cast expects the backend to answer with an array; any other result type fails with a
    // ClassCastException.
    return (Object[]) call("listDevices", interfaceID);
  }

  public void newDevices(DeviceDescription[] descriptions) throws RpcSerializationException, RpcIOException {
    call("newDevices", interfaceID, descriptions);
  }

  public void deleteDevices(String[] addresses) throws RpcSerializationException, RpcIOException {
    call("deleteDevices", interfaceID, addresses);
  }

  /** Calls the method at the URL and gives its result; a fault answer throws RpcSerializationException. */
  public Object call(String method, Object... params) throws RpcSerializationException, RpcIOException {
    RpcResponse response;
    try {
      // Each call opens its own connection from httpURL; the connection object is not kept between
      // calls.
      HttpURLConnection connection = (HttpURLConnection) new URL(httpURL).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // setDoOutput makes HttpURLConnection send a POST. The body stream is closed before the
      // response stream is opened, so the whole request is sent first.
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "text/xml");
      try (OutputStream out = connection.getOutputStream()) {
        FORMAT.serializeRequest(new RpcRequest(method, params), out, encoding);
      }
      try (InputStream in = connection.getInputStream()) {
        response = FORMAT.parseResponse(in, encoding);
      }
      // Any answer sets the flag back, so a backend marked dead becomes live again after one call
      // that gets through.
      dead = false;
    }
    catch (IOException e) {
      // Any IOException marks the backend dead before the exception is rethrown, including a
      // malformed URL, a refused connection or a timeout.
      dead = true;
      throw new RpcIOException("Call of " + method + " at " + httpURL + " failed: " + e, e);
    }
    // The backend did answer, so dead stays false. The fault result is read as a struct, and its
    // faultString goes into the message.
    if (response.isFault()) {
      throw new RpcSerializationException(method + " at " + httpURL + " answered the fault "
          + ((Map<?, ?>) response.getResult()).get("faultString"), null);
    }
    return response.getResult();
  }
}
