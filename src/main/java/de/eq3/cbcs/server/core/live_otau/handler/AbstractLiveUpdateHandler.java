/*
 * Runs a live firmware update of one device through one access point as a state machine:
 * handlerState holds the current phase and performNextStep carries out its action. Three event-bus
 * consumers, transmit results from the shared comm adapter and a periodic watchdog all move the
 * state forward. Every step refreshes lastEventTimestamp so the watchdog can spot stalls. The path
 * is: queue a preparation transaction, reboot the device or wait for a key press, listen for its
 * info frame, send the frame sequence built from the encrypted image, then wait for the device to
 * be reincluded. The constructor registers the listeners, start() arms the watchdog and enters
 * PREPARING, and stop() releases everything and publishes the result.
 */
package de.eq3.cbcs.server.core.live_otau.handler;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrameFactory;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.InfoFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.UpdateFrameType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.live_otau.LiveOTAUState;
import de.eq3.cbcs.server.core.live_otau.util.FirmwareUpdateSequenceFactory;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUBaseNotificationDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPreparingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointLiveUpdateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Registered with the comm adapter as response listener in the constructor and removed again in
 * stop, so responseReceived only fires between those two calls.
 */
public class AbstractLiveUpdateHandler implements IResponseListener {

    private static IEQ3Logger logger = EQ3LoggerFactory
            .getLogger(AbstractLiveUpdateHandler.class);

    /**
     * Limits and timeouts are read once from ServiceProperties in the constructor. The timeouts
     * are in milliseconds, since they feed Vert.x timers and are compared with
     * System.currentTimeMillis differences.
     */
    private final int                                            MAX_TRX_RETRY_COUNT;
    private final int                                            MAX_GLOBAL_RETRY_COUNT;
    private final int                                            MAX_PAGE_RETRY_COUNT;
    /**
     * Delay before resending after a negative transmit response.
     */
    private final int                                            TRX_RETRY_DELAY;
    /**
     * How often watchdogHandler runs, so stalls are seen up to one period late. With the defaults
     * of 500 and 3000, a SEND_PART stall is caught between 3000 and 3500 ms after the last event.
     */
    private final int                                            WATCHDOG_PERIOD;
    private final int                                            WATCHDOG_TIMEOUT;
    /**
     * Time to wait for the device's RESPONSE frame after an UPDATE frame before the page is
     * resent.
     */
    private final int                                            UPDATE_FRAME_RESPONSE_TIMEOUT;
    /**
     * Used both as the listening window passed to waitForHmipLiveOtauInfoFrame and as the watchdog
     * limit for the preparation, reboot, info and reinclusion phases.
     */
    private final int                                            GENERAL_TIMEOUT;
    private final int                                            KEYPRESS_PENDING_TIMEOUT;

    /**
     * The full address is this prefix followed by the access point ID, so each handler only hears
     * events of its own access point.
     */
    public final static String                                   LL_MAC_EVENT_NOTIFICATION_QUEUE_PREFIX        = "firmware.live.update.ll.mac.notification.";
    /**
     * Passed with every firmware update frame; it matches the 869 MHz band named in the log
     * messages.
     */
    private static final EnumSet<LowLevelMacOption>              LL_MAC_OPTIONS                                = EnumSet
                                                                                                                       .of(LowLevelMacOption.FREQUENCY_BITRATE_869_50K);

    /**
     * Filled in the constructor, then unregistered and cleared in stop.
     */
    private List<MessageConsumer<JsonObject>>                    messageConsumer                               = new ArrayList<MessageConsumer<JsonObject>>();

    protected final Vertx                                        vertx;
    /**
     * Random per instance; it tags the handler responses and the preparation transaction.
     */
    protected final String                                       handlerId                                     = UUID
            .randomUUID().toString();
    protected final ShareableHMIPAccessPoint                     accessPoint;
    protected final FirmwareImage                                firmwareImage;
    protected final HMIPDevice                                   device;

    /**
     * Empty until an info frame arrives, and replaced on each accepted info frame.
     */
    private List<FirmwareUpdateFrame>                            firmwareUpdateSequence                        = new ArrayList<FirmwareUpdateFrame>();
    /**
     * Index of the frame to send next. It advances on an ACK for a PART frame or on a RESPONSE
     * event for INIT and UPDATE frames.
     */
    private int                                                  currentUpdateFrame                            = 0;
    /**
     * Frame count of the page being sent; a change marks the first PART frame of a new page.
     */
    private int                                                  currentFrameCount                             = 0;
    /**
     * Index of the first PART frame of the current page; PAGE_RETRY rewinds currentUpdateFrame to
     * it.
     */
    private int                                                  currentPageOffset                             = 0;
    /**
     * Last ID issued by getNextTransactionId; responseReceived drops responses carrying any other
     * ID.
     */
    private int                                                  currentTransactionId                          = 0;
    private int                                                  globalRetryCount                              = 0;
    private int                                                  trxRetryCount                                 = 0;
    private int                                                  pageRetryCount                                = 0;
    /**
     * Refreshed by each performNextStep and each matching adapter response; the watchdog measures
     * inactivity from this value.
     */
    private long                                                 lastEventTimestamp                            = 0;
    private long                                                 watchdogId                                    = 0;
    private long                                                 sendUpdateTimerId                             = 0;
    private long                                                 trxRetryTimerId                               = 0;
    /**
     * Set on the first PREPARATION_DONE pass with the device already in DELIVER_FIRMWARE_IMAGE, so
     * a later pass reports READY_FOR_UPDATE instead of REBOOT_PRE.
     */
    private boolean                                              directRetryPerformed                          = false;
    /**
     * Set by the watchdog after the first WAIT_FOR_INFO timeout; a second timeout while it is set
     * aborts the update.
     */
    private boolean                                              directRetryTimeout                            = false;

