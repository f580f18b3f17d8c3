/*
 * Provides a process-wide singleton that forwards each EMV kernel request to a system service and
 * keeps binder errors from reaching the callers. Every method looks the service up again through
 * ServiceManager, wraps it with PosEmvCore.Stub.asInterface and makes one call. A RemoteException
 * is printed and then turned into 255 for int methods, null for getDataBlock, and nothing at all
 * for void methods.
 */
package app.emv.kernel;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;

public class PosEmvCoreClient {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static PosEmvCoreClient instance = new PosEmvCoreClient();
    private PosEmvCoreClient() {}

    public static PosEmvCoreClient getInstance() {
        return instance;
    }

    /**
     * No binder is cached, so each call reaches the service as it is registered at that moment.
     */
    private PosEmvCore getRemote() {
        return PosEmvCore.Stub.asInterface(ServiceManager.getService("com.pos.service.emvcore"));
    }

    /**
     * Sends a new empty bundle; the proxy only writes it out, so nothing the service produces is
     * copied back into it.
     */
    public int selectApplication() {
        try {
            Bundle result = new Bundle();
            return getRemote().selectApplication(result);
        } catch (RemoteException e) {
            e.printStackTrace();
            // 255 stands in for the exception, so callers always get an int status.
            return 255;
        }
    }

    public int initCard() {
        try {
            Bundle result = new Bundle();
            return getRemote().initCard(result);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    public int verifyPin() {
        try {
            Bundle result = new Bundle();
            return getRemote().verifyPin(result);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }


    public int readCardData() {
        try {
            Bundle readParam = new Bundle();
            return getRemote().readCardData(readParam);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    /**
     * The config object is passed through unchanged; a null one reaches the service as a zero
     * presence flag.
     */
    public int configureKernel(AidConfig params) {
        try {
            return getRemote().configureKernel(params);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    public int loadTerminal(CapkConfig capkParams) {
        try {
            return getRemote().loadTerminal(capkParams);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    /**
     * The bundle is filled from the reply whenever the service returns one, so callers should pass
     * a non-null bundle.
     */
    public int getParam(int tagId, Bundle bundle) {
        try {
            return getRemote().getParam(tagId,bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    public int applyConfig(ConfigParams configParams) {
        try {
            return getRemote().applyConfig(configParams);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    public int loadKeys(AidSelectionConfig aidSelectionConfig) {
        try {
            return getRemote().loadKeys(aidSelectionConfig);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    public int processTransaction(Bundle params) {
        try {
            return getRemote().processTransaction(params);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    public int executeCommand(int ctrlCode, Bundle params) {
        try {
            return getRemote().executeCommand(ctrlCode, params);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }

    public byte[] getDataBlock(String[] tags) {
        try {
            return getRemote().getDataBlock(tags);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A null here means the call failed, but a null array can also come from the service's
            // own reply.
            return null;
        }
    }

    /**
     * Void calls print and swallow RemoteException, so the caller gets no failure signal.
     */
    public void stopSession(Bundle params) {
        try {
            getRemote().stopSession(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startSession(Bundle params) {
        try {
            getRemote().startSession(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setParams(Bundle params) {
        try {
            getRemote().setParams(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setTimeout(int timeout) {
        try {
            getRemote().setTimeout(timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendData(byte[] data) {
        try {
            getRemote().sendData(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * To receive callbacks, the listener should be a PosEmvCoreListener.Stub subclass; passing
     * null sends no listener binder.
     */
    public int startListenedTransaction(Bundle params,PosEmvCoreListener listener) {
	 try {
		return getRemote().startListenedTransaction(params, listener);
	} catch (RemoteException e) {
            e.printStackTrace();
            return 255;
        }
    }
}
