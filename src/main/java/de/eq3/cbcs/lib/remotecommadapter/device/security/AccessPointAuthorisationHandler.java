package de.eq3.cbcs.lib.remotecommadapter.device.security;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.shareddata.LocalMap;

/**
 * Checks if a given SGTIN is known by the service and can be currently 
 * authorised.
 * <br>
 * In LOCAL key mode only an SGTIN with a local key is known.
 *
 */
@WaitForCondition("persistent.data.loaded")
public class AccessPointAuthorisationHandler extends AbstractVerticle {
    
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointAuthorisationHandler.class);
    
    @Override
    public void start() {

        final EventBus eventBus = vertx.eventBus();
        // The same shared map the key-server worker fills from the local key mapping, so SGTINs
        // loaded there are known here.
        final LocalMap<String, byte[]> knownAccessPoints = vertx.sharedData().getLocalMap("devicemanagment.hmip.devices.keys");

        Handler<Message<String>> validateSGTIN = new Handler<Message<String>> () {
            @Override
            public void handle(Message<String> message) {
                String validateSGTIN = message.body();
                // A missing SGTIN is refused whatever the key server mode is.
                if (validateSGTIN == null) {
                    message.reply(false);
                } else {
                    logger.trace("SYSTEM: validating SGTIN {} against list of known Access Points", validateSGTIN);
                    // The SGTIN is upper-cased before lookup, so only upper-case map keys can
                    // match.
                    Object key = knownAccessPoints.get(validateSGTIN.toUpperCase());
                    if (key != null) {
                        message.reply(true);
                    } else {
                        // without a local key only the key server modes authorise (the key server decides)
                        message.reply(!"LOCAL".equals(ServiceProperties.get("KeyServer.Mode", "KEYSERVER")));
                    }
                }
            }
        };
        // Every request gets a boolean reply on this address.
        eventBus.consumer("access.point.auth", validateSGTIN);

        // Signalled only after the consumer is registered.
        Condition.fulfilled(this);
    }
}
