/*
 * Obtains a master key through an elliptic-curve key exchange. The constructor gets a key pair
 * from ParallelExecutor, encodes the public point with PointCodec, length-prefixes it into a
 * request for the configured switch type, and then arms a timeout and connects. sendMasterKey
 * frames and writes that request and installs the socket callbacks. The data callback parses the
 * reply, saves the server time and terminal data, derives two 16-byte keys from the server's two
 * public points with the stored private scalar, decrypts the delivered key with the first one, and
 * stores the results in PinPad and AppPreferences. The callback field holds the single outcome and
 * is shared by the reply, error and timeout paths.
 */
package app.handshake;

import android.os.Handler;
import android.os.Looper;

import app.device.PinPad;

import crypto.DesDecryptor;

import callback.TransactionCallback;

import app.device.DeviceSerial;

import exceptions.ResponseTimeoutException;

import app.bankcard.FormatUtils;
import app.bankcard.Iso8583Messages;
import app.bankcard.MerchantData;
import app.bankcard.SipaMessageBuilder;
import app.bankcard.Transaction;

import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import crypto.EcPoint;
import crypto.ParallelExecutor;
import crypto.PointCodec;
import crypto.SharedSecret;

import logging.Logger;

import app.prefs.AppPreferences;

import app.ui.ProgressDialogManager;

public class MasterKeyClient {
    private String host;
    private int port;
    private AsyncSocket connection;
    private Handler handler;
    private boolean handshakeStarted = false;
    private TransactionCallback callback;
    private String message;
    /**
     * Created in connect, before any reply can arrive, so it exists whenever the reply handler
     * calls updateMasterKey.
     */
    private PinPad keyStore;
    /**
     * The private scalar, kept from the constructor and reused for both shared-secret computations
     * on the reply.
     */
    private BigInteger privateKey;
    EcPoint publicKey;
    /**
     * Starts empty and holds the decrypted key only after DesDecryptor succeeds; the emptiness
     * check in the reply handler relies on this initial value.
     */
    String decryptedKey = "";

