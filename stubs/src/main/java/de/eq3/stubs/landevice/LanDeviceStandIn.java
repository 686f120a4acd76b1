package de.eq3.stubs.landevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import de.eq3.tools.liblandevice.LanDeviceUtils;
import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationEncoder;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpResponse;

/**
 * Stand-in for an eQ-3 LAN device (a LAN router with device-specific parameters), for runs and tests on this
 * machine. It answers on 127.0.0.1 the requests of {@link de.eq3.tools.liblandevice.utils.UdpRequest} in the layout
 * that {@link UdpResponse} parses, and keeps its own state: application or bootloader mode, version, IP
 * configuration, test status, device-specific parameters, AES key and the frames of the last firmware update.
 * Once a key is set it answers every plain request but identify with return code 3 and a fresh IV, and takes only
 * requests encrypted with that key and IV (AES/CBC/ZeroBytePadding, BC).
 * <p>
 * Start: <code>java -cp target/hmip-server.jar de.eq3.stubs.landevice.LanDeviceStandIn [port [serial]]</code>
 * (port 43439, serial STANDIN0001 by default).
 */
public class LanDeviceStandIn implements Runnable, AutoCloseable {

	public static final String TYPE = "eQ3-StandIn-";
	private static final String VERSION_APPLICATION = "1.4.2";
	private static final String VERSION_BOOTLOADER = "1.0.1";
	private static final String STRUCTURE = "1,router_mode,UINT8;2,cr_rfd_address,UINT32;3,cu_SNr_or_SGTIN,STRING;"
			+ "4,connection_enc_mode,UINT8;5,http_port,UINT16;6,dhcp_fallback,BOOL;";
	private static final int MAX_DNS_NAME_LENGTH = 32;
	private static final int SERVICE_CONFIGURATION = 1;
	private static final int NOK = 0, OK = 1, ENCRYPT = 3;

	private final DatagramSocket socket;
	private final String serialNumber;
	private final Map<String, DeviceConfigurationParameter> descriptions = new HashMap<>();
	private final Cipher cipher;
	private final SecureRandom random = new SecureRandom();

	private boolean bootloader;
	private byte[] ipConfiguration; // as IPConfiguration.getBytes() writes it
	private byte testStatus;
	private final Map<String, Object> values = new HashMap<>();
	private byte[] aesKey;
	private byte[] iv;
	private boolean keyExchangeStarted;
	private boolean updating;
	private final List<byte[]> firmware = new ArrayList<>();

	public LanDeviceStandIn(int port, String serialNumber) throws Exception {
		this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.serialNumber = serialNumber;
		for (String description : STRUCTURE.split(";")) {
			DeviceConfigurationParameter parameter = new DeviceConfigurationParameter(description);
			descriptions.put(parameter.getId(), parameter);
		}
		Security.addProvider(new BouncyCastleProvider());
		cipher = Cipher.getInstance(LanDeviceUtils.ALGORITHM_AES, LanDeviceUtils.SECURITY_PROVIDER);
		factoryReset();
	}

	public static void main(String[] args) throws Exception {
		LanDeviceStandIn device = new LanDeviceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 43439,
				args.length > 1 ? args[1] : "STANDIN0001");
		System.out.println("LAN device stand-in " + device.serialNumber + " listening on 127.0.0.1:" + device.getPort());
		device.run();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** @return the frames of the last firmware update */
	public synchronized List<byte[]> getFirmware() {
		return new ArrayList<>(firmware);
	}

