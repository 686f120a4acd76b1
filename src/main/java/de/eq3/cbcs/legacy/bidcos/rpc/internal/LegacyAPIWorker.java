/*
 * Serves legacy XML-RPC calls arriving on the "legacy.api" event bus address. On start it wires an
 * XML request/response processor to an annotation-aware RPC handler with a LegacyServiceHandler
 * registered, and then consumes messages. Each message carries raw request bytes under
 * "legacy.api.data". handle parses them, executes the call, and replies with the serialized
 * response bytes under the same key. The "legacy.api.worker" condition is signalled only after the
 * consumer is registered.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.LegacyServiceHandler;
import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.AnnotationAwareRpcHandler;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.CachedAnnotationAwareReflectiveAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.legacy.communication.rpc.util.IOHelper;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A VertX verticle which handles the XML-RPC requests of the legacy API received on the event bus
 */
@WaitForCondition(value = { "connector.open" })
public class LegacyAPIWorker
    extends AbstractVerticle
    implements Handler<Message<JsonObject>> {

  private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(LegacyAPIWorker.class);
  private IRequestResponseProcessor format;
  private AnnotationAwareRpcHandler handler;
  private String encoding;


  @Override
  @EnsuresCondition(value = "legacy.api.worker")
  public void start() throws Exception {
    super.start();
    vertx.getOrCreateContext().config();


    IFieldAccess fieldAccess = new CachedAnnotationAwareReflectiveAccess();
    this.format = new XmlRequestResponseProcessor(fieldAccess);
    this.handler = new AnnotationAwareRpcHandler();
    // The same encoding is used for both parsing requests and serializing responses, with UTF-8
    // when the property is absent.
    this.encoding = ServiceProperties.get("Legacy.Encoding", "UTF-8");
    LegacyServiceHandler legacyHandler = new LegacyServiceHandler(vertx);
    // Registering the service is what makes its annotated methods callable by incoming requests;
    // execute dispatches to it.
    this.handler.addService(legacyHandler);

    // executeBlocking moves parsing and execution off the event loop. With Vert.x's default
    // ordered mode, requests from this context run one after another. The result handler is null,
    // so completion is not observed.
    vertx.eventBus().<JsonObject>consumer("legacy.api", message -> vertx.executeBlocking(done -> { handle(message); done.complete(); }, null));


    // Signalled last, so anything waiting on this condition finds the consumer already in place.
    Condition.fulfilled(this);
  }

  @Override
  public void handle(Message<JsonObject> message) {
    // On a caught RPC or IO error this object stays empty, so the requester receives a reply
    // without "legacy.api.data".
    JsonObject response = new JsonObject();
    try {
      ByteArrayInputStream inputStream = new ByteArrayInputStream(message.body().getBinary("legacy.api.data"));
    RpcRequest rpcRequest = this.format.parseRequest(this.handler, inputStream, this.encoding);
    RpcResponse result = this.handler.execute(rpcRequest);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      this.format.serializeResponse(result, byteArrayOutputStream, this.encoding);
    // Closing a ByteArrayOutputStream does not discard its buffer, so toByteArray still returns
    // the full response.
    IOHelper.safeClose(byteArrayOutputStream);
    response.put("legacy.api.data",byteArrayOutputStream.toByteArray());
    } catch (RpcException | IOException e) {
      log.error("Can not handle request "+e.getMessage(),e);
    }
    // The reply is sent on success and on caught RpcException or IOException; other exceptions
    // leave the method before this point.
    message.reply(response);
  }
}
