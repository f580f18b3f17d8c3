/*
 * Receiving side of a Binder callback interface. ListenerStub attaches itself under its
 * descriptor, and onTransact decodes each incoming transaction code into a call on onInfo, onError
 * or onTransmitRawCmdRet, which subclasses implement.
 */
package accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPosAccessoryListener extends IInterface {
    void onError(int arg1, int arg2);

    void onInfo(int arg1, int arg2);

    void onTransmitRawCmdRet(byte[] data);

    abstract class ListenerStub extends Binder implements IPosAccessoryListener {
        public ListenerStub() {
            attachInterface(this, "com.pos.sdk.accessory.IPosAccessoryListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Each case checks the token first; enforceInterface throws if the caller wrote a
                // different descriptor. The two ints are read in order, so the first one written
                // becomes arg1.
                case 1:
                    data.enforceInterface("com.pos.sdk.accessory.IPosAccessoryListener");
                    onInfo(data.readInt(), data.readInt());
                    return true;
                case 2:
                    data.enforceInterface("com.pos.sdk.accessory.IPosAccessoryListener");
                    onError(data.readInt(), data.readInt());
                    return true;
                case 3:
                    data.enforceInterface("com.pos.sdk.accessory.IPosAccessoryListener");
                    onTransmitRawCmdRet(data.createByteArray());
                    return true;
                // Answers a descriptor query by writing the descriptor string into reply.
                case 1598968902:
                    reply.writeString("com.pos.sdk.accessory.IPosAccessoryListener");
                    return true;
                default:
                    // Any other code is left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
