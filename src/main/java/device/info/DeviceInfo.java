/*
 * What the app asks about the device itself: its model name (Build.MODEL), from which DeviceUtil
 * tells the terminal families apart, and whether it looks rooted, which keeps the payment screens
 * closed: a build signed with test keys or an su binary in one of the usual places.
 */
package device.info;

import android.os.Build;

import java.io.File;

public class DeviceInfo {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"};

    public static String getModel() {
        return Build.MODEL;
    }

    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
