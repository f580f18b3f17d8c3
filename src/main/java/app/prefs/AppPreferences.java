/*
 * Keeps the terminal's settings, counters, network endpoints, key material and pending transaction
 * state in one private SharedPreferences file, each value behind a typed getter and setter with a
 * fixed default. Access goes through the singleton from getInstance, whose constructor fills the
 * static preferences and iconPath fields used by every method. Many values exist twice, under keys
 * ending in _S2M and _SIPA; setters choose the suffix from the stored switch type, so
 * setSwitchType must run before them. Key material is written through CipherUtil.d and read
 * through CipherUtil.b; lists are stored as JSON text, and a pending reversal record as JSON text
 * through CipherUtil.d.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import files.AppFiles;

import crypto.CipherUtil;

import device.info.DeviceUtil;

import app.billing.PrintSettings;

import ui.format.FormatUtils;

import ir.co.meldavo.pos.model.Application;

import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timing.TimeRange;

/**
 * Key strings are the persisted identity of each value. Changing one, even its case or spelling,
 * makes the getter return its default and leaves the old entry orphaned in the file. Each key must
 * also keep one type: SharedPreferences throws ClassCastException when, for example, getLong reads
 * a key written with putInt.
 */
public class AppPreferences {

    /**
     * Created on the first getInstance call and kept for the life of the process. Nothing here
     * resets it, so the preferences file and iconPath are resolved only once.
     */
    private static AppPreferences instance;
    /**
     * Static, but assigned only in the constructor, so it stays null until getInstance has run at
     * least once.
     */
    private static SharedPreferences preferences;
    // Used as the cipher key for the encrypted values stored below.
    private static String iconPath;

    /**
     * Opens the named preferences file in MODE_PRIVATE and resolves iconPath through AppFiles.
     * Application.getAppContext() must already return a context by the first getInstance call,
     * since both steps depend on it.
     */
    private AppPreferences() {
        preferences = Application.getAppContext().getSharedPreferences
                ("ir.co.meldavo.pos.PREF_NAME", Context.MODE_PRIVATE);
        iconPath = AppFiles.getFilePath(Application.getAppContext(), "icon.jpg");
    }

    /**
     * Creates the instance on first use with a plain null check and returns the same object
     * afterwards. The constructor is private, so this is the only place an instance is made.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * Reads the stored string and passes it through CipherUtil.b with the same literal first
     * argument that setSecretValueOne uses. When nothing is stored, the fixed default string goes
     * through the same call. On GeneralSecurityException the stack trace is printed and an empty
     * string is returned instead of throwing.
     */
    public String getSecretValueOne() {
        String otherString;
        try {
            otherString = CipherUtil.b("YOUR_KEY",
                    preferences.getString("ADADKKDSDLSJDLSLDKSKDHDA", "MlsuraNUCvCILhvepXJWNQ=="));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            otherString = "";
        }
        return otherString;
    }

    /**
     * Same read path as getSecretValueOne but with iconPath as the first argument. It matches only
     * values written by setSecretValueTwo, not by setSecretValueOne, even though the two defaults
     * are the same string.
     */
    public String getSecretValueTwo() {
        String otherString;
        try {
            otherString = CipherUtil.b(iconPath,
                    preferences.getString("AJGSFH16349GFLKASDKLSLAD", "MlsuraNUCvCILhvepXJWNQ=="));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            otherString = "";
        }
        return otherString;
    }

    /**
     * Stores the output of CipherUtil.d, never the raw argument. If CipherUtil.d throws, an empty
     * string is written, which replaces any earlier stored value instead of keeping it.
     */
    public void setSecretValueOne(String secretValue) {
        String newSecretValue;
        try {
            newSecretValue = CipherUtil.d("YOUR_KEY", secretValue);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            newSecretValue = "";
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        preferences.edit().putString("ADADKKDSDLSJDLSLDKSKDHDA", newSecretValue).apply();
    }

    /**
     * Pairs with getSecretValueTwo through the shared iconPath argument. A failure in CipherUtil.d
     * likewise overwrites the stored entry with an empty string.
     */
    public void setSecretValueTwo(String secretValue) {
        String newSecretValue;
        try {
            newSecretValue = CipherUtil.d(iconPath, secretValue);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            newSecretValue = "";
        }
        preferences.edit().putString("AJGSFH16349GFLKASDKLSLAD", newSecretValue).apply();
    }

    /**
     * This class has no setter for this key, so the fixed default is returned unless the key is
     * written some other way.
     */
    public String getProtocolVersion() {
        return preferences.getString("ir.co.meldavo.pos.KEY_PROTOCOL_VERSION", "1.4.1");
    }

    /**
     * Returns a fixed constant, not 0 or -1, when no check time was ever stored.
     * setLastUpdateCheckTime overwrites it with whatever long it is given.
     */
    public long getLastUpdateCheckTime() {
        return preferences.getLong("ir.co.meldavo.pos.KEY_PREF_LAST_UPDATE_CHECK_TIME", 1562999540755L);
    }

    public void setLastUpdateCheckTime(long lastUpdateCheckTime) {
        preferences.edit()
                .putLong("ir.co.meldavo.pos.KEY_PREF_LAST_UPDATE_CHECK_TIME", lastUpdateCheckTime).apply();
    }

    /**
     * No setter in this class writes this key, so 10 is returned unless it is set some other way.
     */
    public int getUpdateSchedulingTime() {
        return preferences.getInt("ir.co.meldavo.pos.KEY_PREF_UPDATE_SCHEDULING_TIME", 10);
    }

    public boolean wasVersionChecked() {
        return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_VERSION_WAS_CHECKED", false);
    }

    /**
     * Stores the flag with apply. wasVersionChecked returns false until the first write.
     */
    public void setVersionWasChecked(boolean versionWasChecked) {
        preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_VERSION_WAS_CHECKED",
                versionWasChecked).apply();
    }

    /**
     * Returns -1 when nothing is stored, so a caller cannot tell an explicit -1 from a value that
     * was never written. getAppDownloadEndTime follows the same rule.
     */
    public long getAppDownloadBeginTime() {
        return preferences.getLong("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_BEGIN_TIME", -1);
    }

    public void setAppDownloadBeginTime(long appDownloadBeginTime) {
        preferences.edit().putLong("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_BEGIN_TIME",
                appDownloadBeginTime).apply();
    }

    public long getAppDownloadEndTime() {
        return preferences.getLong("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_END_TIME", -1);
    }

    public void setAppDownloadEndTime(long appDownloadEndTime) {
        preferences.edit().putLong("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_END_TIME",
                appDownloadEndTime).apply();
    }

    /**
     * Returns null when unset. Passing null to setAppDownloadLink removes the key, because
     * SharedPreferences treats a null string as removal, so the getter then returns null again.
     */
    public String getAppDownloadLink() {
        return preferences.getString("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_LINK", null);
    }

    public void setAppDownloadLink(String appDownloadLink) {
        preferences.edit().putString("ir.co.meldavo.pos.KEY_APP_DOWNLOAD_LINK",
                appDownloadLink).apply();
    }

    /**
     * Kept as text with the default "0". Any increment has to parse and reformat it; nothing here
     * checks that it is numeric.
     */
    public String getLastTransactionId() {
        return preferences.getString("ir.co.meldavo.pos.KEY_LAST_TRANSACTION_ID", "0");
    }

    public void setLastTransactionId(String lastTransactionId) {
        preferences.edit().putString("ir.co.meldavo.pos.KEY_LAST_TRANSACTION_ID",
                lastTransactionId).apply();
    }

