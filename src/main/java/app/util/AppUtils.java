/*
 * Static helpers for an Android app: switching the UI locale, reading and parsing version strings,
 * a fixed table from account identifiers to holder names, device-model checks, and starting the
 * system installer for an APK file. The class holds no state of its own. The device checks
 * delegate to DeviceUtil and DeviceInfo, and isRestrictedDevice combines them. setLocale changes
 * the process-wide default locale, which is why the model-name check lower-cases with Locale.ROOT.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import device.info.DeviceModel;
import device.info.DeviceUtil;
import device.info.DeviceInfo;

public class AppUtils {

    /**
     * Makes the new Locale the JVM default, so later locale-sensitive formatting anywhere in the
     * process follows it. It then applies a fresh Configuration carrying only this locale to the
     * context's resources, keeping their current display metrics, so strings loaded afterwards
     * resolve against it.
     */
    public static void setLocale(Context context, String locale) {
        Locale myLocale = new Locale(locale);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads this package's own PackageInfo and keeps only the text before the first hyphen, so
     * "2.1.0-beta" yields "2.1.0". If the lookup fails, the exception is printed and the initial
     * empty value is returned.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName.split("-")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Derives the number from a fixed string, not from the package manager. Dots are removed
     * before splitting, so "10.4.47-d300" becomes "10447-d300", then "10447", and the method
     * returns 10447 on every call.
     */
    public static int getVersionNumber() {
        String versionName = "10.4.47-d300";
        String versionNumber = versionName.replace(".", "");
        String[] split = versionNumber.split("-");
        versionNumber = split[0];
        return Integer.parseInt(versionNumber);
    }

    public static int getVersionCode() { return getVersionNumber(); }

    // Maps IBANs to the names of their account holders.
    public static Map<String, String> getBankNames() {
        // Builds a new HashMap on each call, so a caller may change the returned map without
        // affecting later calls. Many keys share one holder name, and lookup matches the key
        // exactly.
        Map<String, String> banks = new HashMap<>();
        banks.put("IR090550112185007235516001", "Alpha Trading");
        banks.put("IR120160000000001076407454", "Alpha Trading");
        banks.put("IR160550342185007235516001", "Alpha Trading");
        banks.put("IR220570360181018022004101", "Alpha Trading");
        banks.put("IR240160000000001075794974", "Alpha Trading");
        banks.put("IR270550163185007235516001", "Alpha Trading");
        banks.put("IR300780850111040707075999", "Alpha Trading");
        banks.put("IR310570240181018022004101", "Alpha Trading");
        banks.put("IR310780300111040707075996", "Alpha Trading");
        banks.put("IR320550190285007235516001", "Alpha Trading");
        banks.put("IR360550334185007235516001", "Alpha Trading");
        banks.put("IR380160000000001075644566", "Alpha Trading");
        banks.put("IR440550195185007235516001", "Alpha Trading");
        banks.put("IR440550303175107235516001", "Alpha Trading");
        banks.put("IR450550322175107235516001", "Alpha Trading");
        banks.put("IR460550330185007235516001", "Alpha Trading");
        banks.put("IR550550210185007235516001", "Alpha Trading");
        banks.put("IR550550250275107235516001", "Alpha Trading");
        banks.put("IR580550170185007235516001", "Alpha Trading");
        banks.put("IR650550012185007235516001", "Alpha Trading");
        banks.put("IR660550236175107235516001", "Alpha Trading");
        banks.put("IR700160000000001075638267", "Alpha Trading");
        banks.put("IR710160000000001075849030", "Alpha Trading");
        banks.put("IR710550320185007235516001", "Alpha Trading");
        banks.put("IR720160000000001076214702", "Alpha Trading");
        banks.put("IR740550280185007235516001", "Alpha Trading");
        banks.put("IR740780720111040707076013", "Alpha Trading");
        banks.put("IR770550240185007235516001", "Alpha Trading");
        banks.put("IR820160000000001076016448", "Alpha Trading");
        banks.put("IR860570150281018022004101", "Alpha Trading");
        banks.put("IR890550274185007235516001", "Alpha Trading");
        banks.put("IR910160000000001077305610", "Alpha Trading");
        banks.put("IR970160000000001076216095", "Alpha Trading");
        banks.put("IR980780450110810707075763", "Alpha Trading");
        banks.put("IR110550190275107235516001", "Beta Supplies");
        banks.put("IR150550334175107235516001", "Beta Supplies");
        banks.put("IR180550322175107235516002", "Beta Supplies");
        banks.put("IR230550195175107235516001", "Beta Supplies");
        banks.put("IR250550330175107235516001", "Beta Supplies");
        banks.put("IR280550250275107235516002", "Beta Supplies");
        banks.put("IR340550210175107235516001", "Beta Supplies");
        banks.put("IR440550012175107235516001", "Beta Supplies");
        banks.put("IR500550320175107235516001", "Beta Supplies");
        banks.put("IR530550280175107235516001", "Beta Supplies");
        banks.put("IR560550240175107235516001", "Beta Supplies");
        banks.put("IR650550303185007235516001", "Beta Supplies");
        banks.put("IR750550170175007235516001", "Beta Supplies");
        banks.put("IR850550112175107235516001", "Beta Supplies");
        banks.put("IR870550236185007235516001", "Beta Supplies");
        banks.put("IR920550342175107235516001", "Beta Supplies");
        banks.put("IR360550010200200165000001", "Gamma Services");
        return banks;
    }

    public static boolean isAllowed() {
        return true;
    }

    /**
     * True only when the detected model is DeviceModel.P10.
     */
    public static boolean isP10Build() {
        DeviceModel model = DeviceUtil.detectModel();
        return model.equals(DeviceModel.P10);
    }

    /**
     * Matches a substring of the model name, lower-cased with Locale.ROOT so the result does not
     * depend on a default locale set by setLocale; "GT-I9100" returns true.
     */
    public static boolean isGalaxyS2() {
        String modelName = DeviceInfo.getModel();
        return modelName.toLowerCase(Locale.ROOT).contains("i9100");
    }

    /**
     * Below API 24 a plain file URI is passed. From API 24 on, the platform rejects file URIs
     * handed to another app, so a FileProvider content URI is built, whose authority must match a
     * provider declared for this app.
     */
    public static void installApk(Activity activity, String path) {
        Uri contentUri = null;
        if (Build.VERSION.SDK_INT < 24) {
            contentUri = Uri.fromFile(new File(path));
        } else {
            contentUri = FileProvider.getUriForFile(activity, "ir.co.meldavo.pos.provider", new File(path));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; without it, the file behind a
        // FileProvider URI could not be read.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * The OR stops at the first true check, so a Galaxy S2 never reaches DeviceUtil, while other
     * devices may call detectModel up to three times, once inside isP10Build.
     */
    public static boolean isRestrictedDevice() {
        return (
                isGalaxyS2() ||
                        DeviceUtil.detectModel().equals(DeviceModel.SZZT) ||
                        DeviceUtil.detectModel().equals(DeviceModel.SMARTPIC) ||
                        isP10Build());
    }
}