    /**
     * Shared local map of comm adapters keyed by access point ID.
     */
    protected LocalMap<Object, HomeMaticIPTRXCommAdapter>        commAdapterMap;
    private final HomeMaticIPTRXCommAdapter                      commAdapter;
    /**
     * CREATED until start() is called; while CREATED or FINISHED the watchdog only logs.
     */
    private LiveUpdateHandlerState                               handlerState                                  = LiveUpdateHandlerState.CREATED;

    /**
     * The handler fields are initialised before this body runs, so they are already non-null when
     * handed to consumer().
     */
    public AbstractLiveUpdateHandler(Vertx vertx,
            ShareableHMIPAccessPoint accessPoint, FirmwareImage firmwareImage,
            HMIPDevice device) {
        this.vertx = vertx;
        this.accessPoint = accessPoint;
        this.firmwareImage = firmwareImage;
        this.device = device;

        MAX_TRX_RETRY_COUNT = ServiceProperties
                .getInt(
                        "FirmwareUpdate.Live.OTAU.handler.max.trx.retry", 5);
        MAX_GLOBAL_RETRY_COUNT = ServiceProperties
                .getInt(
                        "FirmwareUpdate.Live.OTAU.handler.max.global.retry", 3);
        MAX_PAGE_RETRY_COUNT = ServiceProperties
                .getInt(
                        "FirmwareUpdate.Live.OTAU.handler.max.page.retry", 5);
        TRX_RETRY_DELAY = ServiceProperties
                .getInt(
                        "FirmwareUpdate.Live.OTAU.handler.trx.retry.delay",
                        200);
        WATCHDOG_PERIOD = ServiceProperties
                .getInt(
                        "FirmwareUpdate.Live.OTAU.handler.watchdog.period",
                        500);
        WATCHDOG_TIMEOUT = ServiceProperties
                .getInt(
                        "FirmwareUpdate.Live.OTAU.handler.watchdog.timeout",
                        3000);
        UPDATE_FRAME_RESPONSE_TIMEOUT = ServiceProperties
                .getInt(
                        "FirmwareUpdate.Live.OTAU.handler.update.frame.response.timeout",
                        1000);
        GENERAL_TIMEOUT = ServiceProperties
                .getInt(
                        "FirmwareUpdate.Live.OTAU.handler.general.timeout",
                        60000);
        KEYPRESS_PENDING_TIMEOUT = ServiceProperties
                .getInt(
                        "FirmwareUpdate.Live.OTAU.handler.keypress.pending.timeout",
                        5 * 60 * 1000);

        commAdapterMap = this.vertx
                .sharedData()
                .getLocalMap(
                        "localserver.hmip.trx.comm.adapter");
        // If no adapter is stored under this access point ID, the next line throws a
        // NullPointerException.
        commAdapter = commAdapterMap.get(this.accessPoint.getID());
        // From here on responseReceived can be called, even before start().
        commAdapter.addResponseListener(this);

        messageConsumer
                .add(vertx
                        .eventBus()
                        .consumer(
                                LL_MAC_EVENT_NOTIFICATION_QUEUE_PREFIX
                                        + accessPoint.getID(),
                                llMacEventHandler));
        // Brings reinclusion and access point connection events. The handler's own status
        // notifications are published to this same address as well.
        messageConsumer
                .add(vertx
                        .eventBus()
                        .consumer(
                                "backend.notification.hmip",
                                backendNotificationHandler));
        // Carries the preparing and pending events matched in updateNotificationHandler.
        messageConsumer
                .add(vertx
                        .eventBus()
                        .consumer(
                                "firmware.live.update.notification",
                                updateNotificationHandler));
    }

