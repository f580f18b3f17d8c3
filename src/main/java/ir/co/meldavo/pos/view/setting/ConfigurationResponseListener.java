/*
 * Applies the merchant configuration reply that ConfigurationRequestTask requests. With code "00",
 * it clears the account split state, stores the group id and terminal info, and parses merchant
 * data in a way chosen by the switch type. It then posts the success dialog, which rebuilds the
 * menu and may print a configuration receipt. Parsing and preference writes run on the callback's
 * thread; only the dialogs and the menu refresh go through runOnUiThread. Other codes show a
 * configuration error with the code, and a transport failure hides the progress dialog and shows
 * the same error without one.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.View;

import app.bankcard.CardUtils;
import app.bankcard.Transaction;
import app.bankcard.MerchantData;
import app.bankcard.ItemList;
import app.bankcard.LineItem;
import app.bankcard.SipaMessageBuilder;

import app.billing.PosChecks;

import dialog.DialogFactory;

import sheba.AccountRepository;

import app.print.ReceiptPrinter;

import app.prefs.AppPreferences;

import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;

import logging.Logger;

import callback.TransactionCallback;

class ConfigurationResponseListener implements TransactionCallback {

    final ConfigurationRequestTask task;

    ConfigurationResponseListener(ConfigurationRequestTask task1) {
        task = task1;
    }

    private static void hideProgress() {
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Used only when saveMerchantInfo throws for switch type 0; its message is built the same way
     * as the response error's.
     */
    private void showParseError(Transaction transaction) {
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.configuration_error) +
                        "\n" + CardUtils.getResponseMessage(transaction.getResponseCode()) + "\n" + task.activity.getString(R.string.error_code) + transaction.getResponseCode(),
                -1,
                task.activity.getString(R.string.confirm),
                new ConfigurationErrorDismissListener(this),
                true);
        task.activity.dialog.show();
    }

    /**
     * The menu is rebuilt before the dialog so that entries depending on merchant info reflect the
     * new data; the receipt prints only when ReceiptPrinter reports print state 0.
     */
    private void showSuccessDialog() {
        task.activity.refreshMenuItems();
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.get_information_successfull),
                R.drawable.ic_sucsses,
                task.activity.getString(R.string.ok_btn),
                v -> dismissSuccessDialog(v),
                true);
        task.activity.dialog.show();
        if (ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printConfiguration();
        }

    }

    private void dismissSuccessDialog(View view) {
        task.activity.dialog.dismiss();
    }

    private void showResponseError(Transaction transaction) {
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.configuration_error) +
                        "\n" + CardUtils.getResponseMessage(transaction.getResponseCode()) + "\n" + task.activity.getString(R.string.error_code) + transaction.getResponseCode(),
                -1,
                task.activity.getString(R.string.confirm),
                v -> dismissResponseError(v),
                true);
        task.activity.dialog.show();
    }

    private void dismissResponseError(View view) {
        task.activity.dialog.dismiss();
    }

    private void showRequestError() {
        ProgressDialogManager.getInstance().dismiss();
        task.activity.dialog = DialogFactory.createConfirmTextDialog(task.activity,
                task.activity.getString(R.string.configuration_error),
                -1,
                task.activity.getString(R.string.confirm),
                v -> dismissRequestError(v),
                true);
        task.activity.dialog.show();
    }

    private void dismissRequestError(View view) {
        task.activity.dialog.dismiss();
    }

    @Override
    public void onGetData(final Transaction transaction) {
        Logger.debug(this, "GET Configuration OnGetData");
        task.activity.runOnUiThread(ConfigurationResponseListener::hideProgress);
        if (transaction.getResponseCode().equalsIgnoreCase("00")) {
            // The multi-account flag, the stored accounts for this switch type, the selection flag
            // and the selected account are reset before parsing, so a split from an earlier
            // configuration never survives. These resets stay applied even if parsing then fails.
            AppPreferences.getInstance().setMultiAccount(false);
            AccountRepository.removeForOwner(Application.getAppContext(),AppPreferences.getInstance().getSwitchType());
            AppPreferences.getInstance().setDestinationTashimEnabled(false);
            AppPreferences.getInstance().setSelectedAccount("");
            AppPreferences.getInstance().setMerchantId(transaction.getGroupId());
            AppPreferences.getInstance().setTerminalId(transaction.getTerminalInfo());
            // For switch type 0, the additional data goes to PosChecks.parseServerMessage. Any
            // exception shows the parse error and returns, so neither the success dialog nor the
            // receipt follows.
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                String responseF48 = transaction.getAdditionalData();
                try {
                    PosChecks.parseServerMessage(responseF48);
                } catch (Exception e) {
                    e.printStackTrace();
                    task.activity.runOnUiThread(() -> showParseError(transaction));
                    return;
                }

            } else if (AppPreferences.getInstance().getSwitchType() == 1) {
                String field48 = transaction.getField48();

                // For switch type 1, field 48 is parsed as TLV data into the acceptor id, merchant
                // name, address and code.
                MerchantData merchantData = SipaMessageBuilder.parseTlvFields(field48);
                // The pattern matches one literal backslash, and only the first part is kept:
                // "123\456" stores "123", and an id with no backslash is stored whole.
                String [] acceptorIds=merchantData.storyName.split("\\\\");
                AppPreferences.getInstance().setStoryName(acceptorIds[0]);
                AppPreferences.getInstance().setPostalCode(merchantData.postalCode);
                AppPreferences.getInstance().setMerchantAddress(merchantData.merchantAddress);
                AppPreferences.getInstance().setStoryPhone(merchantData.storyPhone);
                Logger.debug(this,"field48 is : "+field48);
                 // Account split data is read only when field 59 is present; without it, the
                 // earlier reset leaves a single account.
                 if(transaction.getField59() !=null) {
                     Logger.debug(this, "field59 is : " + transaction.getField59());
                     ItemList itemList = SipaMessageBuilder.parseShebaList(transaction.getField59());
                     // More than one entry, say three, sets multi-account and inserts every row
                     // with "1" as the last argument. One or zero entries clear the flag, the
                     // stored accounts for this switch type and the selection again.
                     if(itemList.getItems().size()>1){
                         AppPreferences.getInstance().setMultiAccount(true);
                         for (LineItem item : itemList.getItems()){
                             AccountRepository.insertFull(task.activity, item.getCaption(), item.getSheba(), item.getIndex(), item.getOwnerName(), item.getBankName(),"1");

                         }
                     }else{
                         AppPreferences.getInstance().setMultiAccount(false);
                         AccountRepository.removeForOwner(Application.getAppContext(),AppPreferences.getInstance().getSwitchType());
                         AppPreferences.getInstance().setDestinationTashimEnabled(false);

                     }
                 }

            }
            // Other switch types skip merchant parsing and get only the common resets and stored
            // ids before this success dialog.
            task.activity.runOnUiThread(ConfigurationResponseListener.this::showSuccessDialog);
        } else {
            task.activity.runOnUiThread(() -> showResponseError(transaction));
        }


    }

    @Override
    public void onGetError(Exception ex, String requestData) {
        Logger.error(this, " Configuration  error " + ex.getMessage() + "  " + requestData);
        task.activity.runOnUiThread(() -> showRequestError());
    }

}
