package de.eq3.cbcs.lib.commdevice;

/**
 * The connection of a communication device: the server side endpoint that the access points connect to.
 */
public interface ICommDeviceConnection
{
    /**
     * Opens the connection if it is not open yet.
     *
     * @throws Exception if it cannot be opened
     */
    void open() throws Exception;

    /**
     * Closes the connection.
     *
     * @throws Exception if it cannot be closed
     */
    void close() throws Exception;

    /**
     * @return true while the connection is open
     */
    boolean isOpened();
}
