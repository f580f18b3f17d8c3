/*
 * Base activity that wraps its context so views use Calligraphy fonts. It also holds the shared
 * Intent and Bundle key names and the numeric codes that screens pass to one another to choose a
 * flow, transaction, setting page, password or update type. Subclasses get helpers to go back from
 * a layout click, hide the soft keyboard and show an AlertFragment built from a Bundle and a
 * DialogProvider. They also get an empty onClick to override.
 */
package ir.co.meldavo.pos.view.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.dialog.AlertFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TypeFaceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * String keys under which screens put and read extras. Many are not final, so any code can
     * reassign them at runtime, and both sides then see the new value.
     */
    public static String KEY_AMOUNT = "KEY_AMOUNT";
    public static String KEY_TIME_OUT = "KEY_TIME_OUT";
    public static String KEY_PIN = "KEY_PIN";
    public static String KEY_TRACK2 = "KEY_TRACK2";
    public static String KEY_KAHROBA_PIN = "KEY_KAHROBA_PIN";
    public static String KEY_BARCODE_DATA = "KEY_BARCODE_DATA";
    public static String KEY_TRANSACTION_ID = "KEY_TRANSACTION_ID";
    public static String KEY_BEGIN_DATE = "KEY_BEGIN_DATE";
    public static String KEY_END_DATE = "KEY_END_DATE";
    public static String KEY_TRANSACTION_TYPE = "KEY_TRANSACTION_TYPE";
    public static String KEY_ACTIVITY_TYPE = "KEY_ACTIVITY_TYPE";
    public static String KEY_DIALOG_ID = "KEY_DIALOG_ID";
    public static String KEY_CHARGE_TYPE = "KEY_CHARGE_TYPE";
    /**
     * Charge type codes. Their values 2001 and 2002 are the same as the reprint setting codes
     * below, so a reader must know which key a number came from.
     */
    public static int CHARGE_TYPE_TOPUP = 2001;
    public static int CHARGE_TYPE_CODE = 2002;
    /**
     * Codes for the KHARID_SHENASE and QABZ variants. KHARID_SHENASE_WITH_INFO and QABZ_IAP both
     * equal 3005, so a check against one also matches the other.
     */
    public static int KHARID_SHENASE_BARCODE = 3003;
    public static int KHARID_SHENASE_HANDY = 3004;
    public static int KHARID_SHENASE_WITH_INFO = 3005;
    public static int QABZ_BARCODE = 3001;
    public static int QABZ_HANDY = 3002;
    public static int QABZ_IAP = 3005;
    public static String KHARID_SHENASE = "PURCHASE_WITH_ID";
    public static String KHARID_SHENASE_ID = "PURCHASE_ID";
    public static String KHARID_SHENASE_TYPE = "PURCHASE_WITH_ID_TYPE";
    public static String KEY_QABZ_GET_DATA_TYPE = "KEY_QABZ_GET_DATA_TYPE";
    /**
     * Holds the same string as KEY_CHARGE_SERIAL, so both names address one extra and writing
     * either one overwrites the other.
     */
    public static final String KEY_PHONE_NO = "KEY_CHARGE_SERIAL";
    public static final String KEY_CHARGE_CODE = "KEY_CHARGE_CODE";
    public static final String KEY_REFRENCE_NUM = "KEY_REFRENCE_NUM";
    public static String KEY_PNA_MESSAGE = "KEY_PNA_MESSAGE";
    public static String KEY_IS_REVERSAL = "KEY_IS_REVERSAL";
    public static String KEY_SECOND_RECEIPT_TYPE = "KEY_SECOND_RECEIPT_TYPE";
    public static String KEY_FIRST_RECEIPT_TYPE = "KEY_FIRST_RECEIPT_TYPE";
    public static final String KEY_TASHIM_TYPE = "KEY_TASHIM_TYPE";
    public static final String KEY_PEYGIRI_NUM = "KEY_PEYGIRI_NUM";
    public static final String KEY_MANDE_AMOUNT = "KEY_MANDE_AMOUNT";
    public static final String KEY_GHADIR_AMOUNT = "KEY_GHADIR_AMOUNT";
    public static final String KEY_CREDIT_AMOUNT = "KEY_CREDIT_AMOUNT";
    public static final String KEY_TOTAL_AMOUNT = "KEY_TOTAL_AMOUNT";
    public static final String KEY_AMOUNT_PARDAKHTI = "KEY_AMOUNT_PARDAKHTI";
    public static final String KEY_OPERATOR_TYPE = "KEY_OPERATOR_TYPE";
    public static final String KEY_OPERATOR_NAME = "KEY_OPERATOR_NAME";
    public static final String KEY_FAMILY_NAME_QADIR = "KEY_FAMILY_NAME_QADIR";
    public static final String KEY_ACCOUNT_NUMBER_QADIR = "KEY_ACCOUNT_NUMBER_QADIR";
    public static final String KEY_SHENASE_GHABZ_QADIR = "KEY_SHENASE_GHABZ_QADIR";
    public static final String KEY_CHARGE_SERIAL = "KEY_CHARGE_SERIAL";
    public static final String KEY_ACCOUNT_TYPE_QADIR = "KEY_ACCOUNT_TYPE_QADIR";
    public static final String KEY_KALABARG_AMOUNT = "KEY_KALABARG_AMOUNT";
    /**
     * Two codes that separate the first KALA_BARG barcode step from the next one.
     */
    public static int KALA_BARG_BARCODE_FIRST = 7001;
    public static int KALA_BARG_BARCODE_NEXT = 7002;
    /**
     * Flow codes numbered 1001 to 1013, each unique within this group.
     */
    public static final int ACTIVITY_KHARID = 1001;
    public static final int ACTIVITY_MANDE = 1002;
    public static final int ACTIVITY_CHARGE = 1003;
    public static final int ACTIVITY_QABZ = 1004;
    public static final int ACTIVITY_SOKHT = 1005;
    public static final int ACTIVITY_SOKHT_SUCCEESS = 1006;
    public static final int ACTIVITY_SOKHT_NOT_SUCCESS = 1007;
    public static final int ACTIVITY_SOKHT_KHARID_SUCCESS = 1008;
    public static final int ACTIVITY_SOKHT_KHARID_NOT_SUCCESS = 1009;
    public static final int ACTIVITY_SOKHT_KHARID_NOT_RESPONSE = 1010;
    public static final int ACTIVITY_SOKHT_KHARID = 1011;
    public static final int ACTIVITY_SOKHT_NOT_RESPONSE = 1012;
    public static final int ACTIVITY_KALABARG_KHARID = 1013;
    /**
     * Transaction type codes 2112 to 2117, with TRANSACTION_ALL as a separate value, 2141, outside
     * that run.
     */
    public static final int TRANSACTION_KHARID = 2112;
    public static final int TRANSACTION_CHARGE = 2113;
    public static final int TRANSACTION_QABZ = 2114;
    public static final int TRANSACTION_SOKHT = 2115;
    public static final int TRANSACTION_SOKHT_KHARID = 2116;
    public static final int TRANSACTION_KALABARG_KHARID = 2117;
    public static final int TRANSACTION_ALL = 2141;
    /**
     * Settings page codes 2001 to 2018. 2014 is not assigned, and 2001 and 2002 equal
     * CHARGE_TYPE_TOPUP and CHARGE_TYPE_CODE.
     */
    public static final int ACTIVITY_SETTING_SHOP_RE_PRINT_LAST_INVOICE = 2001;
    public static final int ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_REFRENCE_NUM = 2002;
    public static final int ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_PEYGIRI_NUM = 2003;
    public static final int ACTIVITY_SETTING_SHOP_SUB_TRANSACTION = 2004;
    public static final int ACTIVITY_SETTING_SHOP_SUB_TRANSACTION_ALL = 2005;
    public static final int ACTIVITY_SETTING_SUPPORT_CONNECTION_CONFIGURATION = 2006;
    public static final int ACTIVITY_SETTING_SUPPORT_CONNECTION_CONFIGURATION_VIEW = 2007;
    public static final int ACTIVITY_SETTING_SUPPORT_REPORT_HARD_WARE = 2008;
    public static final int ACTIVITY_SETTING_SUPPORT_REPORT_SOFT_WARE = 2009;
    public static final int ACTIVITY_SETTING_SUPPORT_LOAD_IC_CART_A = 2010;
    public static final int ACTIVITY_SETTING_SUPPORT_LOAD_IC_CART_B = 2011;
    public static final int ACTIVITY_SETTING_SUPPORT_SHOP_CONFIGURATION = 2012;
    public static final int ACTIVITY_SETTING_SUPPORT_TMS_CONFIGURATION = 2013;
    public static final int ACTIVITY_SETTING_SHOP_ALL_TRANSACTION = 2015;
    public static final int ACTIVITY_SETTING_SHOP_DAILY_REPORT = 2016;
    public static final int ACTIVITY_SETTING_FUNC_TYPE = 2017;
    public static final int ACTIVITY_SETTING_TOPUP_CHARGE_OPERATOR_TYPE = 2018;
    /**
     * Unlike the other keys, these use short two-letter strings, so a literal spelled from the
     * constant's name would not match.
     */
    public static final String KEY_BILL_ID = "sq";
    public static final String KEY_PAYMENT_ID = "sp";
    public static String KEY_TRANSACTION_STATUS = "KEY_TRANSACTION_STATUS";
    public static String KEY_TRANSACTION_STATE = "KEY_TRANSACTION_STATE";
    public static String KEY_TRANSACTION_SELECTED_SHIFT = "KEY_TRANSACTION_SELECTED_SHIFT";
    public static String KEY_TRANSACTION_SELECTED_ACCOUNT = "KEY_TRANSACTION_SELECTED_ACCOUNT";
    public static final String KEY_PRODUCTS_INFO = "KEY_PRODUCTS_INFO";
    /**
     * The stored string is spelled KEY_SETING_TYPE, so code must use this constant rather than
     * retype the name.
     */
    public static final String KEY_SETTING_TYPE = "KEY_SETING_TYPE";
    public static final String KEY_TRACK2_KHARID = "KEY_TRACK2_KHARID";
    public static final String KEY_TRACK2_SOKHT = "KEY_TRACK2_SOKHT";
    public static final String KEY_IS_IN_APP = "KEY_IS_IN_APP";
    public static String KEY_KALABARG_CODE = "KEY_KALABARG_CODE";
    /**
     * Password type codes 5001 to 5003.
     */
    public static final int PASSWORD_TYPE_SHOP = 5001;
    public static final int PASSWORD_TYPE_SUPPORT = 5002;
    public static final int PASSWORD_TYPE_EXIT = 5003;
    /**
     * Update mode codes that UpdateAppActivity reads from its UPDATE_TYPE extra. WITH_DOWNLOAD is
     * the default there.
     */
    public static final int UPDATE_TYPE_WITH_DOWNLOAD = 6001;
    public static final int UPDATE_TYPE_WITHOUT_DOWNLOAD = 6002;

    /**
     * Its public void (View) signature lets a layout's android:onClick refer to it. It just runs
     * the normal back handling.
     */
    public void OnBack(View v) {
        onBackPressed();
    }

    /**
     * Does nothing for a null view. Otherwise it asks the input method manager to close the
     * keyboard tied to that view's window, with no extra flags.
     */
    public void OnHideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy before the activity is built lets inflated
        // text views take the configured font. UpdateAppActivity repeats the same wrap.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Applies any pending fragment transactions first, so the fragment manager is settled before
     * the dialog fragment is added. The dialog is shown with an empty tag.
     */
    protected void showDl(Bundle bundle, AlertFragment.DialogProvider dl){
        getSupportFragmentManager().executePendingTransactions();
        AlertFragment alertFragment = new AlertFragment(bundle,dl);
        alertFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Left empty, so subclasses that register themselves as click listeners override only what
     * they handle.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
