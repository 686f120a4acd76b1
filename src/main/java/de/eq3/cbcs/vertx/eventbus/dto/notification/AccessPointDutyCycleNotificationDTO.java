package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * The duty cycle of an access point, in percent.
 */
public class AccessPointDutyCycleNotificationDTO extends AccessPointNotificationDTO
{
    /**
     * The key is one flat name containing dots. init and toJson must use the same string, or a
     * written duty cycle is not read back.
     */
    private static final String JSON_ELEMENT_DUTY_CYCLE = "accesspoint.dutycycle";

    private float               dutyCycle;

    public AccessPointDutyCycleNotificationDTO()
    {
    }

    /**
     * @param accessPointId    the access point id
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     * @param dutyCycle        the duty cycle in percent
     */
    public AccessPointDutyCycleNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType, float dutyCycle)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.dutyCycle = dutyCycle;
    }

    public float getDutyCycle()
    {
        return dutyCycle;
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
        // A missing duty cycle reads as 0, so an absent value and a real 0 percent look the same
        // here.
        dutyCycle = json.getFloat(JSON_ELEMENT_DUTY_CYCLE, 0f);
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
        jsonObject.put(JSON_ELEMENT_DUTY_CYCLE, dutyCycle);
        return jsonObject;
    }
}
