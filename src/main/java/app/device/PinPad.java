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
     * Maps callbacks by position, not by name. onStatus goes to onKeyboardInput, onData to
     * onKeyboardShow, onResponse to onPinBlockResult and onMessage to onVerifyPin. onCounter goes
     * to onError, onError to onKeyManageResult, onAck to onSelfCheckResult, onFrame to
     * onSensorTriggered and onProgress to onInfo. Changing either side means keeping this mapping.
     */
    private class ListenerAdapter implements DeviceSession.DeviceCallback {

        private final PinEventListener listener;

        private ListenerAdapter(PinEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStatus(DeviceSession session, int code) {
            listener.onKeyboardInput(PinPad.this, code);
        }

        @Override
        public void onError(DeviceSession session, int code) {
            listener.onKeyManageResult(PinPad.this, code);
        }

        @Override
        public void onProgress(DeviceSession session, int part, int total) {
            listener.onInfo(PinPad.this, part, total);
        }


        @Override
        public void onData(DeviceSession session, byte[] data, int length) {
            listener.onKeyboardShow(PinPad.this, data, length);
        }

        @Override
        public void onResponse(DeviceSession session, int status, byte[] data) {
            listener.onPinBlockResult(PinPad.this, status, data);
        }

        @Override
        public void onAck(DeviceSession session, int ack, int size) {
            listener.onSelfCheckResult(PinPad.this, ack, size);
        }


        @Override
        public void onFrame(DeviceSession session, int version, byte[] length, byte[] operation) {
            listener.onSensorTriggered(PinPad.this, version, length, operation);
        }


        @Override
        public void onCounter(DeviceSession session, int section, int number) {
            listener.onError(PinPad.this, section, number);
        }

        @Override
        public void onMessage(DeviceSession session, int status, byte[] data) {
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
     * Only companyCode reaches the device, as the payload of calcMac with fixed arguments
     * and DeviceUtil.TIMEOUT_MS; the PIN key slot is the one updatePinKey writes for the switch type.
     */
    public int startOnlinePin(byte[] companyCode, String filePath, String aidName, Context context) {

        int result = device.calcMac(AppPreferences.getInstance().getSwitchType() == 1 ? 2 : 1, 2, 0, DeviceUtil.TIMEOUT_MS, companyCode, "4");

        return result;
    }

    public void sendKeyLayout(byte[] keyValues, int offset) {
        device.calcKcv(keyValues, 0);
    }

    /**
     * getRsaPinBlock receives the first parameter and the three arrays. priority, modes and modeName
     * are replaced by fixed 0, DeviceUtil.TIMEOUT_MS and "4".
     */
    public int startOfflinePin(int timeout, int priority, int modes, String modeName,
            byte[] assets_path, byte[] files_path, byte[] data) {

        int result = device.getRsaPinBlock(timeout, 0, DeviceUtil.TIMEOUT_MS, "4", assets_path, files_path, data);
        return result;
    }

    public int eraseKey() {
        int result = device.eraseKey(10, 0, DeviceUtil.TIMEOUT_MS, "4");
        return result;
    }

    public int writeKey(int timeout, int delay, int priority, int interval, int interleave,
            int length, byte[] bytes) {
        return device.writeKey(timeout, delay, priority, interval, interleave, length, bytes);
    }

    public void initPad() {
    }

    public void updatePinKey(String mackey, String pinkey, String pinBlock) {

        Logger.logTagged("*******", "< pinkey= *** >< mackey= *** >");

        int KeyType = 1;

        // Slot 2 is used for switch type 1; type 0 and any other value use slot 1.
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            KeyType = 1;
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            KeyType = 2;
        }

        Logger.log(this, "key number is : " + KeyType);
        // The flag is cleared before writing, so a failed write leaves it false. It is set true
        // only when the device returns 0.
        AppPreferences.getInstance().setPinMac(false);
        // Only mackey is sent, as 16 bytes decoded from hex into slot KeyType.
        int iret = writeKey(2, 1, 3, KeyType, 0, 16, FormatUtils.hexToBytes(mackey));

        Logger.logTagged("*****", "pin key update result is : " + iret);

        if (iret == 0) {
            AppPreferences.getInstance().setPinMac(true);
        }
    }

    public void updateMasterKey(String masterKey) {
        // The HSM state result is discarded.
        getHsmState();
        int iret = writeKey(0, 0, 2, 1, 0, 16, HexCodec.decode(masterKey));

        // Same flag pattern as updatePinKey: false before the result is known, true only for 0.
        AppPreferences.getInstance().setGkeyInserted(false);
        Logger.log(LogOnSession.class.getName(), "update master key result = " + iret);

        if (iret == 0) {
            AppPreferences.getInstance().setGkeyInserted(true);
        }
    }

    public void closePad() {
    }

    public void startPinEntry(String keyValue, PinEventListener PinEventListener) {
        // Each call replaces the previous adapter, so only the latest listener receives callbacks.
        listenerAdapter = new ListenerAdapter(PinEventListener);
        device.setCallback(listenerAdapter);
    }

    public void stopPinEntry(PinEventListener pinEventHandler) {
        listenerAdapter = null;
        device.disconnect();
    }
}