    public MasterKeyClient(String host, int port, TransactionCallback listener, String otp) {
        // 1) Generate the ephemeral key-pair
        ParallelExecutor exec =
                new ParallelExecutor(Runtime.getRuntime().availableProcessors());
        try {
            // The future's result is read as a three-element array: the private scalar, then x and
            // y of the public point. get() blocks the constructor until the computation finishes.
            Future<?> future = exec.submit();
            BigInteger[] res = (BigInteger[]) future.get();
            privateKey = res[0];
            BigInteger Qx = res[1];
            BigInteger Qy = res[2];
            // 2) Encode the public point
            EcPoint pub = new EcPoint(Qx, Qy);
            publicKey = pub;
            byte[] compressed = PointCodec.encode(pub);
            String tlvHex = FormatUtils.toLengthPrefixed(compressed);
            message = null;


            // Both request builders carry the OTP and the length-prefixed public point; type 0
            // goes through Iso8583Messages and type 1 through SipaMessageBuilder.
            if (AppPreferences.getInstance().getSwitchType() == 0) {
                Logger.info(this, "get s2m MasterKey");
                message = Iso8583Messages.buildHashedRequest(otp, tlvHex);
            } else if (AppPreferences.getInstance().getSwitchType() == 1) {
                Logger.info(this, "get sipa MasterKey");
                message = SipaMessageBuilder.buildDataRequest(otp, tlvHex);
            }

        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();

            return;
        } finally {
            // The executor is shut down on both paths, including the early return.
            exec.shutdown();
        }

        this.host = host;
        this.port = port;
        this.callback = listener;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutTask, AppPreferences.getInstance().getTimeout());
        connect();
    }

    private void sendMasterKey(Exception ex, final AsyncSocket connection) {
        Logger.info(this, "MasterKey handleConnectCompleted");
        // A null callback means an outcome was already reported, for example by timeoutTask, so a
        // late socket is only closed.
        if (callback == null) {
            if (connection != null) connection.close();
            return;
        }
        // A connect failure dismisses the progress dialog and reports once through takeCallback,
        // cancelling the timeout only when a listener was still there.
        if (ex != null) {
            ex.printStackTrace();
            ProgressDialogManager.getInstance().dismiss();
            TransactionCallback cb = takeCallback();
            if (cb != null) {
                cb.onGetError(ex, ex.getMessage());
                handler.removeCallbacks(timeoutTask);
            }
            return;
        }
        Logger.info(this, "MasterKey onHandshakeCompleted");
        if (callback == null) {
            if (connection != null) connection.close();
            return;
        }

        if (handshakeStarted) return;
        handshakeStarted = true;
        this.connection = connection;
        Logger.debug("***** ", "mMessage for log on is:" + message + " - ");
        byte[] data = FormatUtils.frame(message);
        // A write failure only dismisses the dialog and logs; no error is reported here, so the
        // outcome is left to the other callbacks or the timeout.
        Util.writeAll(connection, data, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {

                if (ex != null) {
                    ex.printStackTrace();
                    ProgressDialogManager.getInstance().dismiss();
                    return;
                }

                System.out.println("[MasterKey] Successfully wrote mMessage");
            }
        });

        connection.setDataCallback(new DataCallback() {
            // Belongs to this callback object, so whatever isWholeFrame keeps in it persists
            // between chunks.
            final ByteBufferList received = new ByteBufferList();

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList event) {
                if (!FormatUtils.isWholeFrame(received, event))
                    return;

                // The timeout is cancelled as soon as a whole frame is seen, so later failures in
                // this handler must report on their own.
                handler.removeCallbacks(timeoutTask);

                if (callback == null) return;
                // Expects a 12-digit timestamp: a two-digit year, then month, day, hour, minute
                // and second.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
                String message = FormatUtils.bytesToHex(event.getAllByteArray());
                Transaction tr = null;
                String generalKey = "";
                String rkiMacKey = "";
                String encrypteKey = "";
                if (AppPreferences.getInstance().getSwitchType() == 0) {
                    Logger.info(this, "parse s2m mMessage");
                    tr = Iso8583Messages.parseMessage(message);

                    // The value of field 1 is prepended to the reply's date and time and the whole
                    // string is parsed as yyMMddHHmmss. On success the epoch milliseconds go to
                    // DeviceSerial; a parse error is only logged.
                    String filed63 = extractField(tr.getDataField());
                    if (filed63 != null) {
                        String fullDate = filed63 + tr.getDate() + tr.getTime();
                        try {
                            Date date = sdf.parse(fullDate);
                            DeviceSerial.getInstance().saveTime(String.valueOf(date.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }


                } else if (AppPreferences.getInstance().getSwitchType() == 1) {
                    tr = SipaMessageBuilder.parseMessage(message);
                    Logger.info(this, "parse sipa mMessage");
                    Logger.info(this, "Terminal number is : " + tr.getTerminalId());
                    // The terminal id and IIN are stored only when present, so an absent value
                    // leaves the previously stored one in place.
                    if (tr.getTerminalId() != null)
                        AppPreferences.getInstance().setTerminalId(tr.getTerminalId());
                    if (tr.iin != null) AppPreferences.getInstance().setIin(tr.iin);
                    MerchantData merchant = SipaMessageBuilder.parseTlvFields(tr.getMessageField());
                    if (merchant != null && merchant.date != null) {
                        Logger.info(MasterKeyClient.this, "MasterKey date is: " + merchant.date);

                        try {
                            // sdf.parse only checks that the date matches yyMMddHHmmss and its
                            // result is discarded. The stored value comes from parseTimestamp, and
                            // a date that fails the pattern is skipped.
                            sdf.parse(merchant.date);
                            long time = SipaMessageBuilder.parseTimestamp(merchant.date);
                            DeviceSerial.getInstance().saveTime(String.valueOf(time));
                        } catch (ParseException e) {
                            Logger.debug("TAG", e.getMessage());
                        }
                    }
                    // derive the keys from the server's two public points
                    String serverA = tr.peerKeyA;
                    String serverB = tr.peerKeyB;
                    if ((serverA != null) && (serverB != null)) {
                        EcPoint peerEcA = PointCodec.decode(serverA);
                        EcPoint peerEcB = PointCodec.decode(serverB);

                        // Both exchanges use the same private scalar. Only the shared x coordinate
                        // is kept, as a hex string without leading zeros.
                        String spkHexA = SharedSecret.computeSharedX(privateKey, peerEcA).toString(16);
                        String spkHexB = SharedSecret.computeSharedX(privateKey, peerEcB).toString(16);
                        // Each key is the last 32 hex digits, the low 16 bytes of x; the string
                        // needs at least 32 digits or substring throws.
                        String spkA = spkHexA.substring(spkHexA.length() - 32);
                        String spkB = spkHexB.substring(spkHexB.length() - 32);
                        // Each key is then byte-reversed, so a value ending in A1B2 starts with
                        // B2A1.
                        generalKey = reverseHexPairs(spkA);
                        rkiMacKey = reverseHexPairs(spkB);
                    }
                }

                Logger.debug("****n Received", message);
                Logger.info("", "GetMasterKey response code : " + tr.getResponseCode());
                System.out.println("[GetMasterKey] Received Message " + message);
                Logger.debug("****keys:", "< pinkey present= " + (tr.getPinKey() != null) + " >< mackey present=" + (tr.getMacKey() != null) + ">< dpkey present=" + (tr.getDpKey() != null));
                Logger.info(this, "time is : " + tr.getTime() + " date is : " + tr.getDate());

                // The socket is closed before keys are handled and the result is delivered.
                connection.close();
                // Decryption needs both server points and an encrypted key. Its DES key is
                // generalKey, which is derived only in the switch type 1 branch above.
                if ((tr.peerKeyA != null) && (tr.peerKeyB != null)) {
                    encrypteKey = tr.encryptedKey;
                    if (encrypteKey != null) {
                        try {
                            decryptedKey = DesDecryptor.decrypt(encrypteKey,
                                    generalKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ProgressDialogManager.getInstance().dismiss();
                            TransactionCallback cb = takeCallback();
                            if (cb != null) {
                                cb.onGetError(e, e.getMessage());
                            }
                            return;
                        }
                        // Nothing is stored unless the decrypted key and the second derived key
                        // are both non-empty. A non-empty generalKey additionally gates the
                        // PinPad, the preferences and tr.masterKey, all in upper case.
                        if (!decryptedKey.isEmpty() && !rkiMacKey.isEmpty()) {
                            if (!generalKey.isEmpty()) {
                                keyStore.updateMasterKey(generalKey.toUpperCase());
                                AppPreferences.getInstance().setGeneralKey(generalKey.toUpperCase());
                                AppPreferences.getInstance().setMasterTokenKey(decryptedKey.toUpperCase());
                                tr.masterKey = decryptedKey.toUpperCase();
                            }
                            // The second derived key is kept only for switch type 1.
                            if (AppPreferences.getInstance().getSwitchType() == 1) {
                                AppPreferences.getInstance().setRkiMacKey(rkiMacKey.toUpperCase());
                            }
                        }
                    }
                }
                // Delivery happens even when no keys were derived or stored; tr.masterKey is set
                // only on the storing path.
                handler.removeCallbacks(timeoutTask);
                TransactionCallback cb = takeCallback();
                if (cb != null) {
                    cb.onGetData(tr);
                }


            }
        });

        connection.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    ProgressDialogManager.getInstance().dismiss();
                    TransactionCallback cb = takeCallback();
                    if (cb != null) {
                        cb.onGetError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutTask);
                    }
                    return;
                }
                System.out.println("[MasterKey] Successfully closed connection");
            }
        });

        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                    TransactionCallback cb = takeCallback();
                    if (cb != null) {
                        cb.onGetError(ex, ex.getMessage());
                        handler.removeCallbacks(timeoutTask);
                    }
                    ProgressDialogManager.getInstance().dismiss();
                    return;
                }
                System.out.println("[MasterKey] Successfully end connection");
            }
        });
    }

    // walks the length-prefixed fields and returns the value of field 1
    private String extractField(String hexMessage) {
        int fieldNumber = 1;

        String unwrappedMessage = hexMessage;
        // Input shorter than one prefix gives null, and the loop also stops once four or fewer
        // digits remain, so field 1 missing also gives null.
        if (unwrappedMessage.length() < 4) {
            return null;
        }

        while (unwrappedMessage.length() > 4) {
            // The first four hex digits are read as a decimal byte count covering the 2-byte id
            // and the value; doubling it gives hex digits. For example, prefix 0005 gives 10
            // digits: the id at 4..8 and a 6-digit value at 8..14, with the next field starting at
            // 14.
            int length = Integer.parseInt(unwrappedMessage.substring(0, 4)) * 2;
            // The id is hex-encoded text, turned into characters by hexToAscii and then read as a
            // decimal number.
            int fieldId = Integer.parseInt(FormatUtils.hexToAscii(unwrappedMessage.substring(4, 8)));

            if (fieldId == fieldNumber) {
                return FormatUtils.hexToAscii(unwrappedMessage.substring(8, length + 4));
            }

            unwrappedMessage = unwrappedMessage.substring(length + 4);
        }

        return null;
    }

    // reports a timeout or a failed connect when no answer arrived in time
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // An open socket means the reply never came (ResponseTimeoutException); otherwise the
            // connect never completed (ConnectException).
            if (connection != null && connection.isOpen()) {
                connection.close();
                TransactionCallback cb = takeCallback();
                if (cb != null) {
                    cb.onGetError(new ResponseTimeoutException(), "Socket Time out exception");
                }
            } else {
                TransactionCallback cb = takeCallback();
                if (cb != null) {
                    cb.onGetError(new ConnectException(), "Socket connect exception");
                }
            }
            // Stops the shared default AsyncServer used by every connect in these clients.
            AsyncServer.getDefault().stop();
        }
    };

    /**
     * Reverses the byte order of a hex string while keeping each two-digit pair intact: A1B2C3
     * builds A1, then B2A1, then C3B2A1. With an odd length the lone last digit lands in front, so
     * ABC gives CAB.
     */
    private String reverseHexPairs(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i + 1 < hex.length()) {
                // put the next two chars in front, reversing the pair order
                out.insert(0, hex.substring(i, i + 2));
            } else {
                // odd length: put the last char in front
                out.insert(0, hex.charAt(i));
            }
        }
        return out.toString();
    }

    /**
     * Reads and clears the slot in one locked step, so only one caller receives the listener.
     */
    private synchronized TransactionCallback takeCallback() {
        TransactionCallback cb = callback;
        callback = null;
        return cb;
    }


    private void connect() {
        // PinPad is created before connecting so the reply handler can always use it.
        keyStore = new PinPad();
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), new ConnectCallback() {
            public void onConnectCompleted(Exception ex, AsyncSocket conn) {
                sendMasterKey(ex, conn);
            }
        });
    }
}
