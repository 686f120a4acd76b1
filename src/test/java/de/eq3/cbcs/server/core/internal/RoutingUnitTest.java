/*
 * Runs the RoutingUnit alone, with LAN routing bound to loopback on a free UDP port, and registers
 * a router access point whose master is AP before an AccessPointStandIn connects with a network
 * key. A LanRouterStandIn with the same key and port then sends frames in. These must reach the
 * access point as routing frame requests, and replayed or wrong-MIC datagrams must be dropped.
 * Finally a frame that the access point routes has to come out in the LAN router's receive queue.
 */
package de.eq3.cbcs.server.core.internal;

import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.AP;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.KEY;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.OTHER_AP;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_ADD_MULTICAST_FILTER;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_ROUTING_KEY;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_SEND_ROUTING_FRAME;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.RESPONSE_ACK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.stubs.accesspoint.AccessPointStandIn;
import de.eq3.stubs.lanrouter.LanRouterStandIn;

import io.vertx.core.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** LAN routing between the access point stand-in and the LAN router stand-in, through the real verticles. */
public class RoutingUnitTest {

	private static final String NETWORK_KEY = "00112233445566778899AABBCCDDEEFF";
	private static final String ROUTER_ADDRESS = "B0A0B0";

	@Rule
	public AccessPointTestServer server = new AccessPointTestServer();

	@Test
	public void framesAreRoutedBothWaysAndForgedOrReplayedOnesDropped() throws Exception {
		// The same free port is used both as LanRouting.Port and by both LanRouterStandIn objects.
		int udpPort = AccessPointTestServer.freePort();
		server.start("KeyServer.Mode=LOCAL\nLanRouting.Bind.Address=127.0.0.1\nLanRouting.Multicast.Address=127.0.0.1\nLanRouting.Port="
				+ udpPort + "\n", new RoutingUnit());
		// the router access point of AP, as Persistence.Home holds it after its set-up
		ShareableHMIPAccessPoint router = new ShareableHMIPAccessPoint(server.vertx, OTHER_AP);
		router.setMasterId(AP);
		router.setAddress(ROUTER_ADDRESS);
		server.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(OTHER_AP, router);

		// Byte 0 is masked with 0xff because RESPONSE_ACK is compared as an int; the sixth byte
		// must be REQUEST_ADD_MULTICAST_FILTER, so this completes on the ACK for adding the
		// multicast filter.
		CompletableFuture<JsonObject> routing = server.sent("access.point.incoming", body -> (body.getBinary("FrameData")[0] & 0xff) == RESPONSE_ACK
				&& body.getBinary("FrameData")[5] == REQUEST_ADD_MULTICAST_FILTER, 1);
		CompletableFuture<JsonObject> connected = server.notified(BackendNotificationType.ACCESS_POINT_CONNECTED, AP);
		AccessPointStandIn accessPoint = new AccessPointStandIn(server.vertx, server.port, AP, ByteArrayUtils.getBytes(KEY));
		// The network key is set before connecting, and the LAN router below is built with the
		// same key, so the MICs of its datagrams match.
		accessPoint.command("networkkey " + NETWORK_KEY);
		accessPoint.connect();
		connected.get(10, TimeUnit.SECONDS);
		routing.get(10, TimeUnit.SECONDS);

		// Collects each frame the LAN router receives, for the poll at the end.
		BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		LanRouterStandIn lanRouter = new LanRouterStandIn(server.vertx, ByteArrayUtils.getBytes(NETWORK_KEY), ByteArrayUtils.getBytes(ROUTER_ADDRESS),
				udpPort, received::add);
		CompletableFuture<Boolean> listening = new CompletableFuture<>();
		lanRouter.listen(result -> listening.complete(result.succeeded()));
		// Fails the test if the UDP socket could not listen within ten seconds.
		assertTrue(listening.get(10, TimeUnit.SECONDS));

		// the router's frames go into the access point: the first (its key base asked from the coprocessor), not
		// the same datagram again nor one with a wrong MIC, then the next
		CompletableFuture<JsonObject> first = routed(1);
		CompletableFuture<JsonObject> second = routed(2);
		lanRouter.command("frame 8E0011223300000110050001C8");
		// The routed frame must reach the access point unchanged, after the request's five leading
		// bytes.
		assertArrayEquals(ByteArrayUtils.getBytes("8E0011223300000110050001C8"), frame(first));
		lanRouter.command("again");
		lanRouter.command("wrongmic 8E0011223300000110060001C8");
		lanRouter.command("frame 8E0011223300000110070001C8");
		// second is the next routing request after first, so it equals the 07 frame only if the
		// replay and the wrong-MIC datagram were both dropped.
		assertArrayEquals(ByteArrayUtils.getBytes("8E0011223300000110070001C8"), frame(second));

		// a datagram with the router's address but a wrong MIC from another port does not take the router's frames
		LanRouterStandIn other = new LanRouterStandIn(server.vertx, ByteArrayUtils.getBytes(NETWORK_KEY), ByteArrayUtils.getBytes(ROUTER_ADDRESS),
				udpPort, frame -> { });
		// Completes on the coprocessor's ACK to a routing key request made after the second
		// router's datagram arrives.
		CompletableFuture<JsonObject> checked = server.sent("access.point.incoming", body -> (body.getBinary("FrameData")[0] & 0xff) == RESPONSE_ACK
				&& body.getBinary("FrameData")[5] == REQUEST_GET_ROUTING_KEY, 1);
		other.command("wrongmic 8E0011223300000110090001C8");
		checked.get(10, TimeUnit.SECONDS);

		// a frame the access point hands over reaches the router, which has been heard from
		accessPoint.command("route 8E0044556600000110080001C8");
		// poll returns null after ten seconds without a frame, which fails the comparison.
		assertArrayEquals(ByteArrayUtils.getBytes("8E0044556600000110080001C8"), received.poll(10, TimeUnit.SECONDS));
	}

	private CompletableFuture<JsonObject> routed(int count) {
		// The count-th send-routing-frame request on the access point's outgoing address.
		return server.sent("access.point.outgoing", body -> body.getBinary("FrameData")[0] == REQUEST_SEND_ROUTING_FRAME, count);
	}

	private static byte[] frame(CompletableFuture<JsonObject> request) throws Exception {
		byte[] payload = request.get(10, TimeUnit.SECONDS).getBinary("FrameData");
		// Drops the first five bytes of the request, leaving the routed frame itself.
		return Arrays.copyOfRange(payload, 5, payload.length);
	}
}
