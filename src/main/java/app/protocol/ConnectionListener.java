package app.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interface defining event callbacks
 */
public interface ConnectionListener
{
	void onConnected();

	void onConnectionFailed(int errorCode);

	void onDisconnected();

	void onNotification(@NonNull NotificationType type, byte param1, byte param2);

	/**
	 * called with the new key after the encryption key was updated
	 */
	void onKeyUpdated(@Nullable byte[] key);

	/**
	 * called when key exchange starts
	 */
	void onExchangingKeys();

	/**
	 * called when key exchange is finished, indicating exchange was successful or not
	 */
	void onKeysExchanged(boolean success);

	void onSessionKey();

	void onSessionExchanged(int errorCode);

	void onRssiChanged(int rssi);

	void onError(String message);
}
