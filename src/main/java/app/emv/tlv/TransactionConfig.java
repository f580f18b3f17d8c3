/*
 * Reads transaction settings from the default SharedPrefsUtils store on every call, with no
 * caching here. Contact, contactless and magstripe default to enabled; the Apple flag defaults to
 * disabled.
 */
package app.emv.tlv;

/**
 * 交易能力和一些参数的配置
 */
public class TransactionConfig {
    /**
     * The delay is returned as a String defaulting to "0"; it is not parsed here.
     */
    public static String getNfcTransactionDelay() {
        return SharedPrefsUtils.getDefault().getString("trans_nfc_transaction_delay", "0");
    }

    public static boolean isSupportApple() {
        return SharedPrefsUtils.getDefault().getBoolean("trans_support_apple", false);
    }

    public static boolean isSupportContact() {
        return SharedPrefsUtils.getDefault().getBoolean("trans_support_contact", true);
    }

    public static boolean isSupportContactless() {
        return SharedPrefsUtils.getDefault().getBoolean("trans_support_contactless", true);
    }

    public static boolean isSupportMagstripe() {
        return SharedPrefsUtils.getDefault().getBoolean("trans_support_magstripe", true);
    }
}
