/*
 * Process-wide flags kept in memory only, so a new process starts from these values. launched is
 * set by MainActivity and cleared by BootReceiver after a boot is handled. updateUrl and
 * forceUpdate describe an app update for the home screen's update prompt, shown once while
 * firstLaunch is set; nothing in the app fills them yet, so the prompt stays off. The request
 * classes move a pending flag to its started partner right after starting a connection.
 */
package config;

public class AppState {

    public static boolean launched;

    public static String updateUrl;
    public static boolean forceUpdate;
    public static boolean firstLaunch;

    public static boolean pending;
    public static boolean started;
    public static boolean connectPending;
    public static boolean connectStarted;
    public static boolean pendingPrint;
    public static boolean printRequested;
    public static boolean requestPending;
    public static boolean requestStarted;
}
