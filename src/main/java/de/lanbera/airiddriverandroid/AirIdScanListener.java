package de.lanbera.airiddriverandroid;

public interface AirIdScanListener
{
	/**
	 * Called when a device is detected
	 * @param device Detected card terminal
	 */
	void onDeviceFound(AirIdCardTerminal device);

	/**
	 * Called when the scan was stopped.
	 */
	void onScanStopped();

	/**
	 * Called if the scan failed for some reason.
	 *
	 * @param errorCode Error code indicating the cause of the failure.
	 */
	void onScanFailed(int errorCode);
}
