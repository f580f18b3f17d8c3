/*
 * Declares the calling side of a binder contract with a remote EMV kernel service, plus a proxy
 * that turns each method call into one parcel transaction. Stub.asInterface wraps a service
 * binder: it returns a same-process implementation directly, and otherwise returns a Proxy. The
 * Proxy writes the interface token and the arguments into a pooled data parcel and sends them
 * under a fixed transaction code. It then reads a remote exception header, and after it any
 * result, from the reply parcel. When the remote side reports a code as unhandled and a default
 * implementation is set, the proxy reruns the call on that default instead.
 */
package app.emv.kernel;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException, either when the transaction itself fails or when the
 * service writes an exception into the reply.
 */
public interface PosEmvCore extends IInterface {
    /**
     * Sends the tag names as a string array and returns the byte array the service writes back; a
     * null array in the reply comes back as null.
     */
    byte[] getDataBlock(String[] tags) throws RemoteException;

    /**
     * Carries an int selector and an optional bundle, and returns the int status the service
     * writes.
     */
    int executeCommand(int i, Bundle bundle) throws RemoteException;

    /**
     * Abstract binder base for implementations of this contract; asInterface picks between a local
     * object and a new Proxy.
     */
    abstract class Stub extends Binder implements PosEmvCore {
        /**
         * Every call uses one fixed layout: the interface token first, then the arguments in
         * declaration order, with each nullable parcelable preceded by a presence flag of 1 or 0.
         */
        private static class Proxy implements PosEmvCore {
            /**
             * Fallback used when transact returns false; it is shared by all proxies, read through
             * Stub.getDefaultImpl, and null until assigned.
             */
            public static PosEmvCore defaultImpl;
            /**
             * Binder of the remote service; every proxied call is sent through it and asBinder
             * returns it.
             */
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public byte[] getDataBlock(String[] tags) throws RemoteException {
                // Both parcels come from Android's pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The receiving side checks this token against its own descriptor, so it must
                    // match the service's descriptor exactly.
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    data.writeStringArray(tags);
                    // Code 34 selects this method on the service side, and flag 0 makes the call
                    // synchronous, so the reply is filled by the time transact returns.
                    boolean transact = this.remote.transact(34, data, reply, 0);
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only if a default implementation is set, is the call rerun locally
                    // with the same arguments.
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDataBlock(tags);
                    }
                    // Rethrows any exception the service wrote into the reply; it must be read
                    // before the result, because the exception header comes first in the reply.
                    reply.readException();
                    // The array is copied out of the reply here, before the finally block recycles
                    // the parcel.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same pattern as getDataBlock, except that an int selector and an optional bundle go
             * out and an int comes back.
             */
            public int executeCommand(int i, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    data.writeInt(i);
                    // The presence flag lets the receiver tell a null bundle from an empty one.
                    // For executeCommand(5, null) the data parcel holds only the token, 5 and 0.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 13 routes the call to executeCommand; each proxy method has its own
                    // code, so changing one needs the same change on the service side.
                    boolean transact = this.remote.transact(13, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().executeCommand(i, bundle);
                    }
                    reply.readException();
                    // The int status follows the exception header directly; if the service writes
                    // nothing more, nothing else is read.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int configureKernel(AidConfig aidConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    // An AidConfig is written through its own writeToParcel after the flag, so its
                    // field order must match what the service expects to read.
                    if (aidConfig != null) {
                        data.writeInt(1);
                        aidConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 1 carries the AidConfig.
                    boolean transact = this.remote.transact(1, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().configureKernel(aidConfig);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int selectApplication(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 2; the bundle is sent but not read back, so only the returned int
                    // reaches the caller.
                    boolean transact = this.remote.transact(2, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().selectApplication(bundle);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int readCardData(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 11, with the same flag-then-bundle layout and an int result.
                    boolean transact = this.remote.transact(11, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().readCardData(bundle);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the remote binder itself, so passing this proxy into another call sends the
             * original service reference, not a new object.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            public int applyConfig(ConfigParams configParams) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (configParams != null) {
                        data.writeInt(1);
                        // A ConfigParams is flattened through its own writeToParcel; a null one is
                        // sent as flag 0 alone.
                        configParams.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 7 carries the ConfigParams.
                    boolean transact = this.remote.transact(7, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().applyConfig(configParams);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int processTransaction(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 18, with the same flag-then-bundle layout and an int result.
                    boolean transact = this.remote.transact(18, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().processTransaction(bundle);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int startListenedTransaction(Bundle bundle, PosEmvCoreListener listener) throws RemoteException {
                IBinder binder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null listener is sent as a null binder. Otherwise the listener's binder is
                    // written, so the service can call back into it through
                    // PosEmvCoreListener.Stub.onTransact.
                    if (listener != null) {
                        binder = listener.asBinder();
                    }
                    data.writeStrongBinder(binder);
                    // Code 28 carries both the bundle and the listener binder.
                    boolean transact = this.remote.transact(28, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().startListenedTransaction(bundle, listener);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setTimeout(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    data.writeInt(i);
                    boolean transact = this.remote.transact(30, data, reply, 0);
                    // Void calls write the same test the other way round: if the transaction was
                    // handled or no default exists, only the exception header is read, because no
                    // result follows it.
                    if (transact || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().setTimeout(i);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void startSession(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 33; no result is returned, so a failure reaches the caller only as a
                    // rethrown exception.
                    boolean transact = this.remote.transact(33, data, reply, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().startSession(bundle);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendData(byte[] bytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    // A null array is written as length -1, which the receiving side reads back as
                    // null.
                    data.writeByteArray(bytes);
                    // Code 35.
                    boolean transact = this.remote.transact(35, data, reply, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().sendData(bytes);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setParams(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean transact = this.remote.transact(32, data, reply, 0);
                    // Same outcome as the other void calls with the branches swapped: delegate
                    // when the code is unhandled and a default exists, and otherwise read the
                    // exception header.
                    if (!transact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setParams(bundle);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopSession(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 31, with the same void pattern as startSession.
                    boolean transact = this.remote.transact(31, data, reply, 0);
                    if (transact || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().stopSession(bundle);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int loadKeys(AidSelectionConfig aidSelectionConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (aidSelectionConfig != null) {
                        data.writeInt(1);
                        // AidSelectionConfig is flattened through its own writeToParcel and sent
                        // under code 10.
                        aidSelectionConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean transact = this.remote.transact(10, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().loadKeys(aidSelectionConfig);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The bundle is an out parameter: none of it is sent, and the reply fills it in place.
             */
            public int getParam(int i, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    // Only the selector is written; unlike the other bundle methods, no presence
                    // flag or bundle goes out.
                    data.writeInt(i);
                    boolean transact = this.remote.transact(15, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getParam(i, bundle);
                    }
                    reply.readException();
                    // The reply holds the exception header, the int result, a presence flag and
                    // then a bundle. For a reply of result 0 and flag 1, the method fills bundle
                    // and returns 0.
                    int readInt = reply.readInt();
                    // A zero flag leaves the caller's bundle untouched. A nonzero flag needs
                    // bundle to be non-null, since readFromParcel is called on it.
                    if (reply.readInt() != 0) {
                        bundle.readFromParcel(reply);
                    }
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int loadTerminal(CapkConfig capkConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (capkConfig != null) {
                        data.writeInt(1);
                        // CapkConfig is flattened through its own writeToParcel and sent under
                        // code 4.
                        capkConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean transact = this.remote.transact(4, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().loadTerminal(capkConfig);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int verifyPin(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 8, with the same flag-then-bundle layout and an int result.
                    boolean transact = this.remote.transact(8, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().verifyPin(bundle);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int initCard(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.emvcore.IPosEmvCore");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 5, with the same flag-then-bundle layout and an int result.
                    boolean transact = this.remote.transact(5, data, reply, 0);
                    if (!transact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().initCard(bundle);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and was attached under this descriptor, and otherwise a Proxy. A new Proxy is made on
         * each call, not cached.
         */
        public static PosEmvCore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.pos.sdk.emvcore.IPosEmvCore");
            // The instanceof check keeps a local interface registered under the same descriptor,
            // but of another type, from failing the cast; such a binder is proxied instead.
            return (local == null || !(local instanceof PosEmvCore)) ? new Proxy(binder) : (PosEmvCore) local;
        }

        /**
         * Gives proxies access to the shared fallback without exposing the private Proxy class.
         */
        public static PosEmvCore getDefaultImpl() {
            return Proxy.defaultImpl;
        }
    }

    void sendData(byte[] bytes) throws RemoteException;

    /**
     * The listener goes to the service as a binder, through which the service can invoke the
     * listener callbacks; the returned int is the service's status.
     */
    int startListenedTransaction(Bundle bundle, PosEmvCoreListener listener) throws RemoteException;

    void setTimeout(int i) throws RemoteException;

    void setParams(Bundle bundle) throws RemoteException;

    void stopSession(Bundle bundle) throws RemoteException;

    /**
     * Returns a status and, when the service supplies one, also fills the given bundle.
     */
    int getParam(int i, Bundle bundle) throws RemoteException;

    int configureKernel(AidConfig aidConfig) throws RemoteException;

    int selectApplication(Bundle bundle) throws RemoteException;

    int readCardData(Bundle bundle) throws RemoteException;

    int processTransaction(Bundle bundle) throws RemoteException;

    int loadKeys(AidSelectionConfig aidSelectionConfig) throws RemoteException;

    int loadTerminal(CapkConfig capkConfig) throws RemoteException;

    int verifyPin(Bundle bundle) throws RemoteException;

    int applyConfig(ConfigParams configParams) throws RemoteException;

    void startSession(Bundle bundle) throws RemoteException;

    int initCard(Bundle bundle) throws RemoteException;
}
