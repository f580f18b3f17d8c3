/*
 * Gives callers one HsmManager through int-returning methods for status queries, MAC and
 * check-value computation, RSA PIN blocks, key erasure and key writing. Each method passes its
 * arguments straight through and returns the manager's result code unchanged. Events travel the
 * other way. setCallback registers an inner adapter as the HsmManager.HsmListener, and the adapter
 * forwards each event to a DeviceCallback with this session as the sender. disconnect removes that
 * adapter, so setCallback must run before it.
 */
package app.device;

import pos.hsm.HsmManager;
import pos.hsm.KcvInfo;
import pos.hsm.KeyInfo;
import pos.hsm.RsaPinKey;

/**
 * Facade over HsmManager that forwards its key operations and relays
 * HsmManager.HsmListener callbacks to a DeviceCallback.
 */
public class DeviceSession {
    /**
     * Static, so every DeviceSession reads and writes the same reference. Each constructor
     * overwrites it with HsmManager.getInstance().
     */
    private static HsmManager device;
    private DeviceCallbackAdapter callbackAdapter;

    public DeviceSession()
    {
        device = HsmManager.getInstance();
    }

    public int getStatus()
    {
        return device.getStatus();
    }

    public int getHsmState()
    {
        return device.getHsmState();
    }

    public int calcMac(int slot, int keyId, int algorithm, int length, byte[] payload, String tlv)
    {
        return device.calcMac(slot, keyId, algorithm, length, payload, tlv);
    }

    public int calcKcv(byte[] input, int length)
    {
        return device.calcKcv(input, length);
    }

    public int getRsaPinBlock(int checkMode, int pinMaxLen, int pinTimeout, String pinLimit, byte[] modulus, byte[] exponent, byte[] nonce)
    {
        // The modulus, exponent and nonce arrays are bundled, in that order, into one RsaPinKey
        // before the call.
        return device.getRsaPinBlock(checkMode, pinMaxLen, pinTimeout, pinLimit, new RsaPinKey(modulus, exponent, nonce));
    }

    public int eraseKey(int keyType, int keyIndex, int keyLen, String packageName)
    {
        return device.eraseKey(keyType, keyIndex, keyLen, packageName);
    }

    /**
     * Builds a KeyInfo from the seven arguments in order. It pairs that KeyInfo with a KcvInfo
     * made from 0 and a new five-byte array, so callers cannot pass their own check value.
     */
    public int writeKey(int srcGroup, int srcSlot, int dstGroup, int dstSlot, int algorithm, int size, byte[] keyData) {
        KeyInfo keyInfo = new KeyInfo(srcGroup, srcSlot, dstGroup, dstSlot, algorithm, size, keyData);
        KcvInfo kcvInfo = new KcvInfo(0, new byte[5]);

        return device.writeKey(keyInfo, kcvInfo);
    }

    /**
     * Each call unregisters any earlier adapter, then builds and registers a new one and keeps it
     * in callbackAdapter, so disconnect later unregisters it.
     */
    public void setCallback(DeviceCallback callback)
    {
        if (callbackAdapter != null)
        {
            callbackAdapter.unregister();
        }
        callbackAdapter = new DeviceCallbackAdapter(callback);
        device.registerListener(callbackAdapter);
    }

    public void disconnect()
    {
        // Throws NullPointerException if setCallback was never called, because callbackAdapter is
        // still null. The adapter's unregister method is the one that calls unregisterListener.
        callbackAdapter.unregister();
    }

    /**
     * Non-static, so it can pass DeviceSession.this as the sender. Events map with their arguments
     * unchanged: onPedVerifyPin to onVerifyPin, onInfo to onInfo, onHwSelfCheckRet to
     * onSelfCheckResult, onKeyboardShow to onKeyboardShow, onPedPinBlockRet to onPinBlockResult,
     * onKeyboardInput to onKeyboardInput, onHwSensorTriggered to onSensorTriggered,
     * onPasswordManageRet to onKeyManageResult, and HsmListener.onError to DeviceCallback.onError.
     */
    private class DeviceCallbackAdapter implements HsmManager.HsmListener
    {
        private DeviceCallback callback;

        private DeviceCallbackAdapter(DeviceCallback callback)
        {
            this.callback = callback;
        }

        private void unregister()
        {
            device.unregisterListener(this);
        }

        @Override
        public void onPedVerifyPin(HsmManager hsmManager, int status, byte[] data) {

            callback.onVerifyPin(DeviceSession.this, status, data);
        }

        @Override
        public void onInfo(HsmManager hsmManager, int infoType, int value) {

            callback.onInfo(DeviceSession.this, infoType, value);
        }

        @Override
        public void onHwSelfCheckRet(HsmManager hsmManager, int errorCode, int testNumber) {

            callback.onSelfCheckResult(DeviceSession.this, errorCode, testNumber);
        }

        @Override
        public void onKeyboardShow(HsmManager hsmManager, byte[] keyCodes, int length) {

            callback.onKeyboardShow(DeviceSession.this, keyCodes, length);
        }

        @Override
        public void onPedPinBlockRet(HsmManager hsmManager, int errorCode, byte[] pinBlock) {

            callback.onPinBlockResult(DeviceSession.this, errorCode, pinBlock);
        }

        @Override
        public void onKeyboardInput(HsmManager hsmManager, int digitCount) {

            callback.onKeyboardInput(DeviceSession.this, digitCount);
        }

        @Override
        public void onHwSensorTriggered(HsmManager hsmManager, int sensorVal, byte[] sensorValue, byte[] triggerTime) {

            callback.onSensorTriggered(DeviceSession.this, sensorVal, sensorValue, triggerTime);
        }

        @Override
        public void onPasswordManageRet(HsmManager hsmManager, int errorCode) {

            callback.onKeyManageResult(DeviceSession.this, errorCode);
        }

        @Override
        public void onError(HsmManager hsmManager, int errorType, int errorCode) {

            callback.onError(DeviceSession.this, errorType, errorCode);
        }
    }

    public interface DeviceCallback
    {
        void onKeyboardInput(DeviceSession sender, int digitCount);
        void onKeyManageResult(DeviceSession sender, int errorCode);
        void onInfo(DeviceSession sender, int infoType, int value);
        void onKeyboardShow(DeviceSession sender, byte[] keyCodes, int length);
        void onPinBlockResult(DeviceSession sender, int errorCode, byte[] pinBlock);
        void onSelfCheckResult(DeviceSession sender, int errorCode, int testNumber);
        void onSensorTriggered(DeviceSession sender, int sensorVal, byte[] sensorValue, byte[] triggerTime);
        void onError(DeviceSession sender, int errorType, int errorCode);
        void onVerifyPin(DeviceSession sender, int status, byte[] data);
    }
}
