/*
 * Stores the configuration reply. A "00" reply first resets the tashim settings and removes the
 * stored accounts for the current switch type, then saves the merchant and terminal ids. It then
 * parses the switch-specific payload, after which saveConfiguration refreshes the screen. Other
 * codes and transport errors show a dialog. Callbacks run off the main thread and post UI work
 * with runOnUiThread.
 */
package ir.co.meldavo.pos.view.cart;

import android.view.View;

import callback.TransactionCallback;

import app.bankcard.CardUtils;
import app.bankcard.ItemList;
import app.bankcard.LineItem;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;

import app.billing.PosChecks;

import dialog.DialogFactory;

import app.prefs.AppPreferences;

import app.print.ReceiptPrinter;

import app.ui.ProgressDialogManager;

import sheba.AccountRepository;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;

import ui.format.FormatUtils;

import logging.Logger;

class ConfigCallback implements TransactionCallback {
    final ConfigTask configTask;

    ConfigCallback(ConfigTask configTask) {
        this.configTask = configTask;
    }

    @Override
    public void onGetData(final Transaction transaction) {
        Logger.logEvent(this, "GET Configuration OnGetData");
        if (transaction.getResponseCode().equalsIgnoreCase("00")) {
            // The reset comes before parsing, so a reply without a usable account list leaves
            // tashim disabled and no old accounts behind.
            AppPreferences.getInstance().setTashimEnabled(false);
            AccountRepository.removeForOwner(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
            AppPreferences.getInstance().setDestinationTashimEnabled(false);
            AppPreferences.getInstance().setMerchantId(transaction.getMerchantId());
            AppPreferences.getInstance().setTerminalId(transaction.getTerminalId());
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                String message = transaction.getConfigPayload();
                try {
                    // A parse failure shows the error dialog and returns before saveConfiguration,
                    // but the ids saved above stay stored.
                    PosChecks.parseServerMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    configTask.cartActivity.checkDialogState();
                    configTask.cartActivity.runOnUiThread(() -> showParseError(transaction));
                    return;
                }
            } else if (AppPreferences.getInstance().getSwitchType() == 1) {
                String message = transaction.getField48();
                // Switch type 1 reads the merchant details from the TLV data in field 48.
                MerchantData data = SipaMessageBuilder.parseTlvFields(message);
                // The regex "\\\\" matches one backslash, so the store name keeps only the text
                // before the first one: "Nova\Branch" becomes "Nova".
                AppPreferences.getInstance().setStoryName(data.storyName.split("\\\\")[0]);
                AppPreferences.getInstance().setMerchantAddress(data.merchantAddress);
                AppPreferences.getInstance().setPostalCode(data.postalCode);
                AppPreferences.getInstance().setStoryPhone(data.storyPhone);
                Logger.logEvent(this, "field48 is : " + message);
                // Without field 59 the reset above stands, so tashim stays disabled.
                if (transaction.getField59() != null) {
                    Logger.logEvent(this, "field59 is : " + transaction.getField59());
                    ItemList itemList = SipaMessageBuilder.parseShebaList(transaction.getField59());
                    // More than one entry enables tashim and stores every account; one entry or
                    // none repeats the reset.
                    if (itemList.getItems().size() > 1) {
                        AppPreferences.getInstance().setTashimEnabled(true);
                        for (LineItem item : itemList.getItems()) {
                            AccountRepository.insertFull(configTask.cartActivity, item.getCaption(), item.getSheba(), item.getIndex(), item.getOwnerName(), item.getBankName(), "1");
                        }
                    } else {
                        AppPreferences.getInstance().setTashimEnabled(false);
                        AccountRepository.removeForOwner(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
                        AppPreferences.getInstance().setDestinationTashimEnabled(false);
                    }
                }
            }
            // saveConfiguration runs on the UI thread because it updates the header views.
            configTask.cartActivity.runOnUiThread(this::saveConfiguration);
        } else {
            // A code other than "00" closes the progress dialog and shows the code together with
            // its CardUtils message.
            ProgressDialogManager.getInstance().dismiss();
            configTask.cartActivity.checkDialogState();
            configTask.cartActivity.runOnUiThread(() -> showServerError(transaction));
        }
    }

    private void showParseError(Transaction transaction) {
        configTask.cartActivity.dialog = DialogFactory.createConfirmTextDialog(configTask.cartActivity,
                configTask.cartActivity.getString(R.string.configuration_error_go_setting) +
                        "\n" +
                        CardUtils.getResponseMessage(transaction.getResponseCode()) +
                        "\n" +
                        configTask.cartActivity.getString(R.string.error_code) +
                        transaction.getResponseCode(),
                -1,
                configTask.cartActivity.getString(R.string.confirm),
                new ConfigDismissClickListener(this),
                true);
        configTask.cartActivity.dialog.show();
    }

    private void saveConfiguration() {
        ProgressDialogManager.getInstance().dismiss();
        // The configuration receipt prints only in print state 0; the header then shows the new
        // store name and the terminal id in Persian digits.
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printConfiguration();
        }
        if (AppPreferences.getInstance().getStoryName(-1) != null) {
            configTask.cartActivity.merchantNameView.setText(AppPreferences.getInstance().getStoryName(-1));
        }
        if (AppPreferences.getInstance().getTerminalId(-1) != null) {
            configTask.cartActivity.merchantNoView.setText(FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)));
        }
    }

    private void showServerError(Transaction transaction) {
        configTask.cartActivity.dialog = DialogFactory.createConfirmTextDialog(configTask.cartActivity,
                configTask.cartActivity.getString(R.string.configuration_error_go_setting) +
                        "\n" +
                        CardUtils.getResponseMessage(transaction.getResponseCode()) +
                        "\n" +
                        configTask.cartActivity.getString(R.string.error_code) +
                        transaction.getResponseCode(),
                -1,
                configTask.cartActivity.getString(R.string.confirm),
                this::dismissServerError,
                true);
        configTask.cartActivity.dialog.show();
    }

    private void dismissServerError(View v) {
        configTask.cartActivity.dialog.dismiss();
    }

    @Override
    public void onGetError(final Exception e, final String str) {
        // A transport error shows only the generic configuration message, without a code.
        Logger.logMessage(this, " Configuration  error " + e.getMessage() + "  " + str);
        configTask.cartActivity.checkDialogState();
        ProgressDialogManager.getInstance().dismiss();
        configTask.cartActivity.runOnUiThread(this::showGenericError);
    }

    private void showGenericError() {
        configTask.cartActivity.dialog = DialogFactory.createConfirmTextDialog(configTask.cartActivity,
                configTask.cartActivity.getString(R.string.configuration_error_go_setting),
                -1,
                configTask.cartActivity.getString(R.string.confirm),
                this::dismissGenericError,
                true);
        configTask.cartActivity.dialog.show();
    }

    private void dismissGenericError(View v) {
        configTask.cartActivity.dialog.dismiss();
    }
}
