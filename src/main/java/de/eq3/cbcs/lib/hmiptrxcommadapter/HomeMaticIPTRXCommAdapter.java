package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrame;

import io.vertx.core.shareddata.Shareable;

import java.util.EnumSet;

/**
 * A communication adapter to the HmIP TRX coprocessor of access points. Besides the calls of
 * {@link ICommunicationAdapter} it reports the coprocessor's answers to its requests. It is shareable: the shared map
 * "localserver.hmip.trx.comm.adapter" holds it under the id of each access point it serves.
 */
public interface HomeMaticIPTRXCommAdapter extends ICommunicationAdapter, Shareable
{
    /**
     * Listeners get the answers of every access point and every transaction; each must filter by
     * access point id and transaction id itself.
     */
    void addResponseListener(IResponseListener responseListener);

    /**
     * Removing stops further answers from reaching the listener.
     */
    void removeResponseListener(IResponseListener responseListener);

    /**
     * Asks the coprocessor of the access point to listen on the live update channel for up to timeout ms for the
     * info frame of the device; the low level MAC frames it receives arrive as low level MAC events.
     */
    void waitForHmipLiveOtauInfoFrame(int timeout, byte[] sgtin, String accessPointId, int transactionId);

    /**
     * Sends a frame of a live firmware update with the low level MAC of the coprocessor.
     *
     * @param parameter the low level MAC send parameter (16 bits), handed to the coprocessor unchanged
     */
    void writeFirmwareUpdateFrame(EnumSet<LowLevelMacOption> options, int parameter, FirmwareUpdateFrame frame,
            String accessPointId, int transactionId);
}
