/*
 * Starts PIN entry for a card through PinDialog and turns the status byte it writes into a
 * callback, an error dialog or back navigation. showPinDialog creates the result array and the
 * dialog, which appears on construction, and starts the flow. When the dialog is dismissed,
 * onPinResult reads result[0]. The second constructor instead keeps its PinDialog for getPinBlock.
 */
package app.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import app.bankcard.FormatUtils;
import dialog.DialogFactory;
import callbacks.PinCallback;
import device.info.DeviceModel;
import device.info.DeviceUtil;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import logging.Logger;
import sound.SoundPlayer;
import navigation.Navigator;

public class PinController {
    private Activity activity;
    private String pan;
    private Dialog dialog;
    private PinDialog pinDialog;
    private PinPad pad;

    public PinController(Activity activity) {
        pad = new PinPad();
        this.activity = activity;
    }

    /**
     * Bundle pinType 1 selects PinDialog's online flow. The dialog is shown immediately and writes
     * into the caller's result array.
     */
    public PinController(Activity activity, String cardNumber, boolean b,
            int pinKeyIndex, byte[] result,
            DialogInterface.OnDismissListener onDismissListener) {
        Bundle data = new Bundle();
        data.putInt("pinType", 1);
        data.putBoolean("pinEncrypt", false);
        // Keeps only the text before the first "=".
        data.putString("pinCard", cardNumber.split("=")[0]);
        data.putBoolean("pinBypass", false);
        this.activity = activity;
        pinDialog = new PinDialog(activity, false, data, 1, result, onDismissListener);

    }

    private void dismissDialog() {
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
    }

    private void showPinDialog(Activity activity, String cardNumber, PinCallback callback,
            String key) {

        Bundle data = new Bundle();
        data.putInt("pinType", 1);
        data.putBoolean("pinEncrypt", false);
        data.putString("pinCard", cardNumber.split("=")[0]);
        data.putBoolean("pinBypass", false);

        // Holds a status byte plus up to 8 block bytes. The initial 3 is a status no handler
        // writes, so it remains if the dialog closes without an outcome, and onPinResult then
        // navigates back.
        byte[] result = new byte[9];
        result[0] = 3;

        Logger.log(activity, "dialog res is: " + new PinDialog(activity, false, data, 1, result,
                dialog -> onPinResult(result, activity, callback, dialog)).showPin(key,
                activity));

        SoundPlayer.play(Application.getAppContext(), R.raw.s_pass);
    }

    private void onErrorConfirmed(Activity activity, View view) {
        dialog.dismiss();
        Navigator.navigateBack(activity);
    }

    private void onPinResult(byte[] result,
            Activity activity, PinCallback callback,
            DialogInterface dialog) {
        // Status 1: the handler has already dealt with the cancellation, so no callback is made.
        if (result[0] == 1)
            return;

        if (result[0] == 0) {
            // Bytes from index 1 onward, as hex.
            pan = FormatUtils.bytesToHex(result, 1, result.length);
            for (int j = 0; j < 4; j++) {
            }
        } else {

            byte status = result[0];
            dismissDialog();
            if (status == 2) {
                // Confirming dismisses this dialog and navigates back.
                this.dialog = DialogFactory.createConfirmTextDialog(activity,
                        activity.getString(R.string.error_in_get_pin),
                        -1, activity.getString(R.string.confirm),
                        view -> onErrorConfirmed(activity, view), true);

                this.dialog.show();

            } else {
                Navigator.navigateBack(activity);
            }
        }

        // Only status 0 delivers the PIN block to the callback.
        if (result[0] == 0)
            callback.onResult(pan);
    }

    public void initPad() {
        pad.initPad();
    }

    public void closePad() {
        pad.closePad();
    }

    public void requestPin(String cardNumber,
            PinCallback callback,
            String key) {
        showPinDialog(activity, cardNumber, callback, key);
    }

    /**
     * pinDialog is set only by the second constructor. Models other than D300 get -1.
     */
    public int getPinBlock(String key) {
        int result = -1;

        if (DeviceUtil.detectModel().equals(DeviceModel.D300)) {
            result = pinDialog.showPin(key, activity);
        }

        return result;
    }

}
