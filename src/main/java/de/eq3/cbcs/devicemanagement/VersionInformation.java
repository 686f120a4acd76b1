/*
 * Holds an access point's firmware version data as plain fields filled through setters. Most
 * versions are kept only as strings. The application version has a separate numeric field, while
 * the coprocessor application version is turned into a number on each read by toNumericVersion,
 * which returns 0 for null or malformed text.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * The firmware versions of an access point, see {@link IVersionInformation}.
 */
public class VersionInformation implements IVersionInformation {

    private int hardwareVersion;
    private String localBootloaderVersion;
    private String webBootloaderVersion;
    /**
     * Kept apart from applicationVersionAsMajorMinorPatch: setting one leaves the other unchanged,
     * so the two can disagree.
     */
    private int applicationVersion;
    private String applicationVersionAsMajorMinorPatch;
    private String coprocessorBootloaderVersionAsMajorMinorPatch;
    /**
     * The only string version with a numeric getter; the number is computed from this field on
     * every call and never cached.
     */
    private String coprocessorApplicationVersionAsMajorMinorPatch;
    private boolean newVersionAvailable;
    private int packVersion;
    private String availableApplicationVersion;
    private String availableLocalBootloaderVersion;
    private String availableWebBootloaderVersion;
    private String availableCoprocessorApplicationVersion;

    @Override
    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public void setLocalBootloaderVersion(String localBootloaderVersion) {
        this.localBootloaderVersion = localBootloaderVersion;
    }

    @Override
    public void setWebBootloaderVersion(String webBootloaderVersion) {
        this.webBootloaderVersion = webBootloaderVersion;
    }

    @Override
    public int getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    @Override
    public String getApplicationVersionAsMajorMinorPatch() {
        return applicationVersionAsMajorMinorPatch;
    }

    @Override
    public void setApplicationVersionAsMajorMinorPatch(String applicationVersion) {
        this.applicationVersionAsMajorMinorPatch = applicationVersion;
    }

    @Override
    public void setCoprocessorBootloaderVersionAsMajorMinorPatch(String coprocessorBootloaderVersion) {
        this.coprocessorBootloaderVersionAsMajorMinorPatch = coprocessorBootloaderVersion;
    }

    @Override
    public int getCoprocessorApplicationVersion() {
        // An unset or malformed string yields 0, the same value as "0.0.0".
        return toNumericVersion(coprocessorApplicationVersionAsMajorMinorPatch);
    }

    @Override
    public String getCoprocessorApplicationVersionAsMajorMinorPatch() {
        return coprocessorApplicationVersionAsMajorMinorPatch;
    }

    @Override
    public void setCoprocessorApplicationVersionAsMajorMinorPatch(String coprocessorApplicationVersion) {
        this.coprocessorApplicationVersionAsMajorMinorPatch = coprocessorApplicationVersion;
    }

    @Override
    public boolean isNewVersionAvailable() {
        return newVersionAvailable;
    }

    @Override
    public void setNewVersionAvailable(boolean newVersionAvailable) {
        this.newVersionAvailable = newVersionAvailable;
    }

    @Override
    public int getPackVersion() {
        return packVersion;
    }

    @Override
    public void setPackVersion(int packVersion) {
        this.packVersion = packVersion;
    }

    @Override
    public void setAvailableApplicationVersion(String availableApplicationVersion) {
        this.availableApplicationVersion = availableApplicationVersion;
    }

    @Override
    public void setAvailableLocalBootloaderVersion(String availableLocalBootloaderVersion) {
        this.availableLocalBootloaderVersion = availableLocalBootloaderVersion;
    }

    @Override
    public void setAvailableWebBootloaderVersion(String availableWebBootloaderVersion) {
        this.availableWebBootloaderVersion = availableWebBootloaderVersion;
    }

    @Override
    public void setAvailableCoprocessorApplicationVersion(String availableCoprocessorApplicationVersion) {
        this.availableCoprocessorApplicationVersion = availableCoprocessorApplicationVersion;
    }

    /** "major.minor.patch" as major << 16 | minor << 8 | patch; 0 if unknown or malformed */
    private static int toNumericVersion(String version) {
        if (version == null) {
            return 0;
        }
        // Surrounding spaces are dropped before splitting on dots; split takes a regular
        // expression, hence the escaped dot.
        String[] parts = version.trim().split("\\.");
        if (parts.length != 3) {
            return 0;
        }
        try {
            // Example: "1.4.2" gives (1 << 16) | (4 << 8) | 2 = 65536 + 1024 + 2 = 66562.
            return (Integer.parseInt(parts[0]) << 16) | (Integer.parseInt(parts[1]) << 8) | Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            // A non-numeric part such as "1.x.2" ends here with 0 instead of throwing to the
            // caller.
            return 0;
        }
    }
}
