package org.eclipse.smarthome.config.discovery;

/**
 * Stand-in for Eclipse SmartHome's ScanListener: told when a scan is over.
 */
public interface ScanListener {

	void onFinished();

	void onErrorOccurred(Exception exception);
}
