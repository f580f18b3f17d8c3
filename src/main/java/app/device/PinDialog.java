/*
 * Shows a PIN entry dialog as soon as it is constructed and drives a PIN pad session through
 * PinPad in one of three flows chosen by the Bundle's pinType: a retry count query, online PIN
 * encryption over a PAN-derived field, or offline verification with a card-supplied module,
 * exponent and random. The device reports back through the inner PinEventHandler. It echoes the
 * entered digit count as asterisks and, when the device asks for a key layout, sends the on-screen
 * bounds of each key. On a final outcome it writes a status into the first byte of the caller's
 * result array and dismisses the dialog. Dismissal ends the session and then calls the caller's
 * listener, which reads that byte. Verify results and try counters also go to the EMV core through
 * ResultSender.
 */
package app.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.chaos.view.PinView;

import ir.co.meldavo.pos.d300.R;
import logging.Logger;
import navigation.Navigator;
import util.codec.HexCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class PinDialog {

    private EditText pinEdit;
    private TextView label0;
    private TextView label1;
    private TextView label2;
    private TextView label3;
    private TextView label4;
    private TextView label5;
    private TextView label6;
    private TextView label7;
    private TextView label8;
    private TextView label9;
    private ImageView clearIcon;
    private Button enterButton;
    private TextView escLabel;

    private Dialog dialog;
    private Activity activity;
    private int timeout = 30000;
    /**
     * Caller-owned array, not a copy. Index 0 is the status: 0 means a block is present, 1 comes
     * from the onError codes 0xfffd or 0xffff, and 2 comes from any other error. The block itself
     * starts at index 1, so the array must hold the block length plus one.
     */
    private byte[] pinBlock;
    private int pinType;
    /**
     * 0 when the constructor's shuffled argument is true and 0xa otherwise. It is read only by
     * verifyOffline, as the first argument of startOfflinePin.
     */
    private int keyboardType;
    private boolean encrypted;
    private String cardNumber;
    private boolean bypass;
    private int counter;
    private byte[] cardRandom;
    private byte[] module;
    private byte[] exponent;
    /**
     * Selects the digit label order in mapKeyPositions and the remapping path in onKeyboardShow.
     */
    private boolean shuffled = true;
    /**
     * When true, the cancel path in onError dismisses without navigating back.
     */
    public boolean dismissed = false;
    private final Semaphore lock = new Semaphore(0);
    private PinView pinView;
    private PinPad pad = new PinPad();
    private String title;
    private String remainingText;
    private PinEventHandler listener = new PinEventHandler();

    private void unlock() {
        lock.release();
    }

    /**
     * Creating an instance reads the options, inflates the layout and shows the dialog right away,
     * so construction has a visible effect. The result array is kept as pinBlock and written by
     * the handler callbacks.
     */
    public PinDialog(Activity activity, boolean shuffled, Bundle data, int reserved, byte[] result,
            DialogInterface.OnDismissListener onDismissListener) {

        this.shuffled = shuffled;
        if (shuffled) {
            keyboardType = 0;
        } else {
            keyboardType = 0xa;
        }

        // Bundle values 0, 1 and 2 become internal types 1 (retry count), 2 (online) and 3
        // (offline). A missing key (-1) or any other value leaves pinType at 0, and showPin then
        // returns -1.
        final int type = data.getInt("pinType", -1);
        switch (type) {
            case 0:
                pinType = 1;
                break;
            case 1:
                pinType = 2;
                break;
            default:
                if (type == 2) {
                    pinType = 3;
                }
                break;
        }

        // Each option is applied only when its key is present, so absent keys keep the field
        // defaults of false, null or 0.
        if (data.containsKey("pinEncrypt")) {
            encrypted = data.getBoolean("pinEncrypt");
        }
        if (data.containsKey("pinCard")) {
            cardNumber = data.getString("pinCard");
        }
        if (data.containsKey("pinBypass")) {
            bypass = data.getBoolean("pinBypass");
        }
        if (data.containsKey("pinCounter")) {
            counter = data.getInt("pinCounter");
        }
        if (data.containsKey("pinCardRandom")) {
            cardRandom = data.getByteArray("pinCardRandom");
        }
        if (data.containsKey("pinModule")) {
            module = data.getByteArray("pinModule");
        }
        if (data.containsKey("pinExponent")) {
            exponent = data.getByteArray("pinExponent");
        }

        // For example, counter 3 gives "PIN 3 " and counter 1 gives "PIN Last Times". A counter of
        // 0 or below leaves remainingText null, and types other than 1, 2 and 3 leave title null.
        switch (pinType) {
            case 1:
            case 3:
                title = "Offline PIN";
                if (counter > 1) {
                    remainingText = "PIN " + counter + " ";
                    break;
                } else if (counter == 1) {
                    remainingText = "PIN Last Times";
                    break;
                }
                break;
            case 2:
                title = "Online PIN";
                break;
        }

        this.activity = activity;
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_pin, null);

        final TextView label = (TextView) view.findViewById(R.id.tvTitle);
        pinEdit = (EditText) view.findViewById(R.id.etPin);
        pinView = (PinView) view.findViewById(R.id.pv_pin);
        label0 = (TextView) view.findViewById(R.id.label0);
        label1 = (TextView) view.findViewById(R.id.label1);
        label2 = (TextView) view.findViewById(R.id.label2);
        label3 = (TextView) view.findViewById(R.id.label3);
        label4 = (TextView) view.findViewById(R.id.label4);
        label5 = (TextView) view.findViewById(R.id.label5);
        label6 = (TextView) view.findViewById(R.id.label6);
        label7 = (TextView) view.findViewById(R.id.label7);
        label8 = (TextView) view.findViewById(R.id.label8);
        label9 = (TextView) view.findViewById(R.id.label9);
        clearIcon = (ImageView) view.findViewById(R.id.clearIcon);
        enterButton = (Button) view.findViewById(R.id.enterButton);
        escLabel = (TextView) view.findViewById(R.id.escLabel);

        // Disabled so touches cannot edit it; its text changes only through onKeyboardInput.
        pinView.setEnabled(false);

        pinBlock = result;

        final Group group = (Group) view.findViewById(R.id.groupKeyboard);

        dialog = new Dialog(activity, R.style.MyAlertDialogStyle);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(view);

        // Runs the steps in a fixed order: status query, then stopPinEntry (which drops the
        // callback adapter and disconnects), then the caller's listener. The handlers set
        // pinBlock[0] before calling dismissDialog, so the caller's listener sees the final
        // status.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                pad.getStatus();
                pad.stopPinEntry(listener);
                onDismissListener.onDismiss(PinDialog.this.dialog);
            }
        });

        final Window window = dialog.getWindow();

        final WindowManager.LayoutParams lp = window.getAttributes();

        lp.gravity = Gravity.CENTER;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);

        Logger.log(this, "dialog.show");
        dialog.show();
    }

    // Lays out the key labels and collects the on-screen bounds of each key, 8 bytes per key.
    private byte[] mapKeyPositions(byte[] keyCodes) {
        int j;
        byte[] left;
        View keyView;
        int i = 0;

        // Keys are each code minus 48, as strings. Digit bytes 48 to 57 become "0" to "9". Byte 27
        // gives "-21" (Esc), 13 gives "-35" (Enter) and 8 gives "-40" (Clear). Any other code is
        // not in the map, and its entry is skipped.
        Map<String, String> map = new HashMap<>();
        // 104 bytes is 13 keys times 8 bytes. Skipped codes write nothing and buf.put advances
        // only for mapped keys, so unused space stays zero at the end.
        ByteBuffer buf = ByteBuffer.allocate(104);

        map.put("0", "0");
        map.put("1", "1");
        map.put("2", "2");
        map.put("3", "3");
        map.put("4", "4");
        map.put("5", "5");
        map.put("6", "6");
        map.put("7", "7");
        map.put("8", "8");
        map.put("9", "9");
        map.put("-21", "Esc");
        map.put("-35", "Enter");
        map.put("-40", "Clear");

        // Digits take these views in the order they appear in keyCodes, because k advances only
        // for digits. In the shuffled order the first digit goes to label1 and the tenth to
        // label0.
        TextView[] digitViews = new TextView[11];

        if (shuffled) {
            digitViews[0] = label1;
            digitViews[1] = label2;
            digitViews[2] = label3;
            digitViews[3] = label4;
            digitViews[4] = label5;
            digitViews[5] = label6;
            digitViews[6] = label7;
            digitViews[7] = label8;
            digitViews[8] = label9;
            digitViews[9] = label0;
        } else {
            digitViews[0] = label0;
            digitViews[1] = label1;
            digitViews[2] = label2;
            digitViews[3] = label3;
            digitViews[4] = label4;
            digitViews[5] = label5;
            digitViews[6] = label6;
            digitViews[7] = label7;
            digitViews[8] = label8;
            digitViews[9] = label9;
            digitViews[10] = escLabel;

        }

        View clear = clearIcon;
        View enter = enterButton;

        int k = 0;

        // Reads keyCodes[0] through keyCodes[12], so the input must have at least 13 bytes.
        while (i <= 12) {
            String str = map.get(String.valueOf(keyCodes[i] - 48));

            if (str != null) {

                if (str.equals("Enter")) {
                    keyView = enter;
                    j = 0;
                } else if (str.equals("Clear")) {
                    keyView = clear;
                    j = 0;
                } else if (str.equals("Esc")) {
                    keyView = escLabel;
                    j = 0;
                } else {
                    j = 1;
                    // The text is set before the view is measured, so each view shows the digit
                    // the device put at that key.
                    digitViews[k].setText(str);
                    keyView = digitViews[k];
                }

                byte[] bounds = new byte[8];

                int[] location = new int[2];

                // Absolute screen coordinates. The bounds are left, top, left plus width, and top
                // plus height.
                keyView.getLocationOnScreen(location);
                int leftPx = location[0];

                int topPx = location[1];
                int rightPx = location[0] + keyView.getWidth();

                int bottomPx = location[1] + keyView.getHeight();

                left = toBytes(leftPx);

                byte[] top = toBytes(topPx);
                byte[] right = toBytes(rightPx);
                byte[] bottom = toBytes(bottomPx);

                // Only the low two bytes of each coordinate are kept, high byte first. For
                // example, left 300 is 0x012C and becomes 0x01, 0x2C. Values of 65536 or more lose
                // their high bits.
                bounds[0] = left[2];
                bounds[1] = left[3];
                bounds[2] = top[2];
                bounds[3] = top[3];
                bounds[4] = right[2];
                bounds[5] = right[3];
                bounds[6] = bottom[2];
                bounds[7] = bottom[3];

                buf.put(bounds);

                // Enter, Clear and Esc use fixed views, so they do not consume a digit view.
                if (j != 0) {
                    k++;
                }
            }
            i++;
        }

        return buf.array();
    }

    private byte[] toBytes(int value) {
        // Big-endian: 300 gives {0, 0, 0x01, 0x2C}.
        return new byte[] { (byte) (0xFF & value >> 24), (byte) (0xFF & value >> 16),
                (byte) (0xFF & value >> 8), (byte) (value & 0xFF) };
    }

    /**
     * Installs the handler first so that device callbacks reach it. The returned code is the
     * immediate device result; the PIN block itself arrives later through onPinBlockResult.
     */
    private int verifyOnline(String key, Context context) {
        Logger.log(this, "onOnlinePin");

        pad.startPinEntry("", listener);
        byte[] pinField = new byte[24];
        // The first 16 bytes come from the formatted PIN field when unencrypted, or from the raw
        // card number when encrypted. Either source must be at least 16 bytes long, or arraycopy
        // throws. Bytes 16 to 23 are zero.
        if (!encrypted) {
            byte[] panBytes = PanFormatter.formatPinField(cardNumber).getBytes();
            System.arraycopy(panBytes, 0, pinField, 0, 16);
        } else {
            byte[] panBytes = cardNumber.getBytes();
            System.arraycopy(panBytes, 0, pinField, 0, 16);
        }
        System.arraycopy(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }, 0, pinField, 16, 8);

        return pad.startOnlinePin(pinField, "",
                key, context);
    }

    /**
     * verifyResult is the verify result code and tryCounter the try counter. Both are passed to
     * the EMV core client under the "out" keys.
     */
    private void sendResult(int verifyResult, int tryCounter) {
        Bundle bundle = new Bundle();
        bundle.putInt("outPinVerifyResult", verifyResult);
        bundle.putInt("outPinTryCounter", tryCounter);

        ResultSender sender = new ResultSender();
        sender.send(bundle);
    }

    /**
     * Always reports result 0 with counter 0. The block is added only when non-null, so the 90 00
     * path in onVerifyPin reports success without a block. The KSN is logged but never put into
     * the bundle.
     */
    private void sendPinBlock(byte[] pinBlockData, byte[] ksn) {
        Logger.log(this, "PinBlock= " + (pinBlockData != null ? pinBlockData.length : 0) + " bytes");
        Bundle bundle = new Bundle();
        bundle.putInt("outPinVerifyResult", 0);
        bundle.putInt("outPinTryCounter", 0);
        if (pinBlockData != null) {
            bundle.putByteArray("outPinBlock", pinBlockData);
        }
        if (ksn != null) {
            Log.e(null, "KSN " + HexCodec.encode(ksn));
        }
        ResultSender sender = new ResultSender();
        sender.send(bundle);
    }

    /**
     * Returns -1 without a device call when no module was supplied. Otherwise exponent and
     * cardRandom must also be present. The outcome arrives later through onVerifyPin.
     */
    private int verifyOffline() {
        byte[] moduleCopy;
        byte[] exponentCopy;
        byte[] randomCopy;
        pad.startPinEntry("", listener);

        if (module == null) {
            return -1;
        }

        // The arrays are copied, so the device call receives its own buffers rather than the
        // Bundle's arrays.
        moduleCopy = new byte[module.length];
        exponentCopy = new byte[exponent.length];
        randomCopy = new byte[cardRandom.length];

        System.arraycopy(module, 0, moduleCopy, 0, module.length);
        System.arraycopy(exponent, 0, exponentCopy, 0, exponent.length);
        System.arraycopy(cardRandom, 0, randomCopy, 0, cardRandom.length);

        return pad.startOfflinePin(keyboardType, 0, timeout, "4", moduleCopy, exponentCopy, randomCopy);

    }

    /**
     * Installs the handler, then asks the device for the retry count. That count becomes showPin's
     * return value.
     */
    private int getRemainingTries() {
        pad.startPinEntry("", listener);
        return pad.eraseKey();
    }

    // Reorders the key bounds so that each slot holds the bounds of the digit the device placed there.
    private void remapDigits(byte[] positions, byte[] keyOrder,
            byte[] output) {
        // Copying everything first means slot 9 and any slot past 10 keep their own bounds.
        System.arraycopy(positions, 0, output, 0, positions.length);
        for (int i = 0;; i++) {
            if (i >= keyOrder.length) {
                return;
            }
            // Slot 9 is the one position onKeyboardShow leaves as the device sent it, so its
            // bounds are already in place.
            if (i == 9) {
                continue;
            }
            if (i > 10) {
                continue;
            }
            // Digit d from 1 to 9 lies in slot d-1, and '0' lies in slot 10 (offset 80), matching
            // the fixed layout built in onKeyboardShow. For example, keyOrder[0] = '7' gives
            // offset 48, so slot 6 is copied into slot 0. Entries 0 to 8 and 10 must be ASCII
            // digits.
            int j = keyOrder[i] - 48;
            int k = 0;
            if (j != 0) {
                k = 8 * (-1 + (keyOrder[i] - 48));
            } else {
                k = 80;
            }
            System.arraycopy(positions, k, output, i * 8, 8);
        }
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Returns the immediate device code for the flow, or -1 for an unknown pinType. The PIN
     * outcome itself comes later through the handler and the result array.
     */
    public int showPin(String key, Context context) {
        int result;

        Logger.log(this, "showDialog");

        switch (pinType) {
            case 1:
                result = getRemainingTries();
                break;

            case 2:
                result = verifyOnline(key, context);
                break;

            case 3:
                result = verifyOffline();
                break;

            default:
                result = -1;
        }

        return result;
    }

    static class PanFormatter {
        static String padLeft(String value, int length) {
            // Trims the value, then left-pads it with NUL characters up to the length. A longer
            // trimmed value is returned whole.
            String str = value.trim();
            StringBuilder builder = new StringBuilder(length);

            int i = length - str.length();
            while (true) {
                if (i <= 0)
                    return builder.append(str).toString();
                builder.append('\000');
                i--;
            }
        }

        static String fitLeft(String value, int length) {
            if (value.length() > length)
                value = value.substring(0, length);
            else if (value.length() < length)
                value = padLeft(value, length);
            return value;
        }

        static String fitRight(String value, int length) {
            // Keeps the last length characters, or left-pads a shorter value.
            if (value.length() > length)
                value = value.substring(value.length() - length);
            else if (value.length() < length)
                value = padLeft(value, length);

            return value;
        }

        static String extractPan(String value) {
            // Takes the last 13 characters, then their first 12, which drops the final character.
            // For example, "1234567890123456" becomes "4567890123456" and then "456789012345".
            return fitLeft(fitRight(value, 13), 12);
        }

        static String formatPinField(String value) {
            StringBuilder builder = new StringBuilder();
            String str = extractPan(value);
            // The "0000" prefix plus 12 characters gives the 16 characters that verifyOnline
            // copies.
            builder.append("0000").append(str);

            return builder.toString();
        }
    }

    /**
     * Each terminal callback sets pinBlock[0] before calling dismissDialog, because dismissal runs
     * the caller's listener, which reads that byte.
     */
    private class PinEventHandler implements PinEventListener {
        private String tag = "PinEventListener";

        @Override
        public void onError(PinPad pinPad, int errorType, int errorCode) {
            Logger.logTagged(tag, "onError:" + errorType + "-" + errorCode);

            // These two codes set status 1 and navigate back unless dismissed is set. Any other
            // code sets status 2 and leaves navigation to the caller.
            if (errorCode == 0xfffd || errorCode == 0xffff) {
                pinBlock[0] = 1;
                dismissDialog();

                if (!dismissed) {
                    Navigator.navigateBack(activity);
                }
                return;
            } else {
                pinBlock[0] = 2;
            }

            dismissDialog();
        }

        @Override
        public void onVerifyPin(PinPad pinPad, int status, byte[] data) {
            Log.e(tag, "onPedVerifyPin:" + status);

            // Only statuses 134 and 135 carry card bytes in data[1] and data[2]; any other status
            // reports result 1.
            if (status == 134 ||
                    status == 135) {
                int sw1, sw2;

                // status words returned by the card
                if (data[1] >= 0) {
                    // Converts the signed byte to 0 to 255. For example, -112 plus 256 gives 144,
                    // which is 0x90.
                    sw1 = data[1];
                } else {
                    sw1 = data[1] + 256;
                }

                if (data[2] >= 0) {
                    sw2 = data[2];
                } else {
                    sw2 = data[2] + 256;
                }

                // 90 00 reports success. 63 Cx reports result 3 with the low nibble as the try
                // counter, so 63 C2 gives sendResult(3, 2), while 63 C0 gives result 2. 69 83 and
                // 69 84 also give result 2, and everything else gives 1.
                if (sw1 == 0x90 && sw2 == 0x00) {
                    sendPinBlock(null, null);
                } else if (sw1 == 0x63 && (sw2 & 0xC0) == 0xC0) {
                    int triesLeft = sw2 & 0xF;

                    if (triesLeft != 0) {
                        sendResult(3, triesLeft);
                    } else {
                        sendResult(2, 0);
                    }
                } else if (sw1 == 0x69 && (sw2 == 0x83 || sw2 == 0x84)) {
                    sendResult(2, 0);
                } else {
                    sendResult(1, 0);
                }
            } else {
                sendResult(1, 0);
            }
            // pinBlock[0] is not set on this path, so the caller sees its previous value (3 when
            // created by PinController).
            dismissDialog();
        }

        @Override
        public void onKeyManageResult(PinPad pinPad, int errorCode) {
            Log.e(tag, "onPedKeyManageRet");
        }

        @Override
        public void onKeyboardInput(PinPad pinPad, int digitCount) {
            Log.e(tag, "onKeyboardInput:" + digitCount);

            // digitCount is the number of digits entered; for example, 4 gives "****". A count above
            // 12 is ignored, leaving the previous text on screen.
            StringBuilder sb = new StringBuilder();
            while (digitCount-- != 0) {
                sb.append("*");
            }

            if ((sb.length() > 12)) {
                return;
            }

            pinEdit.setText(sb.toString());
            pinView.setText(sb.toString());
            unlock();
        }

        @Override
        public void onSensorTriggered(PinPad pinPad, int sensorVal, byte[] sensorValue, byte[] triggerTime) {
            Log.e(tag, "onHwSensorTriggered");
        }

        @Override
        public void onKeyboardShow(PinPad pinPad, byte[] data, int length) {
            Log.e(tag, "onKeyboardShow:" + data);

            // The device layout is copied twice. The working copy gets fixed '1' to '9' at indexes
            // 0 to 8 and '0' at index 10, so labels are drawn in a fixed order and each digit's
            // bounds land in a known slot. remapDigits then reorders the bounds into the device's
            // order before they are sent.
            if (shuffled) {
                final byte[] temp = new byte[data.length];
                byte[] virtualKeys = new byte[data.length];

                System.arraycopy(data, 0, virtualKeys, 0, data.length);
                System.arraycopy(data, 0, temp, 0, data.length);

                temp[0] = '1';
                temp[1] = '2';
                temp[2] = '3';
                temp[3] = '4';
                temp[4] = '5';
                temp[5] = '6';
                temp[6] = '7';
                temp[7] = '8';
                temp[8] = '9';
                temp[10] = '0';

                byte positions[] = mapKeyPositions(temp);
                byte aux[] = new byte[positions.length];
                remapDigits(positions, virtualKeys, aux);
                pad.sendKeyLayout(aux, 0);
            } else {
                // Unshuffled, the device's key codes are laid out and sent as they are.
                pad.sendKeyLayout(mapKeyPositions(data), 0);
            }
        }

        @Override
        public void onSelfCheckResult(PinPad pinPad, int errorCode, int testNumber) {
            Log.e(tag, "onHwSelfCheckRet");
        }

        @Override
        public void onPinBlockResult(PinPad pinPad, int errorCode, byte[] data) {
            Log.e(tag, "onPedPinBlockRet:" + errorCode);

            // data[0] is the block length, and the block is copied to pinBlock[1..]. Any following
            // byte is a KSN length, followed by that many KSN bytes. For example, [8, 8 bytes, 10,
            // 10 bytes] gives a 10-byte KSN read from index 10. When data[0] is 0, nothing is
            // reported and pinBlock[0] stays unchanged.
            if (data[0] != 0) {
                pinBlock[0] = 0;
                System.arraycopy(data, 1, pinBlock, 1, data[0]);

                if (data.length > data[0] + 1) {
                    byte[] ksn = new byte[data[data[0] + 1]];
                    Logger.log(PinDialog.this, "ksn=" + new String(ksn));
                    System.arraycopy(data, data[0] + 2, ksn, 0, data[data[0] + 1]);
                    sendPinBlock(Arrays.copyOfRange(data, 1, data[0] + 1), ksn);
                } else {
                    sendPinBlock(Arrays.copyOfRange(data, 1, data[0] + 1), null);
                }
            }

            dismissDialog();
        }

        @Override
        public void onInfo(PinPad pinPad, int infoType, int value) {
            Log.e(tag, "onInfo");
        }
    }
}