	/** Answer requests in a daemon thread until {@link #close()}. */
	public LanDeviceStandIn start() {
		Thread thread = new Thread(this, "lan-device-stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	@Override
	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1500];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				byte[] answer = answer(new UdpResponse(Arrays.copyOf(packet.getData(), packet.getLength())));
				if (answer != null) {
					socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed()) {
					System.out.println("LAN device stand-in: dropped a datagram: " + e);
				}
			}
		}
	}

	private String type() {
		return TYPE + (bootloader ? "Bl" : "App");
	}

	private static boolean matches(String pattern, String value) {
		return pattern.endsWith("*") ? value.startsWith(pattern.substring(0, pattern.length() - 1)) : pattern.equals(value);
	}

	private synchronized byte[] answer(UdpResponse request) {
		if (!matches(request.getDeviceTypeId(), type()) || !matches(request.getSerialNumber(), serialNumber)) {
			return null;
		}
		UdpOpcode opcode = request.getOpcode();
		byte[] payload = request.getPayload();
		if (opcode != UdpOpcode.Crypt && opcode != UdpOpcode.Identify && aesKey != null) {
			iv = new byte[16];
			random.nextBytes(iv);
			return response(request, opcode, ENCRYPT, iv);
		}
		byte[] result;
		try {
			if (opcode == UdpOpcode.Crypt) {
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, LanDeviceUtils.SECRET_KEY_TYPE), new IvParameterSpec(iv));
				byte[] plain = Arrays.copyOf(cipher.doFinal(payload), Math.max(3, payload.length));
				int length = ByteArrayUtils.readInt(plain, 1, 2);
				if (3 + length > payload.length || payload.length - 3 - length > 16) { // beyond the padding block
					throw new IllegalArgumentException("decrypted garbage: another key");
				}
				opcode = UdpOpcode.getByValue(plain[0]);
				payload = Arrays.copyOfRange(plain, 3, 3 + length);
			}
			result = execute(opcode, payload);
		} catch (Exception e) { // no key or IV yet, wrong key, a short payload
			result = null;
			opcode = opcode == null ? request.getOpcode() : opcode;
		}
		System.out.println("LAN device stand-in: " + opcode + (request.getOpcode() == UdpOpcode.Crypt ? " (encrypted)" : "")
				+ (result == null ? " refused" : " done"));
		return response(request, opcode, result == null ? NOK : OK, result == null ? new byte[0] : result);
	}

	private byte[] response(UdpResponse request, UdpOpcode opcode, int returnCode, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(request.getProtocolVersion());
		out.writeBytes(ByteArrayUtils.getBytes(request.getSenderId(), 3));
		out.write(request.getSenderCounter());
		out.writeBytes(type().getBytes());
		out.write(0);
		out.writeBytes(serialNumber.getBytes());
		out.write(0);
		out.write(opcode.getValue());
		out.write(returnCode);
		out.writeBytes(ByteArrayUtils.getBytes(payload.length, 2));
		out.writeBytes(payload);
		return out.toByteArray();
	}

	/** @return the payload of the answer, <code>null</code> to refuse the request */
	private byte[] execute(UdpOpcode opcode, byte[] payload) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (opcode) {
		case Identify:
			out.writeBytes((bootloader ? VERSION_BOOTLOADER : VERSION_APPLICATION).getBytes());
			out.write(0);
			out.writeBytes(ByteArrayUtils.getBytes(SERVICE_CONFIGURATION, 2));
			out.writeBytes(ByteArrayUtils.getBytes(getPort(), 2));
			break;
		case EnterApplication:
		case Reboot:
			bootloader = false;
			updating = false;
			break;
		case EnterBootloader:
			bootloader = true;
			break;
		case GetNetworkAddress: // it runs where it listens; gateway and DNS as configured
			out.writeBytes(socket.getLocalAddress().getAddress());
			out.write(ipConfiguration, 4, 4);
			out.writeBytes(new byte[] { (byte) 255, 0, 0, 0 });
			out.write(ipConfiguration, 12, 8);
			break;
		case GetConfig:
			out.write(ipConfiguration, 0, 21);
			out.write((ipConfiguration[21] & 0x01) | (aesKey != null ? 0x02 : 0)); // bit 1: no longer the default key
			out.write(MAX_DNS_NAME_LENGTH);
			out.write(ipConfiguration, 22, ipConfiguration.length - 22);
			break;
		case SetConfig:
			if (payload.length < 23 || ByteArrayUtils.readString(payload, 22).length() > MAX_DNS_NAME_LENGTH) {
				return null;
			}
			ipConfiguration = payload;
			break;
		case GetTestStatus:
			out.write(testStatus);
			break;
		case SetTestStatus:
			testStatus = payload[0];
			break;
		case ProductionTest: // only in test mode: it echoes the command
			if (testStatus == 0) {
				return null;
			}
			return payload;
		case GetDeviceSpecificConfigStructure:
			return STRUCTURE.getBytes();
		case GetDeviceSpecificConfig:
			String id = new String(payload);
			if (!id.equals("*") && !values.containsKey(id)) {
				return null;
			}
			return DeviceConfigurationEncoder.getParameterBytes(descriptions, id.equals("*") ? values : Collections.singletonMap(id, values.get(id)));
		case SetDeviceSpecificConfig:
			Map<String, Object> newValues = DeviceConfigurationEncoder.getParameterValues(descriptions, payload);
			if (newValues.isEmpty()) {
				return null;
			}
			values.putAll(newValues);
			break;
		case FactoryReset:
			factoryReset();
			break;
		case InitKeyExchange:
			keyExchangeStarted = true;
			break;
		case KeyExchange:
			if (!keyExchangeStarted || payload.length != 16) {
				return null;
			}
			keyExchangeStarted = false;
			aesKey = payload;
			break;
		case InitUpdate:
			if (!bootloader) {
				return null;
			}
			updating = true;
			firmware.clear();
			break;
		case WriteUpdate: // frame number (2), length (2), data; frames come in order, a repeated one replaces
			int number = ByteArrayUtils.readInt(payload, 0, 2);
			if (!updating || number > firmware.size()) {
				return null;
			}
			// Frames are only kept in memory for getFirmware: none is checked or installed, and
			// after Reboot Identify still reports the fixed VERSION_APPLICATION, unlike a device,
			// which installs the firmware it receives.
			byte[] frame = ByteArrayUtils.readBytes(payload, 4, ByteArrayUtils.readInt(payload, 2, 2));
			if (number == firmware.size()) {
				firmware.add(frame);
			} else {
				firmware.set(number, frame);
			}
			return ByteArrayUtils.readBytes(payload, 0, 2);
		default:
			return null;
		}
		return out.toByteArray();
	}

	private void factoryReset() throws Exception {
		IPConfiguration configuration = new IPConfiguration();
		InetAddress none = InetAddress.getByAddress(new byte[4]);
		configuration.setIpAddress(none);
		configuration.setDefaultGateway(none);
		configuration.setNetmask(none);
		configuration.setPrimaryDNS(none);
		configuration.setSecondaryDNS(none);
		configuration.setDhcpEnabled(true);
		configuration.setDnsName("eq3-" + serialNumber.toLowerCase());
		ipConfiguration = configuration.getBytes();
		testStatus = 0;
		values.put("1", 0);
		values.put("2", 0L);
		values.put("3", "");
		values.put("4", 0);
		values.put("5", 80);
		values.put("6", true);
		aesKey = null;
		keyExchangeStarted = false;
	}
}
