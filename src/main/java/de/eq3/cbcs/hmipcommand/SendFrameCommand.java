/*
 * Wraps an RF frame and its listener mode as an HM_SEND_PROTOCOL_FRAME command with a 15000 ms
 * timeout, and records how the send progressed. Code outside this class reports progress through
 * setCoproSendSuccessfull and setApplicationReceived and can flag a suspend request. resetCommand
 * clears all four flags while keeping the frame, the mode and the answer expectation. getData
 * returns the result of ByteArrayUtils.getUsedData applied to the frame's raw data.
 */
package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Command instance to send a frame to the RF network
 */
public class SendFrameCommand implements ICommand {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendFrameCommand.class);

    /**
     * Public constant, also returned by getTimeoutInMilliseconds.
     */
    public final static long COMMAND_TIMEOUT = 15000;

    private IHomeMaticIPFrame frame;
    private final boolean answerFrameExpected;
    private final ListenerMode sendMode;
    private boolean coproSendSucessfull;
    private boolean applicationAckReceived;
    private boolean applicationResponseSuccessfull;
    private boolean suspendRequested;

    /**
     * Same as the three-argument constructor with answerFrameExpected set to true.
     */
    public SendFrameCommand(IHomeMaticIPFrame frame, ListenerMode sendMode) {
        this.coproSendSucessfull = false;
        this.applicationAckReceived = false;
        this.applicationResponseSuccessfull = false;
        this.suspendRequested = false;

        this.frame = frame;
        this.sendMode = sendMode;
        this.answerFrameExpected = true;
    }

    public SendFrameCommand(IHomeMaticIPFrame frame, ListenerMode sendMode, boolean answerFrameExpected) {
        this.coproSendSucessfull = false;
        this.applicationAckReceived = false;
        this.applicationResponseSuccessfull = false;
        this.suspendRequested = false;

        this.frame = frame;
        this.sendMode = sendMode;
        this.answerFrameExpected = answerFrameExpected;
    }

    public IHomeMaticIPFrame getFrame() {
        return frame;
    }

    public ListenerMode getSentMode() {
        return sendMode;
    }

    public boolean isAnwerFrameExpected() {
        return answerFrameExpected;
    }

    @Override
    public CommandTypes getCommunicationAdapterCommandType() {
        return CommandTypes.HM_SEND_PROTOCOL_FRAME;
    }

    @Override
    public long getTimeoutInMilliseconds() {
        return COMMAND_TIMEOUT;
    }

    /**
     * Returns null instead of throwing when the frame holds a parameter of invalid length, logging
     * only at trace level, so callers must check for null.
     */
    public byte[] getData() {
        try {
            return ByteArrayUtils.getUsedData(frame.getRawFrameData());
        } catch (InvalidParameterLengthException e) {
            logger.trace("The frame that should be sent contains parameter with invalid length", e);
            return null;
        }
    }

    public void setCoproSendSuccessfull() {
        this.coproSendSucessfull = true;
    }

    public boolean isCoproSendSucessfull() {
        return coproSendSucessfull;
    }

    /**
     * Sets both flags together, so isApplicationResponseSuccessfull only carries meaning once
     * isApplicationReceived is true.
     */
    public void setApplicationReceived(boolean successfull) {
        this.applicationAckReceived = true;
        this.applicationResponseSuccessfull = successfull;
    }

    public boolean isApplicationReceived() {
        return applicationAckReceived;
    }

    public boolean isApplicationResponseSuccessfull() {
        return applicationResponseSuccessfull;
    }

    public boolean isSuspendRequested() {
        return suspendRequested;
    }

    public void setSuspendRequested(boolean suspendRequested) {
        this.suspendRequested = suspendRequested;
    }

    /**
     * Clears the four status flags but keeps the frame, the send mode and the answer expectation.
     */
    public void resetCommand() {
        this.applicationResponseSuccessfull = false;
        this.applicationAckReceived = false;
        this.coproSendSucessfull = false;
        this.suspendRequested = false;
    }

    @Override
    public String toString() {
        return "SendFrameCommand [frame=" + frame + ", sendMode=" + sendMode + "]";
    }


}