    /**
     * Meant to be called once after construction. It arms the watchdog, announces PREPARING to the
     * backend, publishes TASK_STARTED, then runs the PREPARING step.
     */
    public void start() {
        watchdogId = vertx.setPeriodic(WATCHDOG_PERIOD,
                watchdogHandler);

        sendUpdateStatusNotification(LiveOTAUState.PREPARING);

        OTAUBaseHandlerResponseDTO handlerResponse = new OTAUBaseHandlerResponseDTO(
                handlerId, OTAUHandlerResponseCode.TASK_STARTED);
        vertx.eventBus().publish("firmware.live.update.handler.response",
                handlerResponse.toJson());

        performNextStep(LiveUpdateHandlerState.PREPARING);
    }

    private void performNextStep(LiveUpdateHandlerState newState) {
        handlerState = newState;
        performNextStep();
    }

    /**
     * Each call refreshes lastEventTimestamp, so entering any state restarts the watchdog's
     * inactivity clock. Some cases recurse with a new state at once. Others only send something
     * and wait for a response, an event or a timer to call back in.
     */
    private void performNextStep() {
        setLastEventTimestamp();

        switch (handlerState) {
        case PREPARING:
            // add new Transaction
            accessPoint.getTransactionManager().setLiveUpdateInProgress(true);
            accessPoint.getTransactionManager()
                    .setLiveUpdateDeviceAddress(ByteArrayUtils.getBytes(device.getAddress()));

            // The transaction's payload is a preparing event addressed back to
            // firmware.live.update.notification. updateNotificationHandler matches it by access
            // point and device ID to move on to PREPARATION_DONE.
            Transaction prepareLiveUpdateTransaction = TransactionTaskFactory
                    .createSendEventbusNotificationTransaction(accessPoint,
                            handlerId,
                            "firmware.live.update.notification",
                            new OTAUTransactionPreparingUpdateDeviceEventDTO(
                                    accessPoint.getID(), device.getID())
                                    .toJson());
            // addTransaction returns whether a worker has to be started; only then is a
            // StartWorkerDTO sent to rf.out.hmip.
            boolean mustBeStarted = accessPoint.getTransactionManager()
                    .addTransaction(prepareLiveUpdateTransaction);
            if (mustBeStarted) {
                vertx.eventBus()
                        .send("rf.out.hmip",
                                new StartWorkerDTO(accessPoint.getID()).toJson());
            }
            break;

        case PREPARATION_DONE:
            // Three ways on. A device already in DELIVER_FIRMWARE_IMAGE skips the reboot and is
            // listened for at once. A reachable device is sent a reboot frame. Otherwise the
            // reboot is marked pending and the handler waits for a key press event.
            if (device.getLiveUpdateState() == HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE) {
                // The first pass reports REBOOT_PRE and clears directRetryTimeout. A pass after
                // the watchdog's first WAIT_FOR_INFO timeout reports READY_FOR_UPDATE and leaves
                // the flag set, so the next timeout aborts.
                if (!directRetryPerformed) {
                    sendUpdateStatusNotification(LiveOTAUState.REBOOT_PRE);
                    directRetryPerformed = true;
                    directRetryTimeout = false;
                    performNextStep(LiveUpdateHandlerState.WAIT_FOR_INFO);
                } else {
                    sendUpdateStatusNotification(LiveOTAUState.READY_FOR_UPDATE);
                    performNextStep(LiveUpdateHandlerState.WAIT_FOR_INFO);
                }
            } else if (device.isReachable()) {
                performNextStep(LiveUpdateHandlerState.SEND_REBOOT);
            } else {
                // The pending event handled in updateNotificationHandler then triggers
                // SEND_REBOOT. Meanwhile the watchdog allows KEYPRESS_PENDING_TIMEOUT, by default
                // 300000 ms, which is 5 minutes.
                device.setRebootFramePending(true);
                sendUpdateStatusNotification(LiveOTAUState.READY_FOR_UPDATE);
                performNextStep(LiveUpdateHandlerState.KEYPRESS_PENDING);
            }
            break;

        case SEND_REBOOT:
            // The transaction ID is cast to byte, which keeps only its low 8 bits; for example 257
            // becomes 1.
            ServiceFrame serviceFrame = HomeMaticIPFrameFactory
                    .createServiceFrame(
                            new byte[] { 0x0, 0x0, 0x0 },
                            ByteArrayUtils.getBytes(device.getAddress()),
                            false,
                            (byte) getNextTransactionId(),
                            ServiceType.REBOOT,
                            new byte[] { 0x03 });

            byte[] serviceFrameArray = null;
            try {
                // position counts the bytes written; flip sets the limit to it and rewinds, so get
                // copies exactly the frame bytes.
                ByteBuffer buffer = serviceFrame.getRawFrameData();
                serviceFrameArray = new byte[buffer.position()];
                buffer.flip();
                buffer.get(serviceFrameArray);
            } catch (InvalidParameterLengthException e) {
                logger.error("Cannot build service frame byte array.", e);
            }

            try {
                // Another fresh ID is drawn here, so currentTransactionId holds this second ID and
                // responseReceived matches against it. An ACK leads to WAIT_FOR_INFO, and any
                // other response retries the reboot.
                commAdapter.sendProtocolFrame(serviceFrameArray,
                        BurstMode.TrippleBurst, accessPoint.getID(),
                        getNextTransactionId());
            } catch (Exception e) {
                logger.error("AP " + accessPoint.getID()
                        + ": Error while sending Reboot Frame", e);
            }

            break;

        case WAIT_FOR_INFO:
            try {
                // The info frame arrives as a low level MAC event and is handled in
                // llMacEventHandler. The listening window equals the watchdog's limit for this
                // state.
                commAdapter
                        .waitForHmipLiveOtauInfoFrame(GENERAL_TIMEOUT,
                                ByteArrayUtils.getBytes(device.getID()),
                                accessPoint.getID(),
                                getNextTransactionId());
                logger.debug(
                        "AP {}: Switching to 869 MHz and listening for Live Update Info Frame from device {} for {} seconds",
                        accessPoint.getID(),
                        device.getID(),
                        GENERAL_TIMEOUT / 1000);
            } catch (Exception e) {
                logger.error("AP " + accessPoint.getID()
                        + ": Error while switching to 869 MHz and listening for Live Update Info Frame", e);
            }
            break;

        case INFO_RECEIVED:
            // Starts at the first frame of the freshly built sequence. sendNextUpdateFrame
            // replaces INFO_RECEIVED with a state matching that frame's type.
            currentUpdateFrame = 0;
            sendNextUpdateFrame();

            // TODO den Update Prozess in % ergänzen
            sendUpdateStatusNotification(LiveOTAUState.DATA_TRANSFER);
            break;

        case SEND_INIT:
        // Entered again from llMacEventHandler after a RESPONSE event advanced currentUpdateFrame.
        // Progress is taken after the send: with 200 frames at index 50 it is 0.5 × 50 = 25.0
        // percent.
        case SEND_UPDATE:
            sendNextUpdateFrame();
            // Fortschritt in %: aktuelle Frame Nummer bezogen auf die Gesamt Anzahl der Image Frames
            sendUpdateStatusNotification(LiveOTAUState.DATA_TRANSFER,
                    (100.0 / firmwareUpdateSequence.size())
                            * currentUpdateFrame);
            break;

        // PART frames are advanced by ACKs in responseReceived, and no progress is published for
        // them.
        case SEND_PART:
            sendNextUpdateFrame();
            break;

        // Reached on the ACK of the END frame. REBOOTING then waits for backendNotificationHandler
        // to see the device reincluded; it calls performNextStep again to finish.
        case SEND_END:
            accessPoint.getTransactionManager().setLiveUpdateInProgress(false);
            handlerState = LiveUpdateHandlerState.REBOOTING;
            sendUpdateStatusNotification(LiveOTAUState.REBOOT_POST);
            break;

        // Entered on a negative adapter response for any frame except the reboot. Every ACK resets
        // the counter, so the limit counts failures in a row: with the default 5, five resends
        // happen and the sixth failure goes to GLOBAL_RETRY. The resend repeats the frame at
        // currentUpdateFrame, since that index was not advanced.
        case TRX_RETRY:
            trxRetryCount++;
            if (trxRetryCount > MAX_TRX_RETRY_COUNT) {
                logger.warn(
                        "AP {}: limit of {} trx retries exceeded, will perform global retry",
                        accessPoint.getID(),
                        MAX_TRX_RETRY_COUNT);
                performNextStep(LiveUpdateHandlerState.GLOBAL_RETRY);
            } else {
                trxRetryTimerId = vertx.setTimer(TRX_RETRY_DELAY, (timerId) -> {
                    sendNextUpdateFrame();
                });
            }
            break;

        // Entered when an UPDATE frame gets no RESPONSE in time, or when the watchdog sees
        // SEND_PART stall. It rewinds to the page start: with a page starting at index 40 and the
        // current index at 47, sending resumes at 40. Each RESPONSE event resets the counter.
        case PAGE_RETRY:
            pageRetryCount++;
            if (pageRetryCount > MAX_PAGE_RETRY_COUNT) {
                logger.warn(
                        "AP {}: limit of {} page retries exceeded, will perform global retry",
                        accessPoint.getID(),
                        MAX_PAGE_RETRY_COUNT);
                performNextStep(LiveUpdateHandlerState.GLOBAL_RETRY);
            } else {
                currentUpdateFrame = currentPageOffset;
                sendNextUpdateFrame();
            }
            break;

        // Restarts the transfer from frame 0 and resets the transaction and page counters, but not
        // the global one; with the default of 3, the fourth request aborts. With an empty sequence
        // nothing is sent and the state stays GLOBAL_RETRY, so the watchdog's default branch
        // requests it again after WATCHDOG_TIMEOUT.
        case GLOBAL_RETRY:
            globalRetryCount++;
            if (globalRetryCount > MAX_GLOBAL_RETRY_COUNT) {
                logger.warn(
                        "AP {}: limit of {} global retries exceeded, will abort update",
                        accessPoint.getID(),
                        MAX_GLOBAL_RETRY_COUNT);
                stop(false);
            } else if (firmwareUpdateSequence.size() > 0) {
                logger.warn("AP {}: performing global retry {}/{}",
                        accessPoint.getID(),
                        globalRetryCount,
                        MAX_GLOBAL_RETRY_COUNT);
                currentUpdateFrame = 0;
                trxRetryCount = 0;
                pageRetryCount = 0;
                getNextTransactionId();
                sendUpdateStatusNotification(LiveOTAUState.DATA_TRANSFER);
                sendNextUpdateFrame();
            }
            break;

        // Reached only through the reinclusion event in backendNotificationHandler.
        case REBOOTING:
            logger.debug(
                    "AP {}: Device was reincluded after update. Update finished",
                    accessPoint.getID());
            handlerState = LiveUpdateHandlerState.FINISHED;
            stop(true);
            break;

        // These states wait for an external event or for stop, so there is nothing to do.
        case CREATED:
        case KEYPRESS_PENDING:
        case FINISHED:
        default:
            break;
        }
    }

