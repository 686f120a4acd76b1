package de.eq3.tools.liblandevice.utils;

/**
 * The commands of the LAN device protocol (one ASCII byte on the wire: lower case reads, upper case writes).
 */
public enum UdpOpcode {
	/**
	 * One ASCII byte per opcode: a lower case letter reads, an upper case letter writes, and each
	 * letter is used only once.
	 */
	Identify('I'),
	EnterApplication('A'),
	EnterBootloader('B'),
	GetNetworkAddress('n'),
	GetConfig('c'),
	SetConfig('C'),
	GetTestStatus('t'),
	SetTestStatus('T'),
	GetDeviceSpecificConfigStructure('s'),
	GetDeviceSpecificConfig('d'),
	SetDeviceSpecificConfig('D'),
	Reboot('R'),
	FactoryReset('F'),
	ProductionTest('P'),
	InitKeyExchange('k'),
	KeyExchange('K'),
	InitUpdate('u'),
	WriteUpdate('U'),
	/** an encrypted request: its payload holds the real opcode and payload, see {@link UdpRequest} */
	Crypt('E');

	private final byte value;

	private UdpOpcode(char value) {
		// The cast keeps only the low byte of the char. Every constant is ASCII, so nothing is
		// lost.
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * @return the opcode of this byte, <code>null</code> when there is none
	 */
	public static UdpOpcode getByValue(byte value) {
		// This is a linear search. A byte that matches no opcode gives null instead of an
		// exception, so a datagram with an unknown opcode still parses.
		for (UdpOpcode opcode : values()) {
			if (opcode.value == value) {
				return opcode;
			}
		}
		return null;
	}
}
