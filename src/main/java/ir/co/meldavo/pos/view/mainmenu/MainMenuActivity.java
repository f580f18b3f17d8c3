/*
 * Shows a grid of five POS functions and, when one is tapped or Enter is released, checks terminal
 * preferences before opening the purchase, balance, charge or bill screens through Navigator.
 * onCreate builds the grid in initUi and then reads the track2 extra. onMenuItemClick and onKeyUp
 * run the gating checks: feature enabled, IAP mode, an open shift, account shares summing to 100,
 * and printer status. Each check either starts a screen or shows a one-button dialog. Every dialog
 * is held in the single dialog field, which checkDialogState dismisses before a new one replaces
 * it and which the listener classes in this package dismiss on tap.
 */
package ir.co.meldavo.pos.view.mainmenu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import menu.MainMenuAdapter;
import menu.MainMenuItem;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import app.billing.PosChecks;
import app.dialog.AlertFragment;
import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;
import navigation.Navigator;
import sheba.Account;
import sheba.AccountRepository;
import logging.Logger;
import ui.format.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class MainMenuActivity extends AMainTimeoutActivity implements AlertFragment.DialogProvider {


    private int columnWidth;
    private Handler handler;
    private GridView gridView;
    /**
     * Package-private so the listener classes in this package can dismiss it. It holds only the
     * most recently created dialog.
     */
    Dialog dialog;
    /**
     * Filled once by initUi and passed to MainMenuAdapter. Each item's type, 27000 to 27004, picks
     * the case in onMenuItemClick's switch.
     */
    List<MainMenuItem> menuItems = new ArrayList<>();
    /**
     * Title lists read in initUi and passed to the dialogs that createDialog builds; mandeNames
     * and qabzNames both come from the same getReadOptions call.
     */
    private ArrayList<String> purchaseNames;
    private ArrayList<String> mandeNames;
    private ArrayList<String> qabzNames;

    /**
     * Set in onCreate from the KEY_TRACK2 extra and stays null when that extra is absent. It is
     * copied into the bundles for purchase, charge and bill screens and into the charge dialogs.
     */
    private String track2;


    /**
     * Button handler for the IAP-mode dialog. The view argument is ignored and whichever dialog is
     * in the field at tap time is dismissed.
     */
    private void dismissIapDialog(View view)
    {
        dialog.dismiss();
    }

    /**
     * Opens the purchase screen in identified-purchase form: the bundle carries track2, activity
     * type 1001, KHARID_SHENASE set to true and the HANDY input type. The screen is started only
     * when checkPrinterStatus reports a ready printer.
     */
    private void openPurchaseScreen()
    {
        Bundle bundle = new Bundle();
        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);
        bundle.putBoolean(TypeFaceActivity.KHARID_SHENASE,true);
        bundle.putInt(TypeFaceActivity.KHARID_SHENASE_TYPE, TypeFaceActivity.KHARID_SHENASE_HANDY);

        if (checkPrinterStatus())
            Navigator.startPurchase(this, bundle);
    }

    /**
     * Null-safe. It is called before the field is overwritten, so an earlier dialog is not left on
     * screen with no reference to close it.
     */
    private void checkDialogState()
    {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void initToolbar()
    {
    }

    /**
     * Builds the menu grid: it computes a column width, loads the dialog title lists, adds the
     * five menu items in display order and routes grid clicks to onMenuItemClick.
     */
    @SuppressLint("StaticFieldLeak")
    private void initUi()
    {
        // Half of the screen width after 70dp is removed. For example, on a 1080px-wide screen at
        // density 2, 70dp is 140px, so the width is (1080 - 140) / 2 = 470.
        columnWidth = (FormatUtils.getScreenSize(getActivity()).x -
                (int) FormatUtils.dpToPx(getActivity(), 70.0F)) / 2;


        purchaseNames  = PosChecks.getChargeMenuTitles();
        mandeNames = PosChecks.getReadOptions();
        qabzNames = PosChecks.getReadOptions();

        gridView = findViewById(R.id.gridView);

        menuItems.add(new MainMenuItem(getString(R.string.purchase), R.drawable.basket,
                27000));

        menuItems.add(new MainMenuItem(getString(R.string.main_menu_mande), R.drawable.credit_card,
                27001));

        menuItems.add(new MainMenuItem(getString(R.string.main_menu_charge), R.drawable.mobile
                , 27002));

        menuItems.add(new MainMenuItem(getString(R.string.main_menu_qabz), R.drawable.receipt,
                27003));

        menuItems.add(new MainMenuItem(getString(R.string.purchase_with_id), R.drawable.ic_kharid_shenase
                , 27004));

        // The adapter receives the same list object, so the item order added above is the order
        // shown in the grid.
        MainMenuAdapter adapter = new MainMenuAdapter(this, menuItems);

        gridView.setAdapter(adapter);

        // The lambda only forwards to onMenuItemClick, which reads the clicked item back through
        // parent.getItemAtPosition.
        gridView.setOnItemClickListener((parent, view, position, id) -> onMenuItemClick(parent, view,
                position, id));

        initToolbar();
    }

    /**
     * Returns true only when the print state is 0. State 3 shows the out-of-paper dialog and
     * records the no-paper flag. Any other non-zero state shows the check-printer dialog. In both
     * refusal cases the dialog button dismisses the dialog and calls Navigator.handlePrinterError,
     * and the caller skips starting its screen.
     */
    private boolean checkPrinterStatus()
    {
        if (ReceiptPrinter.getInstance().getPrintState() == 3)
        {
            checkDialogState();

            dialog = DialogFactory.createConfirmTextDialog(this,
                    getString(R.string.printer_out_of_paper), -1, getString(R.string.confirm),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();

                            Navigator.handlePrinterError(MainMenuActivity.this);
                        }
                    }, true);

            dialog.show();

            // The flag stays set until the next menu click; onMenuItemClick then clears it and
            // counts one more paper roll.
            AppPreferences.getInstance().setPrinterNoPaper(true);

            return false;
        }
        else if (ReceiptPrinter.getInstance().getPrintState() != 0)
        {
            checkDialogState();

            dialog = DialogFactory.createConfirmTextDialog(this,
                    getString(R.string.please_check_printer), -1, getString(R.string.confirm),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                            Navigator.handlePrinterError(MainMenuActivity.this);
                        }
                    }, true);
            dialog.show();

            return false;
        }
        else return true;
    }

    /**
     * Dispatches a grid tap by the item's type. Purchase (27000) and purchase with id (27004) pass
     * through ordered checks: feature enabled, IAP func type, open shift, then account shares. A
     * failing check either shows a dialog at the end of its case or returns early after showing
     * its own dialog. Balance, charge and bill only check their enable flag, plus the printer for
     * charge and bill.
     */
    private void onMenuItemClick(AdapterView parent, View view, int position, long id)
    {
        MainMenuItem mainMenuItem = (MainMenuItem) parent.getItemAtPosition(position);

        int type = mainMenuItem.getType();

        /**
         * Check Printer roll paper
         */
        if (AppPreferences.getInstance().isPrinterNoPaper())
        {
            // Consumes the flag set by checkPrinterStatus. The first tap after an out-of-paper
            // report adds one to the stored roll count, for example 4 becomes 5, and clears the
            // flag so later taps do not count again.
            AppPreferences.getInstance().setPrinterNoPaper(false);

            long rollCount = AppPreferences.getInstance().getRollCount();

            rollCount++;

            AppPreferences.getInstance().setRollCount(rollCount);
        }

        Bundle bundle = new Bundle();

        // Starts with the intent's track2. The purchase and bill paths overwrite it with the
        // track2 field, while balance sends it as is.
        bundle.putString(TypeFaceActivity.KEY_TRACK2, getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2));


        View.OnClickListener listener;

        String message, buttonName;

        // A type that matches no case does nothing.
        switch (type)
        {

            // The first three failing checks (purchase disabled, IAP mode, missing shift) only set
            // message, buttonName and listener, then fall through to the shared dialog after the
            // chain. Every other path returns inside the chain.
            case 27000://Purchase

                if (!AppPreferences.getInstance().isPurchaseEnabled())
                {
                    message = getString(R.string.purchase_is_disabled);

                    buttonName = getString(R.string.confirm);

                    listener = new PurchaseDisabledListener(this);
                }

              else if (AppPreferences.getInstance().getFuncType()==2)// 2.IAP
                {
                    // Func type 2 is marked IAP in the code; in that mode the purchase button
                    // shows this refusal instead of a screen.
                    message = getString(R.string.purchase_is_disabled_in_iap);

                    buttonName = getString(R.string.confirm);

                    listener = (View view1)->dismissIapDialog(view1);
                }


                else if (AppPreferences.getInstance().isShiftEnabled())
                {
                    // A null or empty shift id counts as no open shift and blocks the purchase.
                    String shift = AppPreferences.getInstance().getCurrentShiftId();

                    if (shift == null || shift.isEmpty())
                    {
                        message = getString(R.string.can_not_purchase_without_shift);

                        buttonName = getString(R.string.confirm);

                        listener = (View view1)->dismissPurchaseShiftDialog(view1);
                    }

                    else if (!AppPreferences.getInstance().isTashimEnabled(-1) ||
                            !AppPreferences.getInstance().isDestinationTashimEnabled(-1))
                    {
                        // With either tashim flag off, no share check is made. A non-zero
                        // identified purchase type goes through openPurchaseScreen; type 0 starts
                        // a plain purchase with activity type 1001, and both routes still require
                        // a ready printer.
                        if (AppPreferences.getInstance().getIdentifiedPurchaseType() != 0)
                            openPurchaseScreen();
                        else
                        {
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);

                            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                            if (checkPrinterStatus())
                                Navigator.startPurchase(this, bundle);
                        }
                        return;
                    }

                    else
                    {
                        // Accounts for the current switch type. Their share strings must all be
                        // present and must sum to exactly 100 before a purchase may start.
                        ArrayList<Account> accounts = AccountRepository.listForOwner(Application.getAppContext(),
                                AppPreferences.getInstance().getSwitchType());

                        double totalTashim = 0;

                        for (Account account : accounts)
                        {
                            // The first account with a null or empty share stops the loop, shows
                            // the tashim-setting dialog and returns without any purchase.
                            if ((account.getShare() != null) &&
                                    (!TextUtils.isEmpty(account.getShare())))
                            {
                                // A share that is not a number makes Double.parseDouble throw
                                // NumberFormatException out of this click handler.
                                totalTashim = totalTashim + Double.parseDouble(account.getShare());
                            }
                            else
                            {
                                checkDialogState();

                                message = getString(R.string.please_do_tashim_setting);

                                buttonName = getString(R.string.confirm);

                                listener = new TashimSettingListener(this);

                                dialog = DialogFactory.createConfirmTextDialog(this,
                                        message, -1, buttonName, listener, true);

                                dialog.show();

                                return;
                            }
                        }

                        // For example, shares "60" and "40" total 100 and pass, while "60" and
                        // "30" total 90 and show the limit dialog. An empty account list totals 0
                        // and also fails.
                        if (totalTashim != 100)
                        {
                            checkDialogState();

                            message = getString(R.string.please_do_tashim_setting);

                            buttonName = getString(R.string.confirm);

                            listener = new TashimLimitListener(this);

                            dialog = DialogFactory.createConfirmTextDialog(this,
                                    message, -1, buttonName, listener, true);

                            dialog.show();
                        }

                        else if (AppPreferences.getInstance().getIdentifiedPurchaseType() != 0)
                            openPurchaseScreen();

                        else
                        {
                            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);

                            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                            if (checkPrinterStatus())
                                Navigator.startPurchase(this, bundle);
                        }
                        return;
                    }
                }
                else
                if (AppPreferences.getInstance().isTashimEnabled(-1) &&
                        AppPreferences.getInstance().isDestinationTashimEnabled(-1))
                {
                    // Same share check as the shift branch, used when shifts are disabled but both
                    // tashim flags are on.
                    ArrayList<Account> accounts = AccountRepository.listForOwner(Application.getAppContext(),
                            AppPreferences.getInstance().getSwitchType());

                    double totalTashim = 0;

                    for (Account account : accounts)
                    {
                        if ((account.getShare() != null) &&
                                (!TextUtils.isEmpty(account.getShare())))
                        {
                            totalTashim = totalTashim + Double.parseDouble(account.getShare());
                        }
                        else
                        {
                            checkDialogState();

                            message = getString(R.string.please_do_tashim_setting);

                            buttonName = getString(R.string.confirm);

                            listener = new TashimSettingListener(this);

                            dialog = DialogFactory.createConfirmTextDialog(this,
                                    message, -1, buttonName, listener, true);
                            dialog.show();
                            return;
                        }
                    }

                    if (totalTashim != 100)
                    {
                        checkDialogState();

                        message = getString(R.string.please_do_tashim_setting);

                        buttonName = getString(R.string.confirm);

                        listener = new TashimLimitListener(this);

                        dialog = DialogFactory.createConfirmTextDialog(this,
                                message, -1, buttonName, listener, true);

                        dialog.show();
                    }

                    else if (AppPreferences.getInstance().getIdentifiedPurchaseType() != 0)
                        openPurchaseScreen();

                    else
                    {
                        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);

                        bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                        if (checkPrinterStatus())
                            Navigator.startPurchase(this, bundle);
                    }

                    return;
                }

                else if (AppPreferences.getInstance().getIdentifiedPurchaseType() != 0)
                {
                    openPurchaseScreen();
                    return;
                }
                else
                {
                    // No shift, no tashim and identified type 0: a plain purchase with activity
                    // type 1001, gated on the printer.
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);

                    bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                    if (checkPrinterStatus())
                        Navigator.startPurchase(this, bundle);

                    return;
                }

                 // Reached only from the purchase-disabled, IAP and missing-shift branches, which
                 // leave message, buttonName and listener set without returning.
                 dialog = DialogFactory.createConfirmTextDialog(this,
                        message, -1, buttonName, listener, true);

                dialog.show();

                break;

            // Balance needs only its enable flag. It has no printer check and sends the intent's
            // track2 unchanged.
            case 27001://Balance Activity

                if (!AppPreferences.getInstance().isBalanceEnabled())
                {
                    message = getString(R.string.balance_is_disabled);

                    buttonName = getString(R.string.confirm);

                    listener = new BalanceDisabledListener(this);

                    dialog = DialogFactory.createConfirmTextDialog(this,
                            message, -1, buttonName, listener, true);

                    dialog.show();
                }
                else
                {
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_MANDE);

                    Navigator.startBalance(this,bundle);
                }

                break;

            case 27002://Charge Activity

                if (!AppPreferences.getInstance().isChargeEnabled())
                {
                    message = getString(R.string.charge_is_disabled);

                    buttonName = getString(R.string.confirm);

                    listener = new ChargeDisabledListener(this);

                    dialog = DialogFactory.createConfirmTextDialog(this,
                            message, -1, buttonName, listener, true);

                    dialog.show();
                }
                else
                {
                    // Switch type 1 asks for dialog id 1003 with activity type 1003 and track2,
                    // and switch type 0 asks for dialog id 1001 only. Both ids match cases in
                    // createDialog. Any other switch type does nothing, and both paths wait for a
                    // ready printer.
                    if (AppPreferences.getInstance().getSwitchType() == 1)
                    {
                        Bundle chargeBundle = new Bundle();

                        chargeBundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1003);

                        chargeBundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_CHARGE);

                        chargeBundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                        if (checkPrinterStatus())
                            showDl(chargeBundle,this);
                    }
                    else if (AppPreferences.getInstance().getSwitchType() == 0)
                    {
                        Bundle chargeBundle = new Bundle();

                        chargeBundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1001);

                        if (checkPrinterStatus())
                            showDl(chargeBundle,this);
                    }
                }

                break;

            // Bill replaces the bundle's track2 with the field, marks HANDY data entry and
            // activity type 1004, and opens only with a ready printer.
            case 27003://Bill Activity

                if (!AppPreferences.getInstance().isBillEnabled())
                {
                    message = getString(R.string.bill_is_disabled);

                    buttonName = getString(R.string.confirm);

                    listener = new BillDisabledListener(this);

                    dialog = DialogFactory.createConfirmTextDialog(this,
                            message, -1, buttonName, listener, true);

                    dialog.show();
                }
                else
                {
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                    bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE,
                            TypeFaceActivity.QABZ_HANDY);

                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_QABZ);

                    if (checkPrinterStatus())
                        Navigator.startBill(this, bundle);
                }

                break;

            // Same check order as plain purchase, but every passing path goes through
            // openPurchaseScreen whatever the identified purchase type is. The dialogs here use
            // the Id variants of the shift and tashim listeners.
            case 27004://Purchase with Id

                if (!AppPreferences.getInstance().isIdentifiedPurchaseEnabled())
                {
                    message = getString(R.string.purchase_id_is_disabled);

                    buttonName = getString(R.string.confirm);

                    listener = new PurchaseIdDisabledListener(this);

                }

                 else if (AppPreferences.getInstance().getFuncType()==2)// 2.IAP
                {
                    message = getString(R.string.purchase_is_disabled_in_iap);

                    buttonName = getString(R.string.confirm);

                    listener = (View view1)->dismissIapDialog(view1);
                }

                else if (AppPreferences.getInstance().isShiftEnabled())
                {
                    String shift = AppPreferences.getInstance().getCurrentShiftId();

                    if (shift == null || shift.isEmpty())
                    {
                        message = getString(R.string.can_not_purchase_without_shift);

                        buttonName = getString(R.string.confirm);

                        listener = (View view1)->dismissPurchaseIdShiftDialog(view1);
                    }

                    else if (!AppPreferences.getInstance().isTashimEnabled(-1) ||
                            !AppPreferences.getInstance().isDestinationTashimEnabled(-1))
                    {
                        // With either tashim flag off, no share check is made and the identified
                        // purchase screen opens directly.
                        openPurchaseScreen();
                        return;
                    }

                    else
                    {
                        // Each share must be non-empty and the shares must total exactly 100, as
                        // in the plain purchase case, before openPurchaseScreen runs.
                        ArrayList<Account> accounts = AccountRepository.listForOwner(Application.getAppContext(),
                                AppPreferences.getInstance().getSwitchType());

                        double totalTashim = 0;

                        for (Account account : accounts)
                        {
                            if ((account.getShare() != null) &&
                                    (!TextUtils.isEmpty(account.getShare())))
                            {
                                totalTashim = totalTashim + Double.parseDouble(account.getShare());
                            }
                            else
                            {
                                checkDialogState();
                                message = getString(R.string.please_do_tashim_setting);

                                buttonName = getString(R.string.confirm);

                                listener = new TashimSettingIdListener(this);

                                dialog = DialogFactory.createConfirmTextDialog(this,
                                        message, -1, buttonName, listener, true);

                                dialog.show();
                                return;
                            }
                        }

                        if (totalTashim != 100)
                        {
                            checkDialogState();

                            message = getString(R.string.please_do_tashim_setting);

                            buttonName = getString(R.string.confirm);
                            listener = new TashimLimitIdListener(this);

                            dialog = DialogFactory.createConfirmTextDialog(this,
                                    message, -1, buttonName, listener, true);

                            dialog.show();
                        }

                        else
                        {
                            openPurchaseScreen();
                        }
                        return;
                    }
                }
                else if (AppPreferences.getInstance().isTashimEnabled(-1) &&
                        AppPreferences.getInstance().isDestinationTashimEnabled(-1))
                {
                    ArrayList<Account> accounts = AccountRepository.listForOwner(Application.getAppContext(),
                            AppPreferences.getInstance().getSwitchType());

                    double totalTashim = 0;

                    for (Account account : accounts)
                    {
                        if ((account.getShare() != null) &&
                                (!TextUtils.isEmpty(account.getShare())))
                        {
                            totalTashim = totalTashim + Double.parseDouble(account.getShare());
                        }
                        else
                        {
                            checkDialogState();
                            message = getString(R.string.please_do_tashim_setting);

                            buttonName = getString(R.string.confirm);

                            listener = new TashimSettingIdListener(this);

                            dialog = DialogFactory.createConfirmTextDialog(this,
                                    message, -1, buttonName, listener, true);

                            dialog.show();
                            return;
                        }
                    }

                    if (totalTashim != 100)
                    {
                        checkDialogState();

                        message = getString(R.string.please_do_tashim_setting);

                        buttonName = getString(R.string.confirm);
                        listener = new TashimLimitIdListener(this);

                        dialog = DialogFactory.createConfirmTextDialog(this,
                                message, -1, buttonName, listener, true);

                        dialog.show();
                    }

                    else
                    {
                        openPurchaseScreen();
                    }
                    return;
                }
                else
                {
                    openPurchaseScreen();
                    return;
                }

                // Reached from the disabled, IAP and missing-shift branches of this case, which
                // set message, buttonName and listener and do not return.
                dialog = DialogFactory.createConfirmTextDialog(this,
                        message, -1, buttonName, listener, true);

                dialog.show();

                break;
        }
    }

    /**
     * Button handler for the missing-shift dialog from the purchase tile. The view is ignored and
     * the field dialog is dismissed.
     */
    private void dismissPurchaseShiftDialog(View view)
    {
        dialog.dismiss();
    }

    /**
     * Button handler for the missing-shift dialog from the purchase-with-id tile; it behaves the
     * same as dismissPurchaseShiftDialog.
     */
    private void dismissPurchaseIdShiftDialog(View view)
    {
        dialog.dismiss();
    }

    /**
     * Builds a dialog from the KEY_DIALOG_ID in the bundle. Each case first dismisses any showing
     * dialog, then stores the new one in the field so the listeners and onDestroy can reach it. A
     * missing key reads as 0 and, like any other unknown id, returns null.
     */
    @Override
    public Dialog createDialog(Bundle bundle)
    {
        switch (bundle.getInt(TypeFaceActivity.KEY_DIALOG_ID))
        {
            // Id 1003 is the one the charge tile sends for switch type 1. It builds the charge
            // dialog from the purchaseNames titles and the track2 field.
            case 1003:
                checkDialogState();

                dialog = DialogFactory.createChargeDialog(this, purchaseNames, track2);

                return dialog;

            // Id 1001 is the one the charge tile sends for switch type 0; it only shows a text
            // message.
            case 1001:
                checkDialogState();

                dialog = DialogFactory.createMessageDialog(this, getString(R.string.added_in_next_version));

                return dialog;

            case 1002:
                checkDialogState();

                dialog = DialogFactory.createQabzChargeDialog(this, mandeNames, track2);

                return dialog;

            case 1004:
                checkDialogState();

                dialog = DialogFactory.createKharidShenaseDialog(this, qabzNames, track2);

                return dialog;
        }

        return null;
    }

    /**
     * Button handler for the missing-shift dialog raised by the Enter key in onKeyUp.
     */
    private void dismissShiftDialog(View view)
    {
        dialog.dismiss();
    }

    /**
     * Hands back navigation to Navigator. The superclass method is not called, so the default back
     * behaviour does not run.
     */
    @Override
    public void onBackPressed()
    {
        Navigator.navigateBack(this, null);
    }

    /**
     * The layout is set before super.onCreate, and initUi then finds the grid in it. track2 is
     * read only after initUi; initUi does not use it, and the later click and key handlers read
     * the field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_main_menu);

        super.onCreate(savedInstanceState);

        Application.setServiceRunning(false);

        Logger.logHeader(this, "*********************************************************", "MainMenuActivity");

        setSupportActionBar(mToolbar = (Toolbar) findViewById(R.id.toolbar));

        Logger.info(this, "###### MainMenuActivity Begin : " +
                System.currentTimeMillis());

        initUi();

        if (getIntent() != null && getIntent().getExtras() != null)
        {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TRACK2))
            {
                // Read through the extras Bundle and cast to String, so the field stays null when
                // the key maps to null.
                track2 = (String) getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2);
                // card track data is not written to the log
                Logger.debug("*********", "truck2 is= " + (track2 == null ? "null" : "***"));
            }
        }
    }

    /**
     * Clears any posted handler work and dismisses the held dialog, so no dialog stays attached to
     * the destroyed activity's window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        checkDialogState();
    }

    /**
     * Releasing Enter runs the purchase path with its checks in a different order from the
     * purchase tile: purchase disabled, then shift, then shares, then IAP mode, then identified
     * type. It returns true when a dialog or the identified purchase screen was shown. All other
     * keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Logger.debug(this, "Key Code Is : " + keyCode);

        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
            Bundle bundle = new Bundle();

            bundle.putString(TypeFaceActivity.KEY_TRACK2, getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2));

            String message, buttonName;

            View.OnClickListener listener;

            // When plain purchase is disabled, Enter falls back to the identified purchase screen
            // if that feature is enabled, and otherwise shows the disabled dialog.
            if (!AppPreferences.getInstance().isPurchaseEnabled())
            {

                if (AppPreferences.getInstance().isIdentifiedPurchaseEnabled())
                    openPurchaseScreen();
                else {
                    dialog = DialogFactory.createConfirmTextDialog(this,
                            getString(R.string.purchase_is_disabled), -1, getString(R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }, true);
                    dialog.show();
                }
                return true;
            }


            else if (AppPreferences.getInstance().isShiftEnabled())
            {
                // Only a missing shift stops here. An open shift, or shifts disabled, continues to
                // the share check below.
                String shift = AppPreferences.getInstance().getCurrentShiftId();

                if (shift == null || shift.isEmpty())
                {
                    message = getString(R.string.can_not_purchase_without_shift);

                    buttonName = getString(R.string.confirm);

                    listener = (View view1)->dismissShiftDialog(view1);

                    dialog = DialogFactory.createConfirmTextDialog(this,
                            message, -1, buttonName, listener, true);

                    dialog.show();

                    return true;

                }
            }

            // Unlike the tile handler, there is no early return when tashim is off; control goes
            // on to the IAP check.
            if (AppPreferences.getInstance().isTashimEnabled(-1) &&
                    AppPreferences.getInstance().isDestinationTashimEnabled(-1))
            {
                ArrayList<Account> list = AccountRepository.listForOwner(Application.getAppContext(),
                        AppPreferences.getInstance().getSwitchType());

                double totalTashim = 0;

                for (Account account : list)
                {
                    if ((account.getShare() != null) &&
                            (!TextUtils.isEmpty(account.getShare())))
                    {
                        // A share that is not a number makes Double.parseDouble throw
                        // NumberFormatException out of onKeyUp.
                        totalTashim = totalTashim + Double.parseDouble(account.getShare());
                    }
                    else
                    {
                        checkDialogState();

                        message = getString(R.string.please_do_tashim_setting);

                        buttonName = getString(R.string.confirm);

                        listener = new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        };

                        dialog = DialogFactory.createConfirmTextDialog(this,
                                message, -1, buttonName, listener, true);

                        dialog.show();

                        return true;
                    }
                }

                // Shares must total exactly 100, for example 50 and 50. Any other total, including
                // 0 for no accounts, shows the setting dialog and consumes the key.
                if (totalTashim != 100)
                {
                    checkDialogState();

                    message = getString(R.string.please_do_tashim_setting);

                    buttonName = getString(R.string.confirm);

                    listener = new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    };

                    dialog = DialogFactory.createConfirmTextDialog(this,
                            message, -1, buttonName, listener, true);

                    dialog.show();

                    return true;
                }
            }

            // Because IAP mode is checked after shift and shares here, a missing shift or a bad
            // share total is reported before the IAP refusal.
            if (AppPreferences.getInstance().getFuncType()==2)// 2.IAP
            {
                message = getString(R.string.purchase_is_disabled_in_iap);

                buttonName = getString(R.string.confirm);

                listener = (View view1)->dismissIapDialog(view1);

                dialog = DialogFactory.createConfirmTextDialog(this,
                        message, -1, buttonName, listener, true);

                dialog.show();

                return true;
            }

            else//end iap
            if (AppPreferences.getInstance().getIdentifiedPurchaseType() != 0)
            {
                openPurchaseScreen();
                return true;
            }
            else
            {
                // Plain purchase with activity type 1001, gated on the printer. This path returns
                // the superclass result instead of true.
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_KHARID);

                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                if (checkPrinterStatus())
                    Navigator.startPurchase(this, bundle);

                return super.onKeyUp(keyCode, event);
            }

        }
        else
            return super.onKeyUp(keyCode, event);
    }
}