    /**
     * Sends the frame at currentUpdateFrame and sets handlerState from its type, which decides
     * what advances the transfer. INIT and UPDATE frames wait for a RESPONSE event, while PART and
     * END frames wait for an adapter ACK. An index past the end or a send failure is caught and
     * logged, which leaves the state for the watchdog to handle.
     */
    private void sendNextUpdateFrame() {
        try {
            FirmwareUpdateFrame frame = firmwareUpdateSequence
                    .get(currentUpdateFrame);
            if (frame.getFrameType()
                    .contains(UpdateFrameType.FRAMETYPE_UPDATE_INIT)) {
                handlerState = LiveUpdateHandlerState.SEND_INIT;
            } else if (frame.getFrameType()
                    .contains(UpdateFrameType.FRAMETYPE_UPDATE_PART)) {
                // For frame counts 3, 3, 3, 4, the offset moves to the index of the first frame
                // counted 4.
                if (frame.getFrameCount() != currentFrameCount) {
                    logger.trace(
                            "AP {}: Setting page offset from {} to {}",
                            accessPoint.getID(),
                            currentPageOffset,
                            currentUpdateFrame);
                    currentFrameCount = frame.getFrameCount();
                    currentPageOffset = currentUpdateFrame;
                }
                handlerState = LiveUpdateHandlerState.SEND_PART;
            } else if (frame.getFrameType()
                    .contains(UpdateFrameType.FRAMETYPE_UPDATE)) {
                handlerState = LiveUpdateHandlerState.SEND_UPDATE;
                // The previous timer is cancelled before a new one is armed, so only one response
                // timeout is pending. It fires PAGE_RETRY unless a RESPONSE event cancels it
                // first.
                vertx.cancelTimer(sendUpdateTimerId);
                sendUpdateTimerId = vertx
                        .setTimer(
                                UPDATE_FRAME_RESPONSE_TIMEOUT,
                                (event) -> {
                                    logger.error(
                                            "AP {}: Page retry after {}",
                                            accessPoint.getID(),
                                            handlerState);
                                    performNextStep(LiveUpdateHandlerState.PAGE_RETRY);
                                });
            } else if (frame.getFrameType()
                    .contains(UpdateFrameType.FRAMETYPE_UPDATE_END)) {
                handlerState = LiveUpdateHandlerState.SEND_END;
            }
            // Each frame gets a fresh transaction ID, so adapter responses to earlier frames are
            // dropped in responseReceived.
            commAdapter
                    .writeFirmwareUpdateFrame(
                            LL_MAC_OPTIONS,
                            32896,
                            frame,
                            accessPoint.getID(),
                            getNextTransactionId());
        } catch (Exception e) {
            logger.error("AP " + accessPoint.getID()
                    + ": Error while sending Update Frame", e);
        }
    }

