/*
 * Starts once "connector.ready" is fulfilled: it builds the remote comm adapter and attaches
 * listeners for protocol frames, responses, duty cycle, carrier sense, OTAU and routing frames. It
 * then sends the message that makes AccessPointCommDevice open its WebSocket server, so the
 * listeners are attached before the open message is sent. Any setup exception is wrapped in
 * IllegalStateException, which makes start() fail.
 */
package de.eq3.cbcs.lib.remotecommadapter;

import de.eq3.cbcs.lib.remotecommadapter.adapter.CarrierSenseEventListener;
import de.eq3.cbcs.lib.remotecommadapter.adapter.DutyCycleEventListener;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter;
import de.eq3.cbcs.server.core.internal.HMIPAdapterResponseListener;
import de.eq3.cbcs.server.core.internal.HMIPTRXListener;
import de.eq3.cbcs.server.core.internal.HMIPTRXOtauResponseListener;
import de.eq3.cbcs.server.core.internal.HMIPTRXRoutingListener;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

/**
 *
 * This class creates the remote comm adapter, adds the HmIP protocol listeners
 * and opens the Access Point connector.
 *
 */
@WaitForCondition("connector.ready")
public class RemoteCommAdapterFinalization extends AbstractVerticle {


    @Override
    public void start() {
        try {
            // The adapter is kept only in this local variable; the listeners below are attached to
            // it.
            HomeMaticIPTRXRemoteCommAdapter remoteCommAdapter = new HomeMaticIPTRXRemoteCommAdapter(super.vertx);

            HMIPTRXListener listener = new HMIPTRXListener(vertx.eventBus());
            HMIPAdapterResponseListener responseListener = new HMIPAdapterResponseListener(vertx);
            HMIPTRXOtauResponseListener otauResponseListener = new HMIPTRXOtauResponseListener(vertx.eventBus());
            DutyCycleEventListener dutyCycleEventListener = new DutyCycleEventListener(vertx);

            remoteCommAdapter.addProtocolFrameReceivedListener(listener);
            remoteCommAdapter.addResponseListener(responseListener);
            remoteCommAdapter.addDutyCycleEventListener(dutyCycleEventListener);
            remoteCommAdapter.addCarrierSenseEventListener(new CarrierSenseEventListener(vertx));
            remoteCommAdapter.addOtauResponseListener(otauResponseListener);
            remoteCommAdapter.addRoutingProtocolFrameReceivedListener(new HMIPTRXRoutingListener(vertx.eventBus()));

            // The empty body is ignored by the consumer registered in
            // AccessPointCommDevice.start(), which just calls postDeployment().
            vertx.eventBus().send("access.point.connector.open", new JsonObject());

        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }

    }
}
