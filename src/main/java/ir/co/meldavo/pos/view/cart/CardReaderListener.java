/*
 * Turns CardReader events into actions on IAPCartActivity, reading and writing its package-private
 * fields track2, dialog, cardReader and transactionType. A successful read checks the track2
 * length, device setup and network. It then starts any pending advice, receipt print, reversal
 * print and reversal, and finally either resends a stored inquiry reversal or opens the purchase
 * or bill screen for the request's type. Read and network errors stop the reader, show a dialog on
 * the UI thread and start the reader again.
 */
package ir.co.meldavo.pos.view.cart;

import android.content.Intent;
import android.view.View;

import network.NetworkUtils;

import app.billing.PosChecks;
import dialog.DialogFactory;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.IAPActivity;
import ir.co.meldavo.pos.view.qabz.IAQActivity;

import logging.Logger;

class CardReaderListener implements cardreader.CardReaderListener {
    /**
     * The cart activity.
     */
    final IAPCartActivity cartActivity;

    /**
     * Instantiates a new card reader listener.
     *
     * @param cardActivity the cart activity
     */
    CardReaderListener(IAPCartActivity cardActivity) {
        this.cartActivity = cardActivity;
    }

    private void dismissOnClick(View view) {
        cartActivity.dialog.dismiss();
    }

    /**
     * A track2 that is already set is kept; the reported value is used only when none was stored.
     * The progress dialog and ReversalTask are then started on the UI thread.
     */
    @Override
    public void onNeedReversal(String s) {
        Logger.info("IAPCartActivity", "onNeedReversal " + (cartActivity.track2 == null ? null : "***"));

        if (cartActivity.track2 == null) {
            cartActivity.track2 = s;
        }
        cartActivity.runOnUiThread(() -> startReversal());

    }

    @Override
    public void onNeedTransactionPrint() {
        Logger.info("IAPCartActivity", "onNeedTransactionPrint ");
    }

    /**
     * The reader is stopped before the error dialog is shown, and showReadError starts it again so
     * the card can be swiped once more.
     */
    @Override
    public void onErrorProblemReaderCardData() {
        Logger.info("IAPCartActivity", "onErrorProblemReaderCardData ");
        cartActivity.cardReader.stop();
        cartActivity.runOnUiThread(() -> showReadError());
    }

    /**
     * Like onNeedReversal, this fills track2 only when it is empty, then prints the reversal
     * receipt directly on the calling thread.
     */
    @Override
    public void onNeedReversalPrint(String s) {
        Logger.info("IAPCartActivity", "onNeedReversalPrint " + (cartActivity.track2 == null ? null : "***"));
        if (cartActivity.track2 == null) {
            cartActivity.track2 = s;
        }
        cartActivity.printReversal();
    }

    /**
     * Stops the reader; showNotConnected shows the message and restarts it.
     */
    @Override
    public void onErrorNoInternet() {
        Logger.info("IAPCartActivity", "onErrorNoInternet ");
        cartActivity.cardReader.stop();
        cartActivity.runOnUiThread(() -> showNotConnected());
    }

    /**
     * Unlike the other error events, this one leaves the reader running.
     */
    @Override
    public void onErrorDeviceIsDeActive() {
        Logger.info("IAPCartActivity", "onErrorDeviceIsDeActive ");
        cartActivity.runOnUiThread(() -> showDeviceNotConfigured());
    }


