/*
 * Reports whether the app runs on an emulator by checking Build properties against known emulator
 * markers; a single match is enough.
 */
package device.info;

import android.os.Build;

public class EmulatorDetector {

    public static boolean isEmulator() {
        String fingerprint = Build.FINGERPRINT;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        String hardware = Build.HARDWARE;

        // Brand and device must both start with "generic" to count, while every other check
        // decides alone; all matching is case-sensitive.
        return fingerprint.startsWith("generic") ||
                fingerprint.startsWith("unknown") ||
                model.contains("google_sdk") ||
                model.contains("Emulator") ||
                model.contains("Android SDK built for x86") ||
                manufacturer.contains("Genymotion") ||
                manufacturer.contains("unknown") ||
                (brand.startsWith("generic") && device.startsWith("generic")) ||
                "google_sdk".equals(product) ||
                hardware.contains("ranchu") ||
                hardware.contains("goldfish");
    }

}
