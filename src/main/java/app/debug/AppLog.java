/*
 * Static wrappers that write a tag and text to log buffer 0 at a fixed priority and return what
 * Log.println_native returns; 4, 5 and 6 are the platform's INFO, WARN and ERROR levels.
 */
package app.debug;

import android.util.Log;

public final class AppLog {

	public static int info(String className, String text) {
		return Log.println_native(0, 4, className, text);
	}

	public static int error(String className, String text) {
		return Log.println_native(0, 6, className, text);
	}

	public static int errorWithStack(String className, String text, Throwable tr) {
		return Log.println_native(0, 6, className, text + '\n' + Log.getStackTraceString(tr));
	}

	/**
	 * Writes at priority 4, the same as info, so debug output appears at INFO level.
	 */
	public static int debug(String className, String text) {
		return Log.println_native(0, 4, className, text);
	}

	public static int warn(String className, String text) {
		return Log.println_native(0, 5, className, text);
	}

	// The card readers' name for error.
	public static int logErr(String className, String text) { return error(className, text); }
}
