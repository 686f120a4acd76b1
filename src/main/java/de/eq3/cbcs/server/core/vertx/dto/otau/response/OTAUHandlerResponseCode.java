package de.eq3.cbcs.server.core.vertx.dto.otau.response;

/**
 * What a firmware update handler reports about its task. A code travels by its name.
 */
public enum OTAUHandlerResponseCode {
    /** the handler started its task */
    TASK_STARTED,
    /** the handler finished its task successfully */
    TASK_FINISHED,
    /** the handler gave up its task */
    TASK_ABORTED;
}
