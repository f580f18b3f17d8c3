/*
 * Static helpers that identify the terminal: they read its IMEI, log that the device manager is
 * ready, and map the model string from DeviceInfo.getModel() onto a DeviceModel constant by
 * substring match. The helpers keep no state of their own; TIMEOUT_MS is a public mutable value
 * that any caller can read or change.
 */
package device.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class DeviceUtil {

    /**
     * Thirty seconds in milliseconds; it is not final, so any code can reassign it at run time.
     */
    public static int TIMEOUT_MS = 30000;


    /**
     * Returns an empty string when READ_PHONE_STATE is not granted; otherwise it uses getImei on
     * API 26 and above and getDeviceId below that.
     */
    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            return "";
        } else if (Build.VERSION.SDK_INT >= 26) {
            return telephonyManager.getImei();
        } else {
            return telephonyManager.getDeviceId();
        }
    }


    // Names the device manager that has come up, in the log.
    public static void setTag(String tag) {
        Log.i(tag, "device manager ready on " + DeviceInfo.getModel());
    }

    public static boolean isDisabled() {
        return false;
    }

    /**
     * Tests the model string against substrings in a fixed order, returns the first match and
     * falls back to UROVO when none matches. The order matters: "p1000" also contains "p10", so it
     * is tested before the P10 branch. A model "P1000" becomes SMARTPIC_2 on Android 9 (API 28) or
     * later and SMARTPIC on earlier versions.
     */
    public static DeviceModel detectModel() {
        // Locale.ROOT keeps the lowercasing the same whatever language the device uses.
        if (DeviceInfo.getModel().toLowerCase(Locale.ROOT)
                .contains("p1000")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return DeviceModel.SMARTPIC_2;
            } else {
                return DeviceModel.SMARTPIC;
            }
        } else if (DeviceInfo.getModel().toLowerCase(Locale.ROOT)
                .contains("p3")) {
            return DeviceModel.P3;
        } else if (DeviceInfo.getModel().toLowerCase(Locale.ROOT)
                .contains("p10")) {
            return DeviceModel.P10;
        } else if (DeviceInfo.getModel().toLowerCase(Locale.ROOT)
                .contains("ks8223")) {
            return DeviceModel.SZZT;
        } else if (DeviceInfo.getModel().toLowerCase(Locale.ROOT)
                .contains("p600") || DeviceInfo.getModel().toLowerCase(Locale.ROOT)
                .contains("p90u")) {
            return DeviceModel.SMARTPIC_2;
        } else if (DeviceInfo.getModel().toLowerCase(Locale.ROOT)
                .contains("m500")) {
            return DeviceModel.M500;
        } else if (DeviceInfo.getModel().toLowerCase(Locale.ROOT)
                .contains("d300")) {
            return DeviceModel.D300;
        } else {
            return DeviceModel.UROVO;
        }
    }
}
