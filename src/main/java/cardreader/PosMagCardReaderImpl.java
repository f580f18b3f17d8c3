/*
 * Client proxy for a magnetic card reader over Binder, built like the other reader proxies:
 * asInterface wraps an IBinder, and each method marshals its arguments after the descriptor token,
 * transacts, rethrows any remote exception and reads the result. readMagCard registers a callback
 * binder and returns a status, getTrackData returns the bytes of one track, and removeCallback
 * drops a registered callback. Codes used: readMagCard 1, getStatus 2, getTrackData 4,
 * removeCallback 7.
 */
package cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The seven readMagCard arguments go onto the wire in declaration order.
 */
public interface PosMagCardReaderImpl extends IInterface { int readMagCard(int waitTime, int trackNo, int domain, int encryptFlag, byte tag, byte[] displayContent, IBinder callback) throws RemoteException ;
    int removeCallback(IBinder callback) throws RemoteException ;
    int getStatus() throws RemoteException ;
    byte[] getTrackData(int trackNo) throws RemoteException ;

    static abstract class PosMagCardReaderImplStub extends Binder implements PosMagCardReaderImpl
    {
        private static final String DESCRIPTOR = "com.pos.sdk.cardreader.IPosMagCardReaderImpl";

        public static PosMagCardReaderImpl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(
                    DESCRIPTOR);
            // An object in this process that already implements the interface is returned
            // directly; any other binder is wrapped in a proxy.
            if (iin != null && iin instanceof PosMagCardReaderImpl) {
                return (PosMagCardReaderImpl) iin;
            }
            return new PosMagCardReaderImplProxy(binder);
        }

        public static PosMagCardReaderImpl getDefaultImpl() {
            return PosMagCardReaderImplProxy.sDefaultImpl;
        }

        private static class PosMagCardReaderImplProxy implements PosMagCardReaderImpl {
            private IBinder mRemote;
            /**
             * Static, so one fallback is shared by every proxy of this interface.
             */
            public static PosMagCardReaderImpl sDefaultImpl;

            PosMagCardReaderImplProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int readMagCard(int waitTime, int trackNo, int domain, int encryptFlag, byte tag, byte[] displayContent, IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int resp;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The write order, four ints, one byte, the array, then the binder, must match
                    // the order in which the remote side reads them.
                    data.writeInt(waitTime);
                    data.writeInt(trackNo);
                    data.writeInt(domain);
                    data.writeInt(encryptFlag);
                    data.writeByte(tag);
                    data.writeByteArray(displayContent);
                    data.writeStrongBinder(callback);
                    boolean status = mRemote.transact(1, data, reply, 0);
                    // getDefaultImpl resolves to the enclosing stub's static method, which returns
                    // sDefaultImpl.
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().readMagCard(waitTime, trackNo, domain, encryptFlag, tag, displayContent, callback);
                    }
                    reply.readException();
                    resp = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resp;
            }

            @Override
            public int removeCallback(IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int resp;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback);
                    // Must carry the same binder object that was registered through readMagCard.
                    boolean status = mRemote.transact(7, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().removeCallback(callback);
                    }
                    reply.readException();
                    resp = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resp;
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int resp;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the status comes back as the result int.
                    boolean status = mRemote.transact(2, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getStatus();
                    }
                    reply.readException();
                    resp = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resp;
            }

            @Override
            public byte[] getTrackData(int trackNo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] buf;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(trackNo);
                    boolean status = mRemote.transact(4, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getTrackData(trackNo);
                    }
                    reply.readException();
                    // createByteArray returns null when the remote side wrote a null array, so
                    // callers can receive null.
                    buf = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return buf;
            }
        }
    }
}
