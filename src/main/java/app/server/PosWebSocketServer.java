/*
 * Runs a WebSocket server that takes JSON requests and dispatches them by their RequestType field
 * to the receipt printer, a cart screen or a plain reply. Printing, paper checks and
 * getMerchantInfo are answered with a JSON object holding an ER error text, which is empty on
 * success, and a fixed SC code. Only the most recently opened connection is kept, and every reply
 * and ping goes to it rather than to the socket a message came in on. A PingTimer on the main
 * looper pings that connection while it is open, and onError rebuilds the server on port 1372 when
 * binding fails.
 */
package app.server;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.cart.WPCartActivity;

import app.print.ReceiptPrinter;

import model.invoice.Invoice;

import java.net.InetSocketAddress;
import java.util.Objects;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import org.json.JSONException;
import org.json.JSONObject;

public class PosWebSocketServer extends WebSocketServer {
    /**
     * Set in onOpen and not cleared in onClose; isConnected checks isOpen, so a closed connection
     * gets no reply.
     */
    WebSocket connection;
    Context context;
    // 29 minutes between pings
    private final int pingInterval = 29 * 60_000;
    private PingTimer pingTimer;


    public PosWebSocketServer(String ip, int portNumber, Context context) {
        super(new InetSocketAddress(ip, portNumber));
        this.context = context;
    }

    /**
     * Reposts one Runnable on the main looper, so pings repeat every pingInterval ms until stop
     * removes it.
     */
    public class PingTimer {
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final Runnable pingRunnable = new Runnable() {
            @Override
            public void run() {
                System.out.println("WPWebSocketServer Send Ping");
                // Pings whatever connection holds when it runs, so after a new onOpen the pings
                // reach the new client.
                connection.sendPing();
                handler.postDelayed(this, pingInterval);
            }

        };

        public void start() {
            // The first ping goes out at once, then every 29 × 60 000 = 1 740 000 ms.
            handler.post(pingRunnable);
        }

        public void stop() {
            // The same Runnable object is always posted, so this also cancels the reposted one.
            handler.removeCallbacks(pingRunnable);
        }


    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("WPWebSocketServer New connection opened: " + conn.getRemoteSocketAddress());
        this.connection = conn;
        if (pingTimer != null) {
            pingTimer.stop();
        }
        pingTimer = new PingTimer();
        pingTimer.start();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean b) {
        System.out.println("WPWebSocketServer Connection closed: " + conn.getRemoteSocketAddress() + " reason: " + reason + " code: " + code);
        pingTimer.stop();

    }


