/*
 * Client side of a Binder service that hands out card reader binders by card type: asInterface
 * turns a raw IBinder into this interface, and the proxy sends transaction 2 carrying the type and
 * reads a strong binder back.
 */
package cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PosCardReaderService extends IInterface { IBinder getCardReaderBinder(int iccCard) throws RemoteException ;

    static abstract class PosCardReaderServiceStub extends Binder implements PosCardReaderService
    {
        private static final String DESCRIPTOR = "com.pos.sdk.cardreader.IPosCardReaderService";

        public static PosCardReaderService asInterface(IBinder binder) {
            // Null in gives null out; a binder in this process that already implements the
            // interface is returned directly, and any other binder is wrapped in a proxy.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder
                    .queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof PosCardReaderService) {
                return (PosCardReaderService) iin;
            }
            return new PosCardReaderServiceProxy(binder);
        }

        /**
         * Returns the proxy's static sDefaultImpl, the fallback used when a transaction is not
         * handled.
         */
        public static PosCardReaderService getDefaultImpl() {
            return PosCardReaderServiceProxy.sDefaultImpl;
        }

        private static class PosCardReaderServiceProxy implements PosCardReaderService {
            private IBinder mRemote;
            public static PosCardReaderService sDefaultImpl;

            PosCardReaderServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder getCardReaderBinder(int iccCard) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder reader;
                try {
                    // The descriptor token goes first so the receiving stub can verify it; the
                    // type follows.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(iccCard);
                    boolean status = mRemote.transact(2, data, reply, 0);
                    // When transact returns false and a fallback is set, the call goes to the
                    // fallback instead; the finally block still recycles both parcels on that
                    // path.
                    if (!status && PosCardReaderServiceStub.getDefaultImpl() != null) {
                        return PosCardReaderServiceStub.getDefaultImpl().getCardReaderBinder(iccCard);
                    }
                    // readException rethrows an exception reported by the remote side before the
                    // binder is read.
                    reply.readException();
                    reader = reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return reader;
            }
        }
    }
}
