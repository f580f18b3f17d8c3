/*
 * Callbacks through which PinPad reports device events to a handler such as PinDialog's. These
 * events include entered digit counts, key layout requests, PIN block and verify responses, and
 * errors.
 */
package app.device;

public interface PinEventListener {
    void onError(PinPad pinPad, int i, int i2);

    void onKeyManageResult(PinPad pinPad, int i);

    void onKeyboardInput(PinPad pinPad, int i);

    void onKeyboardShow(PinPad pinPad, byte[] data, int i);

    void onPinBlockResult(PinPad pinPad, int i, byte[] data);

    void onSelfCheckResult(PinPad pinPad, int i, int i2);

    void onSensorTriggered(PinPad pinPad, int i, byte[] data, byte[] extra);

    void onVerifyPin(PinPad pinPad, int i, byte[] data);

    void onInfo(PinPad pinPad, int location, int part);
}
