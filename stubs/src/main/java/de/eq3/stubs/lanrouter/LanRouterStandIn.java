package de.eq3.stubs.lanrouter;

import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.lanrouting.protocol.RoutedFrame;
import de.eq3.cbcs.lib.lanrouting.protocol.RoutingHeader;
import de.eq3.cbcs.lib.lanrouting.util.RoutingKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.persistence.PersistenceVerticle;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in for a LAN router access point seen from the LAN side: HmIP frames over UDP as RoutedFrame. It holds its
 * master's network key and its own address. A frame it sends has a RoutingHeader (source its address, its random key
 * base, a sequence number counting up from 1) and is encrypted with the routing key of its key base
 * (RoutingKey.generateRoutingKey); it goes to the server at 127.0.0.1:port from the stand-in's own free port on
 * 127.0.0.1. Each frame it receives is decrypted with the routing key of the frame's key base and printed.
 * <p>
 * Run: {@code LanRouterStandIn NETWORK_KEY ADDRESS [port]}, port default 43438. Standard input, one command a line:
 * {@code frame HEX} (sends the frame), {@code wrongmic HEX} (sends it with a wrong MIC), {@code again} (sends the last
 * datagram again, with its old sequence number), {@code quit}.
 * <p>
 * {@code LanRouterStandIn register CONF ROUTER_SGTIN MASTER_SGTIN ADDRESS}, with the server stopped, stores ROUTER_SGTIN
 * under the Persistence.Home of the settings CONF (through PersistenceVerticle) as a router access point of MASTER_SGTIN
 * with that address in WAIT_TO_CONNECT, as the product's cloud makes an access point a router.
 */
public class LanRouterStandIn {

    private final DatagramSocket socket;
    private final byte[] networkKey;
    private final byte[] address;
    private final int port;
    private final byte[] keyBase = new byte[3];
    private long sequenceNumber;
    private byte[] last = new byte[0];

    /** Frames it receives go to frames. */
    public LanRouterStandIn(Vertx vertx, byte[] networkKey, byte[] address, int port, Consumer<byte[]> frames) {
        this.networkKey = networkKey;
        this.address = address;
        this.port = port;
        new SecureRandom().nextBytes(keyBase);
        socket = vertx.createDatagramSocket();
        socket.handler(packet -> {
            try {
                byte[] datagram = packet.data().getBytes();
                RoutingHeader header = new RoutingHeader();
                int index = header.parseBytes(datagram);
                byte[] frame = RoutedFrame.decrypt(header, RoutingKey.generateRoutingKey(networkKey, header.getKeyBase()).getRoutingKey(),
                        Arrays.copyOfRange(datagram, index, datagram.length));
                if (frame == null) {
                    log("frame with a wrong MIC dropped");
                } else {
                    frames.accept(frame);
                }
            } catch (Exception e) {
                log("datagram dropped: " + e);
            }
        });
    }

    /** Listens on a free port of 127.0.0.1. */
    public void listen(Handler<AsyncResult<DatagramSocket>> listening) {
        socket.listen(0, "127.0.0.1", listening);
    }

    /** Carries out one command of the standard input. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
            case "frame":
            case "wrongmic":
                RoutingHeader header = new RoutingHeader();
                header.setSource(address);
                header.setKeyBase(keyBase);
                header.setRouterSecurityNumber(ByteArrayUtils.getBytes(++sequenceNumber, 8));
                last = RoutedFrame.encrypt(header, RoutingKey.generateRoutingKey(networkKey, keyBase).getRoutingKey(), ByteArrayUtils.getBytes(words[1]));
                if (words[0].equals("wrongmic")) {
                    last[19] ^= 1; // the MIC's first byte
                }
                // fall through: send it
            case "again":
                socket.send(Buffer.buffer(last), port, "127.0.0.1", sent -> log(sent.succeeded() ? "sent" : "not sent: " + sent.cause()));
                break;
            default:
                log("commands: frame HEX, wrongmic HEX, again, quit");
            }
        } catch (Exception e) {
            log("failed: " + e);
        }
    }

    private static void log(String text) {
        System.out.println("LAN router: " + text);
    }

    /** Stores a router access point, see the class comment. */
    private static void register(String[] args) throws Exception {
        ServiceProperties.load(args[1]);
        Vertx vertx = Vertx.vertx();
        CompletableFuture<Object> stored = new CompletableFuture<>();
        vertx.deployVerticle(new PersistenceVerticle(), deployed -> {
            ShareableHMIPAccessPoint router = new ShareableHMIPAccessPoint(vertx, args[2]);
            router.setMasterId(args[3]);
            router.setAddress(args[4].toUpperCase());
            router.setLanRouterState(LanRouterState.WAIT_TO_CONNECT);
            vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(args[2], router);
            vertx.eventBus().send("persistence.hmip", new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
                    args[2]).toJson(), stored::complete);
        });
        stored.get(10, TimeUnit.SECONDS);
        vertx.close();
        log(args[2] + " stored as router of " + args[3] + " with address " + args[4]);
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("register")) {
            register(args);
            return;
        }
        Vertx vertx = Vertx.vertx();
        LanRouterStandIn standIn = new LanRouterStandIn(vertx, ByteArrayUtils.getBytes(args[0]), ByteArrayUtils.getBytes(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 43438, frame -> log("routed frame " + ByteArrayUtils.getHexString(frame)));
        standIn.listen(listening -> log(listening.succeeded() ? "on 127.0.0.1:" + listening.result().localAddress().port()
                : "failed: " + listening.cause()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            standIn.command(line);
        }
        vertx.close();
    }
}
