/*
 * Deploys AccessPointMessageDispatcher on its own and drives it over the event bus in both
 * directions. Outgoing frames for an access point are checked by decrypting them with the key the
 * dispatcher hands out and a nonce built here, and incoming frames built here with
 * AccessPointFrameFactory are checked for which ones get through. Both helpers rely on one frame
 * layout: type from the first byte, counter in frame bytes 13 to 16, and the SGTIN, encrypted data
 * and MIC read through getDataFromFrame with the codes 161, 225 and 162.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

/** Frames of AccessPointFrameFactory through the dispatcher, both ways, with the nonce the factory documents. */
public class AccessPointMessageDispatcherTest {

	private static final byte[] AP = ByteArrayUtils.getBytes("3014F711A0001F98A9A1B2C3");
	private static final byte[] CRRFD = ByteArrayUtils.getBytes("3014F711A000050000000099");
	private static final String HANDLER = "test.websocket";

	/**
	 * One vert.x per test instance, closed in tearDown.
	 */
	private final Vertx vertx = Vertx.vertx();

	@After
	public void tearDown() {
		vertx.close();
	}

	@Test
	public void framesAreEncryptedAndCheckedBothWays() throws Exception {
		File conf = Files.createTempFile("dispatcher", ".conf").toFile();
		conf.deleteOnExit();
		// Crrfd.SGTIN is the only setting; the dispatcher takes the receiver's SGTIN of outgoing
		// nonces from it.
		Files.write(conf.toPath(), ("Crrfd.SGTIN=" + ByteArrayUtils.getHexString(CRRFD) + "\n").getBytes());
		ServiceProperties.load(conf.getPath());
		CompletableFuture<String> deployed = new CompletableFuture<>();
		vertx.deployVerticle(new AccessPointMessageDispatcher(), r -> deployed.complete(r.result()));
		deployed.get(10, TimeUnit.SECONDS);
		CompletableFuture<JsonObject> keys = new CompletableFuture<>();
		// The dispatcher answers with the key for this WebSocket handler id in
		// AccessPointWebSocketKey.
		vertx.eventBus().<JsonObject>send("access.point.keys.get", new JsonObject().put("WebSocketHandlerId", HANDLER), r -> keys.complete(r.result().body()));
		byte[] key = keys.get(10, TimeUnit.SECONDS).getBinary("AccessPointWebSocketKey");
		// Mapping the SGTIN in hex to HANDLER makes the dispatcher send outgoing frames for AP to
		// the HANDLER address.
		vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid").put(ByteArrayUtils.getHexString(AP), HANDLER);
		BlockingQueue<byte[]> toAccessPoint = new LinkedBlockingQueue<>();
		// Frames for the access point arrive as buffers on the handler address and are queued as
		// bytes in arrival order.
		vertx.eventBus().<Buffer>consumer(HANDLER, m -> toAccessPoint.add(m.body().getBytes()));
		BlockingQueue<JsonObject> fromAccessPoint = new LinkedBlockingQueue<>();
		vertx.eventBus().<JsonObject>consumer("access.point.incoming", m -> fromAccessPoint.add(m.body()));

		// server to access point: a coprocessor request, then a ping; counted from 1
		byte[] request = { 1, 2, 3 };
		vertx.eventBus().send("access.point.outgoing", new JsonObject().put("AccessPointId", ByteArrayUtils.getHexString(AP)).put("FrameData", request));
		byte[] ping = AccessPointFrameFactory.createPINGPayload(ByteArrayUtils.getHexString(AP), CRRFD);
		vertx.eventBus().send("access.point.outgoing", new JsonObject().put("AccessPointId", ByteArrayUtils.getHexString(AP))
				.put("FrameData", ping).put("DirectCommand", "PingAccessPoint"));
		// The two outgoing frames share one counter: the request goes out with type 255 and
		// counter 1, the ping with type 32 and counter 2.
		assertArrayEquals(request, decrypt(toAccessPoint.poll(10, TimeUnit.SECONDS), key, 255, 1));
		assertArrayEquals(ping, decrypt(toAccessPoint.poll(10, TimeUnit.SECONDS), key, 32, 2));

		// access point to server: only a frame with a higher counter and the right MIC passes; a wrong MIC keeps the counter
		byte[] frame5 = encrypt(key, new byte[] { 5 }, 5);
		// Counter 1000 lies above every other frame here, so if this frame were taken, frames 4
		// and 7 would both be dropped.
		byte[] wrongMic = encrypt(key, new byte[] { 6 }, 1000);
		wrongMic[17] ^= 1;
		// Trace: the first 5 passes; the repeated 5 is not higher and is dropped; the broken MIC
		// is dropped; 4 is lower than 5 and is dropped; 7 passes. Only 5 and 7 reach
		// access.point.incoming, and 7 passing shows the counter was not raised to 1000.
		for (byte[] frame : new byte[][] { frame5, frame5, wrongMic, encrypt(key, new byte[] { 4 }, 4), encrypt(key, new byte[] { 7 }, 7) }) {
			vertx.eventBus().send("access.point.incoming.enc", new JsonObject().put("FrameData", frame).put("Timestamp", 42L)
					.put("AccessPointId", ByteArrayUtils.getHexString(AP)).put("WebSocketHandlerId", HANDLER));
		}
		JsonObject first = fromAccessPoint.poll(10, TimeUnit.SECONDS);
		assertArrayEquals(new byte[] { 5 }, first.getBinary("FrameData"));
		// Timestamp and AccessPointId are carried over from the encrypted message unchanged.
		assertEquals(42L, (long) first.getLong("Timestamp"));
		assertEquals(ByteArrayUtils.getHexString(AP), first.getString("AccessPointId"));
		assertArrayEquals(new byte[] { 7 }, fromAccessPoint.poll(10, TimeUnit.SECONDS).getBinary("FrameData"));
	}

