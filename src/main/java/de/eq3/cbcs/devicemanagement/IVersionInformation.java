package de.eq3.cbcs.devicemanagement;

/**
 * Firmware versions of an access point: those it runs (from its connection confirm) and those available for it (from
 * its firmware info). Versions are "major.minor.patch" strings (the pack version a number); the numeric forms are
 * {@code major << 16 | minor << 8 | patch}.
 */
public interface IVersionInformation {

    void setHardwareVersion(int hardwareVersion);

    void setLocalBootloaderVersion(String localBootloaderVersion);

    void setWebBootloaderVersion(String webBootloaderVersion);

    /**
     * Numeric form, e.g. 1.2.3 is 1 << 16 | 2 << 8 | 3 = 65536 + 512 + 3 = 66051.
     */
    int getApplicationVersion();

    void setApplicationVersion(int applicationVersion);

    String getApplicationVersionAsMajorMinorPatch();

    void setApplicationVersionAsMajorMinorPatch(String applicationVersion);

    void setCoprocessorBootloaderVersionAsMajorMinorPatch(String coprocessorBootloaderVersion);

    /** the coprocessor application version in numeric form, 0 if unknown */
    int getCoprocessorApplicationVersion();

    String getCoprocessorApplicationVersionAsMajorMinorPatch();

    /**
     * Anything other than three dot-separated integers makes getCoprocessorApplicationVersion
     * return 0.
     */
    void setCoprocessorApplicationVersionAsMajorMinorPatch(String coprocessorApplicationVersion);

    boolean isNewVersionAvailable();

    void setNewVersionAvailable(boolean newVersionAvailable);

    int getPackVersion();

    void setPackVersion(int packVersion);

    void setAvailableApplicationVersion(String availableApplicationVersion);

    void setAvailableLocalBootloaderVersion(String availableLocalBootloaderVersion);

    void setAvailableWebBootloaderVersion(String availableWebBootloaderVersion);

    void setAvailableCoprocessorApplicationVersion(String availableCoprocessorApplicationVersion);
}
