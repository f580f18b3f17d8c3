package app.handshake;

import android.os.Handler;
import android.os.Looper;

import e8.ResultListener;

import g8.ConnectionException2;

import app.bankcard.FormatUtils;
import app.bankcard.ServerResponse;
import app.bankcard.TmsMessages;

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

import u5.Logger;

import app.prefs.AppPreferences;

import app.ui.ProgressDialogManager;

public class TmsBeginClient {
    private String host;
    private int port;
    private ResultListener callback;
    private h_2 connection;
    private Handler handler;

    public TmsBeginClient(String host, int port, ResultListener callback) {
        this.host = host;
        this.port = port;
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutTask, (long) AppPreferences.getInstance().getTimeout());

        connect();
    }

    private void sendTmsBegin(Exception ex, final h_2 connection) {


        if (callback == null) {
            if (connection != null) connection.close();
            return;
        }
        if (ex != null) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onError(ex, ex.getMessage());
                callback = null;
                handler.removeCallbacks(timeoutTask);
            }
            ProgressDialogManager.getInstance().dismiss();
            return;
        }

        this.connection = connection;
        String message = TmsMessages.buildTmsBegin(false);
        Logger.debug("***** ", "message for TmsBegin is:" + message + " - ");
        byte[] data = message.getBytes();
        // the first two bytes carry the header: zero and the payload length
        data[0] = (byte) 0x0;
        data[1] = (byte) (message.length() - 2);
        q_2.c(connection, data, new a_2() {
            @Override
            public void a(Exception ex) {

                if (ex != null) {
                    ex.printStackTrace();
                    ProgressDialogManager.getInstance().dismiss();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[TmsBegin] Successfully wrote message");
            }
        });

        connection.a(new c_2() {
            @Override
            public void a(k_2 emitter, i_2 event) {
                handler.removeCallbacks(timeoutTask);

                if (callback == null) {
                    return;
                }
                String message = FormatUtils.bytesToHex(event.g()).substring(4);
                message = FormatUtils.unwrap(message);

                Logger.debug("Received", "Received TmsBegin : " + message);
                ServerResponse tr = TmsMessages.parseResponse(message);
                Logger.info("", "message response : " + tr.getResponseCode());
                Logger.info("", "versions : " + tr.getVersionA() + " - " + tr.getVersionB());
                connection.close();
                handler.removeCallbacks(timeoutTask);

                if (callback != null) {
                    callback.onResult(tr);
                    callback = null;
                }
            }
        });

        connection.b(new a_2() {
            @Override
            public void a(Exception ex) {

                if (ex != null) {
                    ex.printStackTrace();
                    ProgressDialogManager.getInstance().dismiss();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[TmsBegin] Successfully closed connection");
            }
        });

        connection.f(new a_2() {
            @Override
            public void a(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onError(ex, ex.getMessage());
                        callback = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    ProgressDialogManager.getInstance().dismiss();
                    return;
                }
                System.out.println("[TmsBegin] Successfully end connection");

            }
        });
    }

    // reports a timeout when no answer arrived in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connection != null && connection.isOpen()) {
                connection.close();
                if (callback != null) {
                    callback.onError(new ConnectionException2(), "Socket Time out exception");
                    callback = null;
                }
            } else {
                if (callback != null) {
                    callback.onError(new ConnectException(), "Socket Time out exception");
                    callback = null;
                }
            }
            g_2.p().H();
        }
    };

    private void connect() {
        g_2.p().l(new InetSocketAddress(host, port), new b_2() {
            public void a(Exception ex, h_2 conn) {
                sendTmsBegin(ex, conn);
            }
        });
    }
}
