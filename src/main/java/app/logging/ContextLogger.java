/*
 * Builds the same bracketed log lines as the other Logger but, instead of writing them straight to
 * Log, hands each one to the BaseLogger superclass through printWithCaller together with a
 * priority and a source position read from the stack. The level methods check Log.isLoggable,
 * format the line with the file and method[line] from callerInfo, and pass it on; the
 * five-argument and device overloads only fill in the type fields. Errors skip callerInfo and fold
 * the Throwable's text into the message, and mark is handed to the superclass's logMark.
 */
package app.logging;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

public final class ContextLogger extends BaseLogger implements Logger {

    /**
     * The context goes only to the superclass constructor; this class declares no fields of its
     * own.
     */
    public ContextLogger(Context mContext) {
        super(mContext);
    }

    // Returns the file name and "method[line]" of the stack frame at the given index, or null.
    private String[] callerInfo(StackTraceElement[] stackTrace, int idx) {
        // A null result sends the level methods to their callerClassname fallback.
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

    // Passes the message on together with the source position of the code that called the public
    // logger method, if present.
    private void printWithCaller(int priority, String tag, String message) {
        // A Throwable's stack starts at this method on every runtime, so frame 3 lies past the level
        // method and the public wrapper. The message text names the frame callerInfo picks in the
        // level methods, which can differ.
        StackTraceElement[] StackTraceInfo = new Throwable().getStackTrace();
        // Length must exceed 3 for index 3 to exist; shorter stacks go to print with no source
        // position.
        if (StackTraceInfo != null && StackTraceInfo.length > 3) {
            StackTraceElement elem = StackTraceInfo[3];
            // The method argument is built as Class.method(), e.g. "app.Foo.run()", next to the
            // file name and line number of the same frame.
            super.printWithSource( elem.getFileName()
                    , elem.getLineNumber()
                    , elem.getClassName()
                            + "."
                            + elem.getMethodName()
                            + "()"
                    , tag
                    , priority
                    , message);
        } else {
            super.print( tag, priority, message);
        }
    }

    /**
     * Shared by info and infoDevice; null type fields print as "N/A", e.g. typeName "Scale" with
     * null abbr and mode and message "hi" yields "[Foo.java]:[run[42]]-[Scale]:[N/A]:[N/A] -> hi",
     * and printWithCaller adds priority and source position.
     */
    public void info(String TAG, String callerClassname, String typeName
                     , String typeAbbr, String typeMode, String message) {
        if( Log.isLoggable(TAG, Log.INFO) ) {
            String format = "[%s]:[%s]-[%s]:[%s]:[%s] -> %s";
            // Index 5 relies on each public wrapper calling this method directly; calling the
            // six-argument form straight from outside shifts the frame read by one.
            String[] StackTraceInfo = callerInfo(Thread.currentThread().getStackTrace(), 5);
            if (StackTraceInfo != null && StackTraceInfo.length > 0) {
                printWithCaller(Log.INFO, TAG, String.format(format, StackTraceInfo[0], StackTraceInfo[1], typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            } else {
                printWithCaller(Log.INFO, TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            }
        }
    }

    @Override
    public void info(String TAG, String callerClassname, String typeName, String typeAbbr, String message) {
        info(TAG, callerClassname, typeName, typeAbbr, "N/A", message);
    }

    @Override
    public void infoDevice(String TAG, String callerClassname, BluetoothDevice device, String message) {
        // A null device logs an empty name and address and mode "0"; otherwise mode is the numeric
        // bond state.
        info(TAG,callerClassname, device == null?"":device.getName(), device == null?"":device.getAddress(), Integer.toString(device == null?0:device.getBondState()), message);
    }

    public void warn(String TAG, String callerClassname, String typeName
                     , String typeAbbr, String typeMode, String message) {
        if( Log.isLoggable(TAG, Log.WARN) ) {
            String format = "[%s]:[%s]-[%s]:[%s]:[%s] -> %s";
            String[] StackTraceInfo = callerInfo(Thread.currentThread().getStackTrace(), 5);
            if (StackTraceInfo != null && StackTraceInfo.length > 0) {
                printWithCaller(Log.WARN, TAG, String.format(format, StackTraceInfo[0], StackTraceInfo[1], typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            } else {
                printWithCaller(Log.WARN, TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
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
                printWithCaller(Log.DEBUG, TAG, String.format(format, StackTraceInfo[0], StackTraceInfo[1], typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            } else {
                printWithCaller(Log.DEBUG, TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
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
        // Same flow as info, gated on and sent at VERBOSE priority.
        if( Log.isLoggable(TAG, Log.VERBOSE) ) {
            String format = "[%s]:[%s]-[%s]:[%s]:[%s] -> %s";
            String[] StackTraceInfo = callerInfo(Thread.currentThread().getStackTrace(), 5);
            if (StackTraceInfo != null && StackTraceInfo.length > 0) {
                printWithCaller(Log.VERBOSE, TAG, String.format(format, StackTraceInfo[0], StackTraceInfo[1], typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            } else {
                printWithCaller(Log.VERBOSE, TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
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
     * Common path of the four error methods; it never calls callerInfo, so the first bracket is
     * always callerClassname and the second "N/A", though printWithCaller still attaches a source
     * position.
     */
    public void logError(String TAG, String callerClassname, String typeName
            , String typeAbbr, String typeMode, String message, Throwable error) {

        if (Log.isLoggable(TAG, Log.ERROR)) {
            String format = "[%s]:[%s]-[%s]:[%s]:[%s] -> %s";

            if(error != null) {
                StringBuilder str = new StringBuilder();

                str.append(String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));

                // Appends the throwable's toString, its class name and message, right after the
                // text with no separator, so message "hi" with an IOException "boom" ends "->
                // hijava.io.IOException: boom"; the throwable's stack trace is not included.
                str.append(error);

                printWithCaller(Log.ERROR, TAG, str.toString());
            } else {
                printWithCaller(Log.ERROR, TAG, String.format(format, callerClassname, "N/A", typeName == null ? "N/A" : typeName, typeAbbr == null ? "N/A" : typeAbbr, typeMode == null ? "N/A" : typeMode, message));
            }
        }
    }

    @Override
    public void error(String TAG, String callerClassname, String typeName, String typeAbbr, String message) {
        logError(TAG, callerClassname, typeName, typeAbbr, "N/A", message, null);
    }

    @Override
    public void errorDevice(String TAG, String callerClassname, BluetoothDevice device,String message) {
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
        // Skips the isLoggable check and the bracketed format, passing the message unchanged to
        // the superclass's logMark.
        super.logMark(msg);
    }

}