    protected Handler<Message<JsonObject>> llMacEventHandler = new Handler<Message<JsonObject>>() {

        @Override
        public void handle(Message<JsonObject> event) {
            // Only WAIT_FOR_INFO, SEND_INIT and SEND_UPDATE expect frames from the device; in
            // every other state the event is only logged.
            if (handlerState == LiveUpdateHandlerState.WAIT_FOR_INFO
                    || handlerState == LiveUpdateHandlerState.SEND_INIT
                    || handlerState == LiveUpdateHandlerState.SEND_UPDATE) {
                // The data field is a hex string, which is decoded to bytes and then parsed into a
                // typed frame.
                FirmwareUpdateFrame frame = FirmwareUpdateFrameFactory
                        .create(ByteArrayUtils.getBytes(
                                event.body().getString("data")));
                logger.trace(
                        "AP {}: Got Low Level Mac Event of type {} and count {}",
                        accessPoint.getID(),
                        frame.getFrameType(),
                        frame.getFrameCount());
                if (frame.getFrameType().contains(UpdateFrameType.FRAMETYPE_INFO)) {
                    String sgtin = ByteArrayUtils
                            .getHexString(((InfoFrame) frame).getSgtin());
                    // Info frames from other devices are ignored. This needs device.getID() to use
                    // the same hex form as the converted SGTIN.
                    if (!sgtin.equals(device.getID())) {
                        return;
                    }
                    // Built from the encrypted image and the address in the info frame. A repeated
                    // info frame rebuilds the sequence and restarts from frame 0 through
                    // INFO_RECEIVED.
                    firmwareUpdateSequence = FirmwareUpdateSequenceFactory
                            .createUpdateSequence(firmwareImage
                                    .getEncryptedImage(),
                                    frame.getAddress());
                    performNextStep(LiveUpdateHandlerState.INFO_RECEIVED);
                } else if (frame.getFrameType().contains(UpdateFrameType.FRAMETYPE_RESPONSE)) {
                    vertx.cancelTimer(sendUpdateTimerId);
                    pageRetryCount = 0;
                    currentUpdateFrame++;
                    performNextStep();
                }
            } else {
                logger.trace(
                        "AP {}: Got Low Level Mac Event during unexpected handlerState {}",
                        accessPoint.getID(),
                        handlerState);
            }
        }
    };

