/*
 * Binder contract of the security service registered as "com.pos.service.security": the PIN pad
 * and key store that HsmManager drives. HsmServiceStub is the base of a service implementation;
 * asInterface returns the service object registered in this process under the descriptor (the
 * vendor's wire codes for a remote proxy are not known here, so a remote binder gives null).
 */
package pos.hsm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface HsmService extends IInterface {
    void registerCallback(HsmCallback callback) throws RemoteException;

    int getStatus(IBinder token) throws RemoteException;

    int getHsmState() throws RemoteException;

    int calcMac(int sMode, int kIdx, int len, int hit, byte[] data, String packageName, IBinder token) throws RemoteException;

    int calcKcv(byte[] kcvBuf, int kcvLen) throws RemoteException;

    int getRsaPinBlock(int checkMode, int pinMaxLen, int pinTimeout, String pinLimit, RsaPinKey key, IBinder token) throws RemoteException;

    int eraseKey(int keyType, int keyIndex, int keyLen, String packageName, IBinder token) throws RemoteException;

    int writeKey(KeyInfo keyInfo, KcvInfo kcvInfo) throws RemoteException;

    abstract class HsmServiceStub extends Binder implements HsmService {
        private static final String DESCRIPTOR = "com.pos.sdk.security.IHsmService";

        public HsmServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static HsmService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof HsmService) ? (HsmService) iin : null;
        }
    }
}
