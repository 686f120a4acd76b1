package de.eq3.cbcs.server.core.otau.util;

import io.vertx.core.shareddata.Shareable;

/**
 * A firmware image for one device type ("server.core.vertx.firmwareimages" maps the device type to it):
 * its firmware version and the encrypted image that is transferred to the devices.
 */
public class FirmwareImage implements Shareable {

    private final int firmwareVersion;
    private final byte[] encryptedImage;

    public FirmwareImage(int firmwareVersion, byte[] encryptedImage) {
        this.firmwareVersion = firmwareVersion;
        this.encryptedImage = encryptedImage;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * The array itself is returned, not a copy, so callers must not change it.
     */
    public byte[] getEncryptedImage() {
        return encryptedImage;
    }
}
