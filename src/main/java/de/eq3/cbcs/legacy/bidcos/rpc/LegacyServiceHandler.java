package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.AccessPointUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBackendClient;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyNotificationHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcName;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.live_otau.LiveUpdateSubsystem;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The XML-RPC methods of the HMIP server for the backends. All but init need an access point: without one they answer
 * a fault.
 */
public class LegacyServiceHandler {

  private final Vertx vertx;

  public LegacyServiceHandler(Vertx vertx) {
    this.vertx = vertx;
  }

  /**
   * Registers the backend at url under interfaceId (it is then synchronised and gets the events), or, with an empty
   * interfaceId, removes the backend registered with that url.
   */
  @RpcName("init")
  public void init(String url, String interfaceId) {
    // A null interfaceId throws NullPointerException here. Only an empty one means removal.
    if (!interfaceId.isEmpty()) {
      sendToInitializer("add.interface", interfaceId, url);
      return;
    }
    // Removes every backend registered with this url, which may be several. The removal goes as a
    // message, so the map is not changed while this loop runs.
    for (LegacyBackendClient client : vertx.sharedData().<String, LegacyBackendClient>getLocalMap("legacy.clients")
        .values()) {
      if (client.getHttpURL().equals(url)) {
        sendToInitializer("remove.interface", client.getInterfaceID(), url);
      }
    }
  }

  private void sendToInitializer(String command, String interfaceId, String url) {
    vertx.eventBus().send(LegacyNotificationHandler.INITIALIZER, new JsonObject().put("legacy.command", command)
        .put("legacy.interface.id", interfaceId).put("legacy.interface.url", url));
  }

  /** Answers with the event CENTRAL:0 / PONG / callerId to the backends. */
  @RpcName("ping")
  public boolean ping(String callerId) throws AccessPointNotFoundException {
    AccessPointUtil.sendPong(vertx, callerId, -1);
    return true;
  }

  @RpcName("listBidcosInterfaces")
  public InterfaceInfo[] listBidcosInterfaces() throws AccessPointNotFoundException {
    return AccessPointUtil.getInterfaceInfo(vertx);
  }

  @RpcName("setInstallMode")
  public void setInstallMode(boolean on, int time, String address) throws AccessPointNotFoundException {
    AccessPointUtil.setInclusionMode(on, time, address, vertx);
  }

  /** The whitelist form: structs of ADDRESS, KEY_MODE (MASTER, LOCAL, DEFAULT) and KEY. */
  @RpcName("setInstallMode")
  public void setInstallMode(boolean on, int time, RpcStruct[] whitelist) throws AccessPointNotFoundException {
    AccessPointUtil.setInclusionMode(on, time, whitelist, vertx);
  }

  /** @return the seconds the install mode still runs, 0 when it is off */
  @RpcName("getInstallMode")
  public int getInstallMode() throws AccessPointNotFoundException {
    return AccessPointUtil.getInclusionMode(vertx);
  }

  @RpcName("listDevices")
  public DeviceDescription[] listDevices() throws AccessPointNotFoundException {
    return DeviceUtil.getDeviceDescriptions(vertx);
  }

  /**
   * Starts the live firmware update of the device (its SGTIN) through the live update subsystem and waits up to 10 s
   * for its answer (LegacyAPIWorker runs the calls off the event loop).
   *
   * @return whether it started; the subsystem logs why not (no image for its type, access point not connected, ...)
   */
  @RpcName("installFirmware")
  public boolean installFirmware(String address) throws AccessPointNotFoundException, InterruptedException {
    // Called only for its exception: without a master access point the call fails before anything
    // is sent.
    AccessPointUtil.getFirstMasterAccessPoint(vertx);
    CompletableFuture<String> answer = new CompletableFuture<>();
    // Registered before the start request is sent so that an early answer is not missed. The queue
    // carries answers for every device, so only the answer for this address completes the future.
    MessageConsumer<JsonObject> consumer = vertx.eventBus().consumer(
        EventBusObjectIdentifier.QUEUE_FIRMWARE_LIVE_UPDATE_START_COMMAND_RESPONSE, message -> {
          if (address.equals(message.body().getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID))) {
            answer.complete(message.body()
                .getString(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_LIVE_UPDATE_START_UPDATE_RESPONSE_CODE));
          }
        });
    vertx.eventBus().send(EventBusObjectIdentifier.QUEUE_FIRMWARE_LIVE_UPDATE_SUB_COMMAND,
        new JsonObject().put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, address));
    // Blocks the calling thread up to 10 s. A timeout or a failed future gives false, and an
    // interrupt propagates.
    try {
      return LiveUpdateSubsystem.StartResponse.STARTED.name().equals(answer.get(10, TimeUnit.SECONDS));
    } catch (ExecutionException | TimeoutException e) {
      return false;
    } finally {
      // Unregistered in every case, timeout included, so that calls leave no consumers behind.
      consumer.unregister();
    }
  }
}
