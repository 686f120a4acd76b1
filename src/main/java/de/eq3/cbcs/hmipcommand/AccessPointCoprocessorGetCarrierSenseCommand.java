package de.eq3.cbcs.hmipcommand;

/**
 * Requests the carrier-sense value of the access point coprocessor.
 */
public class AccessPointCoprocessorGetCarrierSenseCommand implements ICommand {

    @Override
    public CommandTypes getCommunicationAdapterCommandType() {
        return CommandTypes.HM_ACESSPOINT_COPROCESSOR_GET_CARRIER_SENSE;
    }

    @Override
    public long getTimeoutInMilliseconds() {
        // 10 s (10000 ms) timeout for the carrier-sense reply.
        return 10000L;
    }
}
