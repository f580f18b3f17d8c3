/*
 * Exposes a system security service, found by name through ServiceManager, as a process-wide
 * singleton that makes key, MAC, KCV and PIN requests and passes the service's callbacks on to
 * registered listeners. Each request is a synchronous binder call that returns the service's int
 * result, or -1 when the call throws RemoteException. Callbacks arrive on a binder thread in
 * HsmCallbackImpl. They are packed into Messages numbered 1 to 9 and posted to EventHandler, which
 * calls every listener on the looper thread chosen at construction. The listeners list is the
 * shared state, and both its mutators and the dispatch loop lock on it.
 */
package pos.hsm;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import app.debug.AppLog;
import app.debug.FeatureFlags;
import java.util.ArrayList;
import terminal.TerminalState;
import device.info.DeviceUtil;

public class HsmManager {
    /**
     * Methods are called on the EventHandler's looper thread. The first argument is always the
     * singleton manager.
     */
    public interface HsmListener{
		public void onInfo(HsmManager manager, int msgId, int value);
		public void onError(HsmManager manager, int msgId, int value);
		public void onKeyboardShow(HsmManager manager, byte[] dispBuf,int len);
		public void onKeyboardInput(HsmManager manager, int keyValue);
		public void onPedPinBlockRet(HsmManager manager, int errCode, byte[] pinBlock);
		public void onPedVerifyPin(HsmManager manager, int errCode, byte[] data);
		public void onHwSelfCheckRet(HsmManager manager, int errCode,int test_num);
		public void onHwSensorTriggered(HsmManager manager, int sensorVal,byte[] sensorValue,byte[] triggerTime);
		public void onPasswordManageRet(HsmManager manager, int errCode);
	}

    // Forwards service callbacks to the handler thread
    private class HsmCallbackImpl extends HsmCallback.HsmCallbackStub{
		@Override
		public void onInfo(int arg1, int arg2) {
			// If no looper was found at construction, handler is null and the event is dropped.
			// Every callback in this class follows the same rule.
			if(handler != null){
				// The what value 1 must match case 1 in EventHandler.handleMessage. arg1 and arg2
				// carry the two ints unchanged.
				handler.sendMessage(handler.obtainMessage(1,arg1,arg2) );
			}
		}
		@Override
		public void onError(int arg1, int arg2) {
			if(handler != null){
				handler.sendMessage(handler.obtainMessage(2,arg1,arg2) );
			}
		}
		
		@Override
		public void onKeyboardShow(byte[] arg1,int len) {
			if(handler != null){
				// len goes into arg1 and the buffer into obj. Case 3 unpacks them as
				// onKeyboardShow(buffer, arg1), so this order must stay in step with that case.
				handler.sendMessage(handler.obtainMessage(3,len,0,arg1) );
			}
		}

		@Override
		public void onKeyboardInput(int keyValue) {
			if(handler != null){
				handler.sendMessage( handler.obtainMessage(4, keyValue, 0) );
			}
		}
		
		@Override
		public void onPedPinBlockRet(int errCode, byte[] pinBlock) {
			if(handler != null){
				handler.sendMessage( handler.obtainMessage(5, errCode,0, pinBlock) );
			}
		}

		@Override
		public void onPedVerifyPin(int errCode, byte[] data) {
            if(handler != null){
                handler.sendMessage( handler.obtainMessage(6, errCode,0, data) );
            }
        }

        @Override
		public void onHwSelfCheckRet(int errCode, int test_num) {
			if(handler != null){
				// test_num travels in arg2 and is handed back as the last argument in case 7.
				handler.sendMessage( handler.obtainMessage(7, errCode,test_num) );
			}
		}
		@Override
		public void onHwSensorTriggered(int sensorVal, byte[] sensorValue, byte[] triggerTime) {
			if(handler != null){
				// A Message carries only two ints and one object, so the two arrays travel in a
				// Bundle. Case 8 reads them back by these exact keys.
				Bundle b = new Bundle();
				b.putByteArray("sensorValue", sensorValue);
				b.putByteArray("triggerTime", triggerTime);
				handler.sendMessage( handler.obtainMessage(8, sensorVal, 0, b) );
			}
		}

		@Override
		public void onPasswordManageRet(int ret_num) {
			if(handler != null){
				handler.sendMessage( handler.obtainMessage(9, ret_num, 0) );
			}
		}
		
    }
	
