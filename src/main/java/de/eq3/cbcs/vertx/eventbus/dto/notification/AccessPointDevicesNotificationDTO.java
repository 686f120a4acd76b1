package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification about some devices of an access point (e.g. {@link BackendNotificationType#DEVICE_INCLUDED}).
 */
public class AccessPointDevicesNotificationDTO extends AccessPointNotificationDTO
{
    private static final String JSON_ELEMENT_DEVICES = "accesspoint.devices";

    /**
     * Starts empty so that toJson works on an object made with the no-argument constructor.
     */
    private List<DeviceDTO>     deviceDTOs = new ArrayList<DeviceDTO>();

    public AccessPointDevicesNotificationDTO()
    {
    }

    /**
     * @param accessPointId    the access point id
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     * @param deviceDTOs       the devices
     */
    public AccessPointDevicesNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType, List<DeviceDTO> deviceDTOs)
    {
        super(accessPointId, callerId, requestId, notificationType);
        // The list is kept as given, not copied, so later changes by the caller show here; a null
        // list makes toJson throw.
        this.deviceDTOs = deviceDTOs;
    }

    public List<DeviceDTO> getDeviceDTOs()
    {
        return deviceDTOs;
    }

    /**
     * Initializes this object.
     *
     * @param json initialization data (e.g. an external JSON document)
     */
    @Override
    public void init(JsonObject json)
    {
        super.init(json);
        // A new list, so calling init again replaces the devices instead of adding to them.
        deviceDTOs = new ArrayList<DeviceDTO>();
        // A missing array gives no devices.
        for (Object deviceJson : json.getJsonArray(JSON_ELEMENT_DEVICES, new JsonArray()))
        {
            DeviceDTO deviceDTO = new DeviceDTO();
            // Every element must be a JSON object, or the cast throws ClassCastException.
            deviceDTO.init((JsonObject) deviceJson);
            deviceDTOs.add(deviceDTO);
        }
    }

    /**
     * Defines an (external) JSON document for this object.
     *
     * @return a {@link JsonObject}
     */
    @Override
    public JsonObject toJson()
    {
        JsonObject jsonObject = super.toJson();
        JsonArray devices = new JsonArray();
        for (DeviceDTO deviceDTO : deviceDTOs)
        {
            // Devices are written in list order and read back in the same order.
            devices.add(deviceDTO.toJson());
        }
        jsonObject.put(JSON_ELEMENT_DEVICES, devices);
        return jsonObject;
    }
}
