package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;

import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices as the backends see them, and their synchronisation with a backend.
 */
public final class DeviceUtil {

  private DeviceUtil() {
  }

  /** @return the address of a channel: device id (SGTIN), colon, channel index */
  public static String getChannelAddress(String deviceId, int channelIndex) {
    // For example device "X" and channel 2 give "X:2".
    return deviceId + ":" + channelIndex;
  }

  /**
   * The descriptions of every device of the first master access point and of its channels. A device: ADDRESS (its
   * SGTIN), TYPE (its type name), VERSION (its firmware version), INTERFACE (the access point id), CHILDREN (the
   * channel addresses); a channel: ADDRESS, VERSION, PARENT, PARENT_TYPE, INDEX.
   */
  public static DeviceDescription[] getDeviceDescriptions(Vertx vertx) throws AccessPointNotFoundException {
    IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);
    return getDeviceDescriptions(accessPoint.getID(), accessPoint.getDeviceMap().values());
  }

  /** The descriptions of the devices of the access point and of their channels, as {@link #getDeviceDescriptions(Vertx)}. */
  public static DeviceDescription[] getDeviceDescriptions(String accessPointId, Collection<? extends HMIPDevice> devices) {
    List<DeviceDescription> descriptions = new ArrayList<>();
    for (HMIPDevice device : devices) {
      String type = device.getDeviceDescription().getTypeName();
      // The array goes into the description empty and is filled below through the same reference.
      // A device with 3 channels gives 4 descriptions: itself, then "id:0", "id:1" and "id:2".
      String[] children = new String[device.getChannelList().size()];
      DeviceDescription description = new DeviceDescription();
      description.put("ADDRESS", device.getID());
      description.put("TYPE", type);
      description.put("VERSION", device.getFirmwareVersion());
      description.put("INTERFACE", accessPointId);
      description.put("CHILDREN", children);
      descriptions.add(description);
      for (int i = 0; i < children.length; i++) {
        children[i] = getChannelAddress(device.getID(), i);
        DeviceDescription channel = new DeviceDescription();
        channel.put("ADDRESS", children[i]);
        channel.put("VERSION", device.getFirmwareVersion());
        channel.put("PARENT", device.getID());
        channel.put("PARENT_TYPE", type);
        channel.put("INDEX", i);
        descriptions.add(channel);
      }
    }
    return descriptions.toArray(new DeviceDescription[0]);
  }

  /**
   * Asks the backend for the devices it knows (listDevices) and tells it the difference: deleteDevices for those
   * the server does not know (and, when callDeleteDevicesForChangedDevices, for those whose VERSION changed), then
   * newDevices for those it does not know or whose VERSION changed. Keeps the addresses the backend then knows in
   * deviceAddresses under its interface id.
   */
  public static void synchronizedBackendDevices(LegacyBackendClient client, String interfaceId,
      Map<String, List<String>> deviceAddresses, boolean callDeleteDevicesForChangedDevices, Vertx vertx)
      throws RpcSerializationException, RpcIOException, AccessPointNotFoundException {
    DeviceDescription[] descriptions = getDeviceDescriptions(vertx);
    Map<String, Object> known = new HashMap<>();
    // Each entry must be a map with ADDRESS. Any other shape throws ClassCastException.
    for (Object device : client.listDevices()) {
      known.put((String) ((Map<?, ?>) device).get("ADDRESS"), ((Map<?, ?>) device).get("VERSION"));
    }
    List<DeviceDescription> newDevices = new ArrayList<>();
    List<String> addresses = new ArrayList<>();
    for (DeviceDescription description : descriptions) {
      String address = (String) description.get("ADDRESS");
      addresses.add(address);
      // Removing every address the server knows leaves in known only those the backend alone has.
      Object knownVersion = known.remove(address);
      // A new address has no known version (null), so it is always added. The server's VERSION
      // must not be null.
      if (!description.get("VERSION").equals(knownVersion)) {
        newDevices.add(description);
        if (knownVersion != null && callDeleteDevicesForChangedDevices) {
          // Put back so that the changed device is deleted first and then created anew with its
          // new description.
          known.put(address, knownVersion);
        }
      }
    }
    // known now holds what the backend has to forget
    if (!known.isEmpty()) {
      // Deletion comes before newDevices so that a changed device ends up present. Example: the
      // server has A v2 and the backend A v1 and B: A and B are deleted, then A is added.
      client.deleteDevices(known.keySet().toArray(new String[0]));
    }
    if (!newDevices.isEmpty()) {
      client.newDevices(newDevices.toArray(new DeviceDescription[0]));
    }
    // Holds device and channel addresses, in description order.
    deviceAddresses.put(interfaceId, addresses);
  }
}