    /**
     * Runs every WATCHDOG_PERIOD and compares the time since lastEventTimestamp against a limit
     * chosen by phase.
     */
    protected Handler<Long> watchdogHandler = new Handler<Long>() {

        @Override
        public void handle(Long timerId) {
            long inactivityDuration = System.currentTimeMillis()
                    - lastEventTimestamp;
            switch (handlerState) {
            case PREPARING:
            case PREPARATION_DONE:
            case SEND_REBOOT:
            case REBOOTING:
                // The slow phases get GENERAL_TIMEOUT, by default 60000 ms. For REBOOTING this
                // means the device must be reincluded within that time, or the update aborts.
                if (inactivityDuration > GENERAL_TIMEOUT) {
                    logger.warn(
                            "AP {}: Watchdog detected missing update progress during handlerState {}, will abort",
                            accessPoint.getID(),
                            handlerState);
                    stop(false);
                }
                break;

            // Two stages. The first timeout sets directRetryTimeout and returns to
            // PREPARATION_DONE, which reboots or listens again. A timeout while the flag is set
            // aborts.
            case WAIT_FOR_INFO:
                if (directRetryTimeout) {
                    if (inactivityDuration > GENERAL_TIMEOUT) {
                        logger.warn(
                                "AP {}: Watchdog detected missing update progress during handlerState {}, will abort",
                                accessPoint.getID(),
                                handlerState);
                        stop(false);
                    }
                } else {
                    if (inactivityDuration > GENERAL_TIMEOUT) {
                        directRetryTimeout = true;
                        logger.warn(
                                "AP {}: Watchdog detected missing update progress during handlerState {}, will make a retry with informing user",
                                accessPoint.getID(),
                                handlerState);
                        performNextStep(LiveUpdateHandlerState.PREPARATION_DONE);
                    }
                }
                break;

            // PART frames rely on adapter ACKs; with none for WATCHDOG_TIMEOUT, the current page
            // is resent.
            case SEND_PART:
                if (inactivityDuration > WATCHDOG_TIMEOUT) {
                    logger.error(
                            "AP {}: Page retry after {}",
                            accessPoint.getID(),
                            handlerState);
                    performNextStep(LiveUpdateHandlerState.PAGE_RETRY);
                }
                break;

            case CREATED:
            case FINISHED:
                logger.warn(
                        "AP {}: Watchdog detected missing update progress during handlerState {}, do nothing",
                        accessPoint.getID(),
                        handlerState);
                break;

            // Gives the user up to KEYPRESS_PENDING_TIMEOUT to wake the device.
            case KEYPRESS_PENDING:
                if (inactivityDuration > KEYPRESS_PENDING_TIMEOUT) {
                    logger.warn(
                            "AP {}: Watchdog detected missing update progress during handlerState {}, will abort",
                            accessPoint.getID(),
                            handlerState);
                    stop(false);
                }
                break;

            // Every state not listed above, such as SEND_INIT, SEND_UPDATE, SEND_END or the retry
            // states, gets WATCHDOG_TIMEOUT and then a global retry.
            default:
                if (inactivityDuration > WATCHDOG_TIMEOUT) {
                    logger.warn(
                            "AP {}: Watchdog detected missing update progress during handlerState {} at {}%, will perform global retry",
                            accessPoint.getID(),
                            handlerState,
                            (100.0 / firmwareUpdateSequence.size())
                                    * currentUpdateFrame);
                    performNextStep(LiveUpdateHandlerState.GLOBAL_RETRY);
                }
                break;
            }
        }
    };

