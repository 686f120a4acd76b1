package de.eq3.cbcs.hmipcommand;

/**
 * Requests the duty-cycle value of the access point coprocessor.
 */
public class AccessPointCoprocessorGetDutyCycleCommand implements ICommand {

    @Override
    public CommandTypes getCommunicationAdapterCommandType() {
        return CommandTypes.HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE;
    }

    @Override
    public long getTimeoutInMilliseconds() {
        // 10000 ms, twice the wait of an object model command.
        return 10000L;
    }
}
