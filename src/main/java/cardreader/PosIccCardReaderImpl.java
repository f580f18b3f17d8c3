/*
 * Client proxy for a chip card reader reached over Binder. asInterface wraps a raw IBinder, and
 * each method writes the descriptor token and its arguments into a Parcel, sends a fixed
 * transaction code, rethrows any remote exception and reads an int result. readCardData
 * additionally fills two caller-supplied ApduResponse objects from the reply. The callback binder
 * handed to powerOnWithCallback is the one later passed to removeCallback. Codes used:
 * powerOnWithCallback 1, getCardType 2, getSlotStatus 3, readCardData 7, removeCallback 8; both
 * sides must agree on them.
 */
package cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import apdu.ApduResponse;

public interface PosIccCardReaderImpl extends IInterface {
	/**
	 * The two ApduResponse arguments are outputs only: they are filled from the reply and never
	 * sent.
	 */
	int readCardData(byte[] apduCmd,
                     ApduResponse powerOnResult, ApduResponse result) throws RemoteException;
	int powerOnWithCallback(byte[] params,
                            IBinder callback) throws RemoteException;

	int getSlotStatus() throws RemoteException;

	int removeCallback(IBinder callback) throws RemoteException;

	int getCardType() throws RemoteException;

    static abstract class PosIccCardReaderImplStub extends Binder implements PosIccCardReaderImpl
    {
        /**
         * Written ahead of every request; the remote stub must enforce the same token.
         */
        private static final String DESCRIPTOR = "com.pos.sdk.cardreader.IPosIccCardReaderImpl";

        public static PosIccCardReaderImpl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // An object in this process that already implements the interface is returned as is;
            // any other binder gets a proxy.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof PosIccCardReaderImpl) {
                return (PosIccCardReaderImpl) iin;
            }
            return new PosIccCardReaderImplProxy(binder);
        }

        public static PosIccCardReaderImpl getDefaultImpl() {
            return PosIccCardReaderImplProxy.sDefaultImpl;
        }

        private static class PosIccCardReaderImplProxy implements PosIccCardReaderImpl {
            private IBinder mRemote;
            /**
             * Public and static, so a single fallback is shared by every proxy of this interface.
             */
            public static PosIccCardReaderImpl sDefaultImpl;

            PosIccCardReaderImplProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int readCardData(byte[] apduCmd,
                                    ApduResponse powerOnResult, ApduResponse result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int resp;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the command bytes are sent.
                    data.writeByteArray(apduCmd);
                    boolean status = mRemote.transact(7, data, reply, 0);
                    // When transact returns false and a fallback is set, the whole call, including
                    // filling the two responses, goes to the fallback.
                    if (!status && PosIccCardReaderImplStub.getDefaultImpl() != null) {
                        return PosIccCardReaderImplStub.getDefaultImpl().readCardData(apduCmd, powerOnResult, result);
                    }
                    reply.readException();
                    resp = reply.readInt();

		            // After the status, the reply holds for each response a flag int and, when it
		            // is non-zero, that object's fields, read in this fixed order straight into
		            // the caller's objects; these must be non-null whenever the flag is set, and
		            // an object whose flag is 0 keeps its previous contents.
		            if(reply.readInt()!=0)  {
		                powerOnResult.readFromParcel(reply);
		            }
		            if(reply.readInt()!=0)  {
		            	result.readFromParcel(reply);
		            }
                } finally {
                    // Recycling in finally returns both parcels on every path, including
                    // exceptions and the fallback return.
                    reply.recycle();
                    data.recycle();
                }
                return resp;
            }

            @Override
            public int powerOnWithCallback(byte[] params,
                                           IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(params);
                    // Sent as a strong binder so the remote side holds a reference to the callback
                    // object and can call into it.
                    data.writeStrongBinder(callback);
                    boolean status = mRemote.transact(1, data, reply, 0);
                    if (!status && PosIccCardReaderImplStub.getDefaultImpl() != null) {
                        return PosIccCardReaderImplStub.getDefaultImpl().powerOnWithCallback(params, callback);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getSlotStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the slot status comes back as the result int.
                    boolean status = mRemote.transact(3, data, reply, 0);
                    if (!status && PosIccCardReaderImplStub.getDefaultImpl() != null) {
                        return PosIccCardReaderImplStub.getDefaultImpl().getSlotStatus();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int removeCallback(IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback);
                    // Must carry the same binder object that was registered through
                    // powerOnWithCallback.
                    boolean status = mRemote.transact(8, data, reply, 0);
                    if (!status && PosIccCardReaderImplStub.getDefaultImpl() != null) {
                        return PosIccCardReaderImplStub.getDefaultImpl().removeCallback(callback);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getCardType() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the card type comes back as the result int.
                    boolean status = mRemote.transact(2, data, reply, 0);
                    if (!status && PosIccCardReaderImplStub.getDefaultImpl() != null) {
                        return PosIccCardReaderImplStub.getDefaultImpl().getCardType();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
