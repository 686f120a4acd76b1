package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

/**
 * A firmware version as an access point sends it: 3 bytes major | minor | patch.
 */
public class Firmware {

    private final int major;
    private final int minor;
    private final int patch;

    public Firmware(byte[] data, int offset) {
        // Each byte is masked to 0..255. An offset less than 3 bytes from the end throws
        // ArrayIndexOutOfBoundsException.
        major = data[offset] & 0xff;
        minor = data[offset + 1] & 0xff;
        patch = data[offset + 2] & 0xff;
    }

    /** @return major << 16 | minor << 8 | patch */
    public int getVersion() {
        // For example, 1.2.3 gives 0x010203 = 66051, so versions compare as plain ints.
        return major << 16 | minor << 8 | patch;
    }

    public String getVersionAsMajorMinorPatch() {
        return major + "." + minor + "." + patch;
    }
}
