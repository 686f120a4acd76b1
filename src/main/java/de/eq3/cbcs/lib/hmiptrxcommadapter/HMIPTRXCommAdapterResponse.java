package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The answer of the coprocessor of an access point to a request: acknowledged or not, with the
 * transaction id of the request and the data the coprocessor returned.
 */
public class HMIPTRXCommAdapterResponse
{

    /** Whether the coprocessor carried out the request */
    public enum ResponseType
    {
        ACK,
        NAK
    }

    private final String accessPointId;
    /**
     * The id of the request this answers; listeners match on it together with the access point id.
     */
    private final int transactionId;
    private final ResponseType responsetype;
    /**
     * As the remote adapter builds it, the bytes after the request code (byte 6 on), empty when
     * the coprocessor returned no values.
     */
    private final byte[] data;

    public HMIPTRXCommAdapterResponse(String accessPointId, int transactionId, ResponseType responsetype, byte[] data)
    {
        this.accessPointId = accessPointId;
        this.transactionId = transactionId;
        this.responsetype = responsetype;
        this.data = data;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    public int getTransactionId()
    {
        return transactionId;
    }

    public ResponseType getResponsetype()
    {
        return responsetype;
    }

    public byte[] getData()
    {
        return data;
    }
}
