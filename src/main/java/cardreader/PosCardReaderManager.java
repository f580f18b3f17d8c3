/*
 * Process-wide access point to the card reader service. getInstance builds a single manager, which
 * registers for the reconnect broadcast and creates a Handler. getIccCardReader and
 * getMagCardReader fetch a reader binder for card type 2 or 128 from the service registered as
 * "com.pos.service.cardreader", wrap it, and cache it until a reconnect broadcast clears the
 * cache. Card info arriving through ListenerStub on a Binder thread is posted as message 1 and
 * delivered to every CardInfoListener on the Handler's looper.
 */
package cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import app.debug.AppLog;
import app.debug.FeatureFlags;

import device.info.DeviceUtil;

import java.util.ArrayList;

/**
 * provides interfaces to access PosCardReader device
 *
 */
public class PosCardReaderManager {
    private static final boolean DEBUG = FeatureFlags.debugEnabled;
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static PosCardReaderManager instance = null;
    private IccCardReader iccCardReader;
    private MagCardReader magCardReader;
    private EventHandler eventHandler;
    private ListenerStub listenerStub;
    /**
     * The handler iterates this while holding its monitor.
     */
    private ArrayList<CardInfoListener> listeners;

    /**
     * Drops the cached readers when a reconnect of the POS service is broadcast.
     **/
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(DEBUG) AppLog.info("PosCardReaderManager", "onReceive:: action= "+action);
            // Clearing the cache makes the next getter call fetch a fresh binder from the service.
            if(action.equals("com.pos.action.RECONNECT_POS_SERVICE")) {
                resetServices();
            }
        }
    };

    private class EventHandler extends Handler {

        private PosCardReaderManager manager;

        public EventHandler(PosCardReaderManager manager, Looper looper) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is handled; any other is ignored.
            switch(msg.what) {
                case 1:
                    // Iteration holds the list's monitor; an exception thrown by one listener is
                    // logged and the remaining listeners are still called.
                    synchronized(listeners) {
                        for (CardInfoListener l : listeners) {
                            try {
                                if(DEBUG) AppLog.info("PosCardReaderManager", "onInfo listener= " + l + ", msg.obj= " + (CardReaderInfo) msg.obj);
                                l.onCardInfo(manager, (CardReaderInfo) msg.obj);
                            } catch(Exception e) {
                                AppLog.errorWithStack("PosCardReaderManager", "Listener for onCardInfo failed", e);
                            }
                        }
                    }
                    break;
            }
        }
    }

    private class ListenerStub extends PosCardReaderListener.PosCardReaderListenerStub {

        @Override
        public void onCardInfo(CardReaderInfo cardInfo) {
            // Posting to the handler moves delivery off the Binder thread onto the handler's
            // looper; when no handler exists the info is dropped.
            if (eventHandler != null) {
                Message msg = eventHandler.obtainMessage(1, 0, 0, cardInfo);
                eventHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Listener notified with card reader information.
     **/
    public interface CardInfoListener {
        /**
         * @param manager PosCardReaderManager
         * @param cardInfo card reader information
         */
        void onCardInfo(PosCardReaderManager manager, CardReaderInfo cardInfo);
    }

    private PosCardReaderManager(Context context) {
        resetServices();
        listeners = new ArrayList<CardInfoListener>();

        Looper looper;
        // Uses the constructing thread's looper if it has one, otherwise the main looper.
        if((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        listenerStub = new ListenerStub();
        IntentFilter filter = new IntentFilter("com.pos.action.RECONNECT_POS_SERVICE");
        // The receiver is registered on the context of the first getInstance call; contexts passed
        // on later calls are ignored.
        context.registerReceiver(connectionReceiver, filter);
        DeviceUtil.setTag("PosCardReaderManager");
    }

    private IBinder fetchServiceBinder(int scardType) {
        try {
            PosCardReaderService service = getCardReaderService();
            if (service == null) {
                return null;
            }
            return service.getCardReaderBinder(scardType);
        } catch (RemoteException RE) {
            RE.printStackTrace();
            return null;
        }
    }

    /**
     * Being static and synchronized, concurrent first calls cannot build two managers.
     */
    public synchronized static PosCardReaderManager getInstance(Context context) {
        if(instance==null) {
            instance = new PosCardReaderManager(context);
        }
        return instance;
    }

    private PosCardReaderService getCardReaderService() {
        // The raw binder from ServiceManager is turned into the interface by asInterface.
        return PosCardReaderService.PosCardReaderServiceStub.asInterface(ServiceManager.getService("com.pos.service.cardreader"));
    }

    /**
     * Drops the cached readers so that they are fetched again on the next request.
     */
    private void resetServices()
    {
        // Called from the constructor and from the reconnect receiver.
        iccCardReader = null;
        magCardReader = null;
    }

    /**
     * Returns the icc card reader, fetching it from the service if not cached.
     **/
    public synchronized IccCardReader getIccCardReader() {
        // Synchronized on the manager, so two callers cannot fetch and wrap a binder at the same
        // time; a failed fetch returns null.
        if(iccCardReader==null) {
            IBinder binder = fetchServiceBinder(2);
            if(binder!=null) {
                iccCardReader = new IccCardReader(binder);
            } else {
                AppLog.error("PosCardReaderManager", "getIccCardReader failed!");
            }
        }
        return iccCardReader;
    }

    /**
     * Returns the magnetic card reader, fetching it from the service if not cached.
     **/
    public synchronized MagCardReader getMagCardReader() {
        if(magCardReader==null) {
            // Same flow as getIccCardReader with card type 128; a failure returns null and is
            // retried on the next call.
            IBinder binder = fetchServiceBinder(128);
            if(binder!=null) {
                magCardReader = new MagCardReader(binder);
            } else {
                AppLog.error("PosCardReaderManager", "getMagCardReader failed!");
            }
        }
        return magCardReader;
    }

}
