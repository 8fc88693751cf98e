/*
 * Declares the logging calls that StackTraceLogger and ContextLogger implement. Each of info,
 * warn, debug, verbose and error takes a tag, a caller class name, a type name and abbreviation
 * and a message, and has a device form that takes a BluetoothDevice in place of the two type
 * fields. Error adds two forms carrying a Throwable, and mark takes only a message.
 */
package app.logging;

import android.bluetooth.BluetoothDevice;

public interface Logger {

    void info(String TAG, String callerClassname, String TypName, String TypeAbbr, String message);

    void infoDevice(String TAG, String callerClassname, BluetoothDevice device, String message);

    void warn(String TAG, String callerClassname, String TypName, String TypeAbbr, String message);

    void warnDevice(String TAG, String callerClassname, BluetoothDevice device, String message);

    /**
     * The annotation only silences the inspection about the redundant public modifier on this one
     * declaration.
     */
    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public void debug(String TAG, String callerClassname, String TypName, String TypeAbbr, String message);

    void debugDevice(String TAG, String callerClassname, BluetoothDevice device, String message);

    void verbose(String TAG, String callerClassname, String TypName, String TypeAbbr, String message);

    void verboseDevice(String TAG, String callerClassname, BluetoothDevice device, String message);

    void error(String TAG, String callerClassname, String TypName, String TypeAbbr, String message);

    void errorDevice(String TAG, String callerClassname, BluetoothDevice device, String message);

    void errorThrowable(String TAG, String callerClassname, String TypName, String TypeAbbr, String message, Throwable error);

    void errorDeviceThrowable(String TAG, String callerClassname, BluetoothDevice device, String message, Throwable error);

    void mark(String msg);
}