    /**
     * Returns null until a value is stored, or after setLastTransactionInfo(null) removes the key.
     */
    public String getLastTransactionInfo() {
        return preferences.getString("ir.co.meldavo.pos.KEY_LAST_TRANSACTION_INFO", null);
    }

    public void setLastTransactionInfo(String lastTransactionInfo) {
        preferences.edit().putString("ir.co.meldavo.pos.KEY_LAST_TRANSACTION_INFO",
                lastTransactionInfo).apply();
    }

    /**
     * Written with putLong and read with getLong, so this key must stay a long wherever it is
     * written.
     */
    public void setTransactionCount(long transactionCount) {
        preferences.edit().putLong("ir.co.meldavo.pos.KEY_TRANSACTION_COUNT",
                transactionCount).apply();
    }

    public long getTransactionCount() {
        return preferences.getLong("ir.co.meldavo.pos.KEY_TRANSACTION_COUNT",
                0);
    }

    /**
     * With nothing stored, each call returns the current clock time. Two unset reads can therefore
     * differ, and an unset state looks like "now" rather than a sentinel.
     */
    public long getBeforeTurnOffDeviceDate() {
        return preferences.getLong("ir.co.meldavo.pos.BEFORE_TURN_OFF_DEVICE_DATE",
                System.currentTimeMillis());
    }

    public void setBeforeTurnOffDeviceDate(long beforeTurnOffDeviceDate) {
        preferences.edit().putLong("ir.co.meldavo.pos.BEFORE_TURN_OFF_DEVICE_DATE",
                beforeTurnOffDeviceDate).apply();
    }

    /**
     * Defaults to 1, not 0, when nothing has been stored.
     */
    public long getRollCount() {
        return preferences.getLong("ir.co.meldavo.pos.KEY_ROLL_COUNT",
                1);
    }

    public void setRollCount(long rollCount) {
        preferences.edit().putLong("ir.co.meldavo.pos.KEY_ROLL_COUNT",
                rollCount).apply();
    }

    /**
     * Unlike the per-switch endpoints below, the TMS address and port are one pair that does not
     * depend on getSwitchType. They return null and -1 when unset.
     */
    public String getTmsIpAddress() {
            return preferences.getString("ir.co.meldavo.pos.KEY_TMS_IP_ADDRESS", null);
    }

