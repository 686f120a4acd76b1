/*
 * Holds five byte arrays supplied once through the constructor and hands them back unchanged
 * through matching getters; the fields are final, so the references never change after
 * construction.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public class ConnectionData
{
    private final byte[] apEncWsk;
    private final byte[] apEncMic;
    private final byte[] otkEncMic;

    private final byte[] acNonce;
    private final byte[] acOtk;


    /**
     * Stores the given references directly, with no copying or null checks, so later changes to a
     * passed array show through the getters.
     */
    public ConnectionData(byte[] pApEncWsk, byte[] pApEncMic, byte[] pOtkEncMic, byte[] pAcNonce, byte[] pAcOtk)
    {
        apEncWsk = pApEncWsk;
        apEncMic = pApEncMic;
        otkEncMic = pOtkEncMic;
        acNonce = pAcNonce;
        acOtk = pAcOtk;
    }


    /**
     * Returns the stored array itself, so a caller's edits alter this object's contents.
     */
    public byte[] getApEncWsk()
    {
        return apEncWsk;
    }

    public byte[] getApEncMic()
    {
        return apEncMic;
    }

    public byte[] getOtkEncMic()
    {
        return otkEncMic;
    }

    public byte[] getAcNonce()
    {
        return acNonce;
    }

    public byte[] getAcOtk()
    {
        return acOtk;
    }
}
