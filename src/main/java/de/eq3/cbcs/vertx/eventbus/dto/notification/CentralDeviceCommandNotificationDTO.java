/*
 * Describes a central device command notification on the event bus: channel values plus a command
 * type and an application sequence number, turned into and out of a JsonObject by extending the
 * parent's toJson and init. Both constructors fix the caller id to the CENTRAL_DEVICE_COMMAND
 * name, the request id to -1 and the notification type to CENTRAL_DEVICE_COMMAND. A document
 * passed to init must hold both extra keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

import java.util.Map;

public class CentralDeviceCommandNotificationDTO extends DeviceChannelValuesNotificationDTO
{
    /**
     * toJson and init both use this one key, so a round trip reads back what was written.
     */
    private static final String JSON_ELEMENT_APPLICATION_SEQUENCE_NUMBER = "application.sequence.number";

    private CentralDeviceCommandType centralDeviceCommandType;
    private int                      applicationSequenceNumber;


    public CentralDeviceCommandNotificationDTO()
    {
        super();
        // These values match what the other constructor passes to super.
        this.setCallerId(BackendNotificationType.CENTRAL_DEVICE_COMMAND.name());
        this.setRequestId(-1);
        this.setNotificationType(BackendNotificationType.CENTRAL_DEVICE_COMMAND);
    }

    public CentralDeviceCommandNotificationDTO(String accessPointId, String deviceId, int channelIndex, Map<String, Object> values)
    {
        super(accessPointId, deviceId, channelIndex, BackendNotificationType.CENTRAL_DEVICE_COMMAND.name(), -1, BackendNotificationType.CENTRAL_DEVICE_COMMAND, values);
    }

    /**
     * @return the centralDeviceCommandType
     */
    public CentralDeviceCommandType getCentralDeviceCommandType()
    {
        return centralDeviceCommandType;
    }

    /**
     * @param centralDeviceCommandType the centralDeviceCommandType to set
     */
    public void setCentralDeviceCommandType(CentralDeviceCommandType centralDeviceCommandType)
    {
        this.centralDeviceCommandType = centralDeviceCommandType;
    }

    public int getApplicationSequenceNumber()
    {
        return applicationSequenceNumber;
    }

    /**
     * @param applicationSequenceNumber the applicationSequenceNumber to set
     */
    public void setApplicationSequenceNumber(int applicationSequenceNumber)
    {
        this.applicationSequenceNumber = applicationSequenceNumber;
    }

    /**
     * Defines an (external) JSON document for this object.
     *
     * @return a {@link JsonObject}
     */
    @Override
    public JsonObject toJson()
    {
        JsonObject json = super.toJson();
        // The command type must be set before serializing, because its getValue() code is written
        // here. init maps that code back through getByValue.
        json.put("subsystem.command", centralDeviceCommandType.getValue());
        json.put(JSON_ELEMENT_APPLICATION_SEQUENCE_NUMBER, applicationSequenceNumber);
        return json;
    }

    @Override
    public void init(JsonObject json)
    {
        super.init(json);
        centralDeviceCommandType = CentralDeviceCommandType.getByValue(json.getInteger("subsystem.command"));
        // intValue() on a missing key throws a NullPointerException, so this key is required,
        // unlike optional fields read with defaults.
        applicationSequenceNumber = json.getInteger(JSON_ELEMENT_APPLICATION_SEQUENCE_NUMBER).intValue();
    }

    @Override
    public String toString()
    {
        return "CentralLinkMessageObject [accessPointID=" + this.getAccessPointId() + ", deviceID=" + this.getDeviceId() + ", channelIndex=" + this.getChannelIndex() + ", centralLinkCommandType=" + centralDeviceCommandType + "]";
    }
}
