/*
 * Talks to LAN devices over UDP. Each public operation builds a UdpRequest tagged with this
 * instance's random sender id and a freshly incremented counter, passes it to sendRequest, and on
 * an OK reply stores the parsed data in the UdpDevice. sendRequest picks a route on each attempt:
 * unicast, broadcast, multicast or the identify address. When a device answers with return code 3,
 * it encrypts the request with AES-CBC, using the device's key and the IV from the reply, and
 * retries. receive accepts only replies that carry this sender id and the current counter. The
 * socket, the cipher, the counter and the last-send-was-encrypted flag are shared by all calls on
 * one instance, and nothing here synchronizes them.
 */
package de.eq3.tools.liblandevice;

import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationEncoder;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;
import de.eq3.tools.liblandevice.utils.FirmwareFile;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.RuntimeIPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpRequest;
import de.eq3.tools.liblandevice.utils.UdpResponse;
import de.eq3.tools.liblandevice.utils.UdpServiceProtocol;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class LanDeviceUtils {

    /**
     * Destination addresses and the destination port can be overridden by these system properties;
     * the defaults apply when a property is unset.
     */
    private static final String MULTICAST_ADDRESS = System.getProperty("liblandevice.multicast.address", "224.0.0.1");
    private static final String BROADCAST_ADDRESS = System.getProperty("liblandevice.broadcast.address", "255.255.255.255");
    private static final int DEFAULT_PORT = Integer.getInteger("liblandevice.port", 43439);
    /**
     * Number of attempts per request in sendRequest; RESEND_WAIT_TIME is the pause in milliseconds
     * after an attempt that reached the device but did not finish the exchange.
     */
    private static final int SEND_COUNT = 3;
    private static final int RESEND_WAIT_TIME = 50;
    /**
     * Milliseconds to wait after asking the device to switch mode, before identifying it again to
     * check the new mode.
     */
    private static final int STARTAPP_WAIT_TIME = 2000;
    private static final int STARTBL_WAIT_TIME = 2000;
    /**
     * Multicast time-to-live for outgoing packets.
     */
    private static final int TTL = 5;
    
    /**
     * Provider name of the BouncyCastleProvider registered in the constructor; ZeroBytePadding
     * fills the plaintext with zero bytes up to the 16-byte AES block size.
     */
    public static final String SECURITY_PROVIDER = "BC";
    public static final String ALGORITHM_AES = "AES/CBC/ZeroBytePadding";
	public static final String SECRET_KEY_TYPE = "AES";

    private final InetAddress groupAddress; // multicast
    private final InetAddress broadcastAddress;
    private final MulticastSocket socket;
    private final int waitTime;
    /**
     * Name of the interface the multicast group was last joined on; "ANY" makes the first
     * multicast send to a real interface name trigger a join in changeInterface.
     */
    private String networkInterfaceName = "ANY";
    /**
     * Snapshot of the up, non-loopback IPv4 interfaces taken at construction; used for the subnet
     * check and for getNetworkInterface.
     */
    private List<NetworkInfo> networkInfos;
    /**
     * receive matches replies on senderId and senderCounter. Because the counter is a byte, ++
     * wraps from 127 to -128.
     */
    private int senderId;
    private byte senderCounter;
    /**
     * Set by sendRequest when the current exchange had to be encrypted; keyExchange and
     * firmwareUpdate read it after their first request to decide whether to encrypt what follows.
     */
    private boolean lastSendWasEncrypted = false;
    /**
     * Initialized by sendRequest with the device key and the IV from a code-3 reply; later
     * encrypted requests reuse that initialization.
     */
    private Cipher symCipher;
    
    /**
     * Constructor - create instance of LanDevice.
     * 
     * @param waitTime The maximum time to wait for a response from a device.
     */
    public LanDeviceUtils(int waitTime) throws IOException {
    	super();
        // getNetworkInformation returns null if the interfaces cannot be enumerated.
        networkInfos = NetworkIPAddresses.getNetworkInformation();
        this.groupAddress = InetAddress.getByName(MULTICAST_ADDRESS);
        this.broadcastAddress = InetAddress.getByName(BROADCAST_ADDRESS);
        // Bound to a port chosen by the system; replies to every send come back on this same
        // socket.
        this.socket = new MulticastSocket();
        socket.setBroadcast(true);
        socket.setTimeToLive(TTL);
        this.waitTime = waitTime;

        Random generator = new Random();
        // Keeps the low 24 bits, so the id lies in 0..16777215; for example 0x12345678 becomes
        // 0x345678.
        this.senderId = generator.nextInt() & 0x00FFFFFF;
        this.senderCounter = 0;
        
        // Needed so getInstance can resolve the "BC" name. Security.addProvider returns -1 and
        // changes nothing if the provider is already installed, so building several instances does
        // not add duplicates.
        Security.addProvider(new BouncyCastleProvider());
        try {
			// On failure the exception is only printed and symCipher stays null.
			symCipher = Cipher.getInstance(ALGORITHM_AES, SECURITY_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Close the socket of this instance; it sends and receives no more after that.
     */
    public void close() {
        socket.close();
    }

    /**
     * Send UdpCommand.IDENTIFY to device and parse potential response.
     * 
     * @param udpDevice
     * @return
     */
    public boolean identify(UdpDevice udpDevice) {
        // Unlike the other requests, which pass udpDevice.getType(), this one uses "*" as the
        // device type id.
        UdpRequest identifyRequest = new UdpRequest(senderId, ++senderCounter, "*", udpDevice.getSerialNumber(), UdpOpcode.Identify);
        UdpResponse response = sendRequest(udpDevice, identifyRequest);
        if (response!=null) {
            // parse response and store data in device
            try {
                udpDevice.setType(response.getDeviceTypeId());
                int i = 0;
                byte[] payload = response.getPayload();
                // Payload layout: a version string followed by a terminator byte, then 4-byte
                // entries of a 2-byte key and a 2-byte port, ended by key 0 or by the end of the
                // payload. For version "1.0.2", i becomes 6; the first entry has its key at bytes
                // 6-7 and its port at 8-9, and the next entry starts at 10.
                String version = ByteArrayUtils.readString(payload, i);
                udpDevice.setVersion(version);
                i += (version.length() + 1);
                List<UdpServiceProtocol> serviceProtocols = new ArrayList<UdpServiceProtocol>();
                // If ByteArrayUtils throws IndexOutOfBoundsException on a truncated entry, the
                // method returns false, but the device's type and version have already been
                // updated.
                while (i<payload.length) {
                    int key = ByteArrayUtils.readInt(payload, i, 2);
                    if (key==0) {
                        break;
                    }
                    int port = ByteArrayUtils.readInt(payload, i+2, 2);
                    serviceProtocols.add(new UdpServiceProtocol(key, port));
                    i += 4;
                }
                udpDevice.setServiceProtocols(serviceProtocols);
                return true;
            } catch (IndexOutOfBoundsException e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Start application on device.
     * If device is already in application mode, no command will be sent and <code>true</code> will be returned.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean startApplication(UdpDevice udpDevice) {
        // A type ending in "App" marks application mode and one ending in "Bl" marks bootloader
        // mode.
        if (udpDevice.getType().endsWith("App")) {
            return true;
        }
        UdpRequest startAppRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.EnterApplication);
        // The reply is ignored here; success is judged only by identify after the wait.
        sendRequest(udpDevice, startAppRequest);

        // Wait for device to start
        try {
            try {
                Thread.sleep(STARTAPP_WAIT_TIME);
            } catch (InterruptedException e) {
                // sleep is interrupted
            }
            // query device to make sure that device is in application mode
            if (!identify(udpDevice)) {
                return false;
            }
            // identify has just refreshed udpDevice's type, so this suffix check sees the device's
            // new mode.
            return udpDevice.getType().endsWith("App");
        } catch (IndexOutOfBoundsException e) {
            // TODO: log me
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Start bootloader on device.
     * If device is already in bootloader mode, no command will be sent and <code>true</code> will be returned.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean startBootloader(UdpDevice udpDevice) {
        if (udpDevice.getType().endsWith("Bl")) {
            return true;
        }
        UdpRequest startBootloaderRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.EnterBootloader);
        UdpResponse response = sendRequest(udpDevice, startBootloaderRequest);
        // Unlike startApplication, this waits and re-identifies only after an OK reply to the
        // switch request.
        if (response!=null) {
            try {
                try {
                    Thread.sleep(STARTBL_WAIT_TIME);
                } catch (InterruptedException e) {
                    // sleep is interrupted
                }
                // query device to make sure that device is in bootloader mode
                if (!identify(udpDevice)) {
                    return false;
                }
                return udpDevice.getType().endsWith("Bl");
            } catch (IndexOutOfBoundsException e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Read runtime IP configuration from device.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean getRuntimeIPConfiguration(UdpDevice udpDevice) {
        UdpRequest getRuntimeIpConfigurationRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.GetNetworkAddress);
        UdpResponse response = sendRequest(udpDevice, getRuntimeIpConfigurationRequest);
        if (response!=null) {
            // parse response and store data in device
            try {
                // Any exception while parsing the payload ends in false.
                udpDevice.setRuntimeIPConfiguration(new RuntimeIPConfiguration(response.getPayload()));
                // Refreshes the reachable-by-unicast flag stored in the device, so later requests
                // can use unicast; its result does not affect the return value.
                isReachableByUnicast(udpDevice);
                return true;
            } catch (Exception e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Read static IP configuration from device.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean getIPConfiguration(UdpDevice udpDevice) {
        UdpRequest getIpConfigurationRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.GetConfig);
        UdpResponse response = sendRequest(udpDevice, getIpConfigurationRequest);
        if (response!=null) {
            // parse response and store data in device
            try {
                udpDevice.setIpConfiguration(new IPConfiguration(response.getPayload()));
                return true;
            } catch (Exception e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Set static IP configuration.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean setIPConfiguration(UdpDevice udpDevice, IPConfiguration ipConfiguration) {
        UdpRequest setIpConfigurationRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.SetConfig, ipConfiguration.getBytes());
        UdpResponse response = sendRequest(udpDevice, setIpConfigurationRequest);
        if (response!=null) {
            try {
                // sendRequest returns non-null only for return codes 1 and 2, so the local copy
                // changes only after the device has confirmed; the reply payload is not read.
                udpDevice.setIpConfiguration(ipConfiguration);
                return true;
            } catch (IndexOutOfBoundsException e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Get test status.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean getTestStatus(UdpDevice udpDevice) {
        UdpRequest getTestStatusRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.GetTestStatus);
        UdpResponse response = sendRequest(udpDevice, getTestStatusRequest);
        if (response!=null) {
            try {
                // The status is the first payload byte; an empty payload throws
                // IndexOutOfBoundsException and yields false.
                udpDevice.setTeststatus(response.getPayload()[0]);
                return true;
            } catch (IndexOutOfBoundsException e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Set test status.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean setTestStatus(UdpDevice udpDevice, byte teststatus) {
        // The request payload is exactly the one status byte.
        byte payload[] = new byte[1];
        payload[0] = teststatus;
        UdpRequest setTestStatusRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.SetTestStatus, payload);
        UdpResponse response = sendRequest(udpDevice, setTestStatusRequest);
        if (response!=null) {
            try {
                udpDevice.setTeststatus(teststatus);
                return true;
            } catch (IndexOutOfBoundsException e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Get list of device specific configuration parameters.
     * 
     * @param udpDevice
     * @return boolean result code;
     */
    public boolean getDeviceConfigurationParameterDescription(UdpDevice udpDevice) {
        UdpRequest getDeviceConfigurationStructureRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.GetDeviceSpecificConfigStructure);
        UdpResponse response = sendRequest(udpDevice, getDeviceConfigurationStructureRequest);
        if (response!=null) {
            // parse response and store data in device
            try {
                // The payload is decoded with the platform default charset and split on ';'.
                // Segments that are empty or lack a comma are skipped. For "a,1;x;b,2" only "a,1"
                // and "b,2" are parsed.
                String parameterString = new String(response.getPayload());
                Map<String, DeviceConfigurationParameter> parameters = new HashMap<String, DeviceConfigurationParameter>();
                for (String parameter : parameterString.split(";")) {
					if (parameter != null && !parameter.isEmpty()
							&& parameter.contains(",")) {
						try {
							DeviceConfigurationParameter deviceConfigurationParameter = new DeviceConfigurationParameter(
									parameter);
							// Entries are keyed by id, so a later entry with the same id replaces
							// an earlier one.
							parameters.put(
									deviceConfigurationParameter.getId(),
									deviceConfigurationParameter);
						} catch (Exception ex) {
							// An entry that fails to parse is reported and skipped; the other
							// entries are still stored.
							System.out
									.println("Could not parse parameter description: "
											+ parameter);
						}
					}
                }
                // Replaces the whole description map in the device, even when no entry could be
                // parsed.
                udpDevice.setConfigurationParameterDescriptions(parameters);
                return true;
            } catch (Exception e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Get device specific configuration parameters.
     * 
     * @param udpDevice
     * @return boolean result code;
     */
    public boolean getDeviceConfigurationParameter(UdpDevice udpDevice, String parameterId) {
        // The parameter id is sent as bytes in the platform default charset.
        UdpRequest getDeviceConfigurationRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.GetDeviceSpecificConfig, parameterId.getBytes());
        UdpResponse response = sendRequest(udpDevice, getDeviceConfigurationRequest);
        if (response!=null) {
            // parse response and store data in device
            try {
                // The reply is decoded against the descriptions previously stored by
                // getDeviceConfigurationParameterDescription.
                Map<String, Object> parameterValues = DeviceConfigurationEncoder.getParameterValues(udpDevice.getConfigurationParameterDescriptions(), response.getPayload());
                udpDevice.setConfigurationParameter(parameterValues);
                return true;
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Set device specific configuration parameter
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean setDeviceConfigurationParameter(UdpDevice udpDevice, Map<String, Object> newValues) {
        // Encoding happens outside the try block, so exceptions thrown by the encoder reach the
        // caller instead of producing false.
        byte[] newValueBytes = DeviceConfigurationEncoder.getParameterBytes(udpDevice.getConfigurationParameterDescriptions(), newValues);
        UdpRequest setDeviceConfigurationRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.SetDeviceSpecificConfig, newValueBytes);
        UdpResponse response = sendRequest(udpDevice, setDeviceConfigurationRequest);
        if (response!=null) {
            try {
                // The local values are replaced with the requested ones only after an OK reply.
                udpDevice.setConfigurationParameter(newValues);
                return true;
            } catch (IndexOutOfBoundsException e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reboot device.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean startReboot(UdpDevice udpDevice) {
        UdpRequest rebootRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.Reboot);
        UdpResponse response = sendRequest(udpDevice, rebootRequest);
        if (response!=null) {
            return true;
        }
        return false;
    }

    /**
     * Reset device.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean startFacotryReset(UdpDevice udpDevice) {
        UdpRequest factoryResetRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.FactoryReset);
        UdpResponse response = sendRequest(udpDevice, factoryResetRequest);
        // Runs before the reply check, so the key is marked unproved even when no reply arrived.
        udpDevice.setAesKeyProved(false);
        if (response!=null) {
            return true;
        }
        return false;
    }

    /**
     * Sent a command to device in production test modus.
     * 
     * @param udpDevice
     * @return response payload, or <code>null</code> if no response was received.
     */
    public byte[] sendProductionTestCommand(UdpDevice udpDevice, byte[] commandData) {
        UdpRequest sendProductionTestRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.ProductionTest, commandData);
        UdpResponse response = sendRequest(udpDevice, sendProductionTestRequest);
        if (response!=null) {
            try {
                // Returns the raw reply payload; interpreting it is left to the caller.
                return response.getPayload();
            } catch (IndexOutOfBoundsException e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Change the AES key of the device.
     * 
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean keyExchange(UdpDevice udpDevice, byte[] newAesKey) {
        // Two steps: InitKeyExchange, then KeyExchange carrying the new key.
        UdpRequest initKeyExchangeRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.InitKeyExchange);
        UdpResponse response = sendRequest(udpDevice, initKeyExchangeRequest);
        if (response!=null) {
            try {
                UdpRequest keyExchangeRequest;
                // If the init exchange had to be encrypted, the key request is encrypted at once
                // with symCipher as sendRequest last initialized it.
                if (lastSendWasEncrypted) {
                    keyExchangeRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.KeyExchange, newAesKey, symCipher);
                    response = sendRequest(udpDevice, keyExchangeRequest);
                } else {
                    keyExchangeRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.KeyExchange, newAesKey);
                    response = sendRequest(udpDevice, keyExchangeRequest);
                }
                if (response!=null) {
                    try {
                        // The device's key is replaced locally only after the KeyExchange reply is
                        // OK, so a failed second step keeps the old key.
                        udpDevice.setAesKey(newAesKey);
                        return true;
                    } catch (IndexOutOfBoundsException e) {
                        // TODO: log me
                        e.printStackTrace();
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // TODO: log me
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Perform a firmware update.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful.
     */
    public boolean firmwareUpdate(UdpDevice udpDevice, String firmwarefileName) {
        try {
            // Open firmware file
            FirmwareFile firmware = new FirmwareFile(new FileInputStream(firmwarefileName));
            // Every frame must be sent and acknowledged in order; no frame is skipped.
            List<byte[]> firmwareData = firmware.getFrames();
            // init firmware update
            // 1. Command InitUpdate
            UdpRequest initFirmwareUpdateRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.InitUpdate);
            UdpResponse response = sendRequest(udpDevice, initFirmwareUpdateRequest);
            if (response!=null) {
                try {
                    // 2. Command WriteUpdate
                    UdpRequest writeUpdateRequest;
                    // Captured once from the InitUpdate exchange. Each sendRequest call clears
                    // lastSendWasEncrypted, so reading the flag per frame could change the choice
                    // mid-update.
                    boolean encrypt = lastSendWasEncrypted;
                    for (int i=0; i<firmwareData.size(); i++) {
                        byte[] frame = firmwareData.get(i);
                        int length = frame.length;
                        byte framepayload[] = new byte[length+4];
                        // Header: the 16-bit frame index, then the 16-bit frame length, both
                        // big-endian, then the frame bytes. Frame 300 with 200 bytes starts 0x01
                        // 0x2C 0x00 0xC8. Values above 65535 keep only their low 16 bits.
                        framepayload[0] = (byte)((i >> 8) & 0xFF);
                        framepayload[1] = (byte)(i & 0xFF);
                        framepayload[2] = (byte)((length >> 8) & 0xFF);
                        framepayload[3] = (byte)(length & 0xFF);
                        System.arraycopy(frame, 0, framepayload, 4, length);
                        if(encrypt) {
                            writeUpdateRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.WriteUpdate, framepayload, symCipher);
                            response = sendRequest(udpDevice, writeUpdateRequest);
                        } else {
                            writeUpdateRequest = new UdpRequest(senderId, ++senderCounter, udpDevice.getType(), udpDevice.getSerialNumber(), UdpOpcode.WriteUpdate, framepayload);
                            response = sendRequest(udpDevice, writeUpdateRequest);
                        }
                        if ((response != null) && (response.getPayload() != null)) {
                            byte[] payload = response.getPayload();
                            // The device must echo the frame index in the first two reply bytes. A
                            // mismatch or a missing reply stops the update with false and leaves
                            // the later frames unsent; an empty payload throws and also yields
                            // false.
                            if ((payload[0] != framepayload[0]) || (payload[1] != framepayload[1])) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                    return true;
                } catch (IndexOutOfBoundsException e) {
                    // TODO: log me
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // TODO: log me
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Return network interface infomation
     * @param name
     * @return
     */
    public NetworkInfo getNetworkInterface(String name) {
        // Linear search by exact interface name over the construction-time snapshot; returns null
        // when no entry matches.
        for (NetworkInfo netInfo: networkInfos) {
            if (netInfo.getNetworkInterfaceName().equals(name)) {
                return netInfo;
            }
        }
        return null;
    }

    /**
     * Send data to device and wait for a response.
     * Handle retries and key exchanges
     * 
     * @param udpDevice
     * @return
     */
    private UdpResponse sendRequest(UdpDevice udpDevice, UdpRequest udpRequest) {
        // Any opcode other than Crypt clears the flag, so it describes only the current exchange.
        if (udpRequest.getOpcode() != UdpOpcode.Crypt) {
            lastSendWasEncrypted = false;
        }
        // Serialized once; the bytes are replaced only when a code-3 reply forces encryption.
        byte[] message = udpRequest.getBytes();
        for (int i=0; i<SEND_COUNT; i++) {
            // Check if device is in the same sub network
            if ((udpRequest.getOpcode() != UdpOpcode.GetNetworkAddress && udpRequest.getOpcode() != UdpOpcode.Identify && udpRequest.getOpcode() != UdpOpcode.SetConfig) && isReachableByUnicast(udpDevice)) {
                if (!send(message, udpDevice.getRuntimeIPConfiguration().getIpAddress())) { continue; }
            // If device supports Broadcast use broadcast
            } else if (udpDevice.isReachableByBroadcast()) {
                if (!send(message, broadcastAddress)) { continue; }
            } else if (udpDevice.isReachableByMulticast()) {
                // change interface if necessary
                if (!changeInterface(udpDevice.getNetworkInterface()) || !send(message, groupAddress)) { continue; }
            } else {
                if (!send(message, udpDevice.getIdentifyAddress())) { continue; }
            }
            // try to read response
            try {
                UdpResponse response = receive();
                // No matching reply within waitTime counts as a used attempt, with no extra pause.
                if (response == null) {
                    continue;
                }
                // Code 0 ends with null at once, without retrying. Codes 1 and 2 succeed and, if
                // this exchange was encrypted, mark the device's key as proved. Code 3 triggers
                // encryption and a restart. Any other code leads to the pause and another attempt.
                switch (response.getReturnCode()) {
                    case 0: // NOK
                        return null;
                    case 1: // OK
                    case 2:
                        if (this.lastSendWasEncrypted) {
                            udpDevice.setAesKeyProved(true);
                        }
                        return response;
                    case 3:
                        // device sent an IV: encrypt the request and try again
                        byte[] iv = ByteArrayUtils.readBytes(response.getPayload(), 0, 16);
                        SecretKeySpec skeySpec = new SecretKeySpec(udpDevice.getAesKey(), SECRET_KEY_TYPE);
                        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
                    	symCipher.init(Cipher.ENCRYPT_MODE, skeySpec, paramSpec);

                    	// Rebuilt with a new counter value, so receive matches the reply to the
                    	// encrypted send rather than to the plain one.
                    	UdpRequest encryptedRequest = new UdpRequest(senderId, ++senderCounter, udpRequest.getDeviceTypeId(), udpRequest.getSerialNumber(), udpRequest.getOpcode(), udpRequest.getPayload(), symCipher);
                        message = encryptedRequest.getBytes();
                        this.lastSendWasEncrypted = true;
                        // restart sendRequest (the loop's increment makes it 0)
                        i = -1;
                        break;
                }
            } catch (Exception e) {
                // TODO: log me
                e.printStackTrace();
            }
            try {
                // Reached after an exception, an unknown return code or a code-3 restart.
                Thread.sleep(RESEND_WAIT_TIME);
            } catch (InterruptedException e) {
                // sleep is interrupted
            }
        }
        return null;
    }

    /**
     * Recieve data from device.
     * 
     * @return received data
     */
    private UdpResponse receive() throws IOException {
        long startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        // Reads until waitTime milliseconds have passed. Each read blocks up to 800 ms, so the
        // total can exceed waitTime by that much: with waitTime 1000, a read starting at 900 ms
        // may return at 1700 ms.
        while ((currentTime-startTime) < waitTime) {
            try {
                socket.setSoTimeout(800);
                // 512-byte buffer; a longer datagram is truncated, and UdpResponse is given the
                // whole buffer.
                DatagramPacket receive = new DatagramPacket(new byte[512], 512);
                this.socket.receive(receive);
                UdpResponse response = new UdpResponse(receive.getData());
                // Replies for other sender ids or older counter values are dropped. Retries of one
                // request share a counter value, so a late reply to an earlier attempt is
                // accepted.
                if ((response.getSenderId() == this.senderId) && (response.getSenderCounter() == this.senderCounter)) {
                    return response;
                }
            } catch (SocketTimeoutException ex) {
                // do nothing
            }
            currentTime = System.currentTimeMillis();
        }
        return null;
    }

    /**
     * Configure network interface for multicast
     * 
     * @param networkIntertfaceName
     * @return <code>true</code> if successful
     */
    private boolean changeInterface (String networkIntertfaceName) {
        // Acts only when the name differs from the one last joined; after a successful join the
        // name is recorded, so later calls with it do nothing.
        if (this.networkInterfaceName.compareTo(networkIntertfaceName) != 0) {
            SocketAddress socketAddress = new InetSocketAddress(this.groupAddress, DEFAULT_PORT);
            try {
                NetworkInterface netint = NetworkInterface.getByName(networkIntertfaceName);
                this.socket.joinGroup(socketAddress, netint);
                this.socket.setNetworkInterface(netint);

                this.networkInterfaceName = networkIntertfaceName;
            } catch (IOException ex) {
                // TODO: log me
                ex.printStackTrace();
                // An IOException leaves the recorded name unchanged, so the next call tries the
                // join again.
                return false;
            }
        }
        return true;
    }

    /**
     * Send prepared data as packet.
     * 
     * @param data
     * @param destination
     * 
     * @return <code>true</code> if successful
     */
    private boolean send(byte[] data, InetAddress destination) {
        // The destination port is always DEFAULT_PORT.
        DatagramPacket packet = new DatagramPacket(data, data.length, destination, DEFAULT_PORT);
        return send(packet);
    }

    /**
     * Send prepared datagram packet.
     * 
     * @param packet
     * @return <code>true</code> if successful
     */
    private boolean send(DatagramPacket packet) {
        try {
            this.socket.send(packet);
        } catch (IOException ex) {
            // TODO: log me
            ex.printStackTrace();
            // A failed send is reported as false, and sendRequest moves on to its next attempt.
            return false;
        }
        return true;
    }

    /**
     * Check if device is in same network as identify device (unicast route possible).
     * Store result in device.
     * 
     * @param udpDevice
     * @return <code>true</code> if successful
     */
    private boolean isReachableByUnicast(UdpDevice udpDevice) {
        try {
            // Missing runtime data returns false without touching the device's stored flag.
            if (udpDevice.getRuntimeIPConfiguration()==null || udpDevice.getRuntimeIPConfiguration().getIpAddress()==null || udpDevice.getRuntimeIPConfiguration().getNetmask()==null) {
                return false;
            }
            // Check if udp device can be reached via unicast on network interface
            byte[] deviceIp = udpDevice.getRuntimeIPConfiguration().getIpAddress().getAddress();
            byte[] deviceNetmask = udpDevice.getRuntimeIPConfiguration().getNetmask().getAddress();
            boolean reachable = false;
            for (NetworkInfo netInfo: networkInfos) {
                if (udpDevice.getNetworkInterface().equals(netInfo.getNetworkInterfaceName())) {
                    reachable = true;
                    byte[] interfaceIP = InetAddress.getByName(netInfo.getIP()).getAddress();
                    for (int i=0; (i<deviceIp.length) && reachable; i++) {
                        int deviceNetwork = deviceIp[i] & deviceNetmask[i];
                        int interfaceNetwork = interfaceIP[i] & deviceNetmask[i];
                        reachable = (deviceNetwork == interfaceNetwork);
                    }
                    break;
                }
            }
            udpDevice.setReachableByUnicast(reachable);
            return reachable;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
