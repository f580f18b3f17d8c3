package app.handshake;

import android.os.Handler;
import android.os.Looper;

import e8.TransactionCallback;

import g8.ConnectionException;
import g8.ConnectionException2;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import k4.g_2;
import k4.h_2;
import k4.i_2;
import k4.k_2;
import k4.q_2;

import l4.a_2;
import l4.b_2;
import l4.c_2;

import device.info.DeviceUtil;

import u5.Logger;

import app.prefs.AppPreferences;

public class ConfigurationClient {
    private String host;
    private int port;

    private h_2 connection;

    private Handler handler;
    private boolean handshakeStarted = false;
    private TransactionCallback callback;
    private String message;

    public ConfigurationClient(String host, int port, TransactionCallback listener) {
        Logger.info("", "do Configuration");
        this.host = host;
        this.port = port;
        this.callback = listener;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutTask, (long) AppPreferences.getInstance().getTimeout());

        int switchType = AppPreferences.getInstance().getSwitchType();
        message = null;


        if (switchType == 0) {
            Logger.info(this, "do s2m configuration");
            Iso8583Messages message1 = new Iso8583Messages();
            message = message1.buildSignOn();
        } else if (switchType == 1) {
            Logger.info(this, "do sipa configuration");
            if (DeviceUtil.isDisabled()) {
                message = SipaMessageBuilder.buildLogonMessage();
            } else {
                message = SipaMessageBuilder.buildKeyRequest();
            }
        }
        Logger.debug("***** ", "Configuration mMessage is :" + message);
        connect();
    }

    private void sendConfiguration(Exception ex, final h_2 connection) {
        if (callback == null) {
            if (connection != null) connection.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onGetError(ex, ex.getMessage());
                callback = null;
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }

        if (handshakeStarted) return;
        handshakeStarted = true;
        this.connection = connection;
        if (connection == null && callback != null) {
            callback.onGetError(new ConnectionException(), "");
            callback = null;
            handler.removeCallbacks(timeoutTask);
            return;
        }
        byte[] data = FormatUtils.frame(message);
        q_2.c(connection, data, new a_2() {
            @Override
            public void a(Exception ex) {

                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onGetError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Configuration] Successfully wrote mMessage");
            }
        });

        connection.a(new c_2() {
            @Override
            public void a(k_2 emitter, i_2 event) {
                handler.removeCallbacks(timeoutTask);

                if (callback == null) return;
                String message = FormatUtils.bytesToHex(event.g());
                int switchType = AppPreferences.getInstance().getSwitchType();
                Transaction tr = null;

                if (switchType == 0) {
                    tr = Iso8583Messages.parseMessage(message);
                } else if (switchType == 1) {
                    tr = SipaMessageBuilder.parseMessage(message);
                }

                Logger.debug("****n Received", message + " configuration Response Code=" + tr.getResponseCode());
                Logger.info("", "configuration response code : " + tr.getResponseCode());

                connection.close();
                handler.removeCallbacks(timeoutTask);
                if (callback != null) {
                    callback.onGetData(tr);
                    callback = null;
                }
                System.out.println("[Configuration] Successfully Received Message<" + message + ">");
            }
        });

        connection.b(new a_2() {
            @Override
            public void a(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onGetError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Configuration] Successfully closed connection");
            }
        });

        connection.f(new a_2() {
            @Override
            public void a(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onGetError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Configuration] Successfully end connection");
            }
        });
    }

    // reports a timeout or a failed connect when no answer arrived in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            if (connection != null && connection.isOpen()) {
                connection.close();
                if (callback != null) {
                    callback.onGetError(new ConnectionException2(), "Socket Time out exception");
                    callback = null;
                }
            } else {
                if (callback != null) {
                    callback.onGetError(new ConnectException(), "Socket connect exception");
                    callback = null;
                }
            }
            g_2.p().H();
        }
    };

    private void connect() {
        g_2.p().l(new InetSocketAddress(host, port), new b_2() {
            public void a(Exception ex, h_2 conn) {
                sendConfiguration(ex, conn);
            }
        });
    }
}
