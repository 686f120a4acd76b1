package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;

import io.vertx.core.shareddata.Shareable;

/**
 * A communication adapter to the HmIP TRX coprocessor of access points. Besides the calls of
 * {@link ICommunicationAdapter} it reports the coprocessor's answers to its requests. It is shareable: the shared map
 * "localserver.hmip.trx.comm.adapter" holds it under the id of each access point it serves.
 */
public interface HomeMaticIPTRXCommAdapter extends ICommunicationAdapter, Shareable
{
    void addResponseListener(IResponseListener responseListener);

    void removeResponseListener(IResponseListener responseListener);
}
