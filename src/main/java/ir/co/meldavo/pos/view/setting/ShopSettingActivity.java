/*
 * Builds and drives a settings menu that runs in one of two modes, picked by the "KEY_SETING_TYPE"
 * extra. Mode 4001 lists shop entries: reprints, reports, device, voice, services, shift, account
 * split and password. Mode 4002 lists support entries: key loading, switch connection, master key,
 * merchant info, keys, TMS, reports and password reset. refreshMenuItems fills the shared items
 * list that SettingAdapter renders, and each tap returns through onResult, which dispatches on the
 * item's type to another screen, a dialog or a network request. Requests run in AsyncTasks here
 * and in the package's task classes, whose listeners post results to the UI thread and write their
 * dialog into the shared dialog field; checkDialogState closes a visible dialog before many of
 * these assignments, and this activity is itself the TransactionCallback for the logon key
 * session.
 */
package ir.co.meldavo.pos.view.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bankcard.CardUtils;
import app.bankcard.ServerResponse;
import app.bankcard.Transaction;
import callback.TransactionCallback;
import app.billing.PosChecks;
import files.AppFiles;
import network.NetworkUtils;
import device.info.DeviceUtil;
import dialog.DialogFactory;
import app.dialog.AlertFragment;
import app.handshake.LogOnSession;
import app.handshake.MasterKeyClient;
import app.handshake.SendStatusRequest;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.LineDividerDecoration;
import ir.co.meldavo.pos.view.base.ResultListener;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.base.UpdateAppActivity;

import config.AmountLimits;
import listitem.LabelItem;
import listitem.ListItem;
import location.LocationProvider;
import logging.Logger;
import navigation.Navigator;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;
import app.ui.ProgressDialogManager;
import ui.setting.item.SettingCountImageHolder;
import ui.setting.item.SettingImageHolder;
import ui.setting.item.SettingOneLineHolder;
import ui.setting.item.SettingToggleHolder;
import listitem.ConfigItem;
import listitem.MenuItem;
import app.util.AppUtils;
import ui.viewholder.BaseViewHolder;
import ui.viewholder.LabelViewHolder;
import ui.viewholder.LineViewHolder;

import java.util.ArrayList;

public class ShopSettingActivity extends ASettingActivity implements ResultListener, AlertFragment.DialogProvider, TransactionCallback {

    /**
     * Set once in onCreate from the intent extra, defaulting to 4001. refreshMenuItems and
     * initToolbar only act on 4001 and 4002, so any other value gives an empty list and a toolbar
     * with only the back button.
     */
    private int settingType;
    /**
     * Replaced by a new list on each refreshMenuItems call rather than cleared. The adapter reads
     * it by position on every call, so swapping the reference and notifying is enough to keep the
     * view consistent.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    /**
     * The single dialog this screen tracks, package-visible so the listener classes can assign and
     * dismiss it. Each assignment overwrites the reference, so a dialog still showing is no longer
     * reachable unless checkDialogState closed it first. Every dismiss helper closes whatever this
     * field holds at click time.
     */
    Dialog dialog;

    /**
     * Receives the TMS status reply requested by checkUpdate. TmsUpdateListener then installs a
     * downloaded package, starts UpdateDownloadTask or reports the version as current.
     */
    transaction.ResultListener updateCheckListener = new TmsUpdateListener(this);

    /**
     * Receives the download reply that UpdateDownloadTask requests through
     * listener.activity.downloadListener, so it must stay a field reachable from that class.
     */
    transaction.ResultListener downloadListener = new transaction.ResultListener() {

        @Override
        public void onError(Exception exception, String requestData) {
            // Confirming this error dialog calls finish(), so the whole settings screen closes
            // rather than only the dialog.
            dismissProgressDialog();
            runOnUiThread(() -> DialogFactory.createIconConfirmDialog(ShopSettingActivity.this, getString(R.string.app_update_error),
                    -1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, false).show());
        }

        @Override
        public void onResponse(ServerResponse serverResponse) {
            dismissProgressDialog();
            Logger.debug(this, "Download Url is : " + serverResponse.getDownloadUrl());
            // "00" is the success code in every reply handled by this package; any other code here
            // shows the same update error as a transport failure.
            if (serverResponse.getResponseCode().equalsIgnoreCase("00")) {
                Intent intent = new Intent(Application.getAppContext(), UpdateAppActivity.class);
                intent.putExtra("UPDATE_TYPE", UPDATE_TYPE_WITH_DOWNLOAD);
                intent.putExtra("UPDATE_IS_FORCED", false);
                intent.putExtra("DOWNLOAD_LINK", serverResponse.getDownloadUrl());
                // parseInt throws NumberFormatException if the reported version is not a decimal
                // integer, and then the update screen is not started.
                intent.putExtra("TMS_APP_VERSION", Integer.parseInt(serverResponse.getAppVersion()));
                // Together these flags make UpdateAppActivity the root of a fresh task and clear
                // the existing task's activities; the finish() call that follows also ends this
                // screen explicitly.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                finish();

            } else {
                runOnUiThread(() -> DialogFactory.createIconConfirmDialog(ShopSettingActivity.this, getString(R.string.app_update_error),
                        -1, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, false).show());
            }
        }
    };

    /**
     * Stays null until initViews finds the RecyclerView, which is why refreshMenuItems checks it
     * before notifying.
     */
    private SettingAdapter adapter;
    /**
     * Passed unchanged to the one-line, image, count-image and label holders.
     */
    private int listType;
    private RecyclerView recyclerView;

