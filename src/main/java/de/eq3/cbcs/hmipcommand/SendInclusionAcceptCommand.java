package de.eq3.cbcs.hmipcommand;

/**
 * Sends the inclusion accept of a joining device to the coprocessor of its access point (the data is laid out in
 * HomeMaticIPTRXRemoteCommAdapter at REQUEST_INCLUSION_ACCEPT).
 */
public class SendInclusionAcceptCommand implements ICommand {

    private final byte[] data;

    public SendInclusionAcceptCommand(byte[] data) {
        // The array is kept as given, not copied: a later change to it shows in getData().
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public CommandTypes getCommunicationAdapterCommandType() {
        return CommandTypes.HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY;
    }

    @Override
    public long getTimeoutInMilliseconds() {
        // 5000 ms for the coprocessor to take the inclusion accept.
        return 5000L;
    }
}