    /**
     * Any open dialog is dismissed first, so a swipe clears a message left from an earlier event.
     */
    @Override
    public void onCardRead(String track2) {

        if (track2 != null) {

            Logger.debug(cartActivity, "card reader data" + track2.length());
        }
        if (cartActivity.dialog != null) {
            cartActivity.dialog.dismiss();
        }


        cartActivity.track2 = track2;
        Logger.info("Track2=>", "track2ByteArray=" + (cartActivity.track2 == null ? null : "***"));
        Logger.info("Track2=>", cartActivity.track2 == null ? null : "***");
        // Card data shorter than 33 characters counts as a failed read; for example a 20-character
        // track2 shows the read-error dialog and ends the handling of this swipe.
        if (cartActivity.track2 == null || cartActivity.track2.length() < 33) {
            cartActivity.dialog = DialogFactory.createConfirmTextDialog(cartActivity,
                    cartActivity.getString(R.string.error_in_read_cart),
                    -1,
                    cartActivity.getString(R.string.confirm),
                    view -> dismissTimeoutOnClick(view),
                    true);
            cartActivity.dialog.show();

            cartActivity.resetCardReader();
            return;
        }

        cartActivity.playBeep();


        // A device that is not set up for charging stops the flow here, with a dismissible dialog.
        if (!PosChecks.isReadyForCharge()) {
            cartActivity.dialog = DialogFactory.createIconConfirmDialog(cartActivity,
                    cartActivity.getString(R.string.device_not_configured),
                    -1,
                    view -> dismissDeviceOnClick(view),
                    true);
            cartActivity.dialog.show();
            cartActivity.resetCardReader();
            return;
        }


        // Without a network connection, a no-internet dialog is shown and nothing is sent.
        if (!NetworkUtils.isConnected(Application.getAppContext())) {
            if (cartActivity.dialog != null && cartActivity.dialog.isShowing())
                cartActivity.dialog.dismiss();
            cartActivity.dialog = DialogFactory.createMessageWithIconDialog(cartActivity,
                    cartActivity.getString(R.string.not_connected_message),
                    R.drawable.ic_no_internet_connection);
            cartActivity.dialog.show();
            cartActivity.resetCardReader();
            return;
        }
        // The advice, print and reversal steps below run asynchronously. When advice or reversal
        // was started, its callback does the routing, so this method stops before it.
        boolean pending = PersistenceFlags.isAdviceNeeded() || PersistenceFlags.isReversalNeeded();
        if (PersistenceFlags.isAdviceNeeded()) {
            Logger.log(cartActivity, "mag reader do advice",
                    "IAPCartActivity");
            cartActivity.sendAdvice();
        }
        if (PersistenceFlags.isTransactionPrintNeeded()) {
            Logger.log(cartActivity, "mag reader do print transaction with advice",
                    "IAPCartActivity");
            cartActivity.printTransaction();
        }

        Logger.info(this, "need Reversal : " + PersistenceFlags.isReversalNeeded() + " and need advice : " + PersistenceFlags.isAdviceNeeded());

        if (PersistenceFlags.isReversalPrintNeeded()) {
            Logger.log(cartActivity, "mag reader do print reversal",
                    "IAPCartActivity");
            cartActivity.printReversal();
        }

        // The progress dialog is shown before ReversalReaderTask is started; reversalCallback
        // dismisses it when the reply arrives.
        if (PersistenceFlags.isReversalNeeded()) {
            Logger.log(cartActivity, "mag reader do reversal",
                    "IAPCartActivity");
            ProgressDialogManager.
                    getInstance().
                    show(cartActivity, cartActivity.getString(R.string.reversal_transaction_message), false);
            // Prepare the reversal message and send it
            new ReversalReaderTask(this).execute();
        }
        if (pending)
            return;

        // When a stored inquiry reversal exists, only that is sent in this call: no child activity
        // is started and the swipe timeout stays active.
        if (!AppPreferences.getInstance().getInquiryReverse().isEmpty()) {
            cartActivity.resumePendingTransaction();
        } else {
            Intent cartIntent = null;
            // Types 0 and 4 open IAPActivity with request code 2002 and type 1 opens IAQActivity
            // with 2003, each with the track2 and the original Data extra.
            if (Integer.parseInt(cartActivity.transactionType) == 0 || Integer.parseInt(cartActivity.transactionType) == 4) {
                cartIntent = new Intent(cartActivity, IAPActivity.class);
                cartIntent.putExtra(TypeFaceActivity.KEY_TRACK2, cartActivity.track2);
                cartIntent.putExtra("Data", cartActivity.getIntent().getStringExtra("Data"));
                cartActivity.startActivityForResult(cartIntent, 2002);
            } else if (Integer.parseInt(cartActivity.transactionType) == 1) {
                cartIntent = new Intent(cartActivity, IAQActivity.class);
                cartIntent.putExtra(TypeFaceActivity.KEY_TRACK2, cartActivity.track2);
                cartIntent.putExtra("Data", cartActivity.getIntent().getStringExtra("Data"));
                cartIntent.putExtra(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.QABZ_IAP);
                cartActivity.startActivityForResult(cartIntent, 2003);
            }
            // The timeout is cancelled once the child activity has been requested, so the swipe
            // deadline no longer applies.
            cartActivity.removeTimeout();
        }
    }

    private void dismissDeviceOnClick(View view) {
        cartActivity.dialog.dismiss();
    }

    private void dismissNotConnectedOnClick(View view) {
        cartActivity.dialog.dismiss();
    }

    private void dismissReadErrorOnClick(View view) {
        cartActivity.dialog.dismiss();
    }

    private void dismissTimeoutOnClick(View view) {
        cartActivity.dialog.dismiss();
    }

    /**
     * Each show method first closes the current dialog through checkDialogState, because the
     * shared field is about to be overwritten.
     */
    private void showDeviceNotConfigured() {
        cartActivity.checkDialogState();
        cartActivity.dialog = DialogFactory.createIconConfirmDialog
                (cartActivity,
                        cartActivity.getString(R.string.device_not_configured),
                        -1,
                        view -> dismissOnClick(view),
                        true);
        cartActivity.dialog.show();
    }

    private void showNotConnected() {
        cartActivity.checkDialogState();
        cartActivity.dialog = DialogFactory.createConfirmTextDialog(cartActivity,
                cartActivity.getString(R.string.not_connected_message),
                -1,
                cartActivity.getString(R.string.confirm),
                view -> dismissNotConnectedOnClick(view),
                true);
        cartActivity.dialog.show();
        // The reader was stopped by onErrorNoInternet; starting it here lets the next swipe be
        // read.
        cartActivity.cardReader.start();
    }

    private void showReadError() {
        cartActivity.checkDialogState();
        cartActivity.dialog = DialogFactory.createConfirmTextDialog(cartActivity,
                cartActivity.getString(R.string.error_in_read_cart),
                -1,
                cartActivity.getString(R.string.confirm),
                view -> dismissReadErrorOnClick(view),
                true);
        cartActivity.dialog.show();
        // The reader was stopped by onErrorProblemReaderCardData and is started again for another
        // swipe.
        cartActivity.cardReader.start();
    }

    /**
     * Runs on the UI thread because it shows the progress dialog; the reversal itself is sent from
     * ReversalReaderTask's background thread.
     */
    private void startReversal() {
        ProgressDialogManager.getInstance().
                show(cartActivity,
                        cartActivity.getString(R.string.reversal_transaction_message),
                        false);
        new ReversalReaderTask(this).execute();
    }
}
