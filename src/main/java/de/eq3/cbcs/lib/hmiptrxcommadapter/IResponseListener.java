package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Listens to the answers of a coprocessor to the requests a {@link HomeMaticIPTRXCommAdapter} sent.
 */
public interface IResponseListener
{

    /**
     * Called for each answer of the coprocessor.
     *
     * @param response the answer with the transaction id of the request
     */
    void responseReceived(HMIPTRXCommAdapterResponse response);
}
