/*
 * Handles event bus commands that add, remove or reload legacy backend interfaces, keeping the
 * shared backendClients map and a properties file of interface ID to HTTP URL in step. For
 * "add.interface", it builds a client and synchronizes its devices through DeviceUtil; only if
 * that succeeds is the client stored and the file rewritten. "remove.interface" drops the entry
 * and rewrites the file. "load.interfaces" reads the file, registers and synchronizes each entry,
 * and drops entries whose synchronization fails with an IO error, rewriting the file once at the
 * end.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InterfaceInitializer implements Handler<Message<JsonObject>> {

  private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(InterfaceInitializer.class);
  private final String encoding;
  private final LocalMap<String, LegacyBackendClient> backendClients;
  /**
   * Passed through unchanged to every device synchronization call; this class never reads it
   * itself.
   */
  private final Map<String, List<String>> deviceAddresses;
  private final String handlerListFile;
  /**
   * Passed through to DeviceUtil on each synchronization, both when adding and when reloading.
   */
  private final boolean callDeleteDevicesForChangedDevices;

  private Vertx vertx;

  public InterfaceInitializer(LocalMap<String, LegacyBackendClient> backendClients,
      Map<String, List<String>> deviceAddresses, String encoding, String handlerListFile,
      boolean callDeleteDevicesForChangedDevices, Vertx vertx) {
    this.backendClients = backendClients;
    this.deviceAddresses = deviceAddresses;
    this.encoding = encoding;
    this.handlerListFile = handlerListFile;
    this.vertx = vertx;
    this.callDeleteDevicesForChangedDevices = callDeleteDevicesForChangedDevices;
  }

  @Override
  public void handle(Message<JsonObject> message) {
    // handle
    String command = message.body().getString("legacy.command");
    // ID and URL default to empty strings, but legacy.command must be present, since equals is
    // called on it directly.
    String interfaceId = message.body().getString("legacy.interface.id", "");
    String httpUrl = message.body().getString("legacy.interface.url", "");
    // A command matching none of the three names is ignored without a reply or log.
    if (command.equals("add.interface")) {
      LegacyBackendClient backendClient = new LegacyBackendClient(encoding, interfaceId, httpUrl);
      try {
        logger.info("Added InterfaceId: " + interfaceId);
        // synchronize the devices of the backend
        DeviceUtil.synchronizedBackendDevices(backendClient, interfaceId, deviceAddresses, callDeleteDevicesForChangedDevices, vertx);
        // The client is registered and persisted only after synchronization succeeds, so any
        // caught failure leaves neither the map nor the file changed.
        backendClients.put(interfaceId, backendClient);
        saveClients();
      }
      catch (RpcSerializationException ex) {
        ex.printStackTrace();
        logger.error("Serialization Exception: Could not add interface: " + interfaceId, ex);
      }
      catch (RpcIOException ex) {
        ex.printStackTrace();
        logger.error("IO Exception: Could not add interface: " + interfaceId, ex);
      }
      catch (AccessPointNotFoundException e) {
        logger.error("Could not add interface: " + interfaceId + " no access point known", e);
      }
    }
    else if (command.equals("remove.interface")) {
      // The file is rewritten even when the ID was not registered.
      backendClients.remove(interfaceId);
      saveClients();
    }
    else if (command.equals("load.interfaces")) {
      loadClients();
    }
  }

  /**
   * Rewrites the whole file from the current map, creating it first if missing. If creation fails,
   * the method returns without writing, so the file and the map can differ until the next
   * successful save.
   */
  public void saveClients() {
    File saveFile = new File(handlerListFile);
    if (!saveFile.exists()) {
      try {
        if (!saveFile.createNewFile()) {
          logger.error("The config file for interfaces " + handlerListFile + " could not be created");
          return;
        }
      }
      catch (IOException e) {
        logger.error("The config file for interfaces " + handlerListFile + " could not be created", e);
        return;
      }
    }

    // save all clients in a Properties
    Properties props = new Properties();
    // Properties is hash-based, so entry order in the file follows no fixed rule; only the
    // ID-to-URL pairs matter when loading.
    for (LegacyBackendClient client : backendClients.values()) {
      props.setProperty(client.getInterfaceID(), client.getHttpURL());
    }
    try (FileOutputStream configFileStream = new FileOutputStream(saveFile)) {
      props.store(configFileStream, "This is the handler list for legacy backend");
    }
    catch (IOException e) {
      logger.error("The config file for interfaces " + handlerListFile + " could not be created", e);
    }
  }

  private void loadClients() {
    File configFile = new File(handlerListFile);
    // With no file, nothing is loaded and the map stays as it is.
    if (configFile.exists()) {
      Properties props = new Properties();
      try (FileInputStream is = new FileInputStream(configFile)) {
        props.load(is);
      }
      catch (IOException e) {
        // After a read error the loop still runs, over whatever entries were read, possibly none.
        logger.error("The config file for interfaces " + handlerListFile + " could not be loaded", e);

      }
      boolean saveClients = false;
      for (Object interfaceID : props.keySet()) {
        Object httpURL = props.get(interfaceID);
        LegacyBackendClient backendClient = new LegacyBackendClient(encoding, interfaceID.toString(), httpURL
            .toString());
        // Unlike add.interface, the client is registered before synchronizing. Serialization or
        // access point failures therefore leave it registered; only an RpcIOException removes it.
        backendClients.put(interfaceID.toString(), backendClient);
        try {
          // synchronize the devices of the backend
          DeviceUtil.synchronizedBackendDevices(backendClient, interfaceID.toString(), deviceAddresses, callDeleteDevicesForChangedDevices, vertx);
          logger.debug("Serialization Exception: Successfully reinitialize interface: " + interfaceID.toString());
        }
        catch (RpcSerializationException ex) {
          logger.warn("Serialization Exception: Could not reinitialize interface: " + interfaceID.toString(), ex);
        }
        catch (RpcIOException ex) {
          logger.info("IO Exception: Could not reinitialize interface: " + interfaceID.toString()
              + ". Remove interface from list.", ex);
          backendClients.remove(interfaceID.toString());
          // Removals only set this flag, so the file is rewritten once after the loop instead of
          // once per dropped interface.
          saveClients = true;
        }
        catch (AccessPointNotFoundException e) {
          logger.warn("Could not reinitialize interface: " + interfaceID.toString() + " no access point known",
              e);
        }
      }
      if (saveClients) {
        saveClients();
      }
    }
  }

}
