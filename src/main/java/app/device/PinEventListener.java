/*
 * Callbacks through which PinPad reports device events to a handler such as PinDialog's. These
 * events include entered digit counts, key layout requests, PIN block and verify responses, and
 * errors.
 */
package app.device;

public interface PinEventListener {
    void onError(PinPad pinPad, int errorType, int errorCode);

    void onKeyManageResult(PinPad pinPad, int errorCode);

    void onKeyboardInput(PinPad pinPad, int digitCount);

    void onKeyboardShow(PinPad pinPad, byte[] keyCodes, int length);

    void onPinBlockResult(PinPad pinPad, int errorCode, byte[] data);

    void onSelfCheckResult(PinPad pinPad, int errorCode, int testNumber);

    void onSensorTriggered(PinPad pinPad, int sensorVal, byte[] sensorValue, byte[] triggerTime);

    void onVerifyPin(PinPad pinPad, int status, byte[] data);

    void onInfo(PinPad pinPad, int infoType, int value);
}
