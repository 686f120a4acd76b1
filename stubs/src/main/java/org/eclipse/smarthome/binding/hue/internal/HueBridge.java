package org.eclipse.smarthome.binding.hue.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.smarthome.binding.hue.internal.exceptions.ApiException;
import org.eclipse.smarthome.binding.hue.internal.exceptions.LinkButtonException;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Stand-in for the Hue binding's HueBridge: the Hue API (JSON over HTTP) of the bridge at an IP address, on the
 * port of the system property <code>hue.port</code> (80 by default). Used: <code>POST /api</code> (link),
 * <code>GET /api/&lt;user&gt;/config</code>, <code>GET /api/&lt;user&gt;/lights</code>,
 * <code>PUT /api/&lt;user&gt;/lights/&lt;id&gt;/state</code>. The bridge answers an error as
 * <code>[{"error":{"type":..,"description":..}}]</code>.
 */
public class HueBridge {

	private final String url;
	private String username;

	public HueBridge(String ip) {
		url = "http://" + ip + ":" + Integer.getInteger("hue.port", 80) + "/api";
	}

	/**
	 * Asks for a user name.
	 *
	 * @throws LinkButtonException if the bridge's link button was not pressed
	 */
	public String link(String deviceType) throws IOException, ApiException {
		JsonArray answer = new JsonArray(request("POST", url, new JsonObject().put("devicetype", deviceType).encode()));
		username = success(answer).getString("username");
		return username;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Config getConfig() throws IOException, ApiException {
		return new Config(get("/config"));
	}

	/** The lights by id, each with its <code>type</code>, <code>name</code> and <code>state</code>. */
	public JsonObject getLights() throws IOException, ApiException {
		// Gives the bridge's raw JSON object of lights by id; the binding's HueBridge returns a
		// list of FullLight objects.
		return get("/lights");
	}

	public void setLightState(String lightId, JsonObject state) throws IOException, ApiException {
		success(new JsonArray(request("PUT", url + "/" + username + "/lights/" + lightId + "/state", state.encode())));
	}

	private JsonObject get(String path) throws IOException, ApiException {
		String answer = request("GET", url + "/" + username + path, null);
		if (answer.startsWith("[")) {
			success(new JsonArray(answer));
		}
		return new JsonObject(answer);
	}

	private static JsonObject success(JsonArray answer) throws ApiException {
		JsonObject error = answer.getJsonObject(0).getJsonObject("error");
		if (error == null) {
			return answer.getJsonObject(0).getJsonObject("success");
		}
		if (error.getInteger("type") == 101) {
			throw new LinkButtonException(error.getString("description"));
		}
		throw new ApiException(error.getString("description"));
	}

	/** The body of the answer to an HTTP request (with a body, or none if null). */
	public static String request(String method, String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(2000);
		connection.setReadTimeout(5000);
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