    protected Handler<Message<JsonObject>> backendNotificationHandler = new Handler<Message<JsonObject>>() {

        @Override
        public void handle(Message<JsonObject> message) {
            BaseNotificationDTO baseDTO = new BaseNotificationDTO();
            baseDTO.init(message.body());
            // Notifications of unknown type or without a caller ID are skipped.
            if (baseDTO.getNotificationType() == BackendNotificationType.UNKNOWN
                    || baseDTO.getCallerId() == null) {
                return;
            }

            switch (baseDTO.getNotificationType()) {
            case DEVICE_INCLUDED:
            case DEVICE_REINCLUDED:
                AccessPointDevicesNotificationDTO apDevicesDTO = new AccessPointDevicesNotificationDTO();
                apDevicesDTO.init(message.body());
                // Only the first device of the list is checked, and only while REBOOTING. The
                // emptiness check comes first so that iterator().next() has an element.
                if (!apDevicesDTO.getDeviceDTOs().isEmpty()
                        && apDevicesDTO.getAccessPointId()
                                .equals(accessPoint.getID())
                        && apDevicesDTO.getDeviceDTOs().iterator().next()
                                .getDeviceId().equals(device.getID())
                        && handlerState == LiveUpdateHandlerState.REBOOTING) {
                    performNextStep();
                }
                break;

            // Both connecting and disconnecting of this access point end the update as aborted.
            case ACCESS_POINT_CONNECTED:
            case ACCESS_POINT_DISCONNECTED:
                AccessPointNotificationDTO apNotificationDTO = new AccessPointNotificationDTO();
                apNotificationDTO.init(message.body());
                if (apNotificationDTO.getAccessPointId()
                        .equals(accessPoint.getID())) {
                    handlerState = LiveUpdateHandlerState.FINISHED;
                    stop(false);
                }
                break;
            default:
                break;
            }
        }
    };

