package de.eq3.cbcs.server.core.live_otau.handler;

/**
 * The steps of the state machine of an {@link AbstractLiveUpdateHandler}.
 */
public enum LiveUpdateHandlerState {
    CREATED,
    PREPARING,
    PREPARATION_DONE,
    KEYPRESS_PENDING,
    SEND_REBOOT,
    WAIT_FOR_INFO,
    INFO_RECEIVED,
    SEND_INIT,
    SEND_UPDATE,
    SEND_PART,
    SEND_END,
    TRX_RETRY,
    PAGE_RETRY,
    GLOBAL_RETRY,
    REBOOTING,
    FINISHED
}
