/*
 * Writes formatted lines to Android's Log at info, warn, debug, verbose and error priority,
 * stamping non-error lines with the source file and method[line] of a frame taken from the current
 * thread's stack. Each level has one six- or seven-argument method that does the work; the Logger
 * overloads, the device variants and mark only fill in the type fields and call it. Every level
 * method first asks Log.isLoggable whether the tag is enabled at that priority, so nothing is
 * formatted and no stack is taken when it is not. Error lines skip the stack walk and always use
 * the caller-supplied class name.
 */
package app.logging;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class StackTraceLogger implements Logger {

    // Returns the file name and "method[line]" of the stack frame at the given index, or null.
    private String[] callerInfo(StackTraceElement[] stackTrace, int idx) {
        String[] info = null;
        if(stackTrace != null && stackTrace.length >= idx && stackTrace[idx] != null) {
            info = new String[]{
                            stackTrace[idx].getFileName()
                    , new StringBuilder()
                    .append(stackTrace[idx].getMethodName())
                    .append("[")
                    .append(stackTrace[idx].getLineNumber())
                    .append("]")
                    .toString()
            };
        }
        return info;
    }

    public void info(String TAG, String callerClassname, String typeName
                     , String typeAbbr, String typeMode, String message) {
        if( Log.isLoggable(TAG, Log.INFO) ) {
            String format = "[%s]:[%s]-[%s]:[%s]:[%s] -> %s";
            // Index 5 relies on a fixed call depth: each public wrapper calls this method
            // directly, so the frame read sits at the same distance below every wrapper, but
            // calling this six-argument form straight from outside removes the wrapper frame and
            // shifts the frame read one step further down the stack.
            String[] StackTraceInfo = callerInfo(Thread.currentThread().getStackTrace(), 5);
            // A non-null result always holds two entries, so this branch runs whenever the frame
            // was found; callerClassname is used only in the fallback, where the method bracket
            // shows "N/A".
            if (StackTraceInfo != null && StackTraceInfo.length > 0) {
                Log.i(TAG, String.format(format, StackTraceInfo[0], StackTraceInfo[1], typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            } else {
                Log.i(TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            }
        }
    }

    @Override
    public void info(String TAG, String callerClassname, String typeName, String typeAbbr, String message) {
        info(TAG, callerClassname, typeName, typeAbbr, "N/A", message);
    }

    @Override
    public void infoDevice(String TAG, String callerClassname, BluetoothDevice device, String message) {
        // A null device logs an empty name and address and mode "0"; otherwise the mode is the
        // numeric bond state, e.g. 12 for BOND_BONDED. A null name from the device still prints as
        // "N/A".
        info(TAG,callerClassname, device == null?"":device.getName(), device == null?"":device.getAddress(), Integer.toString(device == null?0:device.getBondState()), message);
    }

    public void warn(String TAG, String callerClassname, String typeName
                     , String typeAbbr, String typeMode, String message) {
        // Same steps as info, gated on and written at WARN priority; debug and verbose below
        // repeat the pattern at their own levels.
        if( Log.isLoggable(TAG, Log.WARN) ) {
            String format = "[%s]:[%s]-[%s]:[%s]:[%s] -> %s";
            String[] StackTraceInfo = callerInfo(Thread.currentThread().getStackTrace(), 5);
            if (StackTraceInfo != null && StackTraceInfo.length > 0) {
                Log.w(TAG, String.format(format, StackTraceInfo[0], StackTraceInfo[1], typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            } else {
                Log.w(TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            }
        }
    }

    @Override
    public void warn(String TAG, String callerClassname, String typeName, String typeAbbr, String message) {
        warn(TAG, callerClassname, typeName, typeAbbr, "N/A", message);
    }

    @Override
    public void warnDevice(String TAG, String callerClassname, BluetoothDevice device, String message) {
        warn(TAG,callerClassname, device == null?"":device.getName(), device == null?"":device.getAddress(), Integer.toString(device == null?0:device.getBondState()), message);
    }

    public void debug(String TAG, String callerClassname, String typeName
                     , String typeAbbr, String typeMode, String message) {
        if( Log.isLoggable(TAG, Log.DEBUG) ) {
            String format = "[%s]:[%s]-[%s]:[%s]:[%s] -> %s";
            String[] StackTraceInfo = callerInfo(Thread.currentThread().getStackTrace(), 5);
            if (StackTraceInfo != null && StackTraceInfo.length > 0) {
                Log.d(TAG, String.format(format, StackTraceInfo[0], StackTraceInfo[1], typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            } else {
                Log.d(TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            }
        }
    }

    @Override
    public void debug(String TAG, String callerClassname, String typeName, String typeAbbr, String message) {
        debug(TAG, callerClassname, typeName, typeAbbr, "N/A", message);
    }

    @Override
    public void debugDevice(String TAG, String callerClassname, BluetoothDevice device, String message) {
        debug(TAG,callerClassname, device == null?"":device.getName(), device == null?"":device.getAddress(), Integer.toString(device == null?0:device.getBondState()), message);
    }

    public void verbose(String TAG, String callerClassname, String typeName
                     , String typeAbbr, String typeMode, String message) {
        if( Log.isLoggable(TAG, Log.VERBOSE) ) {
            String format = "[%s]:[%s]-[%s]:[%s]:[%s] -> %s";
            String[] StackTraceInfo = callerInfo(Thread.currentThread().getStackTrace(), 5);
            if (StackTraceInfo != null && StackTraceInfo.length > 0) {
                Log.v(TAG, String.format(format, StackTraceInfo[0], StackTraceInfo[1], typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            } else {
                Log.v(TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            }
        }
    }

    @Override
    public void verbose(String TAG, String callerClassname, String typeName, String typeAbbr, String message) {
        verbose(TAG, callerClassname, typeName, typeAbbr, "N/A", message);
    }

    @Override
    public void verboseDevice(String TAG, String callerClassname, BluetoothDevice device, String message) {
        verbose(TAG,callerClassname, device == null?"":device.getName(), device == null?"":device.getAddress(), Integer.toString(device == null?0:device.getBondState()), message);
    }

    /**
     * Common path of all four error methods. It never reads the stack, so the first bracket is
     * always callerClassname and the second always "N/A".
     */
    public void logError(String TAG, String callerClassname, String typeName
            , String typeAbbr, String typeMode, String message, Throwable error) {

        if (Log.isLoggable(TAG, Log.ERROR)) {
            String format = "[%s]:[%s]-[%s]:[%s]:[%s] -> %s";

            // The three-argument Log.e appends the throwable's stack trace to the entry; without a
            // throwable only the formatted line is written.
            if(error != null) {
                Log.e(TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message), error);
            } else {
                Log.e(TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            }
        }
    }

    @Override
    public void error(String TAG, String callerClassname, String typeName, String typeAbbr, String message) {
        logError(TAG, callerClassname, typeName, typeAbbr, "N/A", message, null);
    }

    @Override
    public void errorDevice(String TAG, String callerClassname, BluetoothDevice device,String message) {
        // Null device handling matches infoDevice; passing no Throwable means no stack trace
        // follows the line.
        logError(TAG, callerClassname, device == null?"":device.getName(), device == null?"":device.getAddress(), Integer.toString(device == null?0:device.getBondState()), message, null);
    }

    @Override
    public void errorThrowable(String TAG, String callerClassname, String typeName, String typeAbbr, String message, Throwable error) {
        logError(TAG, callerClassname, typeName, typeAbbr, "N/A", message, error);
    }

    @Override
    public void errorDeviceThrowable(String TAG, String callerClassname, BluetoothDevice device, String message, Throwable error) {
        logError(TAG, callerClassname, device == null?"":device.getName(), device == null?"":device.getAddress(), Integer.toString(device == null?0:device.getBondState()), message, error);
    }

    @Override
    public void mark(String msg) {
        // Goes through the INFO path under the fixed tag "Log mark", so it shows only when that
        // tag is loggable at INFO, and it is stamped with the frame callerInfo picks like any
        // other info line.
        info("Log mark", "N/A", "N/A", "N/A", "N/A", msg);
    }

}