    public void setTmsIpAddress(String tmsIpAddress) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_TMS_IP_ADDRESS",
                    tmsIpAddress).apply();
    }

    public int getTmsIpPort() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_TMS_IP_PORT", -1);
    }

    public void setTmsIpPort(int tmsIpPort) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_TMS_IP_PORT",
                    tmsIpPort).apply();
    }

    /**
     * Has the same default as the _S2M branch of getNii but is stored under its own key, so
     * setting one never changes the other.
     */
    public String getNiiTms() {
            return preferences.getString("ir.co.meldavo.pos.KEY_NII_TMS", "0212");
    }

    public void setNiiTms(String niiTms) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_NII_TMS",
                    niiTms).apply();
    }

    /**
     * Returns 30000 when unset. No setter in this class writes this key.
     */
    public int getTimeout() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_TIME_OUT", 30000);
    }

    /**
     * An argument of 0 reads the _S2M key and 1 reads the _SIPA key. Any other value defers to
     * getSwitchType(), which defaults to 1; with no stored switch type, getStoryPhone(-1)
     * therefore reads the _SIPA key. Returns null when the chosen key is unset.
     */
    public String getStoryPhone(int switchType) {
            if (switchType == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_STORY_PHONE_S2M", null);
            } else if (switchType == 1) {
                return preferences.getString("ir.co.meldavo.pos.KEY_STORY_PHONE_SIPA", null);
            } else if (getSwitchType() == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_STORY_PHONE_S2M", null);
            } else {
                return preferences.getString("ir.co.meldavo.pos.KEY_STORY_PHONE_SIPA", null);
            }
    }

    /**
     * Writes only the entry for the stored switch type. To fill both sides, a caller must call
     * setSwitchType between two writes, since no setter here takes a switch type.
     */
    public void setStoryPhone(String _storyPhone) {
        if (getSwitchType() == 0) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_STORY_PHONE_S2M",
                    _storyPhone).apply();
        } else {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_STORY_PHONE_SIPA",
                    _storyPhone).apply();
        }
    }

    /**
     * Stored and returned as plain text, with no CipherUtil call, unlike the MAC and general keys.
     * Returns an empty string when unset.
     */
    public String getMasterTokenKey() {
        return preferences.getString("masterTokenKey", "");
    }

    public void setMasterTokenKey(String masterTokenKey) {
        preferences.edit()
                .putString("masterTokenKey", masterTokenKey)
                .apply();
    }

    /**
     * Reads through CipherUtil.b with iconPath. When nothing is stored, the default literal is
     * passed to CipherUtil.b instead. The result of that call, or an empty string on
     * GeneralSecurityException, is returned.
     */
    public String getMacKey() {
        String result;
        try {
            result = CipherUtil.b(iconPath,
                    preferences.getString("ir.co.meldavo.pos.KEY_MAC_KEY", "MAC_KEY_PLACEHOLDER"));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Stores CipherUtil.d(iconPath, value). On failure the key is overwritten with an empty
     * string, which getMacKey then passes to CipherUtil.b in place of its default literal.
     */
    public void setMacKey(String _macKey) {
        String resultMacKey;
        try {
            resultMacKey = CipherUtil.d(iconPath, _macKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            resultMacKey = "";
        }
        preferences.edit().putString("ir.co.meldavo.pos.KEY_MAC_KEY", resultMacKey).apply();
    }

    /**
     * Same round trip as getMacKey under its own key. The first argument must stay iconPath to
     * match setGeneralKey.
     */
    public String getGeneralKey() {
        String result;
        try {
            result = CipherUtil.b(iconPath,
                    preferences.getString("ir.co.meldavo.pos.KEY_GENERAL_KEY", "GENERAL_KEY_PLACEHOLDER"));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Mirrors setMacKey. An exception from CipherUtil.d leaves an empty string in this entry.
     */
    public void setGeneralKey(String _generalKey) {
        String resultGeneralKey;
        try {
            resultGeneralKey = CipherUtil.d(iconPath, _generalKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            resultGeneralKey = "";
        }
        preferences.edit().putString("ir.co.meldavo.pos.KEY_GENERAL_KEY", resultGeneralKey).apply();
    }

    /**
     * A separate entry from getMacKey that uses the same default literal. When neither key is
     * stored, both getters hand CipherUtil.b identical input.
     */
    public String getRkiMacKey() {
        String result;
        try {
            result = CipherUtil.b(iconPath, preferences.getString("ir.co.meldavo.pos.KEY_RKI_MAC_KEY",
                    "MAC_KEY_PLACEHOLDER"));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Writes through CipherUtil.d with iconPath, the same first argument getRkiMacKey reads with.
     */
    public void setRkiMacKey(String _rkiMacKey) {
        String resultRkiMacKey;
        try {
            resultRkiMacKey = CipherUtil.d(iconPath, _rkiMacKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            resultRkiMacKey = "";
        }
        preferences.edit().putString("ir.co.meldavo.pos.KEY_RKI_MAC_KEY", resultRkiMacKey).apply();
    }

    /**
     * Returns ten zero characters when unset, or after setIin(null) has removed the key.
     */
    public String getIin() {
            return preferences.getString("ir.co.meldavo.pos.KEY_IIN", "0000000000");
    }

    public void setIin(String iin) {
        if (iin != null && !iin.isEmpty()) {
            // Drops the first two characters of values longer than ten and a trailing zero
            if (iin.length() > 10) {
                iin = iin.substring(2);
            }
            // Example: "981234567890" has twelve characters, so the first step leaves
            // "1234567890"; that contains a 1 and ends in 0, so it is stored as "123456789".
            // "3456789000" is stored whole, because it is not longer than ten and contains neither
            // 1 nor 2. At most one trailing zero is removed.
            if ((iin.contains("1") || iin.contains("2")) && iin.endsWith("0")) {
                iin = iin.substring(0, iin.length() - 1);
            }
        }
        // Null and empty input skip both trims and are written as given. A null removes the key,
        // so getIin falls back to its default.
        preferences.edit().putString("ir.co.meldavo.pos.KEY_IIN", iin).apply();
    }

    /**
     * Written under the stored switch type only. getNii reads back with a different default for
     * each side.
     */
    public void setNii(String _nii) {
        if (getSwitchType() == 0) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_NII_S2M", _nii).apply();
        } else {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_NII_SIPA", _nii).apply();
        }
    }

    /**
     * Takes no argument and always follows the stored switch type: 0 reads the _S2M key with
     * default "0212", and any other value reads the _SIPA key with default "0300".
     */
    public String getNii() {
        return (getSwitchType() == 0)
                ? preferences.getString("ir.co.meldavo.pos.KEY_NII_S2M", "0212") :
                preferences.getString("ir.co.meldavo.pos.KEY_NII_SIPA", "0300");
    }

    public boolean isShiftEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.Key_PREF_SHIFT_IS_ENABLE", false);
    }

    public void setShiftEnabled(boolean _isShiftEnableChecked) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.Key_PREF_SHIFT_IS_ENABLE",
                    _isShiftEnableChecked).apply();
    }

    /**
     * Returns an empty string, not null, when no shift id is stored.
     */
    public String getCurrentShiftId() {
            return preferences.getString("ir.co.meldavo.pos.Key_PREF_CURRENT_SHIFT_ID", "");
    }

    public void setCurrentShiftId(String _currentShiftId) {
            preferences.edit().putString("ir.co.meldavo.pos.Key_PREF_CURRENT_SHIFT_ID",
                    _currentShiftId).apply();
    }

    /**
     * Uses the same dispatch as getStoryPhone: 0 and 1 choose a side directly, and other values
     * use the stored switch type. Returns null when the chosen key is unset.
     */
    public String getTerminalId(int switchType) {
            if (switchType == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_TERMINAL_ID_S2M", null);
            } else if (switchType == 1) {
                return preferences.getString("ir.co.meldavo.pos.KEY_TERMINAL_ID_SIPA", null);
            } else if (getSwitchType() == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_TERMINAL_ID_S2M", null);
            } else {
                return preferences.getString("ir.co.meldavo.pos.KEY_TERMINAL_ID_SIPA", null);
            }
    }

    /**
     * Writes the terminal id for the stored switch type only. The other side keeps its previous
     * value.
     */
    public void setTerminalId(String _terminalId) {
        if (getSwitchType() == 0) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_TERMINAL_ID_S2M", _terminalId).apply();
        } else {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_TERMINAL_ID_SIPA",
                    _terminalId).apply();
        }
    }

    /**
     * Uses the same three-way dispatch as getTerminalId and returns null when the chosen key is
     * unset.
     */
    public String getStoryName(int switchType) {
            if (switchType == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_STORY_NAME_S2M", null);
            } else if (switchType == 1) {
                return preferences.getString("ir.co.meldavo.pos.KEY_STORY_NAME_SIPA", null);
            } else if (getSwitchType() == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_STORY_NAME_S2M", null);
            } else {
                return preferences.getString("ir.co.meldavo.pos.KEY_STORY_NAME_SIPA", null);
            }
    }

    /**
     * Writes the name for the stored switch type only.
     */
    public void setStoryName(String _storyName) {
        if (getSwitchType() == 0) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_STORY_NAME_S2M", _storyName).apply();
        } else {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_STORY_NAME_SIPA", _storyName).apply();
        }
    }

    /**
     * Always returns 0 and reads no key, so nothing stored elsewhere changes its result.
     */
    public int getDefaultCount() {
            return 0;
    }

    /**
     * This class has no getter for this key.
     */
    public void setShaparakPosition(int shaparakPosition) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_PREF_SHAPARAK_POITION",
                    shaparakPosition).apply();
    }

    /**
     * Same dispatch as the other per-switch getters. Returns null for an unset side.
     */
    public String getIpAddress(int switchType) {
            if (switchType == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_IP_ADDRESS_S2M", null);
            } else if (switchType == 1) {
                return preferences.getString("ir.co.meldavo.pos.KEY_IP_ADDRESS_SIPA", null);
            } else if (getSwitchType() == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_IP_ADDRESS_S2M", null);
            } else {
                return preferences.getString("ir.co.meldavo.pos.KEY_IP_ADDRESS_SIPA", null);
            }
    }

    /**
     * Writes the address for the stored switch type. getIpAddress(int) reads it back, and
     * setIpPort pairs with it under matching suffixes.
     */
    public void setIpAddress(String _ipAddress) {
        if (getSwitchType() == 0) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_IP_ADDRESS_S2M", _ipAddress).apply();
        } else {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_IP_ADDRESS_SIPA", _ipAddress).apply();
        }
    }

    /**
     * Writes the port for the stored switch type. getIpPort(int) reads it back and returns -1 for
     * an unset side.
     */
    public void setIpPort(int _ipPort) {
        if (getSwitchType() == 0) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_IP_PORT_S2M", _ipPort).apply();
        } else {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_IP_PORT_SIPA", _ipPort).apply();
        }
    }

    /**
     * Takes no argument and follows the stored switch type only: 0 reads the _S2M key, anything
     * else the _SIPA key. Returns null when unset.
     */
    public String getConfigurationIpAddress() {
        if (getSwitchType() == 0) {
            return preferences.getString("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_ADDRESS_S2M", null);
        } else {
            return preferences.getString("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_ADDRESS_SIPA", null);
        }
    }

    public void setConfigurationIpAddress(String _configurationIpAddress) {
        if (getSwitchType() == 0) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_ADDRESS_S2M",
                    _configurationIpAddress).apply();
        } else {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_ADDRESS_SIPA",
                    _configurationIpAddress).apply();
        }
    }

    /**
     * Calls getInstance() instead of using this directly. That returns this same object, because
     * getInstance is the only creator. Returns -1 when the chosen side is unset.
     */
    public int getConfigurationIpPort() {
        if (getInstance().getSwitchType() == 0) {
            return preferences.getInt("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_PORT_S2M", -1);
        } else {
            return preferences.getInt("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_PORT_SIPA", -1);
        }
    }

    /**
     * Writes the configuration port for the stored switch type only, with the same getInstance()
     * lookup as the getter.
     */
    public void setConfigurationIpPort(int _configurationPort) {
        if (getInstance().getSwitchType() == 0) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_PORT_S2M",
                    _configurationPort).apply();
        } else {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_CONFIGURATION_IP_PORT_SIPA",
                    _configurationPort).apply();
        }
    }

    /**
     * Writes under the same pair of keys that getPostalCode(int) reads near the end of the class.
     */
    public void setPostalCode(String _postalCode) {
        if (getSwitchType() == 0) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_POSTAL_CODE_S2M",
                    _postalCode).apply();
        } else {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_POSTAL_CODE_SIPA",
                    _postalCode).apply();
        }
    }

    public void setFuncType(int _funcType) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_PREF_FUNC_TYPE",
                    _funcType).apply();
    }

    /**
     * Defaults to 1 when no function type is stored.
     */
    public int getFuncType() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_PREF_FUNC_TYPE", 1);
    }

    /**
     * Same round trip as setMacKey under its own key. An exception from CipherUtil.d stores an
     * empty string.
     */
    public void setDpKey(String _dpKey) {
        String resultDpKey;
        try {
            resultDpKey = CipherUtil.d(iconPath, _dpKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            resultDpKey = "";
        }
        preferences.edit().putString("ir.co.meldavo.pos.KEY_DP_KEY", resultDpKey).apply();
    }

    /**
     * Unlike the other encrypted getters, the default here is null. When nothing is stored,
     * CipherUtil.b receives null, and the result depends on how it handles that input.
     */
    public String getDpKey() {
        String result;
        try {
            result = CipherUtil.b(iconPath,
                    preferences.getString("ir.co.meldavo.pos.KEY_DP_KEY", null));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Defaults to 1 when unset. The value changes only when a caller writes a new one through
     * setStan.
     */
    public int getStan() {
        return preferences.getInt("ir.co.meldavo.pos.KEY_STAN", 1);
    }

    public void setStan(int _stan) {
        preferences.edit().putInt("ir.co.meldavo.pos.KEY_STAN", _stan).apply();
    }

    /**
     * The S2M flag has no suffix in its key, while the SIPA flag ends in _SIPA. Both read false
     * when unset, and other argument values defer to getSwitchType().
     */
    public boolean isDestinationTashimEnabled(int switchType) {
            if (switchType == 0) {
                return preferences
                        .getBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE", false);
            } else if (switchType == 1) {
                return preferences
                        .getBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE_SIPA", false);
            } else if (getSwitchType() == 0) {
                return preferences
                        .getBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE", false);
            } else {
                return preferences
                        .getBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE_SIPA", false);
            }
    }

    /**
     * Writes only the flag for the stored switch type, under the key the getter's 0 or 1 branch
     * reads.
     */
    public void setDestinationTashimEnabled(boolean _isDestinationTashimChecked) {
        if (getSwitchType() == 0) {
            preferences.edit()
                    .putBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE",
                            _isDestinationTashimChecked).apply();
        } else {
            preferences.edit()
                    .putBoolean("ir.co.meldavo.pos.KEY_PREF_DESTINATION_TASHIM_ENABLE_SIPA",
                            _isDestinationTashimChecked).apply();
        }
    }

    /**
     * As with the destination flag, the S2M key has no suffix. 0 and 1 choose a side directly,
     * other values use the stored switch type, and unset flags read false.
     */
    public boolean isTashimEnabled(int switchType) {
            if (switchType == 0) {
                return preferences.getBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE", false);
            } else if (switchType == 1) {
                return preferences.getBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE_SIPA", false);
            } else if (getSwitchType() == 0) {
                return preferences.getBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE", false);
            } else {
                return preferences.getBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE_SIPA", false);
            }
    }

    public void setTashimEnabled(boolean _checked) {
        if (getSwitchType() == 0) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE", _checked).apply();
        } else {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_TASHIM_ENABLE_SIPA", _checked).apply();
        }
    }

    /**
     * Returns -1 when no version has been stored.
     */
    public int getTashimVersion() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_TASHIM_VERSION", -1);
    }

    public void setTashimVersion(int tashimVersion) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_TASHIM_VERSION", tashimVersion).apply();
    }

    /**
     * Defaults to 1, so on a fresh install every per-switch setter writes the _SIPA keys and every
     * fallback reads them. The key text must stay exactly as written to keep reading stored data.
     */
    public int getSwitchType() {
            return preferences.getInt("ir.co.meldavo.pos.SWICH_TYPE", 1);
    }

    /**
     * Changing this retargets all later per-switch setters and argument-free getters. It does not
     * copy or move values already stored under the other suffix.
     */
    public void setSwitchType(int _switchType) {
            preferences.edit().putInt("ir.co.meldavo.pos.SWICH_TYPE", _switchType).apply();
    }

    /**
     * Same dispatch as the other per-switch getters. Returns null when the chosen side is unset.
     */
    public String getMerchantId(int switchType) {
            if (switchType == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_MERCHANT_ID_S2M", null);
            } else if (switchType == 1) {
                return preferences.getString("ir.co.meldavo.pos.KEY_MERCHANT_ID_SIPA", null);
            } else if (getSwitchType() == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_MERCHANT_ID_S2M", null);
            } else {
                return preferences.getString("ir.co.meldavo.pos.KEY_MERCHANT_ID_SIPA", null);
            }
    }

    /**
     * Writes the merchant id for the stored switch type only.
     */
    public void setMerchantId(String _merchantId) {
        if (getSwitchType() == 0) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_MERCHANT_ID_S2M", _merchantId).apply();
        } else {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_MERCHANT_ID_SIPA",
                    _merchantId).apply();
        }
    }

    /**
     * Stored under short keys without the package prefix. The account number and type return null
     * and -1 when unset.
     */
    public String getGhadirAccountNumber() {
            return preferences.getString("ghadir_account_number", null);
    }

    public void setGhadirAccountNumber(String accountNumber) {
            preferences.edit().putString("ghadir_account_number", accountNumber).apply();
    }

    public int getGhadirAccountType() {
            return preferences.getInt("ghadir_account_type", -1);
    }

    public void setGhadirAccountType(int accountType) {
            preferences.edit().putInt("ghadir_account_type", accountType).apply();
    }

    public boolean isChooseAccountWhilePurchase() {
            return preferences.getBoolean("chooseAccountWhilePurchase", false);
    }

    public void setChooseAccountWhilePurchase(boolean chooseAccountWhilePurchase) {
            preferences.edit().putBoolean("chooseAccountWhilePurchase",
                    chooseAccountWhilePurchase).apply();
    }

    /**
     * No setter in this class writes this key, so the fixed default string is returned unless it
     * is set some other way.
     */
    public String getSupportPhone() {
            return preferences.getString("ir.co.meldavo.pos.KEY_SUPPORT_PHONE", "55555-000");
    }

    /**
     * Returns 120000 when unset. setDimScreen stores whatever int it is given, without a range
     * check.
     */
    public int getDimScreen() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_DIM_SCREEN", 120000);
    }

    public void setDimScreen(int dimScreen) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_DIM_SCREEN", dimScreen).apply();
    }

    /**
     * Like the other print counts below, this returns 0 when never written. Each count has its own
     * key and is set on its own.
     */
    public int getErrorWithoutBodyPrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_ERROR_WITHOUT_BODY_PRINT_COUNT", 0);
    }

    public void setErrorWithoutBodyPrintCount(int errorWithoutBodyPrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_ERROR_WITHOUT_BODY_PRINT_COUNT",
                    errorWithoutBodyPrintCount).apply();
    }

    public int getErrorWithBodyPrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_ERROR_WITH_BODY_PRINT_COUNT", 0);
    }

    public void setErrorWithBodyPrintCount(int errorWithBodyPrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_ERROR_WITH_BODY_PRINT_COUNT",
                    errorWithBodyPrintCount).apply();
    }

    public int getKahrobaPrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_KAHROBA_PRINT_COUNT", 0);
    }

    public void setKahrobaPrintCount(int kahrobaPrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_KAHROBA_PRINT_COUNT",
                    kahrobaPrintCount).apply();
    }

    /**
     * The bill, charge, purchase and balance enable flags default to true, unlike most flags in
     * this class, so they read as enabled until set to false.
     */
    public boolean isBillEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_BILL", true);
    }

    public void setBillEnabled(boolean billEnabled) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_BILL",
                    billEnabled).apply();
    }

    public int getBillPrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_BILL_PRINT_COUNT", 0);
    }

    public void setBillPrintCount(int billPrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_BILL_PRINT_COUNT",
                    billPrintCount).apply();
    }

    public boolean isChargeEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_CHARGE", true);
    }

    public void setChargeEnabled(boolean chargeEnabled) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_CHARGE",
                    chargeEnabled).apply();
    }

    public int getPinChargePrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_PIN_CHARGE_PRINT_COUNT", 0);
    }

    public void setPinChargePrintCount(int pinChargePrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_PIN_CHARGE_PRINT_COUNT",
                    pinChargePrintCount).apply();
    }

    public int getDirectChargePrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_DIRECT_CHARGE_PRINT_COUNT", 0);
    }

    public void setDirectChargePrintCount(int directChargePrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_DIRECT_CHARGE_PRINT_COUNT",
                    directChargePrintCount).apply();
    }

    public boolean isPurchaseEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_PURCHASE", true);
    }

    public void setPurchaseEnabled(boolean purchaseEnabled) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_PURCHASE",
                    purchaseEnabled).apply();
    }

    public int getPurchasePrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_PURCHASE_PRINT_COUNT", 0);
    }

    public void setPurchasePrintCount(int purchasePrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_PURCHASE_PRINT_COUNT",
                    purchasePrintCount).apply();
    }

    public boolean isBalanceEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_BALANCE", true);
    }

    public void setBalanceEnabled(boolean balanceEnabled) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_BALANCE",
                    balanceEnabled).apply();
    }

    public int getBalancePrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_BALANCE_PRINT_COUNT", 0);
    }

    public void setBalancePrintCount(int balancePrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_BALANCE_PRINT_COUNT",
                    balancePrintCount).apply();
    }

    public int getReprintBillCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_REPRINT_BILL_COUNT", 0);
    }

    public void setReprintBillCount(int reprintBillCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_REPRINT_BILL_COUNT",
                    reprintBillCount).apply();
    }

    public int getReprintPinChargeCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_REPRINT_PIN_CHARGE_COUNT", 0);
    }

    public void setReprintPinChargeCount(int reprintPinChargeCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_REPRINT_PIN_CHARGE_COUNT",
                    reprintPinChargeCount).apply();
    }

    public int getReprintDirectChargeCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_REPRINT_DIRECT_CHARGE_COUNT", 0);
    }

    public void setReprintDirectChargeCount(int reprintDirectChargeCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_REPRINT_DIRECT_CHARGE_COUNT",
                    reprintDirectChargeCount).apply();
    }

    public int getReprintPurchaseCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_REPRINT_PURCHASE_COUNT", 0);
    }

    public void setReprintPurchaseCount(int reprintPurchaseCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_REPRINT_PURCHASE_COUNT",
                    reprintPurchaseCount).apply();
    }

    public int getReversePrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_REVERSE_PRINT_COUNT", 0);
    }

    public void setReversePrintCount(int reversePrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_REVERSE_PRINT_COUNT",
                    reversePrintCount).apply();
    }

    public int getInfoPrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_INFO_PRINT_COUNT", 0);
    }

    public void setInfoPrintCount(int infoPrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_INFO_PRINT_COUNT",
                    infoPrintCount).apply();
    }

    /**
     * Returns an empty string when unset. getFixedAmountList keeps a separate list under another
     * key, and neither setter updates the other.
     */
    public String getFixedAmount() {
            return preferences.getString("fixed_amount", "");
    }

    public void setFixedAmount(String fixedAmount) {
            preferences.edit().putString("fixed_amount", fixedAmount).apply();
    }

    /**
     * Returns 0 when no fixed amount type is stored.
     */
    public int getFixedAmountType() {
            return preferences.getInt("fixed_amount_type", 0);
    }

    public void setFixedAmountType(int fixedAmountType) {
            preferences.edit().putInt("fixed_amount_type", fixedAmountType).apply();
    }

    public int getAcceptorPurchasePrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_ACCEPTOR_PURCHASE_PRINT_COUNT", 0);
    }

    public void setAcceptorPurchasePrintCount(int acceptorPurchasePrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_ACCEPTOR_PURCHASE_PRINT_COUNT",
                    acceptorPurchasePrintCount).apply();
    }

    public boolean isAppForeground() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_APP_IS_FOREGROUND", false);
    }

    /**
     * Uses commit instead of apply, so the write reaches disk before the call returns and blocks
     * the calling thread meanwhile. The boolean result of commit is not checked.
     */
    public void setAppForeground(boolean isAppForeground) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_APP_IS_FOREGROUND",
                    isAppForeground).commit();
    }

    public void setSubPrintCount(int sub_print_count) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_SUB_PRINT_COUNT",
                    sub_print_count).apply();
    }

    public int getSubPrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_SUB_PRINT_COUNT", 0);
    }

    public void setSumPrintCount(int sum_print_count) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_SUM_PRINT_COUNT",
                    sum_print_count).apply();
    }

    public int getSumPrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_SUM_PRINT_COUNT", 0);
    }

    public void setSubLinesPrintCount(int sub_lines_print_count) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_SUB_LINES_PRINT_COUNT",
                    sub_lines_print_count).apply();
    }

    public int getSubLinesPrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_SUB_LINES_PRINT_COUNT", 0);
    }

    public void setKalabargPrintCount(int kalabargPrintCount) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_KALABARG_PRINT_COUNT",
                    kalabargPrintCount).apply();
    }

    public int getKalabargPrintCount() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_KALABARG_PRINT_COUNT", 0);
    }

    /**
     * getLastAppVersion and getDownloadedAppVersion both return -1 when unset, so two unset
     * versions compare equal.
     */
    public int getLastAppVersion() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_LAST_APP_VERSION", -1);
    }

    public void setLastAppVersion(int last_app_version) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_LAST_APP_VERSION",
                    last_app_version).apply();
    }

    public int getDownloadedAppVersion() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_DOWNLOADED_APP_VERSION", -1);
    }

    public void setDownloadedAppVersion(int downloaded_app_version) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_DOWNLOADED_APP_VERSION",
                    downloaded_app_version).apply();
    }

    /**
     * This class has no getter for this key.
     */
    public void setDownloadedPopupShowing(boolean isShowing) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_DOWNLOADED_POPUP_IS_SHOWING",
                    isShowing).apply();
    }

    /**
     * Defaults to true, so the first read on a new install reports true until
     * setFirstTimeMerchantPass(false) is stored.
     */
    public boolean isFirstTimeMerchantPass() {
            return preferences.getBoolean("firstTimeMerchantPass", true);
    }

    public void setFirstTimeMerchantPass(boolean isFirstTimeMerchantPass) {
            preferences.edit().putBoolean("firstTimeMerchantPass",
                    isFirstTimeMerchantPass).apply();
    }

    public boolean isKalabargEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_KALABARG_IS_ENABLE", false);
    }

    public void setKalabargEnabled(boolean show_kalabarg) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_KALABARG_IS_ENABLE",
                    show_kalabarg).apply();
    }

    /**
     * Same dispatch as getIpAddress, returning -1 for an unset side. Only 0 and 1 bypass the
     * stored switch type.
     */
    public int getIpPort(int switchType) {
            if (switchType == 0) {
                return preferences.getInt("ir.co.meldavo.pos.KEY_IP_PORT_S2M", -1);
            } else if (switchType == 1) {
                return preferences.getInt("ir.co.meldavo.pos.KEY_IP_PORT_SIPA", -1);
            } else if (getSwitchType() == 0) {
                return preferences.getInt("ir.co.meldavo.pos.KEY_IP_PORT_S2M", -1);
            } else {
                return preferences.getInt("ir.co.meldavo.pos.KEY_IP_PORT_SIPA", -1);
            }
    }

    /**
     * Same dispatch as the other per-switch getters. Returns null when the chosen side is unset.
     */
    public String getMerchantAddress(int switchType) {
            if (switchType == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_S2M", null);
            } else if (switchType == 1) {
                return preferences.getString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_SIPA", null);
            } else if (getSwitchType() == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_S2M", null);
            } else {
                return preferences.getString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_SIPA", null);
            }
    }

    /**
     * Writes the address for the stored switch type only.
     */
    public void setMerchantAddress(String _merchantAddress) {
        if (getSwitchType() == 0) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_S2M",
                    _merchantAddress).apply();
        } else {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_MERCHANT_ADDRESS_SIPA",
                    _merchantAddress).apply();
        }
    }

    /**
     * Defaults to 2 when no operator type is stored.
     */
    public int getTopUpOperatorType() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_PREF_TOP_UP_OPERATOR_TYPE", 2);
    }

    public void setTopUpOperatorType(int topUpOperatorType) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_PREF_TOP_UP_OPERATOR_TYPE",
                    topUpOperatorType).apply();
    }

    /**
     * Returns the same path string that the iconPath-based CipherUtil calls use as their first
     * argument.
     */
    public String getIconPath() {
        return iconPath;
    }

    public Integer getDisplayedOnlyDigitalCount() {
            return preferences.getInt("displayedOnlyDigitalCount", 0);
    }

    /**
     * Takes an Integer but stores an int, so a null argument throws NullPointerException on
     * unboxing before anything is written.
     */
    public void setDisplayedOnlyDigitalCount(Integer displayedOnlyDigitalCount) {
            preferences.edit().putInt("displayedOnlyDigitalCount", displayedOnlyDigitalCount)
                    .apply();
    }

    /**
     * 0 and 1 choose a side directly, and any other value uses getSwitchType(). Unset flags read
     * false.
     */
    public boolean isGkeyInserted(int switchType) {
            if (switchType == 0) {
                return preferences.getBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_S2M", false);
            } else if (switchType == 1) {
                return preferences.getBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_SIPA", false);
            } else if (getSwitchType() == 0) {
                return preferences.getBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_S2M", false);
            } else {
                return preferences.getBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_SIPA", false);
            }
    }

    /**
     * Writes the flag for the stored switch type only.
     */
    public void setGkeyInserted(boolean isGKeyInserted) {
        if (getSwitchType() == 0) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_S2M",
                    isGKeyInserted).apply();
        } else {
            preferences.edit().putBoolean("ir.co.meldavo.pos.IS_GKEY_INSERTED_SIPA",
                    isGKeyInserted).apply();
        }
    }

    /**
     * Same three-way dispatch as isGkeyInserted. Returns false for an unset side.
     */
    public boolean isPinMac(int switchType) {
            if (switchType == 0) {
                return preferences.getBoolean("ir.co.meldavo.pos.PINMAC_S2M", false);
            } else if (switchType == 1) {
                return preferences.getBoolean("ir.co.meldavo.pos.PINMAC_SIPA", false);
            } else if (getSwitchType() == 0) {
                return preferences.getBoolean("ir.co.meldavo.pos.PINMAC_S2M", false);
            } else {
                return preferences.getBoolean("ir.co.meldavo.pos.PINMAC_SIPA", false);
            }
    }

    public void setPinMac(boolean pinMac) {
        if (getSwitchType() == 0) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.PINMAC_S2M", pinMac).apply();
        } else {
            preferences.edit().putBoolean("ir.co.meldavo.pos.PINMAC_SIPA", pinMac).apply();
        }
    }

    /**
     * Unlike the other per-switch getters, every argument other than 0, including -1, reads the
     * _SIPA key. It never falls back to the stored switch type.
     */
    public boolean isMaster(int switchType) {
            if (switchType == 0) {
                return preferences.getBoolean("ir.co.meldavo.pos.MASTER_S2M", false);
            } else {
                return preferences.getBoolean("ir.co.meldavo.pos.MASTER_SIPA", false);
            }
    }

    /**
     * The boolean argument is written under the MASTER key for the stored switch type.
     */
    public void setMaster(boolean pinMac) {
        if (getSwitchType() == 0) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.MASTER_S2M", pinMac).apply();
        } else {
            preferences.edit().putBoolean("ir.co.meldavo.pos.MASTER_SIPA", pinMac).apply();
        }
    }

    /**
     * An empty string, which is also the default when unset, yields a new empty mutable list.
     * Otherwise Gson parses the JSON into a List<TimeRange>, and malformed text throws
     * JsonSyntaxException out of this method.
     */
    public List<TimeRange> getTurnDevices() {
        String json = preferences.getString("ir.co.meldavo.pos.KEY_PREF_TURN_DEVICE", "");
        if (json.equals("")) {
            return new ArrayList<>();
        } else {
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds TimeRange objects rather than generic maps.
            Type type = new com.google.gson.reflect.TypeToken<List<TimeRange>>() {
            }.getType();
            return new com.google.gson.Gson().fromJson(json, type);
        }
    }

    /**
     * Serialises the whole list on each call, replacing the stored one. A null list is written as
     * JSON null, which reads back as null rather than an empty list.
     */
    public void setTurnDevices(List<TimeRange> list) {
        preferences.edit().putString("ir.co.meldavo.pos.KEY_PREF_TURN_DEVICE",
                new com.google.gson.Gson().toJson(list)).apply();
    }

    /**
     * Same format as getTurnDevices under a separate key, so a working list can be stored without
     * touching the main one. Nothing here copies between the two.
     */
    public List<TimeRange> getTurnDevicesTemp() {
        String json =
                preferences.getString("ir.co.meldavo.pos.KEY_PREF_TURN_DEVICE_TEMP", "");
        if (json.equals("")) {
            return new ArrayList<>();
        } else {
            Type type = new com.google.gson.reflect.TypeToken<List<TimeRange>>() {
            }.getType();
            return new com.google.gson.Gson().fromJson(json, type);
        }
    }

    /**
     * Writes the working list only. setTurnDevices must be called separately for the main list to
     * change.
     */
    public void setTurnDevicesTemp(List<TimeRange> list) {
        preferences.edit().putString("ir.co.meldavo.pos.KEY_PREF_TURN_DEVICE_TEMP",
                new com.google.gson.Gson().toJson(list)).apply();
    }

    /**
     * Returns an empty string when unset.
     */
    public String getKalabargGuild() {
            return preferences.getString("ir.co.meldavo.pos.KEY_PREF_KALABARG_GUILD", "");
    }

    public void setKalabargGuild(String kalabargGuild) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_PREF_KALABARG_GUILD",
                    kalabargGuild).apply();
    }

    /**
     * No setter in this class writes this key, so false is returned unless it is set some other
     * way.
     */
    public boolean isVoiceEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_VOICE_ENABLE", false);
    }

    /**
     * Defaults to true, like the other transaction enable flags.
     */
    public boolean isIdentifiedPurchaseEnabled() {
            return preferences
                    .getBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_IDENTIFIED_PURCHASE", true);
    }

    public void setIdentifiedPurchaseEnabled(boolean isIdentifiedPurchaseEnabled) {
            preferences.edit()
                    .putBoolean("ir.co.meldavo.pos.KEY_PREF_IS_ENABLE_IDENTIFIED_PURCHASE",
                            isIdentifiedPurchaseEnabled).apply();
    }

    /**
     * Returns 0 when no type is stored.
     */
    public int getIdentifiedPurchaseType() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_PREF_IDENTIFIED_PURCHASE_TYPE", 0);
    }

    public void setIdentifiedPurchaseType(int type) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_PREF_IDENTIFIED_PURCHASE_TYPE", type)
                    .apply();
    }

    public boolean isShopPassBlocked() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_SHOP_PASS_BLOCK", false);
    }

    public void setShopPassBlock(boolean isBlock) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_SHOP_PASS_BLOCK", isBlock).apply();
    }

    /**
     * Reads the list written by setFixedAmountList. An unset key gives a new empty list; other
     * text is parsed as a JSON string array.
     */
    public List<String> getFixedAmountList() {
        String json = preferences.getString("fixed_amount_list", "");
        if (json.equals("")) {
            return new ArrayList<>();
        } else {
            Type type = new com.google.gson.reflect.TypeToken<List<String>>() {
            }.getType();
            return new com.google.gson.Gson().fromJson(json, type);
        }
    }

    /**
     * Collects the text of each field, removes commas, skips fields that are empty or exactly "0",
     * and stores the rest as a JSON string array. Example: fields "1,500", "" and "0" store
     * ["1500"]. The zero check runs on the text before FormatUtils.toEnglishDigits, and "00" is
     * kept.
     */
    public void setFixedAmountList(List<EditText> list) {
        List<String> fixedAmountList = new ArrayList<>();
        for (EditText editText : list) {
            // Only commas are removed; spaces and other characters stay in the amount text.
            String amount = editText.getText().toString().replace(",", "");
            if (!amount.isEmpty() && !amount.equals("0")) {
                amount = FormatUtils.toEnglishDigits(amount);
                fixedAmountList.add(amount);
            }
        }
        preferences.edit()
                .putString("fixed_amount_list",
                        new com.google.gson.Gson().toJson(fixedAmountList)).apply();
    }

    /**
     * Stores one JSON object, through CipherUtil.d as the keys are, only when all three values
     * are non-null and non-empty. Example: "1000", "T2" and "7" store
     * {"amount":"1000","track2":"T2","stan":"7"}. If any value is missing, or JSONObject.put or
     * CipherUtil.d throws, an empty string is stored instead.
     */
    public void saveInquiryReverse(String amount, String track2, String stan) {
            if (amount != null && !amount.isEmpty() && track2 != null && !track2.isEmpty()
                    && stan != null && !stan.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("amount", amount);
                    jsonObject.put("track2", track2);
                    jsonObject.put("stan", stan);
                    preferences.edit().putString("kbInquiryReverse",
                            CipherUtil.d(iconPath, jsonObject.toString())).apply();
                } catch (JSONException | GeneralSecurityException ignored) {
                    preferences.edit().putString("kbInquiryReverse", "").apply();
                }
            } else {
                // Storing an empty string leaves the key present, whereas clearInquiryReverse
                // removes it. getInquiryReverse returns "" in both cases.
                preferences.edit().putString("kbInquiryReverse", "").apply();
            }
    }

    /**
     * Returns the JSON text, read back through CipherUtil.b; a record stored as plain JSON
     * before it was encrypted is returned as it is. Callers must treat "" as no pending record
     * and parse anything else.
     */
    public String getInquiryReverse() {
            String stored = preferences.getString("kbInquiryReverse", "");
            try {
                return stored.isEmpty() ? stored : CipherUtil.b(iconPath, stored);
            } catch (GeneralSecurityException e) {
                return stored;
            }
    }

    public void clearInquiryReverse() {
            preferences.edit().remove("kbInquiryReverse").apply();
    }

    /**
     * The token, account type and account id are plain strings with no CipherUtil call, and each
     * returns null when unset.
     */
    public String getToken() {
        return preferences.getString("token", null);
    }

    public void setToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    public String getAccountType() {
        return preferences.getString("account-type", null);
    }

    public void setAccountType(String account_type) {
        preferences.edit().putString("account-type", account_type).apply();
    }

    public String getAccountId() {
        return preferences.getString("account-id", null);
    }

    public void setAccountId(String account_id) {
        preferences.edit().putString("account-id", account_id).apply();
    }

    /**
     * Returns an empty string, not null, when no factor key is stored.
     */
    public String getFactorKey() {
        return preferences.getString("factorKey", "");
    }

    public void setFactorKey(String factorKey) {
        preferences.edit().putString("factorKey", factorKey).apply();
    }

    /**
     * Scheme, host and port that the REST clients (e-invoice and Ghadir) send their paths to.
     */
    public String getRestBaseUrl() {
        return preferences.getString("restBaseUrl", "https://tax.vendor.example");
    }

    public void setRestBaseUrl(String restBaseUrl) {
        preferences.edit().putString("restBaseUrl", restBaseUrl).apply();
    }

    /**
     * Returns 500000 when unset. The setter stores any int without a range check.
     */
    public int getAmountNotPrint() {
        return preferences.getInt("amountNotPrint", 500000);
    }

    public void setAmountNotPrint(int amountNotPrint) {
        preferences.edit().putInt("amountNotPrint", amountNotPrint).apply();
    }

    /**
     * Returns an empty string when no account has been selected.
     */
    public String getSelectedAccount() {
        return preferences.getString("ir.co.meldavo.pos.KEY_PREF_SELECTED_ACCOUNT", "");
    }

    public void setSelectedAccount(String account) {
        preferences.edit().putString("ir.co.meldavo.pos.KEY_PREF_SELECTED_ACCOUNT",
                account).apply();
    }

    /**
     * Both counters are plain ints under fixed keys and return 0 when unset. Unlike the secret
     * values, they are not passed through CipherUtil.
     */
    public int getSecretCounterOne() {
            return preferences.getInt("AGDJAJKDHAJDAKLKAJDKLAJ", 0);
    }

    public void setSecretCounterOne(int counter) {
            preferences.edit().putInt("AGDJAJKDHAJDAKLKAJDKLAJ", counter).apply();
    }

    public int getSecretCounterTwo() {
            return preferences.getInt("DHLADKDJJDJJADJJJJA", 0);
    }

    public void setSecretCounterTwo(int counter) {
            preferences.edit().putInt("DHLADKDJJDJJADJJJJA", counter).apply();
    }

    /**
     * Defaults to true, so the printer reads as out of paper until setPrinterNoPaper(false) is
     * stored.
     */
    public boolean isPrinterNoPaper() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PRINTER_NO_PAPER", true);
    }

    public void setPrinterNoPaper(boolean isPrinterNoPaper) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PRINTER_NO_PAPER",
                    isPrinterNoPaper).apply();
    }

    /**
     * Returns null when unset. A single entry, not split by switch type.
     */
    public String getRnn() {
            return preferences.getString("ir.co.meldavo.pos.KEY_RNN", null);
    }

    public void setRnn(String rnn) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_RNN", rnn).apply();
    }

    /**
     * Reads the pair that setPostalCode writes: 0 and 1 choose a side directly, and other values
     * use getSwitchType(). Returns null when unset.
     */
    public String getPostalCode(int switchType) {
            if (switchType == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_POSTAL_CODE_S2M", null);
            } else if (switchType == 1) {
                return preferences.getString("ir.co.meldavo.pos.KEY_POSTAL_CODE_SIPA", null);
            } else if (getSwitchType() == 0) {
                return preferences.getString("ir.co.meldavo.pos.KEY_POSTAL_CODE_S2M", null);
            } else {
                return preferences.getString("ir.co.meldavo.pos.KEY_POSTAL_CODE_SIPA", null);
            }
    }

    /**
     * No setter in this class writes this key, so false is returned unless it is set some other
     * way.
     */
    public boolean isSupportPassBlocked() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_SUPPORT_PASS_BLOCK", false);
    }

    /**
     * Declared as Boolean but backed by getBoolean, so it never returns null. The Boolean setters
     * here unbox their argument and throw NullPointerException for null.
     */
    public Boolean isWebPayEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_WEB_PAY_IS_ENABLE", false);
    }

    public void setWebPayEnabled(Boolean isWebPayEnabled) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_WEB_PAY_IS_ENABLE",
                    isWebPayEnabled).apply();
    }

    public Boolean isNanoWebServerEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_NANO_WEB_SERVER_IS_ENABLE",
                    false);
    }

    public void setNanoWebServerEnabled(Boolean isNanoWebServerEnabled) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_NANO_WEB_SERVER_IS_ENABLE",
                    isNanoWebServerEnabled).apply();
    }

    public Boolean isPc2posEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_PC2POS_IS_ENABLE", false);
    }

    public void setPc2posEnabled(Boolean isPc2posEnabled) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_PC2POS_IS_ENABLE",
                    isPc2posEnabled).apply();
    }

    /**
     * Defaults to true, unlike the other pc2pos flags, which default to false.
     */
    public Boolean isPc2posNotAnsweredEnabled() {
            return preferences.getBoolean("ir.co.meldavo.pos.KEY_PREF_PC2POS_NOT_ANSWERED_ENABLE",
                    true);
    }

    public void setPc2posNotAnsweredEnabled(Boolean isPc2posNotAnsweredEnabled) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_PREF_PC2POS_NOT_ANSWERED_ENABLE",
                    isPc2posNotAnsweredEnabled).apply();
    }

    /**
     * Returns an empty address when unset. The port and timeout getters below return 1362 and 30
     * in the same case.
     */
    public String getPc2posIp() {
            return preferences.getString("ir.co.meldavo.pos.KEY_PREF_PC2POS_IP", "");
    }

    public void setPc2posIp(String pc2posIp) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_PREF_PC2POS_IP", pc2posIp).apply();
    }

    public int getPc2posPort() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_PREF_PC2POS_PORT", 1362);
    }

    public void setPc2posPort(int pc2posPort) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_PREF_PC2POS_PORT", pc2posPort).apply();
    }

    public int getPc2posTimeout() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_PREF_PC2POS_TIMEOUT", 30);
    }

    public void setPc2posTimeout(int pc2posTimeout) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_PREF_PC2POS_TIMEOUT",
                    pc2posTimeout).apply();
    }

    public String getUniqueCode() {
            return preferences.getString("ir.co.meldavo.pos.KEY_PREF_UNIQUE_CODE", null);
    }

    /**
     * Null or empty input is ignored and the previous code is kept, so this setter can never clear
     * the stored value.
     */
    public void setUniqueCode(String uniqueCode) {
        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            preferences.edit().putString("ir.co.meldavo.pos.KEY_PREF_UNIQUE_CODE", uniqueCode).apply();
        }
    }

    /**
     * Returns 2 when unset. The setter stores any int without checking it.
     */
    public int getCustomerPrintBillActive() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_CUSTOMER_PRINT_BILL_ACTIVE", 2);
    }

    public void setCustomerPrintBillActive(int customerPrintBillActive) {
            preferences.edit().putInt("ir.co.meldavo.pos.KEY_CUSTOMER_PRINT_BILL_ACTIVE",
                    customerPrintBillActive).apply();
    }

    /**
     * Only the default depends on DeviceUtil.isDisabled(); once a value is stored, it is returned
     * whatever the device state. The defaults are enum ordinals, so reordering PrintMode constants
     * changes both the defaults and the meaning of stored ints.
     */
    public int getFirstReceiptType() {
        if (DeviceUtil.isDisabled()) {
            return preferences.getInt("firstReceiptType",
                    PrintSettings.PrintMode.REQUIRED.ordinal());
        }
        return preferences.getInt("firstReceiptType",
                PrintSettings.PrintMode.SWITCH_BASED.ordinal());
    }

    /**
     * Stores the raw int without checking it against PrintMode, so any value written here comes
     * back unchanged from getFirstReceiptType.
     */
    public void setFirstReceiptType(int firstRequiredReceiptType) {
            preferences.edit().putInt("firstReceiptType",
                    firstRequiredReceiptType).apply();
    }

    /**
     * Same pattern with PrintRequirement ordinals: NO_PRINT when DeviceUtil.isDisabled() is true
     * and SWITCH_BASED otherwise, each used only when nothing is stored.
     */
    public int getSecondReceiptType() {
        if (DeviceUtil.isDisabled()) {
            return preferences.getInt("secondReceiptType",
                    PrintSettings.PrintRequirement.NO_PRINT.ordinal());
        }
        return preferences.getInt("secondReceiptType",
                PrintSettings.PrintRequirement.SWITCH_BASED.ordinal());
    }

    /**
     * Stores the raw int without a range check. A value outside the PrintRequirement ordinals is
     * returned as is by getSecondReceiptType.
     */
    public void setSecondReceiptType(int secondRequiredReceiptType) {
            preferences.edit().putInt("secondReceiptType",
                    secondRequiredReceiptType).apply();
    }

    /**
     * Read by the print question dialog, where 1 hides the question and its confirm button.
     * Returns 0 when unset; this class has no setter for this key.
     */
    public int getPrintMode() {
            return preferences.getInt("ir.co.meldavo.pos.KEY_PRINT_MODE", 0);
    }

    /**
     * Set when support resets the shop password. This class has no getter for this key.
     */
    public void setShopPassReset(boolean isShopPassReset) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_SHOP_PASS_RESET",
                    isShopPassReset).apply();
    }

    /**
     * Set when an update download is started from the shop settings. This class has no getter
     * for this key.
     */
    public void setUpdateStarted(boolean isUpdateStarted) {
            preferences.edit().putBoolean("ir.co.meldavo.pos.KEY_UPDATE_STARTED",
                    isUpdateStarted).apply();
    }

    // Names the callers use for values kept above under other names.
    public int getProtocol() { return getSwitchType(); }
    public String getHost(int switchType) { return getIpAddress(switchType); }
    public int getPort(int switchType) { return getIpPort(switchType); }
    public String getServerHost(int switchType) { return getIpAddress(switchType); }
    public int getServerPort(int switchType) { return getIpPort(switchType); }
    public String getCurrentTransactionId() { return getLastTransactionId(); }
    public String getShopTitle() { return getKalabargGuild(); }
    public String getPendingReversal() { return getInquiryReverse(); }
    public int getTmsAppVersion() { return getLastAppVersion(); }
    public String getShopPassword() { return getSecretValueOne(); }
    public int getShopPassFailCount() { return getSecretCounterOne(); }
    public int getSupportPassFailCount() { return getSecretCounterTwo(); }
    public void setSupportPassFailCount(int counter) { setSecretCounterTwo(counter); }
    public void setMultiAccount(boolean _checked) { setTashimEnabled(_checked); }
}
