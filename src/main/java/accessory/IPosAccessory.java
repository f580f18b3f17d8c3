/*
 * Client side of a Binder interface to an accessory service. asInterface turns an IBinder into an
 * IPosAccessory, returning the local object when the binder lives in the same process and a Proxy
 * otherwise. Each Proxy method writes the interface token and its arguments into a pooled Parcel
 * and sends it under a fixed transaction code. It then rethrows any exception the remote side
 * reported and reads the result back. When transact returns false and a default implementation is
 * set, the call goes to that default instead.
 */
package accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import apdu.ApduResponse;

public interface IPosAccessory extends IInterface
{

    public abstract int queryState(ApduResponse response)
        throws RemoteException;

    public abstract String readData(int i)
        throws RemoteException;

    public abstract void sendRaw(byte[] data)
        throws RemoteException;

    public abstract int transmitCommand(String command, String argument)
            throws RemoteException;

    public static abstract class Stub extends Binder
        implements IPosAccessory
    {

        /**
         * Returns null for a null binder. The descriptor passed to queryLocalInterface must match
         * the one the local implementation attached; otherwise even an in-process binder gets
         * wrapped in a Proxy.
         */
        public static IPosAccessory asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface iface = binder.queryLocalInterface("com.pos.sdk.accessory.IPosAccessory");
            if (iface != null && iface instanceof IPosAccessory)
                return (IPosAccessory)iface;
            return new Proxy(binder);
        }

        /**
         * Returns the fallback that the Proxy methods call when transact reports a code as
         * unhandled; null means there is no fallback, and the Proxy goes on to read the reply.
         */
        public static IPosAccessory getDefault()
        {
            return Proxy.defaultImpl;
        }

        private static class Proxy
            implements IPosAccessory
        {

            /**
             * Shared by all proxies; when non-null it receives calls whose transaction the remote
             * side did not handle.
             */
            public static IPosAccessory defaultImpl;
            private IBinder remote;

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            @Override
            public int queryState(ApduResponse response)
                throws RemoteException
            {
                // Both parcels come from the pool and are recycled in finally, so they are
                // returned even when readException throws or the fallback path returns early.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // The transaction code must match the service's dispatch for this method. The
                    // reads that follow keep a fixed order: status, then the int result, then a
                    // flag that is non-zero when a response object follows.
                    if (!remote.transact(44, data, reply, 0) && Stub.getDefault() != null)
                        return Stub.getDefault().queryState(response);
                    // Rethrows an exception written into the reply before any result is read.
                    reply.readException();
                    result = reply.readInt();
                    // the response is an out parameter, filled from the reply when present
                    if (reply.readInt() != 0)
                        response.readFromParcel(reply);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                // result is assigned only on the transact path; the fallback branch returns
                // directly from inside try, and finally still recycles both parcels.
                return result;
            }

            @Override
            public String readData(int i)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // The argument goes after the token, in the order the receiving side reads it.
                    data.writeInt(i);
                    if (!remote.transact(6, data, reply, 0) && Stub.getDefault() != null)
                        return Stub.getDefault().readData(i);
                    reply.readException();
                    // Returns whatever string the reply holds, including null.
                    return reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendRaw(byte[] bytes)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // Parcel writes a null array as length -1, so the receiver sees null rather
                    // than an empty array.
                    data.writeByteArray(bytes);
                    if (!remote.transact(1, data, reply, 0) && Stub.getDefault() != null) {
                        Stub.getDefault().sendRaw(bytes);
                        return;
                    }
                    // There is no return value, but readException is still needed so a failure on
                    // the service side surfaces here as an exception.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public int transmitCommand(String command, String argument)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken("com.pos.sdk.accessory.IPosAccessory");
                    // command is written before argument; swapping these writes would swap the
                    // values the service receives.
                    data.writeString(command);
                    data.writeString(argument);
                    if (!remote.transact(26, data, reply, 0) && Stub.getDefault() != null)
                        return Stub.getDefault().transmitCommand(command, argument);

                    reply.readException();
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Package-private, so proxies are made only through asInterface.
             */
            Proxy(IBinder binder)
            {
                remote = binder;
            }
        }
    }

}
