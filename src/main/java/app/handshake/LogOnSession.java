/*
 * Performs a logon exchange with the card switch and installs the keys it returns. The constructor
 * picks the request by switch type (an Iso8583 echo request for 0, a Sipa logon or disabled logon
 * for 1), arms a main-looper timeout and connects; connect() also creates the PinPad that the
 * reply handler later updates. onConnectCompleted writes the request and installs callbacks; the
 * data callback parses the reply, saves the switch time, terminal id and IIN, updates the PinPad
 * and the stored MAC and DP keys, then reports the transaction. The listener is reported at most
 * once and then nulled, and each reporting path cancels the timeout.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;
import callback.TransactionCallback;
import app.device.PinPad;
import app.device.DeviceSerial;
import exceptions.ResponseTimeoutException;
import logging.Logger;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import crypto.CipherUtil;
import crypto.DesDecryptor;
import device.info.DeviceUtil;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogOnSession {
    private final String host;
    private final int port;
    private final Handler handler;
    /**
     * Kept so the timeout task can close it and tell an open connection from one that never
     * opened.
     */
    private com.koushikdutta.async.AsyncSocket socket;
    /**
     * Ensures the request is written and callbacks registered at most once even if the connect
     * result arrives twice.
     */
    private boolean handshakeStarted = false;
    /**
     * Created in connect() before the connect starts, so it is already set when the reply callback
     * calls updateMasterKey and updatePinKey.
     */
    private PinPad keyStore;
    /**
     * Stays null when the switch type is neither 0 nor 1.
     */
    private String logOnMessage;
    private TransactionCallback listener;
    // Reports a timeout, or a failed connect, when the switch does not answer in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // An open socket means the connection was made and the wait was for the reply;
            // anything else is reported as a connect failure.
            TransactionCallback l = takeListener();
            if (socket != null && socket.isOpen()) {
                socket.close();
                if (l != null) {
                    l.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            } else {
                if (l != null) {
                    l.onGetError(new ConnectException(), "Socket connect exception");
                }
            }
            com.koushikdutta.async.AsyncServer.getDefault().stop();
        }
    };


    /**
     * The timeout is posted before connect() is called, so it covers the connect phase as well as
     * the reply.
     */
    public LogOnSession(String hostName, int port, TransactionCallback logOnListener) {


        Logger.debug("", "do SLogOn");
        this.host = hostName;
        this.port = port;
        this.listener = logOnListener;
        this.handler = new Handler(Looper.getMainLooper());
        this.handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());
        logOnMessage = null;
        if (AppPreferences.getInstance().getSwitchType() == 0) {
            Logger.debug(this, "do s2m logon");
            logOnMessage = Iso8583Messages.buildEchoRequest();
        } else if (AppPreferences.getInstance().getSwitchType() == 1) {
            Logger.debug(this, "do sipa logon");
            // DeviceUtil.isDisabled() selects between the two Sipa logon builders; the same flag
            // later decides how keys are installed.
            logOnMessage = DeviceUtil.isDisabled() ? SipaMessageBuilder.buildDisabledLogOn() : SipaMessageBuilder.buildLogOn();
        }
        connect();
    }

    /**
     * Connect errors dismiss the progress dialog and are reported once; a socket that arrives
     * after the listener is gone is closed unused.
     */
    private void onConnectCompleted(Exception ex, com.koushikdutta.async.AsyncSocket socket) {
        Logger.debug(this, "LogOn handleConnectCompleted");
        if (listener == null) {
            if (socket != null)
                socket.close();
        } else if (ex != null) {
            ex.printStackTrace();
            ProgressDialogManager.getInstance().dismiss();
            TransactionCallback l = takeListener();
            if (l != null) {
                l.onGetError(ex, ex.getMessage());
                handler.removeCallbacks(timeoutTask);
            }
        } else {
            Logger.debug(this, "LogOn onHandshakeCompleted");
            if (listener == null) {
                if (socket != null)
                    socket.close();
            } else if (!this.handshakeStarted) {
                this.handshakeStarted = true;
                this.socket = socket;
                Logger.info("***** ", "mMessage for log on is:" + logOnMessage + " - ");

                // A failed write is not reported to the listener; it only dismisses the dialog,
                // leaving the pending timeout to report the failure.
                com.koushikdutta.async.Util.writeAll(socket, FormatUtils.toBytes(logOnMessage), new com.koushikdutta.async.callback.CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        if (ex != null) {
                            ex.printStackTrace();
                            ProgressDialogManager.getInstance().dismiss();
                        } else {
                            System.out.println("[LogOn] Successfully wrote mMessage");
                        }
                    }
                });

                socket.setDataCallback(new com.koushikdutta.async.callback.DataCallback() {
                    final com.koushikdutta.async.ByteBufferList received = new com.koushikdutta.async.ByteBufferList();

                    @Override
                    public void onDataAvailable(com.koushikdutta.async.DataEmitter dataEmitter, final com.koushikdutta.async.ByteBufferList bb) {
                        if (!FormatUtils.isWholeFrame(received, bb))
                            return;
                        // Cancelled once the whole reply is in, so parsing and key handling
                        // cannot race the timeout report.
                        handler.removeCallbacks(timeoutTask);

                        if (listener == null)
                            return;
                        String key;
                        Transaction transaction;
                        // One pattern serves both branches: the Iso8583 branch parses a joined
                        // string with it, and the Sipa branch uses it to check the switch's
                        // dateTime.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
                        Date date;

                        String messageString = FormatUtils.fromBytes(bb.getAllByteArray());
                        if (AppPreferences.getInstance().getSwitchType() == 0) {
                            Logger.debug(this, "parse s2m mMessage");
                            transaction = Iso8583Messages.parseMessage(messageString);

                            // The tagged value is put in front of the reply's date and time, and
                            // the joined text must match yyMMddHHmmss; a ParseException is only
                            // printed, so no time is saved.
                            String td = extractTaggedValue(transaction.getTaggedData());
                            if (td != null) {
                                td = td + transaction.getDate() + transaction.getTime();

                                try {
                                    date = sdf.parse(td);
                                    DeviceSerial.getInstance().saveTime(String.valueOf(date.getTime()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (AppPreferences.getInstance().getSwitchType() != 1) {
                            transaction = null;
                        } else {
                            transaction = SipaMessageBuilder.parseResponse(messageString);
                            Logger.debug(this, "parse sipa mMessage");
                            Logger.debug(this, "Terminal number is : " + transaction.getTerminalId());
                            // Terminal id and IIN are stored only when the reply carries them, so
                            // a missing field keeps the earlier stored value.
                            if (transaction.getTerminalId() != null) {
                                AppPreferences.getInstance().setTerminalId(transaction.getTerminalId());
                            }

                            if (transaction.iin != null) {
                                AppPreferences.getInstance().setIin(transaction.iin);
                            }

                            MerchantData merchantData;

                            merchantData = SipaMessageBuilder.parseAdditionalData(transaction.getAdditionalData());

                            if (merchantData != null && merchantData.dateTime != null) {
                                Logger.debug(LogOnSession.this, "logon date is: " + merchantData.dateTime);
                                try {
                                    date = sdf.parse(merchantData.dateTime);
                                    // sdf.parse runs first, so a dateTime that does not fit the
                                    // pattern throws before saveTime and nothing is stored; the
                                    // value saved comes from SipaMessageBuilder.parseDateTime.
                                    DeviceSerial.getInstance().saveTime(String.valueOf(SipaMessageBuilder.parseDateTime(merchantData.dateTime)));
                                } catch (ParseException e) {
                                    Logger.info("TAG", e.getMessage());
                                }
                            }
                        }


                        Logger.info("****n Received", messageString);
                        Logger.debug("", "LogOn response code : " + transaction.getResponseCode());

                        System.out.println("[LogOn] Received Message " + messageString);
                        Logger.info("****keys:", "< pinkey, mackey and dpkey received >");
                        Logger.debug(this, "time is : " + transaction.getTime() + " date is : " + transaction.getDate());
                        // The socket is closed before the keys are processed, so no further data
                        // is read on this connection.
                        socket.close();
                        // Keys are handled only when both the PIN key and the MAC key are present;
                        // otherwise the transaction is reported with no key changes.
                        if (!(transaction.getPinKey() == null || transaction.getMacKey() == null)) {
                            if (!DeviceUtil.isDisabled()) {
                                try {
                                    // A failure here is reported as an error and no key is
                                    // stored or installed.
                                    key = CipherUtil.b(AppPreferences.getInstance().getIconPath(), "fOafgJrqo2zL0H/uoiVr2dV/WDkgO2SE4iWDTj8qPLeKAb/tCpe014HFT9lCctb4");
                                } catch (GeneralSecurityException e2) {
                                    e2.printStackTrace();
                                    TransactionCallback failed = takeListener();
                                    if (failed != null)
                                        failed.onGetError(e2, e2.getMessage());
                                    return;
                                }
                                AppPreferences.getInstance().setGeneralKey(key);
                                keyStore.updateMasterKey(key);
                            }
                            // Runs after the master key update above, so the PIN, MAC and DP keys
                            // are installed under the new master key.
                            if (!DeviceUtil.isDisabled()) {
                                keyStore.updatePinKey(transaction.getPinKey(), transaction.getMacKey(), transaction.getDpKey());
                            }
                            // For switch type 1 the MAC and DP keys are decrypted with the general
                            // key stored above and saved; any exception is reported to the
                            // listener as an error.
                            if (AppPreferences.getInstance().getSwitchType() == 1) {
                                try {
                                    Logger.debug(this, "decrypting mac key");
                                    String decryptedMacKey = DesDecryptor.decrypt(transaction.getMacKey(), AppPreferences.getInstance().getGeneralKey());
                                    Logger.debug(this, "decrypted mac key");
                                    AppPreferences.getInstance().setMacKey(decryptedMacKey);
                                    String decryptedDpKey = DesDecryptor.decrypt(transaction.getDpKey(), AppPreferences.getInstance().getGeneralKey());
                                    Logger.debug(this, "decrypted dp key");
                                    AppPreferences.getInstance().setDpKey(decryptedDpKey);
                                    if (DeviceUtil.isDisabled()) {
                                        DesDecryptor.decrypt(transaction.getPinKey(), AppPreferences.getInstance().getGeneralKey());
                                        Logger.debug(this, "decrypted Pin Key");
                                        keyStore.updatePinKey(transaction.getPinKey(), transaction.getMacKey(), transaction.getDpKey());
                                    }
                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                    TransactionCallback failed = takeListener();
                                    if (failed != null)
                                        failed.onGetError(e3, e3.getMessage());
                                    return;
                                }
                            }


                        }
                        // Repeated here so the timeout is certainly cancelled before reporting,
                        // whichever branch produced the transaction.
                        handler.removeCallbacks(timeoutTask);
                        TransactionCallback l = takeListener();
                        if (l != null) {
                            l.onGetData(transaction);
                        }
                    }
                });

                // Errors dismiss the dialog and are reported once; without a listener the callback
                // just returns.
                socket.setClosedCallback(new com.koushikdutta.async.callback.CompletedCallback() {

                    @Override
                    public void onCompleted(Exception ex) {
                        if (ex != null) {
                            ex.printStackTrace();
                            ProgressDialogManager.getInstance().dismiss();
                            TransactionCallback l = takeListener();
                            if (l != null) {
                                l.onGetError(ex, ex.getMessage());
                                handler.removeCallbacks(timeoutTask);
                                return;
                            }
                            return;
                        }
                        System.out.println("[LogOn] Successfully closed connection");
                    }
                });
                // As with the other error paths, the report goes out only while a listener
                // remains, but the dialog is dismissed either way.
                socket.setEndCallback(new com.koushikdutta.async.callback.CompletedCallback() {

                    @Override
                    public void onCompleted(Exception ex) {
                        if (ex != null) {
                            ex.printStackTrace();
                            TransactionCallback l = takeListener();
                            if (l != null) {
                                l.onGetError(ex, ex.getMessage());
                                handler.removeCallbacks(timeoutTask);
                            }
                            ProgressDialogManager.getInstance().dismiss();
                            return;
                        }
                        System.out.println("[LogOn] Successfully end connection");
                    }
                });
            }
        }

    }

    // Returns the listener and clears it in one step, so only one thread can report
    private synchronized TransactionCallback takeListener() {
        TransactionCallback l = listener;
        listener = null;
        return l;
    }

    // Walks length-prefixed hex entries and returns the decoded value of the entry tagged 1
    private String extractTaggedValue(String message) {
        // Fewer than four characters cannot even hold a length prefix.
        if (message.length() < 4)
            return null;
        // Each pass consumes one entry; the loop ends with null once four or fewer characters
        // remain.
        while (message.length() > 4) {
            if (message.length() < 8)
                return null;
            int lenAndPurpose;
            int purpose;
            try {
                // The first four characters are a decimal byte count turned into hex characters:
                // for "0004" lenAndPurpose is 4 + 4 × 2 = 12, so the purpose sits in characters
                // 4–8 and the value in characters 8–12.
                lenAndPurpose = 4 + (Integer.parseInt(message.substring(0, 4)) * 2);
                // Rejects counts 0 and 1, whose totals of 4 and 6 leave no room for a purpose, and
                // entries longer than what remains.
                if (lenAndPurpose < 8 || lenAndPurpose > message.length())
                    return null;
                // The four purpose characters go through hexToString and must then parse as an
                // integer; anything else ends the search with null.
                purpose = Integer.parseInt(FormatUtils.hexToString(message.substring(4, 8)));
            } catch (NumberFormatException e) {
                return null;
            }
            if (purpose == 1)
                return FormatUtils.hexToString(message.substring(8, lenAndPurpose));
            // Skips the whole entry, so the next pass reads the following length prefix.
            message = message.substring(lenAndPurpose);
        }
        return null;
    }

    /**
     * The PinPad is created here, before the asynchronous connect, so the reply callback always
     * finds it set.
     */
    private void connect() {
        this.keyStore = new PinPad();
        com.koushikdutta.async.AsyncServer.getDefault().connectSocket(new InetSocketAddress(this.host, this.port), new com.koushikdutta.async.callback.ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, com.koushikdutta.async.AsyncSocket socket) {
                LogOnSession.this.onConnectCompleted(ex, socket);
            }
        });
    }
}
