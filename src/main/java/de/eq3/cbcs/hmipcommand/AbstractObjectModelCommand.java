package de.eq3.cbcs.hmipcommand;

/**
 * A command that the server carries out on its own object model, at once, without the radio.
 */
public abstract class AbstractObjectModelCommand implements ICommand {

    /**
     * Carries out the command.
     *
     * @return true if it succeeded
     */
    public abstract boolean executeCommand();

    @Override
    public CommandTypes getCommunicationAdapterCommandType() {
        return CommandTypes.OBJECT_MODEL_COMMAND;
    }

    @Override
    public long getTimeoutInMilliseconds() {
        // Every object model command waits 5000 ms (5 s) unless a subclass overrides this.
        return 5000;
    }
}
