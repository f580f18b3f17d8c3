/*
 * Caches one wrapper per SharedPreferences file name and exposes typed reads with a
 * caller-supplied default. getDefault and getInstance resolve the name and create the wrapper on
 * first request through AppHolder's Application. Later requests return the cached wrapper.
 */
package app.emv.tlv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("ApplySharedPref")
public final class SharedPrefsUtils {

    private SharedPreferences preferences;

    /**
     * Needs AppHolder.getApplication() to be non-null; otherwise this dereference throws
     * NullPointerException.
     */
    private SharedPrefsUtils(final String spName, final int mode) {
        preferences = AppHolder.getApplication().getSharedPreferences(spName, mode);
    }

    private static final Map<String, SharedPrefsUtils> instances = new ConcurrentHashMap<>();

    /**
     * 取得实例，默认的实例
     */
    public static SharedPrefsUtils getDefault() {
        return getInstance("", Context.MODE_PRIVATE);
    }

    /**
     * 取得实例
     */
    public static SharedPrefsUtils getInstance(String spName, final int mode) {
        // Null, empty or whitespace-only names all map to "spUtils", so getDefault and
        // getInstance("  ", mode) share one file. The mode is used only when a name is first
        // created and is ignored on later calls.
        if (isBlank(spName)) {
            spName = "spUtils";
        }
        SharedPrefsUtils spUtils = instances.get(spName);
        if (spUtils == null) {
            synchronized (SharedPrefsUtils.class) {
                spUtils = instances.get(spName);
                if (spUtils == null) {
                    spUtils = new SharedPrefsUtils(spName, mode);
                    instances.put(spName, spUtils);
                }
            }
        }
        return spUtils;
    }

    /**
     * null 或只含空白字符时返回 true
     */
    private static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        int length = s.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * rightNow is the value returned when the key is absent.
     */
    public boolean getBoolean(String key, boolean rightNow) {
        return preferences.getBoolean(key, rightNow);
    }

    public String getString(String key, String rightNow) {
        return preferences.getString(key, rightNow);
    }
}
