package de.eq3.cbcs.vertx.eventbus.dto.command;

/**
 * The commands that are sent to the backend command queue ("backend.command.hmip"). A command type travels by its
 * name.
 */
public enum BackendCommandType
{
    /** query the duty cycle of an access point's coprocessor */
    COPROCESSOR_GET_DUTY_CYCLE,
    /** query the carrier sense level of an access point's coprocessor */
    COPROCESSOR_GET_CARRIER_SENSE,
    /** initialize a LAN router access point at its primary access point */
    ACCESS_POINT_ROUTER_INIT,
    /** move the network key and the devices of an access point to a new one */
    ACCESS_POINT_EXCHANGE;
}
