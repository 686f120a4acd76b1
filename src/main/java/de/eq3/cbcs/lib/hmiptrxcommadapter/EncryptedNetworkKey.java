package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The network key of an access point as its coprocessor hands it over for an access point exchange:
 * the one-time key with the MIC of the network key, and the network key encrypted for the key server
 * (or, after the key server answered, for the new access point) with its MIC and nonce.
 */
public class EncryptedNetworkKey
{

    /**
     * The one-time key and the MIC of the network key are fixed at construction.
     */
    private final byte[] otk;
    private final byte[] micNwk;
    /**
     * The second-key fields are not final so they can be replaced once the key server answers; set
     * all three together so MIC and nonce match the encrypted key.
     */
    private byte[] encNwk2;
    private byte[] micNwk2;
    private byte[] nonceNwk2;

    /**
     * All arrays are kept as passed, not copied.
     */
    public EncryptedNetworkKey(byte[] otk, byte[] micNwk, byte[] encNwk2, byte[] micNwk2, byte[] nonceNwk2)
    {
        this.otk = otk;
        this.micNwk = micNwk;
        this.encNwk2 = encNwk2;
        this.micNwk2 = micNwk2;
        this.nonceNwk2 = nonceNwk2;
    }

    public byte[] getOtk()
    {
        return otk;
    }

    public byte[] getMicNwk()
    {
        return micNwk;
    }

    public byte[] getEncNwk2()
    {
        return encNwk2;
    }

    public void setEncNwk2(byte[] encNwk2)
    {
        this.encNwk2 = encNwk2;
    }

    public byte[] getMicNwk2()
    {
        return micNwk2;
    }

    public void setMicNwk2(byte[] micNwk2)
    {
        this.micNwk2 = micNwk2;
    }

    public byte[] getNonceNwk2()
    {
        return nonceNwk2;
    }

    public void setNonceNwk2(byte[] nonceNwk2)
    {
        this.nonceNwk2 = nonceNwk2;
    }
}
