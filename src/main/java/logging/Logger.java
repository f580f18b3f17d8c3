/*
 * The app's static logger. Each call names its source (a tag string, a Class or an instance),
 * a message and, in the three-argument forms, a tag. The line goes to android.util.Log and, while
 * debugEnabled is on, is appended to the day's .txt file in AmountLimits.logDirectory, the files
 * that LogListActivity lists and CartActivity uploads on its first resume.
 */
package logging;

import android.util.Log;

import config.AmountLimits;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    /** Debug logging: writes the log files and lets the home screen upload them. */
    public static boolean debugEnabled = true;

    public static void debug(Object from, String msg) { write(Log.DEBUG, from, null, msg); }

    public static void debug(Object from, String msg, String tag) { write(Log.DEBUG, from, tag, msg); }

    public static void d(Object from, String msg, String tag) { write(Log.DEBUG, from, tag, msg); }

    public static void debugFrom(Object from, String msg) { write(Log.DEBUG, from, null, msg); }

    public static void logDebug(Object from, String msg) { write(Log.DEBUG, from, null, msg); }

    public static void logDebug(Object from, String msg, String tag) { write(Log.DEBUG, from, tag, msg); }

    public static void logData(Object from, String msg) { write(Log.DEBUG, from, null, msg); }

    public static void logFlow(Object from, String msg, String tag) { write(Log.DEBUG, from, tag, msg); }

    public static void log(Object from, String msg) { write(Log.DEBUG, from, null, msg); }

    public static void log(Object from, String msg, String tag) { write(Log.DEBUG, from, tag, msg); }

    public static void logWithTag(Object from, String msg, String tag) { write(Log.DEBUG, from, tag, msg); }

    public static void logTagged(Object from, String msg) { write(Log.DEBUG, from, null, msg); }

    public static void logTagged(Object from, String msg, String tag) { write(Log.DEBUG, from, tag, msg); }

    public static void logToFile(Object from, String msg, String tag) { write(Log.DEBUG, from, tag, msg); }

    public static void logMessage(Object from, String msg) { write(Log.DEBUG, from, null, msg); }

    public static void logHeader(Object from, String msg, String tag) { write(Log.DEBUG, from, tag, msg); }

    public static void info(Object from, String msg) { write(Log.INFO, from, null, msg); }

    public static void infoWithTag(Object from, String msg, String tag) { write(Log.INFO, from, tag, msg); }

    public static void logInfo(Object from, String msg) { write(Log.INFO, from, null, msg); }

    public static void logDetail(Object from, String msg) { write(Log.INFO, from, null, msg); }

    public static void logEvent(Object from, String msg) { write(Log.INFO, from, null, msg); }

    public static void logEvent(Object from, String msg, String tag) { write(Log.INFO, from, tag, msg); }

    public static void record(Object from, String msg, String tag) { write(Log.INFO, from, tag, msg); }

    public static void logTransactionEnd(Object from, String msg) { write(Log.INFO, from, null, msg); }

    public static void trace(Object from, String msg) { write(Log.VERBOSE, from, null, msg); }

    public static void trace(Object from, String msg, String tag) { write(Log.VERBOSE, from, tag, msg); }

    public static void logTrace(Object from, String msg) { write(Log.VERBOSE, from, null, msg); }

    public static void warn(Object from, String msg) { write(Log.WARN, from, null, msg); }

    public static void error(Object from, String msg) { write(Log.ERROR, from, null, msg); }

    public static void logError(Object from, String msg) { write(Log.ERROR, from, null, msg); }

    /**
     * The source names the line: a String as it is, a Class or an instance by its class name
     * without the package. With a tag the tag is the Log tag and the source heads the message.
     */
    private static void write(int priority, Object from, String tag, String msg) {
        Class<?> cls = from instanceof Class ? (Class<?>) from : from.getClass();
        String name = from instanceof String ? (String) from : cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
        if (tag != null) {
            msg = name + ": " + msg;
        } else {
            tag = name;
        }
        Log.println(priority, tag, String.valueOf(msg));
        if (debugEnabled) {
            append("VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg);
        }
    }

    /** One file a day, named by its date, so an uploaded and deleted file starts again. */
    private static synchronized void append(String line) {
        Date now = new Date();
        File dir = new File(AmountLimits.logDirectory);
        dir.mkdirs();
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".txt");
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + line + "\n");
        } catch (IOException e) {
            Log.e("Logger", "cannot write " + file, e);
        }
    }
}
