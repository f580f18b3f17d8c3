/*
 * Defines the callback contract that the EMV kernel service calls into, and a receiving stub that
 * unpacks each incoming transaction. An app subclasses Stub, implements the eight callbacks and
 * passes the object to PosEmvCore.startListenedTransaction, which sends its binder to the service.
 * Transactions from the service then arrive in onTransact. For each one, onTransact checks the
 * interface token, reads the arguments in the order the sender wrote them, calls the matching
 * callback and writes an empty success reply.
 */
package app.emv.kernel;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The callbacks declare no RemoteException because they run on the receiving side; their arguments
 * are already unpacked.
 */
public interface PosEmvCoreListener extends IInterface {
    /**
     * The flag arrives as an int, and any nonzero value becomes true.
     */
    void onCardDetected(List<String> list, boolean flag);

    void onComplete();

    void onData(int i, Bundle bundle);

    void onError(int i);

    void onEvent(int i, Bundle bundle);

    void onProgress(Bundle bundle);

    void onResult(Bundle bundle);

    void onStatus(int i, Bundle bundle);

    abstract class Stub extends Binder implements PosEmvCoreListener {
        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface finds
         * it when the caller and the listener share a process.
         */
        public Stub() {
            attachInterface(this, "com.pos.sdk.emvcore.IPosEmvCoreListener");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads exactly the fields the sender wrote, in the same order; reading one too
         * many or too few would shift every later value.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean flag;
            // This code is answered with the descriptor string alone, with no token check and no
            // callback.
            if (code != 1598968902) {
                // Stays null when a presence flag is zero, so onData, onEvent, onProgress,
                // onResult and onStatus can receive a null bundle.
                Bundle bundle = null;
                switch (code) {
                    case 1:
                        // enforceInterface throws if the sender's token does not match this
                        // descriptor, before any argument is read.
                        data.enforceInterface("com.pos.sdk.emvcore.IPosEmvCoreListener");
                        int dataCode = data.readInt();
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        onData(dataCode, bundle);
                        // Writes the empty exception header that the sender's readException
                        // expects.
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface("com.pos.sdk.emvcore.IPosEmvCoreListener");
                        // The string list comes first and the flag after it.
                        List<String> list = data.createStringArrayList();
                        if (data.readInt() != 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        onCardDetected(list, flag);
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("com.pos.sdk.emvcore.IPosEmvCoreListener");
                        int eventCode = data.readInt();
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        onEvent(eventCode, bundle);
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface("com.pos.sdk.emvcore.IPosEmvCoreListener");
                        onError(data.readInt());
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface("com.pos.sdk.emvcore.IPosEmvCoreListener");
                        onComplete();
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface("com.pos.sdk.emvcore.IPosEmvCoreListener");
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        onProgress(bundle);
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface("com.pos.sdk.emvcore.IPosEmvCoreListener");
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        onResult(bundle);
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface("com.pos.sdk.emvcore.IPosEmvCoreListener");
                        int statusCode = data.readInt();
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        onStatus(statusCode, bundle);
                        reply.writeNoException();
                        return true;
                    // Codes other than 1 to 8 go to Binder's default handling, which calls none of
                    // these callbacks.
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString("com.pos.sdk.emvcore.IPosEmvCoreListener");
                return true;
            }
        }
    }
}
