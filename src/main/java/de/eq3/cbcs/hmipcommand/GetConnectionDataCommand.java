/*
 * Carries an access point's nonce, MIC, WebSocket key and SGTIN as the data of an
 * HM_GET_CONNECTION_DATA command that times out after 5000 ms. The constructor stores the arrays
 * by reference and the getters return those same arrays, so changes made to them after
 * construction are visible through the command.
 */
package de.eq3.cbcs.hmipcommand;

public class GetConnectionDataCommand implements ICommand {
    
    private final byte[] accessPointNonce;
    private final byte[] accessPointMIC;
    private final byte[] accessPointWebSocketKey;
    private final String accessPointSgtin;

    public GetConnectionDataCommand(byte[] accessPointNonce, byte[] accessPointMIC, byte[] accessPointWebSocketKey, String accessPointSgtin) {
        this.accessPointNonce = accessPointNonce;
        this.accessPointMIC = accessPointMIC;
        this.accessPointWebSocketKey = accessPointWebSocketKey;
        this.accessPointSgtin = accessPointSgtin;
    }

    
    @Override
    public CommandTypes getCommunicationAdapterCommandType() {
        return CommandTypes.HM_GET_CONNECTION_DATA;
    }


    @Override
    public long getTimeoutInMilliseconds() {
        return 5000;
    }

    public byte[] getAccessPointNonce() {
        return accessPointNonce;
    }


    public byte[] getAccessPointMIC() {
        return accessPointMIC;
    }


    public byte[] getAccessPointWebSocketKey() {
        return accessPointWebSocketKey;
    }


    public String getAccessPointSgtin() {
        return accessPointSgtin;
    }
}
