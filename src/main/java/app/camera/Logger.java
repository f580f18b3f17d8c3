/*
 * Gates logging on a static level compared with the android.util.Log priority constants, and sends
 * every message that passes through Log.d.
 */
package app.camera;

import android.util.Log;

public class Logger {
    /**
     * At 1 the level is below VERBOSE (2) and DEBUG (3), so every message is logged, while 4 or
     * above silences all of them.
     */
    public static int logLevel = 1;

    public static void logVerbose(String tag, String text) {
        if (logLevel <= Log.VERBOSE) Log.d(tag, text);
    }

    public static void logDebugWithThrowable(String tag, String text, Throwable t) {
        if (logLevel <= Log.DEBUG) Log.d(tag, text, t);
    }

    public static void logDebug(String tag, String text) {
        if (logLevel <= Log.DEBUG) Log.d(tag, text);
    }


}
