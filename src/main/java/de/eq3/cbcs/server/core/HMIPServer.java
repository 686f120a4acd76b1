/*
 * Runs once at process start in a fixed order: argument check, property load, vert.x creation,
 * shutdown hook, then deployment. Each step needs the one before it, as the hook closes the
 * instance created just above and the verticles are only constructed at the deploy call.
 */
package de.eq3.cbcs.server.core;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.ExtendedLegacyNotificationHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyAPIWorker;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyConnector;
import de.eq3.cbcs.lib.remotecommadapter.AccessPointCommDevice;
import de.eq3.cbcs.lib.remotecommadapter.RemoteCommAdapterFinalization;
import de.eq3.cbcs.lib.remotecommadapter.RemoteCommAdapterInitialization;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointAuthorisationHandler;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointKeyServerWorker;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointMessageDispatcher;
import de.eq3.cbcs.lib.remotecommadapter.device.security.RouterKeyServerWorker;
import de.eq3.cbcs.lib.remotecommadapter.device.service.AccessPointWatchdog;
import de.eq3.cbcs.lib.remotecommadapter.device.service.WebSocketManager;
import de.eq3.cbcs.server.core.internal.AccessPointElectroCardioGram;
import de.eq3.cbcs.server.core.internal.BackendCommandHandler;
import de.eq3.cbcs.server.core.internal.IncomingFrameHandler;
import de.eq3.cbcs.server.core.internal.RoutingUnit;
import de.eq3.cbcs.server.core.internal.TransactionWorker;
import de.eq3.cbcs.server.core.live_otau.LiveUpdateSubsystem;
import de.eq3.cbcs.server.core.persistence.PersistenceVerticle;
import de.eq3.cbcs.server.core.vertx.InclusionHandler;
import de.eq3.cbcs.server.core.vertx.KeyServerWorker;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;

import io.vertx.core.Vertx;

/**
 * Starts the HomeMatic IP server: loads the properties file named by the first argument and deploys every
 * verticle of the server through the condition contract. A shutdown hook closes vert.x.
 */
public final class HMIPServer {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPServer.class);

	private HMIPServer() {
	}

	public static void main(String[] args) throws Exception {
		// Without a properties path the process prints the usage and ends with status 1; arguments
		// past the first are ignored.
		if (args.length < 1) {
			System.err.println("Usage: java -jar hmip-server.jar <properties file>");
			System.exit(1);
		}
		// Loading comes before any verticle is constructed, since the verticle instances are only
		// created when the deploy arguments are evaluated.
		ServiceProperties.load(args[0]);
		Vertx vertx = Vertx.vertx();
		// The hook is registered before deployment, so a JVM stop while verticles are still being
		// deployed also closes vert.x; the hook runs on its own thread.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			logger.info("SYSTEM: Stopping the HMIP server");
			vertx.close();
		}));
		logger.info("SYSTEM: Starting the HMIP server with {}", args[0]);
		// Java evaluates these arguments left to right, so the verticle constructors run in the
		// listed order before deploy is called; an exception from any of them ends main before
		// deploy runs.
		Condition.deploy(vertx,
				new PersistenceVerticle(),
				new WebSocketManager(),
				new AccessPointAuthorisationHandler(),
				new RemoteCommAdapterInitialization(),
				new AccessPointElectroCardioGram(),
				new BackendCommandHandler(),
				new TransactionWorker(),
				new IncomingFrameHandler(),
				new RoutingUnit(),
				new InclusionHandler(),
				new KeyServerWorker(),
				new LiveUpdateSubsystem(),
				new LegacyConnector(),
				new LegacyAPIWorker(),
				new ExtendedLegacyNotificationHandler(),
				new AccessPointWatchdog(),
				new AccessPointMessageDispatcher(),
				new AccessPointKeyServerWorker(),
				new RouterKeyServerWorker(),
				new AccessPointCommDevice(),
				new RemoteCommAdapterFinalization());
	}
}
