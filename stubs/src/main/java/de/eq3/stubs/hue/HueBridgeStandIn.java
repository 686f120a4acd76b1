package de.eq3.stubs.hue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Stand-in for a Philips Hue bridge, and for the N-UPnP service that lists it, for runs and tests on this
 * machine: HTTP on 127.0.0.1 with the Hue API that {@link org.eclipse.smarthome.binding.hue.internal.HueBridge}
 * uses. Its link button counts as pressed from the third link request on. It keeps the state of three lights
 * (an extended color, a color temperature and a dimmable light) and prints every change. <code>GET /nupnp</code>
 * answers as the N-UPnP service, with this bridge at 127.0.0.1.
 * <p>
 * Start: <code>java -cp target/hmip-server.jar de.eq3.stubs.hue.HueBridgeStandIn [port]</code> (port 8080 by
 * default). A line <code>lightId state</code> on standard input changes a light as an app would, e.g.
 * <code>1 {"on":true,"bri":127}</code>.
 */
public class HueBridgeStandIn implements AutoCloseable {

	private static final String MAC = "00:17:88:aa:bb:cc";

	private final HttpServer server;
	private final JsonObject lights = new JsonObject();
	private final Set<String> users = new HashSet<String>();
	private int linkRequests;

	public HueBridgeStandIn(int port) throws IOException {
		lights.put("1", light("Extended color light", "Hue color lamp",
				new JsonObject().put("on", false).put("bri", 254).put("hue", 0).put("sat", 0).put("ct", 153)));
		lights.put("2", light("Color temperature light", "Hue ambiance lamp",
				new JsonObject().put("on", false).put("bri", 254).put("ct", 366)));
		lights.put("3", light("Dimmable light", "Hue white lamp", new JsonObject().put("on", false).put("bri", 254)));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private static JsonObject light(String type, String name, JsonObject state) {
		return new JsonObject().put("type", type).put("name", name).put("state", state.put("reachable", true));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String method = exchange.getRequestMethod();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		if (path.length == 2 && path[1].equals("nupnp")) {
			answer = new JsonArray().add(new JsonObject().put("id", MAC.replace(":", "")).put("internalipaddress",
					"127.0.0.1")).encode();
		} else if (path.length == 2 && method.equals("POST")) {
			answer = link();
		} else if (path.length == 4 && path[3].equals("config")) {
			answer = new JsonObject().put("name", "Philips hue").put("mac", MAC).encode();
		} else if (path.length < 3 || !users.contains(path[2])) {
			answer = error(1, "unauthorized user");
		} else if (path.length == 4 && path[3].equals("lights") && method.equals("GET")) {
			answer = lights.encode();
		} else if (path.length == 6 && path[3].equals("lights") && path[5].equals("state") && method.equals("PUT")) {
			answer = setState(path[4], new JsonObject(body));
		} else {
			answer = error(3, "resource not available");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String link() {
		if (++linkRequests < 3) {
			System.out.println("Hue bridge: link request " + linkRequests + ", button not pressed");
			return error(101, "link button not pressed");
		}
		String user = UUID.randomUUID().toString().replace("-", "");
		users.add(user);
		System.out.println("Hue bridge: linked user " + user);
		return new JsonArray().add(new JsonObject().put("success", new JsonObject().put("username", user))).encode();
	}

	private synchronized String setState(String lightId, JsonObject state) {
		JsonObject light = lights.getJsonObject(lightId);
		if (light == null) {
			return error(3, "resource, /lights/" + lightId + ", not available");
		}
		// Merges any attribute, even one the light type lacks, such as hue on the dimmable light.
		// A real Hue bridge answers error 6 for such an attribute instead.
		light.getJsonObject("state").mergeIn(state);
		System.out.println("Hue bridge: light " + lightId + " (" + light.getString("name") + ") " + light.getJsonObject("state"));
		// Answers one success entry holding the whole given state. A real Hue bridge answers one
		// entry per attribute, keyed by its path, e.g. /lights/1/state/on.
		return new JsonArray().add(new JsonObject().put("success", state)).encode();
	}

	private static String error(int type, String description) {
		return new JsonArray().add(new JsonObject().put("error", new JsonObject().put("type", type)
				.put("description", description))).encode();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		HueBridgeStandIn bridge = new HueBridgeStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Hue bridge stand-in on 127.0.0.1:" + bridge.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] lightAndState = line.trim().split("\\s+", 2);
			if (lightAndState.length == 2) {
				System.out.println(bridge.setState(lightAndState[0], new JsonObject(lightAndState[1])));
			}
		}
	}
}
