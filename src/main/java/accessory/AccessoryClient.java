/*
 * Process-wide singleton that wraps the accessory service and delivers its callbacks to local
 * listeners. Each call looks up the service again through ServiceManager and runs it through
 * IPosAccessory.Stub.asInterface. A RemoteException is turned into a printed stack trace plus a
 * sentinel value. Callbacks arrive on Binder threads in ListenerBinder, which packs them into
 * Messages with what codes 1 for info, 2 for error and 3 for a raw command result. EventHandler
 * then replays each one on a Looper thread to every registered Listener while holding the list's
 * lock.
 */
package accessory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import apdu.ApduResponse;
import app.debug.AppLog;
import app.debug.FeatureFlags;

import java.util.ArrayList;

public class AccessoryClient {
    private static final boolean DEBUG = FeatureFlags.debugEnabled;
    /**
     * Created eagerly when the class loads, so the looper chosen in the constructor depends on the
     * thread that first touches the class.
     */
    private static AccessoryClient instance = new AccessoryClient();
    private EventHandler handler;
    private ListenerBinder listenerBinder;
    private ArrayList<AccessoryClient.Listener> listeners;

    private AccessoryClient() {
        this.listeners = new ArrayList<>();
        // Prefers the current thread's looper, then the main looper; if neither exists, handler
        // stays null and ListenerBinder drops every callback.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.handler = new AccessoryClient.EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                this.handler = new AccessoryClient.EventHandler(this, looper);
            } else {
                this.handler = null;
            }
        }

        this.listenerBinder = new AccessoryClient.ListenerBinder();
    }

    public static AccessoryClient getInstance() {
        return instance;
    }

    /**
     * Nothing is cached: each call does a fresh ServiceManager lookup, so a restarted service is
     * picked up on the next call.
     */
    private IPosAccessory getAccessory() {
        return IPosAccessory.Stub.asInterface(ServiceManager.getService("com.pos.service.accessory"));
    }

    /**
     * Returns -1 when the binder call fails; response is filled only when the reply carries one.
     */
    public int queryState(ApduResponse response) {
        try {
            return this.getAccessory().queryState(response);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns null on failure, which callers cannot tell apart from a null result from the
     * service.
     */
    public String readData(int i) {
        try {
            return this.getAccessory().readData(i);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Failures are only printed, so callers get no signal.
     */
    public void sendRaw(byte[] data) {
        try {
            this.getAccessory().sendRaw(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns -1 on failure, which callers cannot tell apart from a service result of -1.
     */
    public int transmitCommand(String command, String argument) {
        try {
            return this.getAccessory().transmitCommand(command, argument);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private class EventHandler extends Handler {
        private AccessoryClient client;

        public EventHandler(AccessoryClient client, Looper looper) {
            super(looper);
            this.client = client;
        }

        @Override
        public void handleMessage(Message message) {
            // Dispatches by what: 1 goes to onInfo, 2 to onError, 3 to onTransmitRawCmdRet, and
            // any other value is ignored. For example, a message with what 2, arg1 5 and arg2 7
            // calls onError(client, 5, 7) on each listener in list order.
            int what = message.what;
            if (what != 1) {
                if (what != 2) {
                    if (what == 3) {
                        ArrayList<AccessoryClient.Listener> list = AccessoryClient.this.listeners;
                        // Holding the list's lock keeps iteration from overlapping changes made by
                        // code that synchronizes on the same list. The try inside the loop stops
                        // one failing listener from skipping the rest.
                        synchronized(list) {
                            for (AccessoryClient.Listener listener : AccessoryClient.this.listeners) {
                                try {
                                    if (AccessoryClient.DEBUG) {
                                        AppLog.info("POIGeneralAPI", "onTransmitRawCmdRet listener= " + listener);
                                    }

                                    // Every listener gets the same array object, so a change one
                                    // listener makes is seen by those after it.
                                    listener.onTransmitRawCmdRet(this.client, (byte[])message.obj);
                                } catch (Exception e) {
                                    AppLog.errorWithStack("POIGeneralAPI", "Listener for onTransmitRawCmdRet failed", e);
                                }
                            }
                        }
                    }
                } else {
                    ArrayList<AccessoryClient.Listener> list = AccessoryClient.this.listeners;
                    synchronized(list) {
                        for (AccessoryClient.Listener listener : AccessoryClient.this.listeners) {
                            try {
                                if (AccessoryClient.DEBUG) {
                                    AppLog.info("POIGeneralAPI", "onError listener= " + listener + ", msg.arg1= " + message.arg1 + ", msg.arg2=" + message.arg2);
                                }

                                listener.onError(this.client, message.arg1, message.arg2);
                            } catch (Exception e) {
                                AppLog.errorWithStack("POIGeneralAPI", "Listener for onError failed", e);
                            }
                        }
                    }
                }
            } else {
                ArrayList<AccessoryClient.Listener> list = AccessoryClient.this.listeners;
                synchronized(list) {
                    for (AccessoryClient.Listener listener : AccessoryClient.this.listeners) {
                        try {
                            if (AccessoryClient.DEBUG) {
                                AppLog.info("POIGeneralAPI", "onInfo listener= " + listener + ", msg.arg1= " + message.arg1 + ", msg.arg2=" + message.arg2);
                            }

                            listener.onInfo(this.client, message.arg1, message.arg2);
                        } catch (Exception e) {
                            AppLog.errorWithStack("POIGeneralAPI", "Listener for onInfo failed", e);
                        }
                    }
                }
            }

        }
    }

    private class ListenerBinder extends IPosAccessoryListener.ListenerStub {
        @Override
        public void onError(int arg1, int arg2) {
            if (AccessoryClient.this.handler != null) {
                // arg1 and arg2 travel unchanged in the Message fields to EventHandler's error
                // branch.
                Message message = AccessoryClient.this.handler.obtainMessage(2, arg1, arg2);
                AccessoryClient.this.handler.sendMessage(message);
            }

        }

        @Override
        public void onInfo(int arg1, int arg2) {
            if (AccessoryClient.this.handler != null) {
                Message message = AccessoryClient.this.handler.obtainMessage(1, arg1, arg2);
                AccessoryClient.this.handler.sendMessage(message);
            }

        }

        @Override
        public void onTransmitRawCmdRet(byte[] data) {
            if (AccessoryClient.this.handler != null) {
                // The array is placed in obj as is, with no copy made here.
                Message message = AccessoryClient.this.handler.obtainMessage(3, data);
                AccessoryClient.this.handler.sendMessage(message);
            }

        }
    }

    /**
     * Callbacks run on the handler's looper thread, and each one receives this client.
     */
    public interface Listener {
        void onError(AccessoryClient client, int arg1, int arg2);

        void onInfo(AccessoryClient client, int arg1, int arg2);

        void onTransmitRawCmdRet(AccessoryClient client, byte[] data);
    }
}
