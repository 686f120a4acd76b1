package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

import java.nio.ByteBuffer;

/**
 * Reads the versions an access point reports; each version is a {@link Firmware} (major | minor | patch).
 * <pre>
 * connection confirm (type 3): [0..1] hardware version | [2..4] local bootloader | [5..7] web bootloader |
 *     [8..10] application | [11..13] coprocessor bootloader | [14..16] coprocessor application |
 *     [17] first connection after a reset (0/1) | [18] coprocessor reset (0/1)
 * firmware info (type 5): [0] new version available (0/1) | [1..4] pack version | the available versions:
 *     [5..7] application | [8..10] local bootloader | [11..13] web bootloader | [14..16] coprocessor application
 * </pre>
 */
public class AccessPointFirmwareParser {

    /**
     * The 2 byte version is read big endian, the ByteBuffer default, and masked to 0..65535. For
     * example, 0x80 0x01 gives 32769 instead of a negative short.
     */
    public int getHWVersionConfirm(byte[] payload) {
        return ByteBuffer.wrap(payload).getShort() & 0xffff;
    }

    public String getLBVersionConfirm(byte[] payload) {
        return version(payload, 2);
    }

    public String getWBVersionConfirm(byte[] payload) {
        return version(payload, 5);
    }

    /**
     * Only the application version comes back as a Firmware, so callers can compare getVersion().
     * The others are strings such as 1.2.3.
     */
    public Firmware getAppVersionConfirm(byte[] payload) {
        return new Firmware(payload, 8);
    }

    public String getCoProBLVersionConfirm(byte[] payload) {
        return version(payload, 11);
    }

    public String getCoProAppVersionConfirm(byte[] payload) {
        return version(payload, 14);
    }

    /**
     * Any nonzero byte counts as a new version.
     */
    public boolean isNewVersionInfo(byte[] payload) {
        return payload[0] != 0;
    }

    /**
     * Reads bytes 1..4 as a big endian signed int.
     */
    public int getPackVersioninfo(byte[] payload) {
        return ByteBuffer.wrap(payload, 1, 4).getInt();
    }

    public String getAppVersionInfo(byte[] payload) {
        return version(payload, 5);
    }

    public String getLBVersionInfo(byte[] payload) {
        return version(payload, 8);
    }

    public String getWBVersionInfo(byte[] payload) {
        return version(payload, 11);
    }

    public String getCoProAppVersionInfo(byte[] payload) {
        return version(payload, 14);
    }

    private static String version(byte[] payload, int offset) {
        return new Firmware(payload, offset).getVersionAsMajorMinorPatch();
    }
}
