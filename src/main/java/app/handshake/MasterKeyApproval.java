/*
 * Sends one master-key request and hands the parsed result, or an error, to a TransactionCallback
 * exactly once. The constructor starts a timeout on the main-thread Handler, builds the request
 * text for the configured protocol, and calls connect(), which passes the outcome of AsyncServer.getDefault().connectSocket to
 * onConnectCompleted. That method writes the message through Util.writeAll and registers callbacks on the
 * AsyncSocket for incoming data (parsed into a Transaction and, for protocol 0, a terminal time saved via
 * DeviceSerial) and for errors. All paths share listener, which each one sets to null when
 * reporting, together with the pending timeoutTask.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import app.device.PinPad;
import app.device.DeviceSerial;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;

import callback.TransactionCallback;

import exceptions.ResponseTimeoutException;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import logging.Logger;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MasterKeyApproval {

    private final String host;
    private final int port;
    private String message;
    /**
     * Cleared as soon as any outcome is delivered; every callback checks it first, so the timeout,
     * socket errors and the data callback together produce at most one onGetData or onGetError.
     */
    private TransactionCallback listener;
    private final Handler handler;
    private PinPad sender;
    /**
     * Makes onConnectCompleted act only on its first successful call; a later call returns without
     * writing again.
     */
    private boolean handshakeDone;
    /**
     * Stays null until a connection is accepted; timeoutTask tests it to choose between a timeout
     * error and a connect error.
     */
    private AsyncSocket connection;

    /**
     * Runs only if no path has removed it within getTimeout() milliseconds: an open connection is
     * closed and reported as ResponseTimeoutException, otherwise a ConnectException is reported, and
     * AsyncServer.getDefault().stop() is called in both cases.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if(connection != null && connection.isOpen()){
                connection.close();
                TransactionCallback l = takeListener();
                if (l != null) {
                    l.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            }else{
                TransactionCallback l = takeListener();
                if(l != null){
                    l.onGetError(new ConnectException(), "Socket connect exception");
                }
            }
            AsyncServer.getDefault().stop();
        }
    };

    public MasterKeyApproval(String address, int port, TransactionCallback callback, String keyData) {
        handshakeDone = false;
        Logger.debug("","do new MasterKeyApproval");
        host = address;
        this.port = port;
        listener = callback;
        handler = new Handler(Looper.getMainLooper());
        // Scheduled before the message is built and before connect(), so the timeout covers the
        // wait for the connection as well as the reply; every finishing path must call
        // removeCallbacks or it fires later.
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());
        message = null;

        // protocol 0 is s2m, 1 is sipa
        if (AppPreferences.getInstance().getProtocol() == 0) {
            Logger.debug(this, "do s2m MasterKeyApproval");
            message = Iso8583Messages.buildMasterKeyMessage(keyData);
        } else if(AppPreferences.getInstance().getProtocol() == 1){
            Logger.debug(this, "do sipa MasterKeyApproval");
            message = SipaMessageBuilder.buildMasterKeyMessage(keyData);
        }

        connect();
    }

    /**
     * Called with the result of AsyncServer.getDefault().connectSocket; a null listener means the timeout has already reported,
     * so a late AsyncSocket is closed rather than used.
     */
    private void onConnectCompleted(Exception ex, AsyncSocket emitter) {
        Logger.debug(this, "MasterKeyApproval handleConnectCompleted");
        if(listener == null){
            if (emitter != null) {
                emitter.close();
            }
            return;
        }
        // On a connect failure the progress dialog is dismissed, the error is reported and the
        // timer is removed so it cannot report a second error.
        if (ex != null) {
            ex.printStackTrace();
            ProgressDialogManager.getInstance().dismiss();
            if (listener != null) {
                listener.onGetError(ex, ex.getMessage());
                listener = null;
                handler.removeCallbacks(timeoutTask);
            }

            return;
        }
        Logger.debug(this, "MasterKeyApproval onHandshakeCompleted");
        if(listener == null){
            if (emitter != null) {
                emitter.close();
            }
            return;
        }
        if(handshakeDone){
            return;
        }
        handshakeDone = true;
        // Kept so that timeoutTask and the data callback can close the same AsyncSocket.
        connection = emitter;

        Logger.info("***** ", "mMessage for MasterKeyApproval is:" + message + " - ");
        // A write failure only prints and dismisses the dialog; listener stays set, so the
        // still-pending timeoutTask is what reports the failure to the caller.
        Util.writeAll(emitter, FormatUtils.toBytes(message), new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ProgressDialogManager.getInstance().dismiss();
                    return;
                }
                System.out.println("[MasterKeyApproval] Successfully wrote mMessage");
            }
        });

        emitter.setDataCallback(new DataCallback() {
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                if (!FormatUtils.isWholeFrame(received, bb))
                    return;
                // Once the whole reply is in, the timer is removed before anything else so it
                // cannot fire while the data is being parsed, even when listener is already null.
                handler.removeCallbacks(timeoutTask);
                if(listener == null){
                    return;
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
                Date newTerminalDate = null;
                Transaction t = null;
                String resString = FormatUtils.toText(bb.getAllByteArray());
                if(AppPreferences.getInstance().getProtocol() == 0){
                    Logger.debug(this, "parse s2m mMessage");
                    t = Iso8583Messages.parseMessage(resString);
                    // For protocol 0 the terminal time starts with the entry tagged 1 in the
                    // additional data; when no such entry exists the saved time is left unchanged.
                    String termTime = parseField(t.getAdditionalData());

                    if (termTime != null) {
                        // The joined text must match yyMMddHHmmss; on ParseException the trace is
                        // printed and saveTime is skipped, but the Transaction is still delivered
                        // below.
                        termTime += t.getDate() + t.getTime();

                        try {
                            newTerminalDate = simpleDateFormat.parse(termTime);
                            DeviceSerial.getInstance().saveTime(String.valueOf(newTerminalDate.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }else if(AppPreferences.getInstance().getProtocol() == 1){
                    t = SipaMessageBuilder.parseMessage(resString);
                    Logger.debug(this, "parse sipa mMessage");
                    Logger.debug(this, "Terminal number is : " + t.getTerminalNumber());

                }
                Logger.info("****n Received", "message received");
                Logger.debug("","MasterKeyApproval response code : "+t.getResponseCode());
                System.out.println("[MasterKeyApproval] Received Message");

                Logger.info("****keys:","< pinkey received= " + (t.getPinKey() != null) + " >< mackey received=" + (t.getMacKey() != null) + ">< dpkey received=" + (t.getDpKey() != null));
                Logger.debug(this, "time is : " + t.getTime() + " date is : " + t.getDate());
                // Closes the AsyncSocket and removes the timer again before delivering, so the caller
                // never sees a result while the timer is still pending.
                connection.close();
                handler.removeCallbacks(timeoutTask);
                TransactionCallback l = takeListener();
                if (l != null) {
                    l.onGetData(t);
                }
            }
        });
        // An error reaching this callback is reported only if nothing else has reported yet;
        // without an error it just logs.
        emitter.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ProgressDialogManager.getInstance().dismiss();
                    if (listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[Master Approval] Successfully closed connection");
            }
        });
        emitter.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onGetError(ex, ex.getMessage());
                        listener = null;
                        handler.removeCallbacks(timeoutTask);
                    }
                    ProgressDialogManager.getInstance().dismiss();
                    return;
                }
                System.out.println("[Master Approval] Successfully end connection");
            }
        });
    }

    /**
     * Walks length-prefixed entries: each begins with a four-digit size, then a four-character tag
     * passed through FormatUtils.decode, then the value. Example: "0005" gives appColorCode 10, so
     * the entry spans 14 characters; when its tag decodes to 1, characters 8 to 14 are decoded and
     * returned, otherwise the text is cut at 14 and the next entry is read.
     */
    private String parseField(String colorsCode) {

        // Shorter than four characters means there is no size prefix to read.
        if (colorsCode.length() < 4) {
            return null;
        }
        // Stops once four or fewer characters remain and returns null when no entry tagged 1 was
        // found.
        while (colorsCode.length() > 4) {
            int startIndex = 0;
            int endIndex = 4;

            int fieldSizeDigit = Integer.parseInt(colorsCode.substring(startIndex, endIndex));

            // The declared size is doubled to give the number of characters the entry holds after
            // its size prefix, tag included.
            int appColorCode = fieldSizeDigit * 2;

            startIndex = endIndex;
            endIndex = startIndex + 4;

            // Get the tag of the current field
            int colorPlaceHolder = Integer.parseInt(FormatUtils.decode(colorsCode.substring(startIndex, endIndex)));

            if (colorPlaceHolder == 1) {
                startIndex = endIndex;
                // The value ends 4 + appColorCode characters from the start, since that span
                // covers the size prefix, the tag and the value.
                endIndex = 4 + appColorCode;
                return FormatUtils.decode(colorsCode.substring(startIndex, endIndex));
            }

            // Get the start index of the next field
            startIndex = 4 + appColorCode;

            colorsCode = colorsCode.substring(startIndex);
        }
        return null;
    }

    private synchronized TransactionCallback takeListener() {
        TransactionCallback l = listener;
        listener = null;
        return l;
    }

    private void connect() {
        sender = new PinPad();

        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final AsyncSocket emitter) {
                MasterKeyApproval.this.onConnectCompleted(ex, emitter);
            }
        });
    }

}
