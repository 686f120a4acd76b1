package se.m7n.lightify;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Lightify library's connection to an OSRAM Lightify gateway: TCP to the gateway's port (the
 * system property <code>lightify.port</code>, 4000 by default). Its wire format is plain text, a line each
 * way (the stand-in gateway {@code de.eq3.stubs.lightify.LightifyGatewayStandIn} speaks it):
 * <ul>
 * <li><code>LIST</code>: a line a light, <code>address type on luminance temperature red green blue name</code>
 * (type as a decimal number, on 0 or 1, luminance 0..100, temperature in kelvin, colors 0..255), then an
 * empty line;</li>
 * <li><code>SET address LUM luminance fade</code>, <code>SET address TEMP kelvin fade</code>,
 * <code>SET address RGB red green blue fade</code> (fade in tenths of a second): <code>OK</code> or
 * <code>ERR reason</code>.</li>
 * </ul>
 */
public class Connection implements Closeable {

	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;

	public Connection(InetAddress address) throws IOException {
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, Integer.getInteger("lightify.port", 4000)), 2000);
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	public synchronized List<Light> getLights() throws IOException {
		out.println("LIST");
		List<Light> lights = new ArrayList<Light>();
		for (String line = readLine(); !line.isEmpty(); line = readLine()) {
			lights.add(new Light(line.split(" ", 9)));
		}
		return lights;
	}

	public void setLuminance(String address, int luminance, int fade) throws IOException {
		set(address + " LUM " + luminance + " " + fade);
	}

	public void setTemperature(String address, int kelvin, int fade) throws IOException {
		set(address + " TEMP " + kelvin + " " + fade);
	}

	public void setRGB(String address, int red, int green, int blue, int fade) throws IOException {
		set(address + " RGB " + red + " " + green + " " + blue + " " + fade);
	}

	private synchronized void set(String command) throws IOException {
		out.println("SET " + command);
		String answer = readLine();
		if (!answer.equals("OK")) {
			throw new IOException("Gateway: " + answer);
		}
	}

	private String readLine() throws IOException {
		String line = in.readLine();
		if (line == null) {
			throw new IOException("Gateway closed the connection");
		}
		return line;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
