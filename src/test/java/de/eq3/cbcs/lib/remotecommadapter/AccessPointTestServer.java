/*
 * Runs the access point verticles of the program in one vert.x instance for a single test. start
 * picks a free port, writes a local-key mapping file and a settings file into the temporary
 * folder, loads the settings through ServiceProperties and deploys the verticles with
 * Condition.deploy. connect, notified and sent all use vertx and port, so they must come after
 * start. sent adds an event-bus outbound interceptor that watches every later message to one
 * address, and notified and connect build on it for backend notifications.
 */
package de.eq3.cbcs.lib.remotecommadapter;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointAuthorisationHandler;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointKeyServerWorker;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointMessageDispatcher;
import de.eq3.cbcs.lib.remotecommadapter.device.service.AccessPointWatchdog;
import de.eq3.cbcs.lib.remotecommadapter.device.service.WebSocketManager;
import de.eq3.cbcs.server.core.persistence.PersistenceVerticle;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.stubs.accesspoint.AccessPointStandIn;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

/** For tests: the access point verticles on a free port, settings and data in a temporary folder, vert.x closed after. */
public class AccessPointTestServer extends ExternalResource {

	/**
	 * AP and OTHER_AP differ only in the last character, and keys.map maps both to KEY.
	 */
	public static final String AP = "3014F711A0001F98A9A1B2C3";
	public static final String OTHER_AP = "3014F711A0001F98A9A1B2C4";
	public static final String KEY = "A154E015B6D2641FC330BE7B8023D0EF";
	/**
	 * CRRFD and CRRFD_KEY go into the settings as Crrfd.SGTIN and Crrfd.Key.
	 */
	public static final String CRRFD = "3014F711A000050000000000";
	public static final String CRRFD_KEY = "83730BC1D1B351A6D416D27668364274";

	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stays null until start runs, which is why after checks it before closing.
	 */
	public Vertx vertx;
	public int port;

	@Override
	protected void before() throws Throwable {
		folder.create();
	}

	@Override
	protected void after() {
		if (vertx != null) {
			vertx.close();
		}
		folder.delete();
	}

	/** Starts the access point verticles and the given ones with the settings (property lines). */
	public void start(String settings, Verticle... more) throws Exception {
		// The port is chosen first because the settings text written below carries it.
		port = freePort();
		File keys = folder.newFile("keys.map");
		// Each line maps one SGTIN to its key as SGTIN=KEY.
		Files.write(keys.toPath(), (AP + "=" + KEY + "\n" + OTHER_AP + "=" + KEY + "\n").getBytes());
		File conf = folder.newFile("test.conf");
		// Both the persistence home and the mapping file path are written with forward slashes on
		// every platform.
		String home = folder.getRoot().getPath().replace('\\', '/');
		// The handshake timeout of 3 seconds lets connections without an accept be dropped inside
		// the tests' ten-second waits; the caller's settings come last, after the fixed lines.
		Files.write(conf.toPath(), ("Persistence.Home=" + home + "/data\nAccessPoint.WebSocket.Port=" + port
				+ "\nAccessPoint.Handshake.Timeout.Seconds=3\nCrrfd.SGTIN=" + CRRFD + "\nCrrfd.Key=" + CRRFD_KEY
				+ "\nSGTIN.LocalKey.MappingFile=" + keys.getPath().replace('\\', '/') + "\n" + settings).getBytes());
		ServiceProperties.load(conf.getPath());
		vertx = Vertx.vertx();
		List<Verticle> verticles = new ArrayList<>(Arrays.asList(new PersistenceVerticle(), new WebSocketManager(),
				new AccessPointAuthorisationHandler(), new RemoteCommAdapterInitialization(), new AccessPointWatchdog(),
				new AccessPointMessageDispatcher(), new AccessPointKeyServerWorker(), new AccessPointCommDevice(),
				new RemoteCommAdapterFinalization()));
		// Extra verticles are deployed after the fixed ones, in the order given.
		verticles.addAll(Arrays.asList(more));
		Condition.deploy(vertx, verticles.toArray(new Verticle[0]));
	}

	/** The stand-in connects (it retries until the server listens) and its coprocessor is up. */
	public AccessPointStandIn connect(String sgtin) throws Exception {
		// KEY is the key keys.map holds for both AP and OTHER_AP.
		return connect(sgtin, KEY);
	}

	public AccessPointStandIn connect(String sgtin, String key) throws Exception {
		// The notification future is registered before connecting so a fast ACCESS_POINT_CONNECTED
		// cannot be missed.
		CompletableFuture<JsonObject> connected = notified(BackendNotificationType.ACCESS_POINT_CONNECTED, sgtin);
		AccessPointStandIn standIn = new AccessPointStandIn(vertx, port, sgtin, ByteArrayUtils.getBytes(key));
		standIn.connect();
		// Throws a TimeoutException if the access point does not connect within ten seconds.
		connected.get(10, TimeUnit.SECONDS);
		return standIn;
	}

	public CompletableFuture<JsonObject> notified(BackendNotificationType type, String accessPointId) {
		// Matches notifications on backend.notification.hmip by type and access point id and
		// completes on the first such one.
		return sent("backend.notification.hmip", body -> {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO();
			notification.init(body);
			return notification.getNotificationType() == type && accessPointId.equals(notification.getAccessPointId());
		}, 1);
	}

	/** Completes with the count-th message sent or published to the address that matches. */
	public CompletableFuture<JsonObject> sent(String address, Predicate<JsonObject> matches, int count) {
		CompletableFuture<JsonObject> done = new CompletableFuture<>();
		// seen counts only messages that match, not every message on the address.
		AtomicInteger seen = new AtomicInteger();
		vertx.eventBus().addOutboundInterceptor(context -> {
			// Messages to the address must carry JsonObject bodies, since the body is cast before
			// the predicate sees it.
			if (context.message().address().equals(address) && matches.test((JsonObject) context.message().body())
					&& seen.incrementAndGet() == count) {
				done.complete((JsonObject) context.message().body());
			}
			// next runs for every message, matched or not, so watching never stops delivery; the
			// interceptor stays registered for the life of vertx.
			context.next();
		});
		return done;
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed on return so that port
		// is free for the caller to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
