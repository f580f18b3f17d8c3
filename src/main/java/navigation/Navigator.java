/*
 * Every screen change of the app. Each method opens the screen its callers mean with their
 * bundle (null allowed). The home and back ones open the home card screen (CartActivity) with
 * CLEAR_TOP, so the screens above it close, and finish the caller; the home screen shows an "ms"
 * extra in a dialog.
 */
package navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ir.co.meldavo.pos.MainActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.cart.IcCartActivity;
import ir.co.meldavo.pos.view.cart.SipaIcCartActivity;
import ir.co.meldavo.pos.view.charge.ChargeActivity;
import ir.co.meldavo.pos.view.form.DateFormActivity;
import ir.co.meldavo.pos.view.kahroba.KahrobaBalanceActivity;
import ir.co.meldavo.pos.view.kahroba.KahrobaMenuActivity;
import ir.co.meldavo.pos.view.kahroba.KahrobaPurchaseActivity;
import ir.co.meldavo.pos.view.kalabarg.KBCartActivity;
import ir.co.meldavo.pos.view.kalabarg.ProductInfoActivity;
import ir.co.meldavo.pos.view.kharid.FixedAmountActivity;
import ir.co.meldavo.pos.view.kharid.KharidActivity;
import ir.co.meldavo.pos.view.kharid.KharidResultActivity;
import ir.co.meldavo.pos.view.launcher.LauncherActivity;
import ir.co.meldavo.pos.view.mainmenu.MainMenuActivity;
import ir.co.meldavo.pos.view.mande.MandeActivity;
import ir.co.meldavo.pos.view.qabz.BarcodeScannerActivity;
import ir.co.meldavo.pos.view.qabz.QabzActivity;
import ir.co.meldavo.pos.view.setting.AccountSettingActivity;
import ir.co.meldavo.pos.view.setting.BigFormActivity;
import ir.co.meldavo.pos.view.setting.DeviceSettingActivity;
import ir.co.meldavo.pos.view.setting.FuncSettingActivity;
import ir.co.meldavo.pos.view.setting.PrintSettingActivity;
import ir.co.meldavo.pos.view.setting.ServicesManagementActivity;
import ir.co.meldavo.pos.view.setting.SettingActivity;
import ir.co.meldavo.pos.view.setting.SettingFormActivity;
import ir.co.meldavo.pos.view.setting.SettingResultActivity;
import ir.co.meldavo.pos.view.setting.SettingSwichActivity;
import ir.co.meldavo.pos.view.setting.ShopSettingActivity;
import ir.co.meldavo.pos.view.setting.SupportServiceManagement;
import ir.co.meldavo.pos.view.setting.shift.ShiftSettingActivity;
import ir.co.meldavo.pos.view.setting.subtransaction.SubTransactionActivity;

/**
 * Two private helpers do all the work, and the public methods are thin aliases grouped by
 * destination, so several names lead to one screen and retargeting a screen means changing every
 * alias of it. start builds an explicit Intent, copies the bundle's extras when one is given and
 * starts the screen above the caller, which stays open. home does the same for CartActivity but
 * adds CLEAR_TOP and finishes the caller. No state is kept between calls. Only openKalaBargBarcode
 * writes into the bundle, and only openBlockedScreen and openMainMenu build their own intents with
 * other flags.
 */
public class Navigator {

    /**
     * The caller is left in place, so Back from the new screen returns to it; with a null bundle
     * the screen starts with no extras at all.
     */
    private static void start(Activity activity, Class<?> screen, Bundle bundle) {
        Intent intent = new Intent(activity, screen);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    private static void home(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, CartActivity.class);
        // Without SINGLE_TOP as well, a standard-mode CartActivity found in the task is itself
        // finished and created anew, so it reads the new bundle in its onCreate; openMainMenu adds
        // SINGLE_TOP to keep its instance instead.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
        // Finishing after startActivity also closes the caller when CLEAR_TOP did not remove it,
        // for example when no CartActivity was in the task yet.
        activity.finish();
    }

