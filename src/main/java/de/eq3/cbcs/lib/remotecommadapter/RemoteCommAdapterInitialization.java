package de.eq3.cbcs.lib.remotecommadapter;

import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;

/**
 *
 * Signals that the backend is ready once the persistent data is loaded.
 *
 */
@WaitForCondition("persistent.data.loaded")
public class RemoteCommAdapterInitialization extends AbstractVerticle {

    @Override
    @EnsuresCondition("backend.ready")
    public void start() {
        // Fulfils backend.ready as soon as persistent.data.loaded holds; AccessPointCommDevice
        // waits for it.
        Condition.fulfilled(this);
    }
}
