package de.eq3.stubs.backend;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBackendClient;
import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.legacy.communication.rpc.RpcName;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.AnnotationAwareRpcHandler;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.CachedAnnotationAwareReflectiveAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the logic layer (a "backend" of the HMIP server's XML-RPC API): an XML-RPC server on 127.0.0.1 that
 * prints every call it gets, keeps the device descriptions it is told by newDevices / deleteDevices and answers
 * listDevices with them. On start it registers with the server by init(its URL, interface id).
 * Arguments: {@code [port [server URL [interface id]]]}, default {@code 2011 http://127.0.0.1:2010 standin}.
 */
public class BackendStandIn {

  private final Map<String, RpcStruct> devices = new ConcurrentHashMap<>();
  private final XmlRequestResponseProcessor format = new XmlRequestResponseProcessor(
      new CachedAnnotationAwareReflectiveAccess());
  private final AnnotationAwareRpcHandler handler = new AnnotationAwareRpcHandler();
  private final Consumer<String> out;
  private final HttpServer server;

  /** Starts the server on the port (0: any free port); every call is given to out as method[parameters]. */
  public BackendStandIn(int port, Consumer<String> out) throws IOException {
    this.out = out;
    handler.addService(this);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    RpcResponse response;
    try {
      RpcRequest request = format.parseRequest(handler, exchange.getRequestBody(), "UTF-8");
      out.accept(request.getMethodName() + Arrays.deepToString(request.getParams()));
      response = handler.execute(request);
    }
    catch (RpcException e) {
      response = RpcResponse.fault(e.getMessage());
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    format.serializeResponse(response, body, "UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/xml");
    exchange.sendResponseHeaders(200, body.size());
    exchange.getResponseBody().write(body.toByteArray());
    exchange.close();
  }

  @RpcName("listDevices")
  public Object[] listDevices(String interfaceId) {
    return devices.values().toArray();
  }

  @RpcName("newDevices")
  public void newDevices(String interfaceId, RpcStruct[] descriptions) {
    for (RpcStruct description : descriptions) {
      devices.put((String) description.get("ADDRESS"), description);
    }
  }

  @RpcName("deleteDevices")
  public void deleteDevices(String interfaceId, String[] addresses) {
    for (String address : addresses) {
      devices.remove(address);
    }
  }

  @RpcName("event")
  public void event(String interfaceId, String address, String key, Object value) {
  }

  public static void main(String[] args) throws Exception {
    String serverUrl = args.length > 1 ? args[1] : "http://127.0.0.1:2010";
    String interfaceId = args.length > 2 ? args[2] : "standin";
    BackendStandIn backend = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2011, System.out::println);
    System.out.println("Backend stand-in at " + backend.getUrl() + ", init at " + serverUrl);
    new LegacyBackendClient("UTF-8", interfaceId, serverUrl).call("init", backend.getUrl(), interfaceId);
  }
}
