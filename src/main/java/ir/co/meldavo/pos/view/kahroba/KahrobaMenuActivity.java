/*
 * Shows a two-entry grid menu, purchase and balance, and gates purchase behind several checks
 * before navigating. A purchase tap must find purchase enabled, a function type other than 2, all
 * tashim account percentages present and summing to 100 when both tashim flags are on, and a ready
 * printer. Pressing Enter runs the same gates without the grid, but it tests tashim before the
 * function type. The class also builds dialogs by id for AlertFragment through createDialog. Every
 * dialog is stored in currentDialog, so checkDialogState and onDestroy can dismiss whichever one
 * is up.
 */
package ir.co.meldavo.pos.view.kahroba;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import app.billing.PosChecks;
import app.dialog.AlertFragment;
import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;

import menu.MainMenuAdapter;
import menu.MainMenuItem;

import navigation.Navigator;
import logging.Logger;

import sheba.Account;
import sheba.AccountRepository;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.AMainTimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.util.ArrayList;
import java.util.List;

public class KahrobaMenuActivity extends AMainTimeoutActivity
        implements AlertFragment.DialogProvider {

    /**
     * Primary comes from the charge menu titles; secondary and tertiary both come from
     * getReadOptions. They are read only by createDialog.
     */
    private ArrayList<String> primaryItems, secondaryItems, tertiaryItems;
    private GridView menuGrid;
    private String track2;
    private Dialog currentDialog;
    /**
     * Filled once by initUi; the ids 27000 and 27001 stored here are what onMenuItemClick switches
     * on.
     */
    List<MainMenuItem> menuEntries = new ArrayList<>();

    /**
     * Each dismiss helper acts on currentDialog, which is the dialog whose button was pressed
     * because it is assigned just before show.
     */
    private void dismissPurchaseDisabled(View view) {
        currentDialog.dismiss();
    }

    private void dismissIapDisabled(View view) {
        currentDialog.dismiss();
    }

    private void dismissSettingPrompt(View view) {
        currentDialog.dismiss();
    }

    private void onMenuItemClick(AdapterView<?> parent, View view,
                                 int position, long id) {
        int selectedItem = ((MainMenuItem) parent.getItemAtPosition(position)).getType();
        // The no-paper flag is set by checkPrinterReady on state 3. The next grid tap clears it
        // and adds one to the roll count, for example 4 becomes 5, whatever item is chosen.
        if (AppPreferences.getInstance().isPrinterNoPaper()) {
            AppPreferences.getInstance().setPrinterNoPaper(false);
            long count = AppPreferences.getInstance().getRollCount() + 1;
            AppPreferences.getInstance().setRollCount(count);
        }
        final Bundle bundle = new Bundle();
        // track2 is copied straight from the intent extra rather than from the field; both are
        // read from the same intent.
        bundle.putString(TypeFaceActivity.KEY_TRACK2, getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2));
        if (selectedItem == 27000) {
            if (!AppPreferences.getInstance().isPurchaseEnabled()) {
                currentDialog = DialogFactory.createConfirmTextDialog(this,
                        getString(R.string.purchase_is_disabled), -1,
                        getString(R.string.confirm),
                        view1 -> dismissPurchaseDisabled(view1), true);
                currentDialog.show();
                return;
            }
            // function type 2 disables purchase (IAP)
            if (AppPreferences.getInstance().getFuncType() == 2) {
                currentDialog = DialogFactory.createConfirmTextDialog(this,
                        getString(R.string.purchase_is_disabled_in_iap), -1,
                        getString(R.string.confirm),
                        view1 -> dismissIapDisabled(view1), true);
                currentDialog.show();
            } else if (AppPreferences.getInstance().isTashimEnabled(-1) &&
                    AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
                // Only accounts for the current switch type are summed.
                ArrayList<Account> accounts = AccountRepository.listForOwner(Application
                        .getAppContext(), AppPreferences.getInstance().getSwitchType());
                double tashim = 0;
                for (Account account : accounts) {
                    String percent = account.getPercent();
                    if (percent == null || TextUtils.isEmpty(percent)) {
                        checkDialogState();
                        currentDialog = DialogFactory.createConfirmTextDialog(this,
                                getString(R.string.please_do_tashim_setting), -1,
                                getString(R.string.confirm),
                                view1 -> currentDialog.dismiss(), true);
                        currentDialog.show();
                        return;
                    }
                    // Percents are parsed and summed as doubles. "50" and "50" give 100.0 and
                    // pass. Three "33.33" give 99.99 and show the setting prompt. An empty account
                    // list sums to 0 and also shows it.
                    tashim += Double.parseDouble(percent);
                }
                // the shares of all accounts must add up to 100 percent
                if (tashim != 100) {
                    checkDialogState();
                    currentDialog = DialogFactory.createConfirmTextDialog(this,
                            getString(R.string.please_do_tashim_setting), -1,
                            getString(R.string.confirm),
                            view1 -> dismissSettingPrompt(view1), true);
                    currentDialog.show();
                    return;
                }
                // When the printer is not ready, checkPrinterReady has already shown its own
                // dialog, so nothing more is done here.
                if (checkPrinterReady()) {
                    Navigator.openPurchase(this, bundle);
                }
            } else if (checkPrinterReady()) {
                Navigator.openPurchase(this, bundle);
            }
        } else if (selectedItem == 27001) {
            // Balance skips every purchase and printer check.
            Navigator.openBalance(this, bundle);
        }
    }

    private void dismissIapDisabledKey(View view) {
        currentDialog.dismiss();
    }

    private void dismissPurchaseDisabledKey(View view) {
        currentDialog.dismiss();
    }

    private void dismissSettingPromptKey(View view) {
        currentDialog.dismiss();
    }

    private void dismissSettingPromptAlt(View view) {
        currentDialog.dismiss();
    }

    private void checkDialogState() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    private void initToolbar() {
    }

    @SuppressLint("StaticFieldLeak")
    private void initUi() {
        // The three lists must be loaded before createDialog can be asked for ids 1002 to 1004.
        primaryItems = PosChecks.getChargeMenuTitles();
        secondaryItems = PosChecks.getReadOptions();
        tertiaryItems = PosChecks.getReadOptions();
        menuGrid = (GridView) findViewById(R.id.gridView);
        menuEntries.add(new MainMenuItem(getString(R.string.purchase),
                R.drawable.basket, 27000));
        menuEntries.add(new MainMenuItem(getString(R.string.main_menu_mande),
                R.drawable.credit_card, 27001));
        MainMenuAdapter adapter = new MainMenuAdapter(this, menuEntries);
        menuGrid.setAdapter(adapter);
        // Grid taps are routed through onMenuItemClick with the same four arguments.
        menuGrid.setOnItemClickListener((adapterView, view, i, l) ->
                onMenuItemClick(adapterView, view, i, l));
        initToolbar();
    }

    /**
     * Returns true only when the print state is 0. It reads the state up to twice, once for 3 and
     * once for any other non-zero value. The out-of-paper case also records the flag that the next
     * grid tap consumes.
     */
    private boolean checkPrinterReady() {
        // state 3: printer out of paper, any other non-zero state: printer error
        if (ReceiptPrinter.getInstance().getPrintState() == 3) {
            checkDialogState();
            currentDialog = DialogFactory.createConfirmTextDialog(this,
                    getString(R.string.printer_out_of_paper), -1,
                    getString(R.string.confirm), dialogView -> dismissPaperOutDialog(dialogView), true);
            currentDialog.show();
            AppPreferences.getInstance().setPrinterNoPaper(true);
            return false;
        } else if (ReceiptPrinter.getInstance().getPrintState() != 0) {
            checkDialogState();
            currentDialog = DialogFactory.createConfirmTextDialog(this,
                    getString(R.string.please_check_printer), -1,
                    getString(R.string.confirm),
                    view -> dismissPrinterErrorDialog(view), true);
            currentDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Both printer dialogs leave this screen for home on confirm, while the other dialogs only
     * close.
     */
    private void dismissPaperOutDialog(View view) {
        currentDialog.dismiss();
        Navigator.goHome(this);
    }

    private void dismissPrinterErrorDialog(View view) {
        currentDialog.dismiss();
        Navigator.goHome(this);
    }

    @Override
    public Dialog createDialog(Bundle args) {
        int dialogId = args.getInt(TypeFaceActivity.KEY_DIALOG_ID);
        switch (dialogId) {
            case 1001:
                checkDialogState();
                currentDialog = DialogFactory.createMessageDialog(this,
                        getString(R.string.added_in_next_version));
                return currentDialog;
            case 1002:
                checkDialogState();
                currentDialog = DialogFactory.createQabzChargeDialog(this,
                        secondaryItems, track2);
                return currentDialog;
            case 1003:
                checkDialogState();
                currentDialog = DialogFactory.createChargeDialog(this,
                        primaryItems, track2);
                return currentDialog;
            case 1004:
                checkDialogState();
                currentDialog = DialogFactory.createKharidShenaseDialog(this,
                        tertiaryItems, track2);
                return currentDialog;
            default:
                return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes through the navigator with a null argument instead of the default
        // finish.
        Navigator.goBack(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main_menu);
        super.onCreate(savedInstanceState);
        // Marks the service as not running while the menu is shown, the opposite of the additional
        // info screen.
        Application.setServiceRunning(false);
        Logger.trace(this, "*********************************************************",
                "MainMenuActivity");
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        Logger.info(this, "###### MainMenuActivity Begin : " +
                System.currentTimeMillis());
        initUi();
        // The field is set only when the key is present, otherwise it stays null; the grid and
        // Enter paths read the intent directly instead.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_TRACK2)) {
                track2 = (String) getIntent().getExtras().get(TypeFaceActivity.KEY_TRACK2);
                Logger.debug("*********", "track2 present= " + (track2 != null));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still showing when the activity is destroyed.
        checkDialogState();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.debug(this, "Key Code Is : " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            final Bundle bundle = new Bundle();
            bundle.putString(TypeFaceActivity.KEY_TRACK2, getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2));
            if (!AppPreferences.getInstance().isPurchaseEnabled()) {
                currentDialog = DialogFactory.createConfirmTextDialog(this,
                        getString(R.string.purchase_is_disabled), -1,
                        getString(R.string.confirm),
                        view -> dismissPurchaseDisabledKey(view), true);
                currentDialog.show();
                return true;
            }
            if (AppPreferences.getInstance().isTashimEnabled(-1) &&
                    AppPreferences.getInstance().isDestinationTashimEnabled(-1)) {
                ArrayList<Account> accounts = AccountRepository.listForOwner(Application
                        .getAppContext(), AppPreferences.getInstance().getSwitchType());
                double tashim = 0;
                for (Account account : accounts) {
                    String percent = account.getPercent();
                    if (percent == null || TextUtils.isEmpty(percent)) {
                        checkDialogState();
                        currentDialog = DialogFactory.createConfirmTextDialog(this,
                                getString(R.string.please_do_tashim_setting), -1,
                                getString(R.string.confirm),
                                view -> dismissSettingPromptKey(view), true);
                        currentDialog.show();
                        return true;
                    }
                    tashim += Double.parseDouble(percent);
                }
                if (tashim != 100) {
                    checkDialogState();
                    currentDialog = DialogFactory.createConfirmTextDialog(this,
                            getString(R.string.please_do_tashim_setting), -1,
                            getString(R.string.confirm),
                            view -> dismissSettingPromptAlt(view), true);
                    currentDialog.show();
                    return true;
                }
            }
            // Unlike the grid path, this check comes after tashim and returns, so the printer is
            // tested only for other function types.
            if (AppPreferences.getInstance().getFuncType() == 2) {
                currentDialog = DialogFactory.createConfirmTextDialog(this,
                        getString(R.string.purchase_is_disabled_in_iap), -1,
                        getString(R.string.confirm),
                        view -> dismissIapDisabledKey(view), true);
                currentDialog.show();
                return true;
            } else if (checkPrinterReady()) {
                Navigator.openPurchase(this, bundle);
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
