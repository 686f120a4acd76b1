package de.eq3.stubs.lightify;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an OSRAM Lightify gateway, for runs and tests on this machine: TCP on 127.0.0.1 in the wire
 * format of the Lightify library's {@link se.m7n.lightify.Connection}. It keeps the state of four lights (an
 * extended color light 0x000A, a tunable white light 0x0002, a dimmable light 0x0004 and a plug 0x0010) and
 * prints every change.
 * <p>
 * Start: <code>java -cp target/hmip-server.jar de.eq3.stubs.lightify.LightifyGatewayStandIn [port]</code> (port
 * 4000 by default). A line on standard input, a <code>SET</code> command without <code>SET</code>, changes a light
 * as an app would, e.g. <code>84182600000A0001 LUM 30 0</code>.
 */
public class LightifyGatewayStandIn implements AutoCloseable {

	/** A light: type, on, luminance, temperature, red, green, blue as in a line of LIST; the name. */
	private static class Light {
		final int[] state;
		final String name;

		Light(int type, int temperature, String name) {
			state = new int[] { type, 0, 100, temperature, 255, 255, 255 };
			this.name = name;
		}
	}

	private final ServerSocket server;
	private final Map<String, Light> lights = new LinkedHashMap<String, Light>();

	public LightifyGatewayStandIn(int port) throws IOException {
		lights.put("84182600000A0001", new Light(0x000A, 2700, "Flex RGBW"));
		lights.put("84182600000A0002", new Light(0x0002, 2700, "Classic B40 TW"));
		lights.put("84182600000A0003", new Light(0x0004, 2700, "Surface Light W"));
		lights.put("84182600000A0004", new Light(0x0010, 2700, "Plug 01"));
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::accept, "lightify-gateway").start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread client = new Thread(() -> serve(socket));
				client.setDaemon(true);
				client.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.equals("LIST")) {
					out.print(list());
					out.println();
				} else if (line.startsWith("SET ")) {
					out.println(set(line.substring(4)));
				} else {
					out.println("ERR unknown command");
				}
			}
		} catch (IOException e) {
			// client gone
		}
	}

	private synchronized String list() {
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, Light> light : lights.entrySet()) {
			list.append(light.getKey());
			for (int value : light.getValue().state) {
				list.append(' ').append(value);
			}
			list.append(' ').append(light.getValue().name).append('\n');
		}
		return list.toString();
	}

	/** <code>address LUM luminance fade</code>, <code>address TEMP kelvin fade</code> or <code>address RGB r g b fade</code>. */
	synchronized String set(String command) {
		String[] fields = command.trim().split("\\s+");
		Light light = lights.get(fields[0]);
		if (light == null || fields.length < 4) {
			return "ERR unknown light or command";
		}
		int[] state = light.state;
		switch (fields[1]) {
		case "LUM":
			state[2] = Integer.parseInt(fields[2]);
			state[1] = state[2] > 0 ? 1 : 0;
			break;
		case "TEMP":
			state[3] = Integer.parseInt(fields[2]);
			break;
		case "RGB":
			for (int i = 0; i < 3; i++) {
				state[4 + i] = Integer.parseInt(fields[2 + i]);
			}
			break;
		default:
			return "ERR unknown command";
		}
		System.out.println("Lightify gateway: light " + fields[0] + " (" + light.name + ") on=" + state[1] + " luminance="
				+ state[2] + " temperature=" + state[3] + " rgb=" + state[4] + "," + state[5] + "," + state[6] + " fade="
				+ fields[fields.length - 1]);
		return "OK";
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		LightifyGatewayStandIn gateway = new LightifyGatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 4000);
		System.out.println("Lightify gateway stand-in on 127.0.0.1:" + gateway.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.isBlank()) {
				System.out.println(gateway.set(line));
			}
		}
	}
}