    /**
     * Invalid JSON or a missing RequestType is caught and printed with no reply; unknown types are
     * ignored without a reply.
     */
    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("WPWebSocketServer Received message: " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            String requestType = jsonObject.getString("RequestType");

            switch (requestType) {
                case "getMerchantInfo":
                    replyEmpty();
                    break;
                case "Sale":
                    openCartActivity(message);
                    break;
                case "checkPaper":
                    checkPaper();
                    break;
                case "receiptBitMap":
                    // CompanyName defaults to an empty string, so startSale never receives null.
                    String companyName = jsonObject.optString("CompanyName", "");
                    startSale(message, companyName);
                    break;
                case "printCustomBitMap":
                    printCustomBitmap(message);
                    break;
                default:
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * The toast is posted to the main looper because Toast needs a Looper thread; the reply is
     * {"ER":"","SC":"4020"}.
     */
    private void replyEmpty() {
        new Handler(Looper.getMainLooper()).post(this::showConnectedToast);
        JSONObject response = new JSONObject();
        try {
            response.put("ER", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendResponse(response);

    }

    /**
     * Throws IllegalArgumentException both when Base64.decode rejects the text and when the bytes
     * are not a supported image; printCustomBitmap catches both.
     */
    private Bitmap decodeImage(String string64) {

        byte[] imageAsBytes = Base64.decode(string64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("Image could not be decoded");
        }

        return toMonochrome(bitmap);
    }

    /**
     * Checks only that the length is a multiple of 4: 8 characters pass and 10 fail. The content
     * itself is checked later by decodeImage.
     */
    private boolean isBase64Length(String s) {
        if (s == null) {
            return false;
        }
        return s.length() % 4 == 0;
    }


    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("WPWebSocketServer Error occurred: " + ex);

        // The port is still held: stop the current server and start a fresh one
        if (Objects.equals(ex.getMessage(), "Address already in use")) {
            try {
                Application.socketClient.stop();
                Application.socketClient = new PosWebSocketServer("127.0.0.1", 1372, context);
                Application.socketClient.setReuseAddr(true);
                Application.socketClient.setConnectionLostTimeout(999999999);
                Application.socketClient.start();
            } catch (InterruptedException e) {
                // stop() can be interrupted while it waits for the server threads; onError cannot
                // throw a checked exception, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onStart() {
        System.out.println("WPWebSocketServer onStart Connection");

    }

    /**
     * True only when a client has connected and its socket is still open.
     */
    public boolean isConnected() {
        return !(connection == null || !connection.isOpen());
    }

    /**
     * One response object is filled on whichever path runs and sent once; after a successful
     * decode the reply comes later from the printer callback through replyStatus.
     */
    private void printCustomBitmap(String message) {
        JSONObject response = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject(message);
            String image = jsonObject.getString("Image");
            if (isBase64Length(image)) {
                Bitmap bitmap = decodeImage(image);
                ReceiptPrinter.getInstance().printBitmap(bitmap, state -> replyStatus(response, state));
            } else {
                try {
                    response.put("ER", "فرمت پیام base64 نمی باشد");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendResponse(response);

            }


        } catch (JSONException | IllegalArgumentException e) {
            // Reached on a missing Image key or an image that cannot be decoded; replies with the
            // fixed print-failed text.
            try {
                response.put("ER", "پرینت با خطا مواجه شد");
            } catch (JSONException ex) {
                e.printStackTrace();
            }
            sendResponse(response);
        }
    }


    /**
     * Reads the printer state once and uses that value for both the toast and the reply: state 0
     * gives an empty ER, and any other state gives the printer's own status message.
     */
    private void checkPaper() {
        ReceiptPrinter printer = ReceiptPrinter.getInstance();
        int printState = printer.getPrintState();
        new Handler(Looper.getMainLooper()).post(() -> showMessage(printer, printState));
        JSONObject response = new JSONObject();
        try {
            if (printState == 0) {
                response.put("ER", "");
            } else {
                response.put("ER", printer.getStatusMessage(printState));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponse(response);

    }

    private void showMessage(ReceiptPrinter printer, int printState) {
        Toast.makeText(context, printer.getStatusMessage(printState), Toast.LENGTH_LONG).show();

    }

    /**
     * Runs as the printBitmap callback and fills the response made in printCustomBitmap: ER is
     * empty for state 0 and the print-failed text otherwise.
     */
    private void replyStatus(JSONObject response, int printState) {
        try {
            if (printState == 0) {
                response.put("ER", "");
            } else {

                response.put("ER", "پرینت با خطا مواجه شد");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponse(response);

    }

    /**
     * Same mapping as replyStatus, but with a fresh response object; used as the printReceipt
     * callback.
     */
    private void replyResult(int printState) {
        JSONObject response = new JSONObject();

        try {
            if (printState == 0) {
                response.put("ER", "");
            } else {

                response.put("ER", "پرینت با خطا مواجه شد");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponse(response);
    }

    private void startSale(String message, String companyName) {

        Invoice issuedInvoice = new Invoice(message);
        if (Objects.equals(companyName.toLowerCase(), "sepidz")) {
            companyName = "WWW.STORE.EXAMPLE";
        }
        ReceiptPrinter.getInstance().printReceipt(issuedInvoice, companyName, PosWebSocketServer.this::replyResult);
    }

    /**
     * Passes AM to the cart screen as the amount extra, with no reply sent. FLAG_ACTIVITY_NEW_TASK
     * is required to start an activity from a non-activity context.
     */
    private void openCartActivity(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String amount = jsonObject.getString("AM");
            Intent intent = new Intent(context, WPCartActivity.class);
            intent.putExtra("amount", amount);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showConnectedToast() {
        Toast.makeText(context, context.getString(R.string.connected_with_pna), Toast.LENGTH_LONG).show();
    }


    // Paints every visible pixel that is not pure white black, keeping its alpha
    public Bitmap toMonochrome(Bitmap src) {
        // copy returns a mutable ARGB_8888 bitmap, so setPixels can write into it and the source
        // is left unchanged.
        Bitmap grayBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        int width = grayBitmap.getWidth();
        int height = grayBitmap.getHeight();
        int[] pixels = new int[width * height];
        grayBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Unpacks the ARGB int: 0x80FF0000 gives alpha 128, red 255, green 0 and blue 0, and
            // becomes 0x80000000.
            int alpha = (pixels[i] >> 24) & 0xFF;
            int red = (pixels[i] >> 16) & 0xFF;
            int green = (pixels[i] >> 8) & 0xFF;
            int blue = pixels[i] & 0xFF;

            // Fully transparent pixels and pure white pixels are left as they are.
            if (alpha != 0 && !(red == 255 && green == 255 && blue == 255)) {
                pixels[i] = Color.argb(alpha, 0, 0, 0);
            }

        }
        grayBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return grayBitmap;
    }

    /**
     * Adds SC 4020 to every reply, replacing any SC already set; when no client is open the reply
     * is dropped without notice.
     */
    public void sendResponse(JSONObject response) {
        try {
            response.put("SC", "4020");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (isConnected()) {
            connection.send(response.toString());

        }
    }
}
