/*
 * Adds a release number to a persistent device, telling which SDK release it was stored with.
 * Wrapping a live device stamps the newest release, RELEASE_SDK_B_2019. Converting an existing
 * PersistentDevice copies its device, configurations and link configurations, and marks the
 * release as unknown. The constants rise with each release, and getMaxReleaseVersion reports the
 * highest one.
 */
package de.eq3.cbcs.persistence.kryo;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;

public class VersionendPersistentDevice extends PersistentDevice {

	/**
	 * Used when the release of the stored data is not known, as for converted devices.
	 */
	public final static int RELEASE_UNKNOWN = -1;
	public final static int RELEASE_SDK_BC_2017 = 1;
	public final static int RELEASE_SDK_DE_2017 = 2;
	public final static int RELEASE_SDK_A_2018 = 3;
	public final static int RELEASE_SDK_A_2019 = 4;
	public final static int RELEASE_SDK_B_2019 = 5;
	/**
	 * Starts as unknown, which the private no-argument constructor keeps until setReleaseVersion
	 * is called.
	 */
	private int releaseVersion = RELEASE_UNKNOWN;

	/**
	 * Returns the highest constant; a new release constant has to be returned here and stamped in
	 * the device constructor.
	 */
	public static int getMaxReleaseVersion() {
		return RELEASE_SDK_B_2019;
	}

	private VersionendPersistentDevice() {
		super();
	}

	public VersionendPersistentDevice(final ShareableHMIPDevice device) {
		super(device);

		releaseVersion = RELEASE_SDK_B_2019;
	}

	public VersionendPersistentDevice(final PersistentDevice persistentDevice) {
		super();

		releaseVersion = RELEASE_UNKNOWN;

		setDevice(persistentDevice.getDevice());
		setConfiguration(persistentDevice.getConfiguration());
		setPendingConfiguration(persistentDevice.getPendingConfiguration());
		setLinkConfigurations(persistentDevice.getLinkConfigurations());
		setPendingLinkConfigurations(persistentDevice.getPendingLinkConfigurations());
	}

	public int getReleaseVersion() {
		return releaseVersion;
	}

	public void setReleaseVersion(int releaseVersion) {
		this.releaseVersion = releaseVersion;
	}
}