	/**
	 * Listener calls run on the looper given here, not on the binder thread that received the
	 * service callback.
	 */
	private class EventHandler extends Handler {
		private HsmManager owner;
		public EventHandler(HsmManager owner, Looper looper) {
			super(looper);
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			// Each case holds the listeners lock while it iterates, so registering or
			// unregistering from another thread waits until dispatch ends. Listeners must not
			// register or unregister from inside a callback: the same thread re-enters the lock,
			// and changing the ArrayList mid-loop makes the iterator throw
			// ConcurrentModificationException outside the per-listener try.
			switch (msg.what) {
			case 1:
                    synchronized(listeners){
                        for (HsmListener listener : listeners) {
                            // A listener that throws is logged, and the remaining listeners still
                            // get the event.
                            try{
                                if(DEBUG){
                                    AppLog.info(TAG, "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2 );
                                }
                                listener.onInfo(owner, msg.arg1, msg.arg2);
                            }catch (Exception e) {
                                AppLog.errorWithStack(TAG, "Listener for onInfo failed", e);
                            }
                        }
                    }
				break;
			case 2:
                    synchronized(listeners){
                        for (HsmListener listener : listeners) {
                            try{
                                if(DEBUG){
                                    AppLog.info(TAG, "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2 );
                                }
                                listener.onError(owner, msg.arg1, msg.arg2);
                            }catch (Exception e) {
                                AppLog.errorWithStack(TAG, "Listener for onError failed", e);
                            }
                        }
                    }
				break;
			case 3:
					synchronized(listeners){
						for (HsmListener listener : listeners) {
							try{
								if(DEBUG){
									AppLog.info(TAG, "onKeyboardShow listener= " + listener + ", msg.arg1= " + msg.arg1 );
								}
								listener.onKeyboardShow(owner, (byte[])msg.obj, msg.arg1);
							}catch (Exception e) {
								AppLog.errorWithStack(TAG, "Listener for onKeyboardShow failed", e);
							}
						}
					}
				break;
			case 4:
					synchronized(listeners){
						for (HsmListener listener : listeners) {
							try{
								if(DEBUG){
									AppLog.info(TAG, "onKeyboardInput listener= " + listener + ", msg.arg1= " + msg.arg1 );
								}
								listener.onKeyboardInput(owner, msg.arg1);
							}catch (Exception e) {
								AppLog.errorWithStack(TAG, "Listener for onKeyboardInput failed", e);
							}
						}
					}
				break;
			case 5:
					synchronized(listeners){
						for (HsmListener listener : listeners) {
							try{
								if(DEBUG){
									AppLog.info(TAG, "onPedPinBlockRet listener= " + listener + ", msg.arg1= " + msg.arg1 );
								}
								listener.onPedPinBlockRet(owner, msg.arg1, (byte[])msg.obj);
							}catch (Exception e) {
								AppLog.errorWithStack(TAG, "Listener for onPedPinBlockRet failed", e);
							}
						}
					}
				break;
            case 6:
                synchronized(listeners){
                    for (HsmListener listener : listeners) {
                        try{
                            if(DEBUG){
                                AppLog.info(TAG, "onPedVerifyPin listener= " + listener + ", msg.arg1= " + msg.arg1 );
                            }
                            listener.onPedVerifyPin(owner, msg.arg1, (byte[])msg.obj);
                        }catch (Exception e) {
                            AppLog.errorWithStack(TAG, "Listener for onPedVerifyPin failed", e);
                        }
                    }
                }
                break;
			case 7:
					synchronized(listeners){
						for (HsmListener listener : listeners) {
							try{
								if(DEBUG){
									AppLog.info(TAG, "onHwSelfCheckRet listener= " + listener + ", msg.arg1= " + msg.arg1 );
								}
								listener.onHwSelfCheckRet(owner, msg.arg1, msg.arg2);
							}catch (Exception e) {
								AppLog.errorWithStack(TAG, "Listener for onHwSelfCheckRet failed", e);
							}
						}
					}
				break;
			case 8:
				synchronized(listeners){
					for (HsmListener listener : listeners) {
						try{
							if(DEBUG){
								AppLog.info(TAG, "onHwSensorTriggered listener= " + listener + ", triggered= " + msg.arg1 );
							}
							// A missing Bundle key gives a null array rather than an exception.
							Bundle b = (Bundle)msg.obj;
							byte[] sensorValue = b.getByteArray("sensorValue");
							byte[] triggerTime = b.getByteArray("triggerTime");
							listener.onHwSensorTriggered(owner, msg.arg1, sensorValue,triggerTime);
						}catch (Exception e) {
							AppLog.errorWithStack(TAG, "Listener for onHwSensorTriggered failed", e);
						}
					}
				}
				break;
			case 9:
                synchronized(listeners){
                    for (HsmListener listener : listeners) {
                        try{
                            if(DEBUG){
                                AppLog.info(TAG, "onPasswordManageRet listener= " + listener + ", triggered= " + msg.arg1 );
                            }
                            listener.onPasswordManageRet(owner, msg.arg1);
                        }catch (Exception e) {
                            AppLog.errorWithStack(TAG, "Listener for onPasswordManageRet failed", e);
                        }
                    }
                }
                break;
			}
		}
	}

	private static final String TAG = "POIHsmManage";
	/**
	 * Gates the per-listener info logging in handleMessage and the registration logs.
	 */
	private static final boolean DEBUG = FeatureFlags.debugEnabled;

	/**
	 * The instance is built when the class is first touched, so its looper choice depends on which
	 * thread that is.
	 */
	private static HsmManager instance = new HsmManager();
	private EventHandler handler;
	private IBinder binder;

	private HsmCallbackImpl callback;
	private ArrayList<HsmListener> listeners = new ArrayList<HsmListener>();

	/**
	 * The constructor prefers the calling thread's looper and falls back to the main looper.
	 * handler stays null only if neither exists, and then all callbacks are dropped.
	 */
	private HsmManager() {
		Looper looper;
		if ( (looper = Looper.myLooper()) != null ) {
			handler = new EventHandler(this, looper);
		}else if ( (looper = Looper.getMainLooper()) != null ) {
			handler = new EventHandler(this, looper);
		}else {
			handler = null;
		}
		// The same local token is passed to getStatus, calcMac, getRsaPinBlock and eraseKey for
		// the life of the process.
		binder = new Binder();
		callback = new HsmCallbackImpl();
		try {
			// Registration happens here before any listener exists. Events arriving while the list
			// is empty are dispatched to no one.
			getHsmService().registerCallback(callback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		DeviceUtil.setTag(TAG);
	}

	public static HsmManager getInstance() {
		return instance;
	}

	/**
	 * The service is looked up on every call instead of being cached, so each request goes to
	 * whatever is currently registered under that name.
	 */
	private HsmService getHsmService(){
		HsmService ped = null;
		IBinder b =  ServiceManager.getService("com.pos.service.security");
		ped = HsmService.HsmServiceStub.asInterface(b);
		return ped;
	}
	
	/**
	 * Every request follows this pattern. A service result of -1 cannot be told apart from a
	 * failed binder call.
	 */
	public int getStatus(){
		try {
			return getHsmService().getStatus(binder);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int getHsmState() {
		try {
			return getHsmService().getHsmState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * The arguments are forwarded unchanged along with the binder token. No check is made on data
	 * or len here.
	 */
	public int calcMac(int sMode, int kIdx,int len,int hit,byte[] data,String package_name) {
		try {
			return getHsmService().calcMac(sMode, kIdx, len,hit,data, package_name, binder);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int calcKcv(byte[] kcvBuf, int kcvLen) {
		try {
			return getHsmService().calcKcv(kcvBuf, kcvLen);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * kIdx here is an RsaPinKey sent in its Parcelable form, together with the binder token.
	 */
	public int getRsaPinBlock(int checkMode, int pinMaxLen, int pinTimeout,
							  String pinLimit, RsaPinKey kIdx) {
		try {
			return getHsmService().getRsaPinBlock(checkMode, pinMaxLen,
                    pinTimeout, pinLimit, kIdx, binder);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int eraseKey(int keyType, int keyIndex, int keyLen,
                              String package_name){
		try {
			return getHsmService().eraseKey(keyType, keyIndex, keyLen,
                    package_name, binder);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}


	/**
	 * writeKey and calcKcv are the request calls that send no binder token. Both objects go
	 * through their Parcelable write order.
	 */
	public int writeKey(KeyInfo keyInfo, KcvInfo kcvInfo) {
		try {
			return getHsmService().writeKey(keyInfo, kcvInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public void registerListener(HsmListener listener) {
		synchronized (listeners) {
			if(DEBUG){
				AppLog.info(TAG, "registerListener listener= " + listener );
			}
			if(listener == null)
				return;
			if(!listeners.contains(listener)){
				// While TerminalState reports not ready, adding a new listener first drops all
				// existing ones. Only the newest listener stays registered until the terminal is
				// ready.
				if (TerminalState.getInstance().isReady() == false) {
					listeners.clear();
				}
				listeners.add(listener);
				// The callback is registered with the service again each time the list goes from
				// empty to one listener.
				if(listeners.size() == 1){
					try {
						getHsmService().registerCallback(callback);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
            }
		}
	}

	/**
	 * Removing a null or absent listener does nothing. The service callback stays registered when
	 * the list empties, so events keep arriving and reach no listener.
	 */
	public void unregisterListener(HsmListener listener) {
		if(DEBUG){
			AppLog.info(TAG, "unregisterListener listener= " + listener );
		}
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