    Handler<Message<JsonObject>> updateNotificationHandler = new Handler<Message<JsonObject>>() {

        @Override
        public void handle(Message<JsonObject> message) {
            OTAUBaseNotificationDTO otauBaseNotificationDTO = new OTAUBaseNotificationDTO();
            otauBaseNotificationDTO.init(message.body());

            switch (otauBaseNotificationDTO.getNotificationType()) {
            // The pending event only counts while waiting for a key press and for this access
            // point and device; it then sends the reboot.
            case FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT:
                if (handlerState == LiveUpdateHandlerState.KEYPRESS_PENDING) {
                    OTAUTransactionPendingUpdateDeviceEventDTO event = new OTAUTransactionPendingUpdateDeviceEventDTO();
                    event.init(message.body());
                    if (event.getAccessPointId()
                            .equals(accessPoint.getID())
                            && event.getDeviceId().equals(device.getID())) {
                        performNextStep(LiveUpdateHandlerState.SEND_REBOOT);
                    }
                }
                break;

            // The preparing event, produced by the transaction queued in PREPARING, only counts in
            // that state.
            case FIRMWARE_UPDATE_TRANSACTION_PREPARING_UPDATE_DEVICE_EVENT:
                if (handlerState == LiveUpdateHandlerState.PREPARING) {
                    OTAUTransactionPreparingUpdateDeviceEventDTO event = new OTAUTransactionPreparingUpdateDeviceEventDTO();
                    event.init(message.body());
                    if (event.getAccessPointId()
                            .equals(accessPoint.getID())
                            && event.getDeviceId().equals(device.getID())) {
                        performNextStep(LiveUpdateHandlerState.PREPARATION_DONE);
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Releases everything this handler set up, in this order: clears the transaction manager flag,
     * sets FINISHED so state-checking handlers ignore late events, cancels the three timers, then
     * removes the listener and consumers. Only after that does it publish TASK_FINISHED or
     * TASK_ABORTED, the device's update state and INACTIVE.
     */
    protected void stop(boolean successful) {
        accessPoint.getTransactionManager().setLiveUpdateInProgress(false);
        handlerState = LiveUpdateHandlerState.FINISHED;
        vertx.cancelTimer(watchdogId);
        vertx.cancelTimer(sendUpdateTimerId);
        vertx.cancelTimer(trxRetryTimerId);
        commAdapter.removeResponseListener(this);
        for (MessageConsumer<JsonObject> consumer : messageConsumer) {
            consumer.unregister();
        }
        messageConsumer.clear();

        OTAUBaseHandlerResponseDTO handlerResponse = new OTAUBaseHandlerResponseDTO(
                handlerId,
                successful
                        ? OTAUHandlerResponseCode.TASK_FINISHED
                        : OTAUHandlerResponseCode.TASK_ABORTED);
        vertx.eventBus().publish("firmware.live.update.handler.response",
                handlerResponse.toJson());
        sendDeviceUpdateStateChangedNotification();
        sendUpdateStatusNotification(LiveOTAUState.INACTIVE);
    }

    public String getHandlerId() {
        return handlerId;
    }

    public ShareableHMIPAccessPoint getAccessPoint() {
        return accessPoint;
    }

    public HMIPDevice getDevice() {
        return device;
    }

    @Override
    public void responseReceived(HMIPTRXCommAdapterResponse response) {
        // Only a response to the most recent send is accepted.
        if (response.getTransactionId() != currentTransactionId) {
            logger.trace(
                    "Transaction ID didn't match {}/{}, skip current Frame",
                    response.getTransactionId(),
                    currentTransactionId);
            return;
        }
        // A matching response ends any pending response timeout.
        if (handlerState == LiveUpdateHandlerState.SEND_PART
                || handlerState == LiveUpdateHandlerState.SEND_END) {
            vertx.cancelTimer(sendUpdateTimerId);
        }
        // Refreshes the watchdog clock even when no step follows.
        lastEventTimestamp = System.currentTimeMillis();
        switch (response.getResponsetype()) {
        // An ACK resets the failure count. For a PART frame it advances the index. The first
        // acknowledged PART also switches the device to DELIVER_FIRMWARE_IMAGE, announces it and
        // persists it, which lets a later PREPARATION_DONE skip the reboot. In SEND_INIT or
        // SEND_UPDATE an ACK does nothing more, since those states wait for a RESPONSE event.
        case ACK:
            trxRetryCount = 0;
            if (handlerState == LiveUpdateHandlerState.SEND_PART) {
                currentUpdateFrame++;
                if (device
                        .getLiveUpdateState() != HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE) {
                    device.setLiveUpdateState(
                            HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE);
                    sendDeviceUpdateStateChangedNotification();
                    saveDevice();
                }
                performNextStep();
            } else if (handlerState == LiveUpdateHandlerState.SEND_END) {
                performNextStep();
            } else if (handlerState == LiveUpdateHandlerState.SEND_REBOOT) {
                sendUpdateStatusNotification(LiveOTAUState.REBOOT_PRE);
                performNextStep(LiveUpdateHandlerState.WAIT_FOR_INFO);
            }
            break;

        // A failed reboot is resent in place after TRX_RETRY_DELAY, up to MAX_TRX_RETRY_COUNT
        // times; any other state goes through TRX_RETRY.
        default:
            logger.trace("Responsetype: {} , TransactionId: {} ",
                    response.getResponsetype(),
                    response.getTransactionId());
            if (handlerState == LiveUpdateHandlerState.SEND_REBOOT) {
                trxRetryCount++;
                if (trxRetryCount > MAX_TRX_RETRY_COUNT) {
                    logger.warn(
                            "AP {}: limit of {} trx retries exceeded, will perform global retry",
                            accessPoint.getID(),
                            MAX_TRX_RETRY_COUNT);
                    performNextStep(LiveUpdateHandlerState.GLOBAL_RETRY);
                } else {
                    trxRetryTimerId = vertx.setTimer(TRX_RETRY_DELAY, (timerId) -> {
                        performNextStep(LiveUpdateHandlerState.SEND_REBOOT);
                    });
                }
            } else {
                performNextStep(LiveUpdateHandlerState.TRX_RETRY);
            }
            break;
        }
    }

    private void sendUpdateStatusNotification(LiveOTAUState state) {
        sendUpdateStatusNotification(state, 0.0);
    }

    /**
     * Published to backend.notification.hmip with the state name, the progress and the device ID.
     * This handler's own consumer on that address receives it as well.
     */
    private void sendUpdateStatusNotification(LiveOTAUState state,
            double progress) {
        vertx.eventBus().publish("backend.notification.hmip",
                new AccessPointLiveUpdateNotificationDTO(
                        accessPoint.getID(),
                        "event",
                        -1,
                        BackendNotificationType.LIVE_UPDATE_STATE_CHANGED,
                        state.name(),
                        progress,
                        device.getID()).toJson());
    }

    /**
     * Reports both the device's update state and its live update state by name, keyed by the
     * device's own access point.
     */
    private void sendDeviceUpdateStateChangedNotification() {
        vertx.eventBus().publish("backend.notification.hmip",
                new DeviceUpdateStateNotificationDTO(
                        device.getAccessPoint().getID(),
                        device.getID(),
                        "event",
                        -1,
                        BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
                        device.getUpdateState().name(),
                        device.getLiveUpdateState().name()).toJson());
    }

    /**
     * Increments before returning, so the first ID is 1.
     */
    private int getNextTransactionId() {
        currentTransactionId++;
        return currentTransactionId;
    }

    private void setLastEventTimestamp() {
        lastEventTimestamp = System.currentTimeMillis();
    }

    /**
     * Point-to-point send of a save command for this device to persistence.hmip.
     */
    private void saveDevice() {
        PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                device.getID());
        vertx.eventBus().send("persistence.hmip",
                commandDTO.toJson());
    }
}
