/*
 * Fixed limits and places the screens share: the largest purchase amount (the smallest is 1000
 * Rials, written at each check), the app's folder on external storage where an update package
 * App.apk is downloaded and later found and removed, the log folder, and the switch address that
 * fills an empty SIPA setting and that the first configuration check stores. Several names stand
 * for one value because the screens use them interchangeably.
 */
package config;

import android.os.Environment;

public class AmountLimits {

    /**
     * Largest amount in Rials. The screens parse amounts that passed this check with
     * Integer.parseInt, so the limit stays within an int.
     */
    public static final long MAX_AMOUNT = 2_000_000_000L;
    public static final long maxAmount = MAX_AMOUNT;

    public static final String appDirectory = Environment.getExternalStorageDirectory().getPath() + "/MeldavoPos";
    public static final String downloadDir = appDirectory;

    /** One .txt file a day (Logger); uploads zip them next to it. */
    public static final String logDirectory = appDirectory + "/log";
    public static final String LOG_PATH = logDirectory;

    /**
     * Switch host and port used when none is stored, and that a new version's first start stores;
     * the host is the one the settings form shows when none is stored. A run outside the terminal
     * points them at its own switch through the system properties pos.switch.ip and
     * pos.switch.port.
     */
    public static final String SIPA_DEFAULT_IP = System.getProperty("pos.switch.ip", "203.0.113.17");
    public static final String SIPA_DEFAULT_PORT = System.getProperty("pos.switch.port", "8886");
    public static final String defaultIp = SIPA_DEFAULT_IP;
    public static final String defaultPort = SIPA_DEFAULT_PORT;
}
