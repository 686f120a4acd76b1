/*
 * Exposes the XML-RPC API over plain HTTP. Once persistent data is loaded, the verticle binds a
 * server to the loopback address. Each request body is forwarded on the event bus, and the bytes
 * of the reply become the response. If there is no reply, or the reply carries no data, a
 * generated fault document is sent instead. The connector.open condition is reported only after
 * the port is bound.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.CachedAnnotationAwareReflectiveAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The HTTP side of the XML-RPC API: an HTTP server on 127.0.0.1:{@code Legacy.Port} that sends each request body to
 * "legacy.api" as "legacy.api.data" and answers the reply's "legacy.api.data" as text/xml (a fault when the request
 * could not be handled).
 */
@WaitForCondition(value = { "persistent.data.loaded" })
public class LegacyConnector extends AbstractVerticle {

  private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyConnector.class);

  @Override
  @EnsuresCondition(value = "connector.open")
  public void start(Promise<Void> startPromise) {
    // Falls back to port 2010 when Legacy.Port is not set.
    int port = ServiceProperties.getInt("Legacy.Port", 2010);
    vertx.createHttpServer().requestHandler(this::handle).listen(port, "127.0.0.1", result -> {
      if (result.failed()) {
        startPromise.fail(result.cause());
        return;
      }
      logger.info("SYSTEM: XML-RPC API listens on 127.0.0.1:{}", port);
      // Reached only after a successful bind, so the condition is never reported for a failed
      // bind; the start promise fails instead.
      Condition.fulfilled(this);
      startPromise.complete();
    });
  }

  private void handle(HttpServerRequest request) {
    // bodyHandler waits for the full body before sending it on, so the API handler always gets the
    // whole request.
    request.bodyHandler(body -> vertx.eventBus().<JsonObject>send("legacy.api",
        new JsonObject().put("legacy.api.data", body.getBytes()), reply -> {
          // A failed or timed-out reply and a reply without legacy.api.data both lead to the fault
          // document.
          byte[] data = reply.succeeded() ? reply.result().body().getBinary("legacy.api.data") : null;
          request.response().putHeader("Content-Type", "text/xml").end(Buffer.buffer(data != null ? data : fault()));
        }));
  }

  private static byte[] fault() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // A new fault document is built on each use, with the encoding from Legacy.Encoding (UTF-8
      // by default).
      new XmlRequestResponseProcessor(new CachedAnnotationAwareReflectiveAccess())
          .serializeResponse(RpcResponse.fault("Can not handle request"), out, ServiceProperties.get("Legacy.Encoding", "UTF-8"));
    }
    catch (IOException e) {
      // a ByteArrayOutputStream does not fail
    }
    return out.toByteArray();
  }
}
