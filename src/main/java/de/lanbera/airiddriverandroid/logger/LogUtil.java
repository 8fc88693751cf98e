/*
 * Holds process-wide logging switches and the shared logger. enableDebug replaces the logger with
 * a context-bound or a stack-trace logger, chosen by isNSLogger; until then a stack-trace logger
 * serves.
 */
package de.lanbera.airiddriverandroid.logger;

import app.logging.ContextLogger;
import app.logging.Logger;
import app.logging.StackTraceLogger;

import android.content.Context;

public class LogUtil {

    public static boolean isLogEnabled = false;

    public static void enableDebug(Context ctx) {
        isLogEnabled = true;
        if (isNSLogger) {
            ((ContextLogger) (logger = new ContextLogger(ctx))).setEnabled(true);
        } else {
            logger = new StackTraceLogger();
        }
    }

    public static Logger logger = new StackTraceLogger();

    public static boolean DEBUG = false;

    public static boolean isNSLogger = false;

    public static String IP = "192.168.70.103";

}