    /**
     * Runs on the UI thread after a logon reply with code "00". The menu is rebuilt first so
     * entries that depend on key state are current, and any visible dialog is closed. Then the
     * success dialog is shown, and a logon receipt is printed only when ReceiptPrinter reports
     * print state 0.
     */
    private void showKeyReceiveSuccess() {
        refreshMenuItems();
        checkDialogState();
        dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.key_receive_sucessfully), R.drawable.ic_sucsses,
                getString(R.string.ok_btn), v -> dismissReceiveSuccessDialog(v), true);
        dialog.show();
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printLogonReceipt();
        }
    }

    /**
     * Like the other one-line dismiss helpers, this closes whatever the dialog field holds when
     * the button is pressed, which can be a newer dialog than the one that owns the button.
     */
    private void dismissLogonErrorDialog(View v) {
        dialog.dismiss();
    }

    /**
     * The message is the logon key error text, a newline, the text CardUtils gives for the reply
     * code, a dash and the raw code; for a code "55" it ends in "<message>-55".
     */
    private void showLogonKeyError(Transaction transaction) {
        checkDialogState();
        dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.error_in_get_logon_keys) + "\n" + CardUtils.getResponseMessage(transaction.getResponseCode()) + "-" + transaction.getResponseCode(),
                -1, getString(R.string.confirm), v -> dismissLogonErrorDialog(v), true);
        dialog.show();
    }

    /**
     * Handles a transport failure rather than a reply code, so it dismisses the progress dialog
     * itself; onGetError posts only this method.
     */
    private void showLogonKeyRequestError() {
        dismissProgressDialog();
        checkDialogState();
        dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.error_in_get_logon_keys),
                -1, getString(R.string.confirm), new LogonKeyErrorDismissListener(ShopSettingActivity.this),true);
        dialog.show();
    }

    private void dismissNotConnectedDialog(View view) {
        dialog.dismiss();
    }

    private void dismissConfigPromptDialog(View v) {
        dialog.dismiss();
    }

    /**
     * Opens the system page where the user can allow this package to modify system settings, which
     * the device settings entry needs on API 23 and later. The prompt dialog is dismissed after
     * the page is started.
     */
    private void requestWriteSettingsPermission(View view) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        dialog.dismiss();
    }

    private void dismissMerchantInfoDialog(View view) {
        dialog.dismiss();
    }

    private void dismissSwitchInfoDialog(View v) {
        dialog.dismiss();
    }

    private void dismissShopPassResetDialog(View v) {
       dialog.dismiss();
    }

    private void dismissInjectCartDialog(View v) {
        dialog.dismiss();
    }

    private void dismissSwitchConfigDialog(View v) {
        dialog.dismiss();
    }

    private void dismissAdviceDialog(View view) {
        dialog.dismiss();
    }

    private void dismissReverseWarningDialog(View view) {
        dialog.dismiss();
    }

    private void dismissChangeSwitchWarningDialog(View v) {
        dialog.dismiss();
    }

    /**
     * Starts the logon key exchange for the "get key" entry. The isDestroyed check keeps a dying
     * activity from touching its dialog. LogOnSession is built on a background thread with this
     * activity as its callback, so the reply arrives in onGetData or onGetError, which dismiss the
     * progress dialog shown here.
     */
    private void requestKeyState() {
        if (!isDestroyed()) {
            checkDialogState();
        }
        ProgressDialogManager.getInstance().show(ShopSettingActivity.this, getString(R.string.in_get_key_state), false);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                new LogOnSession(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), ShopSettingActivity.this);
                return null;
            }
        }.execute();
    }

    /**
     * Asks the TMS server whether a newer version exists. Three guards run in order, each showing
     * a dialog and returning: no network, terminal not configured, and TMS address null or port
     * -1. Only when all three pass does the progress dialog appear and SendStatusRequest run in
     * the background with updateCheckListener.
     */
    private void checkUpdate() {
        Logger.debug("", "checkUpdate");
        if (!NetworkUtils.isConnected(this)) {
            dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.not_connected_message),
                    -1, getString(R.string.confirm), v -> dismissNotConnectedUpdateDialog(v), true);
            dialog.show();
            return;
        }
        if (!PosChecks.isConfigured()) {
            dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.please_first_do_configuration),
                    -1, getString(R.string.confirm), v -> dismissConfigRequiredDialog(v), true);
            dialog.show();
            return;
        }
        if (AppPreferences.getInstance().getTmsIpAddress() == null || AppPreferences.getInstance().getTmsIpPort() == -1) {
            dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.no_tms_config_error),
                    -1, getString(R.string.confirm), v -> dismissNoTmsConfigDialog(v), true);
            dialog.show();
            return;
        }
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_check_update), false);
        // Read on the UI thread before the task starts, so the lambda captures a fixed value and
        // the request carries the last known position.
        Location loc = LocationProvider.getLastLocation();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                new SendStatusRequest(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(),
                        loc, ShopSettingActivity.this.updateCheckListener);
                return null;
            }
        }.execute();
    }

    /**
     * Builds the dialog requested through showDl from the id stored under KEY_DIALOG_ID. Ids 1001
     * and 1004 give the change-password dialog in modes 5001 and 5002, 1002 the last invoice page
     * and 1003 the last charge invoice. Each known id closes a visible dialog first and stores the
     * new one in the dialog field; an unknown id returns null and leaves the field untouched.
     */
    @Override
    public Dialog createDialog(Bundle bundle) {
        int id = bundle.getInt(TypeFaceActivity.KEY_DIALOG_ID);
        if (id == 1001) {
            checkDialogState();
            dialog = DialogFactory.createChangePassDialog(this, PASSWORD_TYPE_SHOP);
        } else if (id == 1002) {
            checkDialogState();
            dialog = DialogFactory.createShopPageDialog(this, PosChecks.getMainMenuTitles());
        } else if (id == 1003) {
            checkDialogState();
            dialog = DialogFactory.createShopChargeDialog(this, PosChecks.getTransactionMenuTitles());
        } else if (id == 1004) {
            checkDialogState();
            dialog = DialogFactory.createChangePassDialog(this, PASSWORD_TYPE_SUPPORT);
        } else {
            return null;
        }
        return dialog;
    }

    /**
     * Rebuilds the menu for the current settingType and notifies the adapter. It runs on every
     * onResume and after key or configuration success, so entries that depend on the stored switch
     * type or device state follow changes made elsewhere.
     */
    final void refreshMenuItems() {
        items = new ArrayList<>();
        // Shop mode uses fixed ids 1 to 18, because no entry here is optional; each id is its
        // position plus one up to the sum report, and the daily report after it takes 18.
        if (settingType == 4001) {
            items.add(new LabelItem(1, 1,
                    getString(R.string.reporting_label), -1));
            items.add(new MenuItem(2, 2,
                    getString(R.string.re_print_last_invoice),
                    R.drawable.ic_print, -1, 22002));
            items.add(new MenuItem(3, 3,
                    getString(R.string.re_print_invoice_ref),
                    R.drawable.ic_print, -1, 22003));
            items.add(new MenuItem(4, 4,
                    getString(R.string.re_print_invoice_paygiri),
                    R.drawable.ic_print, -1, 22005));
            items.add(new MenuItem(5, 5, getString(R.string.sub_transaction),
                    R.drawable.ic_print, -1, 22004));
            items.add(new MenuItem(6, 6, getString(R.string.sum_transaction),
                    R.drawable.ic_print, -1, 22026));
            items.add(new MenuItem(18, 18, getString(R.string.daily_report), R.drawable.ic_print, -1, 22027));

            items.add(new LabelItem(7, 7, getString(R.string.public_setting),
                    -1));
            items.add(new MenuItem(8, 8,
                    getString(R.string.device_setting),
                    R.drawable.ic_settings_white_48dp, -1, 22024));
            items.add(new MenuItem(9, 9,
                    getString(R.string.print_voice_setting),
                    R.drawable.ic_settings_white_48dp, -1, 22030));

            items.add(new MenuItem(10, 10,
                    getString(R.string.services_management),
                    R.drawable.ic_settings_white_48dp, -1, 22037));

            items.add(new MenuItem(11, 11,
                    getString(R.string.shift_setting),
                    R.drawable.ic_settings_white_48dp, -1, 22042));


            items.add(new LabelItem(12, 12,
                    getString(R.string.account_setting), -1));
            items.add(new MenuItem(13, 13,
                    getString(R.string.tashim_setting),
                    R.drawable.ic_settings_white_48dp, -1, 22025));


            items.add(new LabelItem(14, 14, getString(R.string.report), -1));
            items.add(new MenuItem(15, 15,
                    getString(R.string.view_connection_configuration),
                    R.drawable.ic_print, -1, 22014));

            items.add(new LabelItem(16, 16,
                    getString(R.string.shop_pass_label), -1));
            items.add(new MenuItem(17, 17,
                    getString(R.string.change_pass_label),
                    R.drawable.ic_setting_change_pass, -1, 22001));


        } else if (settingType == 4002) {
            // Support mode counts ids as it goes, so they stay consecutive whichever optional
            // entries are added. With switch type 0 and DeviceUtil.isDisabled() false, the list
            // starts label 0, key card 1, connection 2, merchant info 3, get key 4, switch choice
            // 5, TMS label 6. With switch type 1 and isDisabled() true, it starts label 0,
            // connection 1, master key 2, get key 3, merchant info 4, SIPA key cards A 5 and B 6,
            // switch choice 7, roll request 8, service request 9, TMS label 10.
            int id = 0;
            items.add(new LabelItem(id, id,
                    getString(R.string.configuration_and_setting_up), -1));
            id++;

            // Key card loading is offered only for switch type 0 and always comes first after the
            // label.
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                items.add(new ConfigItem(id, id,
                        getString(R.string.key_cart_loading_a),
                        R.drawable.ic_setting_key, -1, 32007));
                id++;
            }

            // Both switch types offer connection, an optional master key, merchant info and get
            // key, but type 1 lists get key before merchant info; the numbered steps keep their
            // numbers, which SettingCountImageHolder checks. Then come the switch choice and, for
            // type 1 only, the SIPA key cards before it and the roll and service requests after it
            // (RollClient and DestructionRequest build no message for type 0). Any other switch
            // type skips this block, and the list goes straight to the TMS label.
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                items.add(new ConfigItem(id, id,
                        getString(R.string.connection_configuration),
                        R.drawable.ic_setting_connection, -1, 32006));
                id++;
                // The master key entry appears only while DeviceUtil.isDisabled() returns true.
                if (DeviceUtil.isDisabled()) {
                    items.add(new ConfigItem(id, id,
                            getString(R.string.receive_master_key),
                            R.drawable.ic_setting_key, -1, 32009));
                    id++;
                }
                items.add(new ConfigItem(id, id,
                        getString(R.string.get_merchant_info),
                        R.drawable.ic_merchant_info, -1, 32019));
                id++;

                items.add(new ConfigItem(id, id,
                        getString(R.string.get_key),
                        R.drawable.ic_setting_key, -1, 32008));
                id++;
                items.add(new MenuItem(id, id, getString(R.string.select_switch), R.drawable.ic_setting_connection, -1, 22021));
                id++;
            } else if (AppPreferences.getInstance().getSwitchType() == 1) {
                items.add(new ConfigItem(id, id,
                        getString(R.string.connection_configuration),
                        R.drawable.ic_setting_connection, -1, 32006));
                id++;
                if (DeviceUtil.isDisabled()) {
                    items.add(new ConfigItem(id, id,
                            getString(R.string.receive_master_key),
                            R.drawable.ic_setting_key, -1, 32009));
                    id++;
                }
                items.add(new ConfigItem(id, id,
                        getString(R.string.get_key),
                        R.drawable.ic_setting_key, -1, 32008));
                id++;

                items.add(new ConfigItem(id, id,
                        getString(R.string.get_merchant_info),
                        R.drawable.ic_merchant_info, -1, 32019));
                id++;
                items.add(new ConfigItem(id, id, getString(R.string.sipa_loading_ic_cart_a), R.drawable.ic_setting_key, -1, 32022));
                id++;
                items.add(new ConfigItem(id, id, getString(R.string.sipa_loading_ic_cart_b), R.drawable.ic_setting_key, -1, 32023));
                id++;
                items.add(new MenuItem(id, id, getString(R.string.select_switch), R.drawable.ic_setting_connection, -1, 22021));
                id++;
                items.add(new MenuItem(id, id, getString(R.string.roll_request), R.drawable.ic_print, -1, 22031));
                id++;
                items.add(new MenuItem(id, id, getString(R.string.destruction_request), R.drawable.ic_print, -1, 22032));
                id++;

            }

            items.add(new LabelItem(id, id,
                    getString(R.string.tms),
                    -1));
            id++;
            items.add(new MenuItem(id, id,
                    getString(R.string.tms_configuration),
                    R.drawable.ic_setting_connection, -1, 22018));
            id++;
            items.add(new MenuItem(id, id,
                    getString(R.string.check_version),
                    R.drawable.ic_setting_change_pass, -1, 22020));
            id++;

            items.add(new LabelItem(id, id,
                    getString(R.string.public_setting),
                    -1));
            id++;

            items.add(new MenuItem(id, id,
                    getString(R.string.device_setting),
                    R.drawable.ic_settings_white_48dp, -1, 22024));
            id++;
            items.add(new MenuItem(id, id,
                    getString(R.string.setting_functional),
                    R.drawable.ic_settings_white_48dp, -1, 22034));
            id++;

            items.add(new MenuItem(id, id,
                    getString(R.string.services_management),
                    R.drawable.ic_settings_white_48dp, -1, 22039));
            id++;

            items.add(new LabelItem(id, id,
                    getString(R.string.report), -1));
            id++;
            items.add(new MenuItem(id, id,
                    getString(R.string.hardware_report),
                    R.drawable.ic_setting_hardware, -1, 22011));
            id++;
            items.add(new MenuItem(id, id,
                    getString(R.string.view_connection_configuration),
                    R.drawable.ic_print, -1, 22014));
            id++;
            items.add(new LabelItem(id, id,
                    getString(R.string.setting_support_pass),
                    -1));
            id++;
            items.add(new MenuItem(id, id,
                    getString(R.string.shop_pass_reset),
                    R.drawable.ic_setting_change_pass, -1, 22017));
            id++;
        }
        // refreshMenuItems can run before initViews, or when the layout lacks the list, so
        // notifying only happens once an adapter exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes the tracked dialog only if it is visible, and keeps the reference. Calling it before
     * each new assignment stops an older dialog from being left on screen with no field pointing
     * at it.
     */
    final void checkDialogState() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Guards on network, then on configuration. Only when both pass is the progress dialog shown
     * and DestructionRequestTask started, and that task's listener dismisses the progress dialog.
     */
    private void sendSetRequest() {
        if (!NetworkUtils.isConnected(this)) {
            dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.not_connected_message),
                    -1, getString(R.string.confirm), v -> dismissNotConnectedSetDialog(v), true);
            dialog.show();
            return;
        }
        if (PosChecks.isConfigured()) {
            ProgressDialogManager.getInstance().show(this, getString(R.string.in_set_request), false);
            new DestructionRequestTask(this).execute();

        } else {
            dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.please_first_do_configuration),
                    -1, getString(R.string.confirm), v -> dismissConfigRequiredSetDialog(v), true);
            dialog.show();
        }
    }

    /**
     * Same flow as sendSetRequest but with RollRequestTask, including the same progress text.
     */
    private void sendRollRequest() {
        if (!NetworkUtils.isConnected(this)) {
            dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.not_connected_message),
                    -1, getString(R.string.confirm), v -> dismissNotConnectedRollDialog(v), true);
            dialog.show();
            return;
        }
        if (PosChecks.isConfigured()) {
            ProgressDialogManager.getInstance().show(this, getString(R.string.in_set_request), false);
            new RollRequestTask(this).execute();

        } else {
            dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.please_first_do_configuration),
                    -1, getString(R.string.confirm), v -> dismissConfigRequiredRollDialog(v), true);
            dialog.show();
        }
    }

    /**
     * Called with the value entered in the OTP dialog. Progress is posted to the UI thread, and
     * MasterKeyClient is built directly in this method rather than in an AsyncTask.
     * KeyReceiveListener handles the first reply and then starts KeyRequestTask for the approval
     * step.
     */
    private void requestMasterKey(String otp) {
        checkDialogState();
        runOnUiThread(this::showKeyStateProgress);
        new MasterKeyClient(AppPreferences.getInstance().getIpAddress(-1),
                AppPreferences.getInstance().getIpPort(-1), new KeyReceiveListener(ShopSettingActivity.this), otp);
    }

    /**
     * Requests merchant configuration after a network check. isDestroyed exists only from API 17,
     * so the version check guards that call; on an older device no progress dialog appears, yet
     * ConfigurationRequestTask still starts.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchShopInfo() {
        if (!NetworkUtils.isConnected(this)) {
            dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.not_connected_message),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!isDestroyed()) {
                ProgressDialogManager.getInstance().show(this, getString(R.string.get_info), false);
            }
        }
        new ConfigurationRequestTask(this).execute();
    }

    /**
     * If the layout has no recyclerView, the adapter stays null and only the toolbar is set up.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            // The divider decoration is created but never attached to the list.
            new LineDividerDecoration(Application.getAppContext());
            recyclerView.setLayoutManager(mLayoutManager);
            adapter = new SettingAdapter();
            recyclerView.setAdapter(adapter);
        }
        initToolbar();
    }

    private void dismissUpToDateDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Depends on mToolbar and settingType, so onCreate must set both before initViews. In shop
     * mode, a merchant who has not yet changed the first-time password gets a change-password
     * dialog in mode 5001 that cannot be cancelled.
     */
    private void initToolbar() {
        if (settingType == 4001) {
            setToolBarTitle(getString(R.string.setting_shop));
            setToolbarIcon(mToolbar, R.drawable.ic_shop_page);
            if (AppPreferences.getInstance().isFirstTimeMerchantPass()) {

                dialog = DialogFactory.createChangePassDialog(ShopSettingActivity.this, PASSWORD_TYPE_SHOP);
                dialog.setCancelable(false);
                dialog.show();
            }

        } else if (settingType == 4002) {
            setToolBarTitle(getString(R.string.setting_support));
            setToolbarIcon(mToolbar, R.drawable.ic_setting_support_page);

        }
        initBackButton(mToolbar);
    }

    /**
     * Dispatches a tapped entry by its type through one if-else chain, so the first match wins and
     * an unknown type does nothing. Most branches open a screen through Navigator, passing an
     * activity or setting type in a Bundle; the rest show dialogs or start network requests after
     * guard checks.
     */
    @Override
    public void onResult(ListItem item) {
        Bundle dialogBundle;
        Bundle bc;
        // Dialog entries go through showDl with a dialog id, so createDialog builds them: 22002
        // uses 1002 and 22001 uses 1001.
        if (item.getType() == 22002) {
            dialogBundle = new Bundle();
            dialogBundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1002);
            showDl(dialogBundle, this);
        } else if (item.getType() == 22001) {
            dialogBundle = new Bundle();
            dialogBundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1001);
            showDl(dialogBundle, this);
        } else if (item.getType() == 22003) {
            // Reprint and report entries map to fixed activity types: 22003 to form 2002, 22005 to
            // form 2003, 22004 to report 2004 and 22026 to report 2015.
            Bundle b = new Bundle();
            b.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_REFRENCE_NUM);
            Navigator.openFormActivity(this, b);
        } else if (item.getType() == 22005) {
            Bundle b = new Bundle();
            b.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_PEYGIRI_NUM);
            Navigator.openFormActivity(this, b);
        } else if (item.getType() == 22004) {
            Bundle b = new Bundle();
            b.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SHOP_SUB_TRANSACTION);
            Navigator.openReportActivity(this, b);
        } else if (item.getType() == 22026) {
            Bundle b = new Bundle();
            b.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SHOP_ALL_TRANSACTION);
            Navigator.openReportActivity(this, b);
        } else if (item.getType() == 22013) {
            dialogBundle = new Bundle();
            dialogBundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1004);
            showDl(dialogBundle, this);
        } else if (item.getType() == 32006) {
            Bundle b = new Bundle();
            b.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_CONNECTION_CONFIGURATION);
            Navigator.openFormActivity(this, b);
        } else if (item.getType() == 22018) {
            Bundle b = new Bundle();
            b.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_TMS_CONFIGURATION);
            Navigator.openFormActivity(this, b);
        } else if (item.getType() == 22014) {
            Bundle b = new Bundle();
            b.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_CONNECTION_CONFIGURATION_VIEW);
            Navigator.openInfoActivity(this, b);
        } else if (item.getType() == 32009) {
            // The OTP dialog is held in a local variable, not the dialog field, so
            // checkDialogState and onDestroy do not close it. The entered value flows into
            // requestMasterKey.
            if (PosChecks.isSwitchConfigured()) {
                Dialog otpDialog = DialogFactory.createOtpLogonDialog(ShopSettingActivity.this, otp -> requestMasterKey(otp));
                otpDialog.show();
            } else {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.please_config_swich_info),
                        -1, getString(R.string.confirm), v -> dismissConfigPromptDialog(v), true);
                dialog.show();
            }

        } else if (item.getType() == 32007) {
            bc = new Bundle();
            bc.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_LOAD_IC_CART_A);

            Navigator.openKeyLoadingActivity(this, bc);
        } else if (item.getType() == 22015) {
            bc = new Bundle();
            bc.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_LOAD_IC_CART_B);

            Navigator.openKeyLoadingActivity(this, bc);
        } else if (item.getType() == 32008) {
            // Guards run in order: network, then merchant info when the switch type is 0, then
            // switch configuration. Only when all pass does requestKeyState start the logon
            // exchange.
            if (!NetworkUtils.isConnected(Application.getAppContext())) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.not_connected_message),
                        -1, getString(R.string.confirm), v -> dismissNotConnectedDialog(v), true);
                dialog.show();
            } else if (AppPreferences.getInstance().getSwitchType() == 0 && !PosChecks.hasAllCredentials()) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.please_first_enter_merchant_info),
                        -1, getString(R.string.confirm), v -> dismissMerchantInfoDialog(v), true);
                dialog.show();
            } else if (PosChecks.isSwitchConfigured()) {
                requestKeyState();
            } else {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.please_config_swich_info),
                        -1, getString(R.string.confirm), v -> dismissSwitchInfoDialog(v), true);
                dialog.show();
            }

        } else if (item.getType() == 22009 || item.getType() == 22010 ) {
            Dialog messageDialog = DialogFactory.createMessageDialog(ShopSettingActivity.this, getString(R.string.added_in_next_version));
            messageDialog.show();
        } else if (item.getType() == 22011) {
            dialogBundle = new Bundle();
            dialogBundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_REPORT_HARD_WARE);

            Navigator.openInfoActivity(this, dialogBundle);
        } else if (item.getType() == 22012) {
            dialogBundle = new Bundle();
            dialogBundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_REPORT_SOFT_WARE);

            Navigator.openInfoActivity(this, dialogBundle);
        } else if (item.getType() == 22016) {
            bc = new Bundle();
            bc.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SUPPORT_SHOP_CONFIGURATION);

            Navigator.openChangePassActivity(this, bc);
        } else if (item.getType() == 22017) {
            // The stored shop password is reset at once, its changed flag cleared and its reset
            // flag set; the dialog that follows only reports the reset.
            AppPreferences.getInstance().setSecretValueOne("0000");
            AppPreferences.getInstance().setFirstTimeMerchantPass(true);
            AppPreferences.getInstance().setShopPassReset(true);
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.shop_pass_is_reset),
                    -1, getString(R.string.confirm), v -> dismissShopPassResetDialog(v), true);
            dialog.show();
        } else if (item.getType() == 32019) {
            // Merchant info needs an injected card, a configured switch and no pending reversal or
            // advice, checked in that order, before fetchShopInfo runs.
            if (!PosChecks.isActivated()) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.please_first_inject_ic_cart),
                        -1, getString(R.string.confirm), v -> dismissInjectCartDialog(v), true);
                dialog.show();
            } else if (!PosChecks.isSwitchConfigured()) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.please_config_swich_info),
                        -1, getString(R.string.confirm), v -> dismissSwitchConfigDialog(v), true);
                dialog.show();

            } else if (PersistenceFlags.hasPendingReversal() || PersistenceFlags.isAdviceNeeded() || !AppPreferences.getInstance().getPendingReversal().isEmpty()) {
                // The placeholder gets the advice label only when neither reversal source is
                // pending, so only a pending advice produces it. For example, hasPendingReversal
                // false, an empty stored reversal and isAdviceNeeded true give the advice label
                // followed by " /", while any pending reversal gives the reverse label.
                String msg = String.format(getString(R.string.app_have_transaction_not_get_configuration), ((!PersistenceFlags.hasPendingReversal() && AppPreferences.getInstance().getPendingReversal().isEmpty()) ? getString(R.string.advice) + " /" : getString(R.string.reverse) + " /"));
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, msg,
                        -1, getString(R.string.confirm), v -> dismissAdviceDialog(v), true);
                dialog.show();
            } else {
                fetchShopInfo();
            }
        } else if (item.getType() == 22020) {
            checkUpdate();
        } else if (item.getType() == 22021) {
            // A pending reversal, whether flagged or stored, is reported before a pending advice;
            // with neither, the change-switch screen opens.
            if (PersistenceFlags.hasPendingReversal() || !AppPreferences.getInstance().getPendingReversal().isEmpty()) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.have_transaction) + getString(R.string.reverse) + "\n" + getString(R.string.not_can_change_switch),
                        -1, getString(R.string.confirm), v -> dismissReverseWarningDialog(v), true);
                dialog.show();
            } else if (PersistenceFlags.isAdviceNeeded()) {
                checkDialogState();
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.have_transaction) + getString(R.string.advice) + "\n" + getString(R.string.not_can_change_switch),
                        -1, getString(R.string.confirm), v -> dismissChangeSwitchWarningDialog(v), true);
                dialog.show();
            } else {
                Navigator.openChangeSwitchActivity(this, null);
            }
        } else if (item.getType() == 32022) {
            bc = new Bundle();
            bc.putInt("CartType", 1);

            Navigator.openCartActivity(this, bc);
        } else if (item.getType() == 32023) {
            bc = new Bundle();
            bc.putInt("CartType", 2);
            Navigator.openCartActivity(this, bc);
        } else if (item.getType() == 22024) {
            // From API 23 the app needs the user's grant to write system settings, so without it
            // the dialog sends the user to the system page instead of opening device settings. In
            // shop mode, the device settings screen is told through "extra_from_shop" that it came
            // from the shop menu.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(getApplicationContext())) {
                dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.please_active_modify_system_Setting),
                        -1, getString(R.string.confirm), v -> requestWriteSettingsPermission(v), false);
                dialog.show();
            } else {
                Bundle b = new Bundle();
                if (settingType == 4001) {
                    b.putBoolean("extra_from_shop", true);
                }
                Navigator.openDeviceSettingActivity(this, b);
            }

        } else if (item.getType() == 22025) {
            Navigator.openTashimSettingActivity(this, null);
        } else if (item.getType() == 22028) {
            checkAppUpdateAvailability(this);
        } else if (item.getType() == 22027) {
            bc = new Bundle();
            bc.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, ACTIVITY_SETTING_SHOP_DAILY_REPORT);
            Navigator.openReportActivity(this, bc);
        } else if (item.getType() == 22030) {
            Navigator.openPrintVoiceSettingActivity(this, null);
        } else if (item.getType() == 22037) {
            Navigator.openServicesManagementActivity(this, null);
        }  else if (item.getType() == 22042) {
            Navigator.openShiftSettingActivity(this, null);
        } else if (item.getType() == 22031) {
            // The roll (22031) and set (22032) entries run their own network and configuration
            // guards before starting their tasks.
            sendRollRequest();
        } else if (item.getType() == 22032) {
            sendSetRequest();
        } else if (item.getType() == 22033) {
            bc = new Bundle();
            bc.putInt(KEY_TASHIM_TYPE, AccountSettingActivity.READ_ONLY_ACTIVITY);
            Navigator.openSelectTashimAccountActivity(this, bc);
        } else if (item.getType() == 22034) {
            bc = new Bundle();
            bc.putInt(KEY_SETTING_TYPE, ACTIVITY_SETTING_FUNC_TYPE);
            Navigator.openFunctionalSettingActivity(this,bc);
        }else if (item.getType() == 22035) {
            bc = new Bundle();
            bc.putInt(KEY_SETTING_TYPE, ACTIVITY_SETTING_TOPUP_CHARGE_OPERATOR_TYPE);
            Navigator.openFunctionalSettingActivity(this,bc);
        }else if (item.getType() == 22036) {
            Navigator.openLimitSettingActivity(this,null);
        } else if (item.getType() == 25010) {
            // Intentionally does nothing.
        }else if (item.getType() == 22038) {
            Navigator.openExtraSettingActivity(this,null);
        }else if (item.getType() == 22039) {
            Navigator.openSupportServicesActivity(this,null);
        }
    }

    /**
     * settingType and mToolbar must be set before initViews, because initToolbar reads both; the
     * menu itself is first built in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_setting);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        settingType = getIntent().getIntExtra(KEY_SETTING_TYPE, 4001);
        initViews();
    }

    /**
     * Every UI step is posted through runOnUiThread, so this callback can be invoked on any
     * thread. Dismissing the progress dialog is posted before the result dialog, which keeps that
     * order.
     */
    @Override
    public void onGetData(final Transaction transaction) {
        runOnUiThread(() -> dismissProgressDialog());
        if (transaction.getResponseCode().equalsIgnoreCase("00")) {
            runOnUiThread(this::showKeyReceiveSuccess);
        } else {
            runOnUiThread(() -> showLogonKeyError(transaction));
        }
    }

    @Override
    public void onGetError(Exception ex, String requestData) {
        runOnUiThread(this::showLogonKeyRequestError);
    }

    /**
     * Closes the tracked dialog so no dialog window stays attached to the destroyed activity.
     * Dialogs held elsewhere, such as the OTP dialog, are not covered.
     */
    @Override
    protected void onDestroy() {
        Logger.debug(this, "onDestroy");
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        Logger.debug(this, "onPause");
        super.onPause();
    }

    /**
     * Rebuilding here makes the list reflect switch type, device state and key state changed by
     * screens opened from this menu.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshMenuItems();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * ProgressDialogManager is a shared instance, so this closes whichever progress dialog it is
     * showing, including one shown by a listener class.
     */
    private static void dismissProgressDialog() {
        ProgressDialogManager.getInstance().dismiss();
    }

    private void dismissReceiveSuccessDialog(View view) {
        dialog.dismiss();
    }

    /**
     * This method and the B and C variants below show the same up-to-date message and differ only
     * in their dismiss helper; each is chosen by a different branch of checkAppUpdateAvailability.
     */
    private void showVersionUpdatedDialog() {
        dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.your_version_is_updated),
                -1, getString(R.string.confirm), v -> dismissUpToDateDialog(v), true);
        dialog.show();
    }

    private void dismissVersionUpdatedDialog(View view) {
        dialog.dismiss();
    }

    private void showVersionUpdatedDialogWithKeys() {
        dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.your_version_is_updated),
                -1, getString(R.string.confirm), v -> dismissVersionUpdatedDialog(v), true);
        dialog.show();
    }

    private void dismissVersionUpdatedDialogB(View view) {
        dialog.dismiss();
    }

    private void showVersionUpdatedDialogB() {
        dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.your_version_is_updated),
                -1, getString(R.string.confirm), v -> dismissVersionUpdatedDialogB(v), true);
        dialog.show();
    }

    private void dismissVersionUpdatedDialogC(View view) {
        dialog.dismiss();
    }

    private void showVersionUpdatedDialogC() {
        dialog = DialogFactory.createConfirmTextDialog(ShopSettingActivity.this, getString(R.string.your_version_is_updated),
                -1, getString(R.string.confirm), v -> dismissVersionUpdatedDialogC(v), true);
        dialog.show();

    }

    private void dismissNotConnectedUpdateDialog(View view) {
        dialog.dismiss();
    }

    private void dismissConfigRequiredDialog(View view) {
        dialog.dismiss();
    }

    private void dismissNoTmsConfigDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Decides from stored preferences alone, with no network call, whether to install, download or
     * report the app as current. A start or end time of -1, or a null download link, means no
     * update is scheduled. Inside the window, which is inclusive at both ends, an already
     * downloaded version that matches the TMS version, differs from the installed one and has
     * App.apk present starts UpdateAppActivity with type 6002. Otherwise, an installed version
     * that differs from the TMS version starts type 6001 and marks the update started, and
     * anything else shows the up-to-date dialog.
     */
    public void checkAppUpdateAvailability(final Context context) {
        long startTime = AppPreferences.getInstance().getAppDownloadBeginTime();
        long endTime = AppPreferences.getInstance().getAppDownloadEndTime();
        final String downloadLink = AppPreferences.getInstance().getAppDownloadLink();

        if (startTime == -1 || endTime == -1) {
            runOnUiThread(() ->
                    showVersionUpdatedDialog());
        } else if (downloadLink == null) {
            runOnUiThread(() -> showVersionUpdatedDialogWithKeys());
        } else {
            long currentTime = System.currentTimeMillis();
            Intent intent;
            // Example: start 1000, end 2000 and current 1500 pass this check. With downloaded 12,
            // installed 11 and TMS 12, the install branch is tried; if App.apk is missing, the
            // code falls through to the 6001 download because 11 differs from 12.
            if (currentTime >= AppPreferences.getInstance().getAppDownloadBeginTime() && currentTime <= AppPreferences.getInstance().getAppDownloadEndTime()) {
                if (AppPreferences.getInstance().getDownloadedAppVersion() != -1 && AppPreferences.getInstance().getDownloadedAppVersion() != AppUtils.getVersionCode() && AppPreferences.getInstance().getDownloadedAppVersion() == AppPreferences.getInstance().getTmsAppVersion()) {
                    // An update was already downloaded; install it if the package file is present.
                    if (AppFiles.exists(AmountLimits.appDirectory + "/App.apk")) {
                        intent = new Intent(Application.getAppContext(), UpdateAppActivity.class);
                        intent.putExtra("UPDATE_TYPE", UPDATE_TYPE_WITHOUT_DOWNLOAD);
                        intent.putExtra("UPDATE_IS_FORCED", false);
                        intent.putExtra("DOWNLOAD_LINK", downloadLink);
                        intent.putExtra("TMS_APP_VERSION", AppPreferences.getInstance().getTmsAppVersion());
                        // Only NEW_TASK is added here, so unlike the TMS reply paths this screen
                        // is neither finished nor cleared; the given context is used to start the
                        // update screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    }
                }
                if (AppUtils.getVersionCode() != AppPreferences.getInstance().getTmsAppVersion()) {
                    intent = new Intent(Application.getAppContext(), UpdateAppActivity.class);
                    intent.putExtra("UPDATE_TYPE", UPDATE_TYPE_WITH_DOWNLOAD);
                    intent.putExtra("UPDATE_IS_FORCED", false);
                    intent.putExtra("DOWNLOAD_LINK", downloadLink);
                    intent.putExtra("TMS_APP_VERSION", AppPreferences.getInstance().getTmsAppVersion());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppPreferences.getInstance().setUpdateStarted(true);
                    context.startActivity(intent);
                    return;
                } else {
                    runOnUiThread(() -> showVersionUpdatedDialogB());
                }

            } else {
                runOnUiThread(() -> showVersionUpdatedDialogC());
            }
        }
    }

    private void dismissNotConnectedSetDialog(View view) {
        dialog.dismiss();
    }

    private void dismissConfigRequiredSetDialog(View view) {
        dialog.dismiss();
    }

    private void dismissConfigRequiredRollDialog(View view) {
        dialog.dismiss();
    }

    private void dismissNotConnectedRollDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Shown on the UI thread by requestMasterKey; KeyReceiveListener dismisses it when the first
     * reply arrives.
     */
    private void showKeyStateProgress() {
        ProgressDialogManager.getInstance().show(this, getString(R.string.in_get_key_state), false);
    }

    /**
     * Renders items and chooses a holder from each item's type, which getItemViewType returns
     * unchanged. The ranges are exclusive: types above 10000 and below 20000 get a one-line
     * holder, types strictly between 20000 and 30000 an image holder, and types strictly between
     * 30000 and 40000 a count-image holder, so 22002 gets SettingImageHolder and 32008 gets
     * SettingCountImageHolder. Types 20, 10 and 30 give label, line and toggle holders, and
     * anything else, including exactly 20000, falls back to a one-line holder. Holders built with
     * this activity as listener report taps to onResult, while the label and toggle holders
     * receive null instead.
     */
    public class SettingAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType > 10000 && viewType < 20000) {
                return new SettingOneLineHolder(ShopSettingActivity.this, parent, ShopSettingActivity.this, listType);
            } else if (viewType > 20000 && viewType < 30000) {
                return new SettingImageHolder(ShopSettingActivity.this, parent, ShopSettingActivity.this, listType);
            } else if(viewType > 30000 && viewType < 40000){
                return new SettingCountImageHolder(ShopSettingActivity.this, parent, ShopSettingActivity.this, listType);

            } else if (viewType == 20) {
                return new LabelViewHolder(ShopSettingActivity.this, parent, null, listType);
            } else if (viewType == 10) {
                return new LineViewHolder(ShopSettingActivity.this, parent);
            } else if (viewType == 30) {
                return new SettingToggleHolder(ShopSettingActivity.this, parent, null, viewType);
            }
            return new SettingOneLineHolder(ShopSettingActivity.this, parent, ShopSettingActivity.this, listType);
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.setModel(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
