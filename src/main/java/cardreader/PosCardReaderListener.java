/*
 * Receives card reader information pushed over Binder: a remote caller sends transaction 1
 * carrying an optional CardReaderInfo, and the stub unpacks it and calls onCardInfo on the
 * concrete subclass.
 */
package cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface PosCardReaderListener extends IInterface {
    void onCardInfo(CardReaderInfo info) ;

    static abstract class PosCardReaderListenerStub extends Binder implements PosCardReaderListener
    {
        /**
         * Must equal the token the sending side writes, since enforceInterface compares the two.
         */
        private static final String DESCRIPTOR = "com.pos.sdk.cardreader.IPosCardReaderListener";

        public PosCardReaderListenerStub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
                throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query Binder uses to identify the interface.
                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1:{
                    data.enforceInterface(DESCRIPTOR);
                    CardReaderInfo cardReaderInfo;
                    // A leading int says whether an object follows; 0 delivers null to onCardInfo.
                    if ((data.readInt()) != 0) {
                        cardReaderInfo = CardReaderInfo.CREATOR.createFromParcel(data);
                    } else {
                        cardReaderInfo = null;
                    }
                    this.onCardInfo(cardReaderInfo);
                    reply.writeNoException();
                    // The object is written into the reply after onCardInfo returns, so the reply
                    // carries any changes the handler made to it.
                    if ((cardReaderInfo!=null)) {
                        reply.writeInt(1);
                        cardReaderInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes other than these fall through to the Binder default handling.
            return super.onTransact(code, data, reply, flag);
        }

    }

}