	/**
	 * Checks the type, the SGTIN and the counter before decrypting, then recomputes the MIC over
	 * the decrypted payload and compares it with the frame's MIC.
	 */
	private static byte[] decrypt(byte[] frame, byte[] key, int type, int counter) throws Exception {
		assertEquals(type, AccessPointFrameFactory.getFrameType(frame[0]));
		assertArrayEquals(AP, Arrays.copyOfRange(AccessPointFrameFactory.getDataFromFrame(frame, 161), 1, 13));
		assertEquals(counter, ByteBuffer.wrap(frame, 13, 4).getInt());
		// Outgoing frames are sent by CRRFD to AP, so CRRFD fills the sender part of the nonce.
		byte[] nonce = nonce(type, CRRFD, AP, counter);
		byte[] plain = CbcMacAes.encryptOrDecrypt(key, AccessPointFrameFactory.getDataFromFrame(frame, 225), nonce);
		assertArrayEquals(CbcMacAes.calculateMIC(key, plain, nonce), AccessPointFrameFactory.getDataFromFrame(frame, 162));
		return plain;
	}

	/**
	 * Incoming frames are built the other way round: AP as sender, the counter as 4 bytes, and the
	 * MIC computed over the plaintext payload, not the ciphertext.
	 */
	private static byte[] encrypt(byte[] key, byte[] payload, int counter) throws Exception {
		byte[] nonce = nonce(255, AP, CRRFD, counter);
		return new AccessPointFrameFactory().createAccessPointFrame(255, AP, CbcMacAes.encryptOrDecrypt(key, payload, nonce),
				ByteArrayUtils.getBytes(counter, 4), CbcMacAes.calculateMIC(key, payload, nonce));
	}

	/** type | last 4 bytes of the sender's SGTIN | last 4 bytes of the receiver's | counter */
	private static byte[] nonce(int type, byte[] sender, byte[] receiver, int counter) {
		// 1 + 4 + 4 + 4 gives the 13 bytes; offset 8 of a 12-byte SGTIN is its last 4 bytes, A9 A1
		// B2 C3 for AP.
		return ByteBuffer.allocate(13).put((byte) type).put(sender, 8, 4).put(receiver, 8, 4).putInt(counter).array();
	}
}
