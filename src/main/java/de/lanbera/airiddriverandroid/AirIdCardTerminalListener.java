/*
 * Callbacks a card terminal uses to report device state (battery, USB cable, descriptor, signal
 * strength, encryption, bonded devices), card status changes, key and session exchange progress,
 * key resets and errors.
 */
package de.lanbera.airiddriverandroid;

import android.util.SparseArray;

public interface AirIdCardTerminalListener
{
	// Device information
	void onBatteryLevelChanged(short power);
	void onUsbCableStatusChanged(short status);
	void onDeviceDescriptorReceived(DeviceDescriptor deviceDescriptor);
	@Deprecated void onSignalStrengthChanged(short rssi);
	@Deprecated void onEncryptionStatusChanged(AirIdSettings.Encryption encryption);
	void onBondedDevicesChanged(SparseArray<String> bondedDevices, int maxEntries);

	// Card information
	void onCardStatusChanged(CardStatus status);

	// Connection
	void onExchangingKeys();
	void onKeysExchanged(boolean success);
	void onSessionKey();
	void onSessionExchanged(int errorCode);
	void onResetKey();
	void onError(String message);
}
