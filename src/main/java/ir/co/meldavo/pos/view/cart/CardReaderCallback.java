/*
 * Turns CardReader events into CartActivity actions, reading and writing the activity's
 * package-visible track2 and shared dialog fields. Each event first wakes the screen, and dialogs
 * are shown through runOnUiThread because events can arrive off the main thread. A swipe leaves
 * the cart screen for a payment screen, while advice, reversal and print events reuse the
 * activity's pending-work methods.
 */
package ir.co.meldavo.pos.view.cart;

import android.content.Intent;
import android.view.View;

import network.NetworkUtils;

import cardreader.CardReaderListener;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kharid.FixedAmountActivity;
import ir.co.meldavo.pos.view.mainmenu.MainMenuActivity;

import dialog.DialogFactory;

import app.prefs.AppPreferences;

import app.ui.ProgressDialogManager;

import logging.Logger;

class CardReaderCallback implements CardReaderListener {
    final CartActivity cartActivity;

    CardReaderCallback(CartActivity cartActivity) {
        this.cartActivity = cartActivity;
    }

    @Override
    public void onNeedAdvice(String str) {
        cartActivity.acquireWakeLock();
        Logger.logTagged(cartActivity, "mag reader do advice", "CartActivity");
        // An existing track is kept; the reader's string fills it only when none is stored.
        if (this.cartActivity.track2 == null) {
            this.cartActivity.track2 = str;
        }
        this.cartActivity.sendAdvice();
    }

    @Override
    public void onNeedReversal(String str) {
        cartActivity.acquireWakeLock();
        Logger.logTagged(cartActivity, "mag reader do reversal", "CartActivity");
        if (this.cartActivity.track2 == null) {
            this.cartActivity.track2 = str;
        }
        // The progress dialog needs the UI thread; ReversalTask then sends the reversal, and the
        // activity's reversalListener gets the result.
        this.cartActivity.runOnUiThread(this::startReversal);
        this.cartActivity.logReaderEvent();
    }

    private void startReversal() {
        ProgressDialogManager.getInstance().show(this.cartActivity, this.cartActivity.getString(R.string.reversal_transaction_message), false);
        new ReversalTask(this).execute();
    }

    @Override
    public void onNeedReversalPrint(String str) {
        cartActivity.acquireWakeLock();
        Logger.logTagged(cartActivity, "mag reader do print reversal", "CartActivity");
        if (this.cartActivity.track2 == null) {
            this.cartActivity.track2 = str;
        }
        this.cartActivity.printReversalReceipt();
    }

    @Override
    public void onNeedTransactionPrint() {
        cartActivity.acquireWakeLock();
        Logger.logTagged(cartActivity, "mag reader do print transaction with advice", "CartActivity");
        this.cartActivity.printAdviceTransaction();
    }

    @Override
    public void onErrorNoInternet() {
        this.cartActivity.acquireWakeLock();
        // The network is checked again here, so the dialog appears only when the device is really
        // offline.
        if (!NetworkUtils.isNetworkAvailable(Application.getAppContext())) {
            this.cartActivity.checkDialogState();
            this.cartActivity.runOnUiThread(this::showNoInternet);
        }
    }

    private void showNoInternet() {
        if (this.cartActivity.dialog != null && this.cartActivity.dialog.isShowing()) {
            this.cartActivity.dialog.dismiss();
        }
        this.cartActivity.dialog = DialogFactory.createMessageWithIconDialog(this.cartActivity, this.cartActivity.getString(R.string.not_connected_message), R.drawable.ic_no_internet_connection);
        this.cartActivity.dialog.show();
        this.cartActivity.logReaderEvent();
    }

    @Override
    public void onErrorDeviceIsDeActive() {
        cartActivity.acquireWakeLock();
        this.cartActivity.runOnUiThread(this::showDeviceNotConfigured);
    }

    private void showDeviceNotConfigured() {
        this.cartActivity.checkDialogState();
        this.cartActivity.dialog = DialogFactory.createIconConfirmDialog(this.cartActivity, this.cartActivity.getString(R.string.device_not_configured),
                -1,
                this::dismissClick,
                true);
        this.cartActivity.dialog.show();
        this.cartActivity.logReaderEvent();
    }

    @Override
    public void onCardRead(String str) {
        // Swipes are ignored completely while the key update dialog is showing.
        if (this.cartActivity.keyLoader == null || !this.cartActivity.keyLoader.isUpdateDialogShowing()) {
            cartActivity.acquireWakeLock();
            if (this.cartActivity.dialog != null) {
                this.cartActivity.dialog.dismiss();
            }
            // A stored inquiry reversal takes this swipe: the reversal is sent, and the track is
            // neither stored nor used.
            if (!AppPreferences.getInstance().getInquiryReverse().isEmpty()) {
                this.cartActivity.sendPendingReversal();
                return;
            }
            this.cartActivity.track2 = str;
            this.cartActivity.playBeep();
            Intent intent;
            if (this.cartActivity.hasFixedAmount()) {
                intent = new Intent(this.cartActivity, FixedAmountActivity.class);
            } else {
                intent = new Intent(this.cartActivity, MainMenuActivity.class);
            }
            intent.putExtra(TypeFaceActivity.KEY_TRACK2, this.cartActivity.track2);
            this.cartActivity.startActivity(intent);
            // The static reader is stopped and the cart screen finished, so only the new payment
            // screen handles the card.
            CartActivity.cardReader.stop();
            this.cartActivity.finish();
            Logger.logMessage(this, "###### StartActivity End : " + System.currentTimeMillis());
            return;
        }
    }

    @Override
    public void onErrorProblemReaderCardData() {
        cartActivity.acquireWakeLock();
        // A finishing or destroyed activity ignores the error, since no dialog can be shown on it.
        if (!cartActivity.isFinishing() && !cartActivity.isDestroyed()) {
            CartActivity.cardReader.stop();
            cartActivity.checkDialogState();
            this.cartActivity.runOnUiThread(this::showReadError);
        }

    }

    private void showReadError() {
        this.cartActivity.dialog = DialogFactory.createConfirmTextDialog(this.cartActivity,
                this.cartActivity.getString(R.string.error_in_read_cart),
                -1,
                this.cartActivity.getString(R.string.confirm),
                this::dismissReadError,
                true);
        this.cartActivity.dialog.show();
        // The reader restarts right after the error dialog appears, so the next swipe is read
        // while the dialog is still open.
        CartActivity.cardReader.start();
        this.cartActivity.logReaderEvent();
    }

    private void dismissReadError(View v) {
        this.cartActivity.dialog.dismiss();
    }

    private void dismissClick(View v) {
        this.cartActivity.dialog.dismiss();
    }
}