    // Home and back

    public static void navigate(Activity activity) {
        // Every method in this group reduces to home and differs only in whether a bundle is
        // passed; the one-argument forms send no extras, so the home screen opens without the "ms"
        // message dialog.
        home(activity, null);
    }

    public static void navigate(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    public static void navigateBack(Activity activity) {
        home(activity, null);
    }

    public static void navigateBack(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    /**
     * A printer error gets no screen of its own: the caller is closed and home opens with no
     * message.
     */
    public static void handlePrinterError(Activity activity) {
        home(activity, null);
    }

    public static void goHome(Activity activity) {
        home(activity, null);
    }

    public static void navigateHome(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    public static void navigateToHome(Activity activity) {
        home(activity, null);
    }

    public static void navigateToHome(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    public static void goToMain(Activity activity) {
        home(activity, null);
    }

    public static void returnToMain(Activity activity) {
        home(activity, null);
    }

    public static void returnToMain(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    public static void openMain(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    public static void navigateTo(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    public static void open(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    public static void goBack(Activity activity) {
        home(activity, null);
    }

    public static void goBack(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    /**
     * Nothing is added here, so the text shown comes only from an "ms" extra already in the
     * bundle; a bundle without it opens home with no dialog.
     */
    public static void showMessage(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    public static void navigateToMainMenu(Activity activity) {
        home(activity, null);
    }

    public static void navigateToMainMenu(Activity activity, Bundle bundle) {
        home(activity, bundle);
    }

    // Closes a screen started for a result, so its caller gets the result set on it.
    public static void close(Activity activity) {
        activity.finish();
    }

    // The launcher screen shows the blocked-password message; the task starts over from it.
    public static void openBlockedScreen(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the whole task before MainActivity starts, so Back
        // cannot reach any earlier screen; unlike home the caller is not finished here, since
        // clearing the task already removes it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    // Menus

    // Back to the menu of the card being served when it is below the caller (it keeps its
    // card), else a new menu with the bundle's card.
    public static void openMainMenu(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, MainMenuActivity.class);
        // With both flags an existing MainMenuActivity is kept and gets the intent through
        // onNewIntent rather than being recreated, and the screens above it, the caller included,
        // are closed; when no menu is in the task a new one starts above the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    public static void openMenu(Activity activity, Bundle bundle) {
        // Unlike the home group, the methods from here on go through start, so the caller stays
        // below the new screen unless it finishes itself.
        start(activity, SettingActivity.class, bundle);
    }

    public static void openApps(Activity activity, Bundle bundle) {
        start(activity, LauncherActivity.class, bundle);
    }

    // Card flows

    public static void startPurchase(Activity activity, Bundle bundle) {
        // These five calls start the same KharidActivity intent, so the bundle is the only thing
        // that tells that screen which flow it serves.
        start(activity, KharidActivity.class, bundle);
    }

    public static void openBillInfo(Activity activity, Bundle bundle) {
        start(activity, KharidActivity.class, bundle);
    }

    public static void openKharidShenase(Activity activity, Bundle bundle) {
        start(activity, KharidActivity.class, bundle);
    }

    public static void openShenasePurchase(Activity activity, Bundle bundle) {
        start(activity, KharidActivity.class, bundle);
    }

    public static void navigateToPayment(Activity activity, Bundle bundle) {
        start(activity, KharidActivity.class, bundle);
    }

    public static void startBalance(Activity activity, Bundle bundle) {
        start(activity, MandeActivity.class, bundle);
    }

    /**
     * As with purchase, the three bill entry points differ only in the bundle they pass to
     * QabzActivity.
     */
    public static void startBill(Activity activity, Bundle bundle) {
        start(activity, QabzActivity.class, bundle);
    }

    public static void openBillEntry(Activity activity, Bundle bundle) {
        start(activity, QabzActivity.class, bundle);
    }

    public static void openQabzInquiry(Activity activity, Bundle bundle) {
        start(activity, QabzActivity.class, bundle);
    }

    public static void openCharge(Activity activity, Bundle bundle) {
        start(activity, ChargeActivity.class, bundle);
    }

    public static void openFixedAmount(Activity activity, Bundle bundle) {
        start(activity, FixedAmountActivity.class, bundle);
    }

    /**
     * openPurchase and openBalance lead to the Kahroba screens, not to KharidActivity or
     * MandeActivity, which startPurchase and startBalance open.
     */
    public static void openKahrobaScreen(Activity activity, Bundle bundle) {
        start(activity, KahrobaMenuActivity.class, bundle);
    }

    public static void openPurchase(Activity activity, Bundle bundle) {
        start(activity, KahrobaPurchaseActivity.class, bundle);
    }

    public static void openBalance(Activity activity, Bundle bundle) {
        start(activity, KahrobaBalanceActivity.class, bundle);
    }

    public static void openBarcodeReader(Activity activity, Bundle bundle) {
        start(activity, BarcodeScannerActivity.class, bundle);
    }

    /**
     * openScanner and openScreen are the same as openBarcodeReader; only openKalaBargBarcode sets
     * a scan type.
     */
    public static void openScanner(Activity activity, Bundle bundle) {
        start(activity, BarcodeScannerActivity.class, bundle);
    }

    public static void openScreen(Activity activity, Bundle bundle) {
        start(activity, BarcodeScannerActivity.class, bundle);
    }

    public static void openKalaBargBarcode(Activity activity, Bundle bundle, int scanType) {
        // A null bundle is replaced so the scan type can always be stored; a bundle passed in is
        // changed in place, so the caller sees the added key afterwards.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, scanType);
        start(activity, BarcodeScannerActivity.class, bundle);
    }

    // The first kala-barg product starts the product list; a later one only returns its result.
    public static void navigateForResult(Activity activity, Bundle bundle, int productType) {
        if (productType == TypeFaceActivity.KALA_BARG_BARCODE_FIRST) {
            start(activity, ProductInfoActivity.class, bundle);
        }
        // The caller finishes in both cases, so after the first product it does not stay below the
        // product list; for a later product any result must be set with setResult before this call
        // to reach the screen below.
        activity.finish();
    }

    public static void navigateToCart(Activity activity, Bundle bundle) {
        start(activity, KBCartActivity.class, bundle);
    }

    // Results

    public static void openResult(Activity activity, Bundle bundle) {
        // All five result methods open KharidResultActivity the same way; what it shows depends
        // only on the bundle.
        start(activity, KharidResultActivity.class, bundle);
    }

    public static void openResultScreen(Activity activity, Bundle bundle) {
        start(activity, KharidResultActivity.class, bundle);
    }

    public static void showResult(Activity activity, Bundle bundle) {
        start(activity, KharidResultActivity.class, bundle);
    }

    public static void showTransactionResult(Activity activity, Bundle bundle) {
        start(activity, KharidResultActivity.class, bundle);
    }

    public static void navigateToResult(Activity activity, Bundle bundle) {
        start(activity, KharidResultActivity.class, bundle);
    }

    // Settings and reports

    public static void openSettings(Activity activity, Bundle bundle) {
        // openSettings opens the shop settings; the general setting menu is opened by openMenu.
        start(activity, ShopSettingActivity.class, bundle);
    }

    public static void openUserSettings(Activity activity) {
        // Same as openDeviceSettingActivity with a null bundle.
        start(activity, DeviceSettingActivity.class, null);
    }

    public static void openReport(Activity activity, Bundle bundle) {
        start(activity, DateFormActivity.class, bundle);
    }

    public static void openReportActivity(Activity activity, Bundle bundle) {
        start(activity, DateFormActivity.class, bundle);
    }

    public static void openTransaction(Activity activity, Bundle bundle) {
        // The four methods up to showSummaryReport share SettingResultActivity, which has only the
        // bundle to tell the four callers apart.
        start(activity, SettingResultActivity.class, bundle);
    }

    public static void launch(Activity activity, Bundle bundle) {
        start(activity, SettingResultActivity.class, bundle);
    }

    public static void openInfoActivity(Activity activity, Bundle bundle) {
        start(activity, SettingResultActivity.class, bundle);
    }

    public static void showSummaryReport(Activity activity, Bundle bundle) {
        start(activity, SettingResultActivity.class, bundle);
    }

    public static void showTransactionReport(Activity activity, Bundle bundle) {
        // showTransactionReport goes to SubTransactionActivity, not to SettingResultActivity like
        // openTransaction.
        start(activity, SubTransactionActivity.class, bundle);
    }

    public static void openFormActivity(Activity activity, Bundle bundle) {
        start(activity, SettingFormActivity.class, bundle);
    }

    public static void openChangePassActivity(Activity activity, Bundle bundle) {
        // openChangePassActivity starts BigFormActivity, not SettingFormActivity.
        start(activity, BigFormActivity.class, bundle);
    }

    public static void openChangeSwitchActivity(Activity activity, Bundle bundle) {
        start(activity, SettingSwichActivity.class, bundle);
    }

    public static void openCartActivity(Activity activity, Bundle bundle) {
        // openCartActivity opens SipaIcCartActivity and openKeyLoadingActivity opens
        // IcCartActivity; CartActivity itself is opened only through home.
        start(activity, SipaIcCartActivity.class, bundle);
    }

    public static void openKeyLoadingActivity(Activity activity, Bundle bundle) {
        start(activity, IcCartActivity.class, bundle);
    }

    public static void openDeviceSettingActivity(Activity activity, Bundle bundle) {
        start(activity, DeviceSettingActivity.class, bundle);
    }

    public static void openTashimSettingActivity(Activity activity, Bundle bundle) {
        // Both tashim methods open AccountSettingActivity and differ only in the bundle they pass.
        start(activity, AccountSettingActivity.class, bundle);
    }

    public static void openSelectTashimAccountActivity(Activity activity, Bundle bundle) {
        start(activity, AccountSettingActivity.class, bundle);
    }

    public static void openFunctionalSettingActivity(Activity activity, Bundle bundle) {
        // openFunctionalSettingActivity and openLimitSettingActivity start the same
        // FuncSettingActivity intent.
        start(activity, FuncSettingActivity.class, bundle);
    }

    // No screen of its own: which functions the terminal offers is set on this one.
    public static void openLimitSettingActivity(Activity activity, Bundle bundle) {
        start(activity, FuncSettingActivity.class, bundle);
    }

    // No screen of its own: the extra services are switched on this one.
    public static void openExtraSettingActivity(Activity activity, Bundle bundle) {
        start(activity, ServicesManagementActivity.class, bundle);
    }

    /**
     * openServicesManagementActivity and openExtraSettingActivity open the same screen; the
     * support services have a separate one, SupportServiceManagement.
     */
    public static void openServicesManagementActivity(Activity activity, Bundle bundle) {
        start(activity, ServicesManagementActivity.class, bundle);
    }

    public static void openSupportServicesActivity(Activity activity, Bundle bundle) {
        start(activity, SupportServiceManagement.class, bundle);
    }

    public static void openShiftSettingActivity(Activity activity, Bundle bundle) {
        // Shift settings open ShiftSettingActivity through the common start path, keeping the
        // caller below it.
        start(activity, ShiftSettingActivity.class, bundle);
    }

    public static void openPrintVoiceSettingActivity(Activity activity, Bundle bundle) {
        // openPrintVoiceSettingActivity starts PrintSettingActivity; no separate voice screen is
        // opened here.
        start(activity, PrintSettingActivity.class, bundle);
    }
}
