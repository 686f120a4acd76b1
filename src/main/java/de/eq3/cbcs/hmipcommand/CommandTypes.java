package de.eq3.cbcs.hmipcommand;

/**
 * Identifies the command an ICommand carries. Each command class returns exactly one of these
 * constants from getCommunicationAdapterCommandType.
 */
public enum CommandTypes {
    PERSISTENCE_DEVICE,
    OBJECT_MODEL_COMMAND,
    SEND_EVENTBUS_NOTIFICATION,
    HM_SET_DEFAULT_IP,
    HM_GET_DEFAULT_IP,
    HM_GET_INCLUSION_DATA,
    HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY,
    HM_SEND_PROTOCOL_FRAME,

    /**
     * Add a partner to the link table of the access point
     */
    HM_ADD_LINK_PARTNER,
    /**
     * Remove a partner from the link table of the access point
     */
    HM_REMOVE_LINK_PARTNER,

    /**
     * RPC-call for resetting a coprocessor to factory settings.
     */
    HM_ACESSPOINT_COPROCESSOR_FACTORY_RESET,
    /**
     * RPC-call for requesting the current duty-cycle setting of a coprocessor.
     */
    HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE,
    /**
     * RPC-call for requesting the actual carrier-sense value of a coprocessor.
     */
    HM_ACESSPOINT_COPROCESSOR_GET_CARRIER_SENSE,
    /**
     * Send one or more frames with multiple attempts on an OTAU interval.
     */
    HM_SEND_PROTOCOL_FRAME_ON_OTAU_INTERVAL,

    /**
     * Cancels a sendOnOTAUInterval command.
     */
    HM_CANCEL_OTAU_INTERVAL,

    /**
     * Disconnect from remote Access Point
     */
    HM_ACCESSPOINT_DISCONNECT,
    /**
     * Returned by GetConnectionDataCommand.
     */
    HM_GET_CONNECTION_DATA
}
