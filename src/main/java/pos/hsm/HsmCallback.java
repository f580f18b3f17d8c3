/*
 * Callbacks the security service sends to the app: info and errors, the PIN pad keyboard shown
 * and each key entered, the PIN block or offline verify result, self-check, tamper sensor and
 * password results. HsmManager's HsmCallbackImpl extends HsmCallbackStub and registers itself
 * with HsmService.registerCallback.
 */
package pos.hsm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface HsmCallback extends IInterface {
    void onInfo(int arg1, int arg2);

    void onError(int arg1, int arg2);

    void onKeyboardShow(byte[] keys, int len);

    void onKeyboardInput(int keyValue);

    void onPedPinBlockRet(int errCode, byte[] pinBlock);

    void onPedVerifyPin(int errCode, byte[] data);

    void onHwSelfCheckRet(int errCode, int testNum);

    void onHwSensorTriggered(int sensorVal, byte[] sensorValue, byte[] triggerTime);

    void onPasswordManageRet(int retNum);

    abstract class HsmCallbackStub extends Binder implements HsmCallback {
        public HsmCallbackStub() {
            attachInterface(this, "com.pos.sdk.security.IHsmCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
