/*
 * Wraps one DeviceSession for PIN pad work: key loading, online PIN encryption, offline
 * verification, the retry count query and keyboard layout. startPinEntry installs a
 * ListenerAdapter that forwards each session callback to one PinEventListener method. stopPinEntry
 * drops the adapter and disconnects. Operations started between those two calls report through
 * that listener. Key updates record their success in AppPreferences flags.
 */
package app.device;

import android.content.Context;

import app.bankcard.FormatUtils;
import app.handshake.LogOnSession;
import app.prefs.AppPreferences;
import device.info.DeviceUtil;
import logging.Logger;
import util.codec.HexCodec;

public class PinPad {
    DeviceSession device;
    ListenerAdapter listenerAdapter;

    /**
     * Maps each callback to the PinEventListener method of the same name. Changing either side
     * means keeping this mapping.
     */
    private class ListenerAdapter implements DeviceSession.DeviceCallback {

        private final PinEventListener listener;

        private ListenerAdapter(PinEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onKeyboardInput(DeviceSession session, int digitCount) {
            listener.onKeyboardInput(PinPad.this, digitCount);
        }

        @Override
        public void onKeyManageResult(DeviceSession session, int errorCode) {
            listener.onKeyManageResult(PinPad.this, errorCode);
        }

        @Override
        public void onInfo(DeviceSession session, int infoType, int value) {
            listener.onInfo(PinPad.this, infoType, value);
        }


        @Override
        public void onKeyboardShow(DeviceSession session, byte[] keyCodes, int length) {
            listener.onKeyboardShow(PinPad.this, keyCodes, length);
        }

        @Override
        public void onPinBlockResult(DeviceSession session, int errorCode, byte[] data) {
            listener.onPinBlockResult(PinPad.this, errorCode, data);
        }

        @Override
        public void onSelfCheckResult(DeviceSession session, int errorCode, int testNumber) {
            listener.onSelfCheckResult(PinPad.this, errorCode, testNumber);
        }


        @Override
        public void onSensorTriggered(DeviceSession session, int sensorVal, byte[] sensorValue, byte[] triggerTime) {
            listener.onSensorTriggered(PinPad.this, sensorVal, sensorValue, triggerTime);
        }


        @Override
        public void onError(DeviceSession session, int errorType, int errorCode) {
            listener.onError(PinPad.this, errorType, errorCode);
        }

        @Override
        public void onVerifyPin(DeviceSession session, int status, byte[] data) {
            listener.onVerifyPin(PinPad.this, status, data);
        }
    }

    public PinPad() {
        device = new DeviceSession();
    }

    public int getStatus() {
        return device.getStatus();
    }

    public int getHsmState() {
        return device.getHsmState();
    }

    /**
     * Only pinField reaches the device, as the payload of calcMac with fixed arguments
     * and DeviceUtil.TIMEOUT_MS; the PIN key slot is the one updatePinKey writes for the switch type.
     */
    public int startOnlinePin(byte[] pinField, String filePath, String key, Context context) {

        return device.calcMac(AppPreferences.getInstance().getSwitchType() == 1 ? 2 : 1, 2, 0, DeviceUtil.TIMEOUT_MS, pinField, "4");
    }

    public void sendKeyLayout(byte[] keyBounds, int offset) {
        device.calcKcv(keyBounds, 0);
    }

    /**
     * getRsaPinBlock receives the first parameter and the three arrays. pinMaxLen, pinTimeout and pinLimit
     * are replaced by fixed 0, DeviceUtil.TIMEOUT_MS and "4".
     */
    public int startOfflinePin(int keyboardType, int pinMaxLen, int pinTimeout, String pinLimit,
            byte[] modulus, byte[] exponent, byte[] cardRandom) {

        return device.getRsaPinBlock(keyboardType, 0, DeviceUtil.TIMEOUT_MS, "4", modulus, exponent, cardRandom);
    }

    public int eraseKey() {
        return device.eraseKey(10, 0, DeviceUtil.TIMEOUT_MS, "4");
    }

    public int writeKey(int srcGroup, int srcSlot, int dstGroup, int dstSlot, int algorithm,
            int size, byte[] keyData) {
        return device.writeKey(srcGroup, srcSlot, dstGroup, dstSlot, algorithm, size, keyData);
    }

    public void initPad() {
    }

    public void updatePinKey(String pinKey, String macKey, String dpKey) {

        Logger.logTagged("*******", "< pinkey= *** >< mackey= *** >");

        int keySlot = 1;

        // Slot 2 is used for switch type 1; type 0 and any other value use slot 1.
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            keySlot = 1;
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            keySlot = 2;
        }

        Logger.log(this, "key number is : " + keySlot);
        // The flag is cleared before writing, so a failed write leaves it false. It is set true
        // only when the device returns 0.
        AppPreferences.getInstance().setPinMac(false);
        // Only pinKey is sent, as 16 bytes decoded from hex into slot keySlot.
        int result = writeKey(2, 1, 3, keySlot, 0, 16, FormatUtils.hexToBytes(pinKey));

        Logger.logTagged("*****", "pin key update result is : " + result);

        if (result == 0) {
            AppPreferences.getInstance().setPinMac(true);
        }
    }

    public void updateMasterKey(String masterKey) {
        // The HSM state result is discarded.
        getHsmState();
        int result = writeKey(0, 0, 2, 1, 0, 16, HexCodec.decode(masterKey));

        // Same flag pattern as updatePinKey: false before the result is known, true only for 0.
        AppPreferences.getInstance().setGkeyInserted(false);
        Logger.log(LogOnSession.class.getName(), "update master key result = " + result);

        if (result == 0) {
            AppPreferences.getInstance().setGkeyInserted(true);
        }
    }

    public void closePad() {
    }

    public void startPinEntry(String keyValue, PinEventListener listener) {
        // Each call replaces the previous adapter, so only the latest listener receives callbacks.
        listenerAdapter = new ListenerAdapter(listener);
        device.setCallback(listenerAdapter);
    }

    public void stopPinEntry(PinEventListener pinEventHandler) {
        listenerAdapter = null;
        device.disconnect();
    }
}
