package de.eq3.tools.liblandevice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import de.eq3.tools.liblandevice.exceptions.InvalidFirmwareFileException;

/**
 * A firmware file for a LAN device: hexadecimal text (white space is ignored) holding a sequence of frames, each a
 * 2-byte big-endian length followed by that many bytes. The frames are written to the device one by one.
 */
public class FirmwareFile {

	private final List<byte[]> frames = new ArrayList<byte[]>();

	/**
	 * Read the whole stream and close it.
	 */
	public FirmwareFile(InputStream in) throws IOException, InvalidFirmwareFileException {
		String hex;
		try (InputStream input = in) {
			// White space is removed everywhere, so a byte's two digits may be split across lines.
			hex = new String(input.readAllBytes(), "US-ASCII").replaceAll("\\s", "");
		}
		// Checked before parsing, so parseInt below cannot fail.
		if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
			throw new InvalidFirmwareFileException();
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		try {
			for (int i = 0; i < data.length;) {
				// "0003AABBCC" gives one frame of three bytes. A length of 0 gives an empty frame.
				int length = ByteArrayUtils.readInt(data, i, 2);
				frames.add(ByteArrayUtils.readBytes(data, i + 2, length));
				i += 2 + length;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new InvalidFirmwareFileException("firmware file ends inside a frame", e);
		}
	}

	public List<byte[]> getFrames() {
		return frames;
	}
}
