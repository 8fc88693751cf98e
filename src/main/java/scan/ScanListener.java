/*
 * Callbacks a scanner uses to report a failure code, the end of a scan with its completion flag,
 * and each sighting of a device.
 */
package scan;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interface defining event callbacks
 */
public interface ScanListener
{
	void onScanFailed(int errorCode);

	void onScanStopped2(boolean complete);

	/**
	 * The signal strength and raw scan record may be null.
	 */
	void onDeviceFound2(@NonNull BluetoothDevice device, @Nullable Integer rssi, @Nullable byte[] scanRecord, long timestamp);
}
