package de.eq3.cbcs.hmipcommand;

/**
 * A command: a task of a transaction that the server carries out (e.g. on the communication adapter of an access
 * point).
 */
public interface ICommand {

    /** what kind of command this is */
    CommandTypes getCommunicationAdapterCommandType();

    /** how long to wait for the command to be done */
    long getTimeoutInMilliseconds();
}
