/*
 * Serves a TCP request-and-answer exchange on a configured port. It reads one request from a
 * connecting client, takes the amount out of it and passes it to PrintStatus.print, then blocks
 * until another thread calls submitRequest with a JSON result, which it encodes and writes back.
 * Two wire formats exist; each request picks one with an "@@PNA@@" prefix, and prefixedFormat
 * remembers the choice so the reply matches. The Pc2posNotAnswered flag in AppPreferences marks
 * when an answer is awaited: handleRequest sets it to false, and submitRequest accepts a result
 * only while it is false.
 */
package pos.server;

import android.annotation.SuppressLint;

import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import calendar.CalendarUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import logging.Logger;
import ui.format.FormatUtils;
import util.codec.HexUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class PosSocketServer implements Runnable {

    /**
     * This field is static, so the port read in the constructor is shared by every instance; the
     * 1362 default holds only until an instance is constructed.
     */
    private static int port = 1362;

    private final PrintStatus handler;
    private volatile boolean running = true;
    private ServerSocket serverSocket;

    /**
     * Written by handleRequest and read by buildResponse for the same client, so each reply uses
     * the format of its request.
     */
    private volatile boolean prefixedFormat = true;

    /**
     * Despite its name, this holds the JSON result passed to submitRequest; it is guarded by lock
     * and reset to null once taken.
     */
    private String pendingRequest;
    private final Object lock = new Object();

    public PosSocketServer(PrintStatus printStatus) {
        this.handler = printStatus;
        port = AppPreferences.getInstance().getPc2posPort();
    }

    @Override
    public void run() {

        int retryCount = 0;

        // The server gives up after ten setup failures in a row. Each failure waits 2 s times the
        // failure count, so the third failure waits 6 s.
        while (running && retryCount < 10) {
            try {

                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);

                InetSocketAddress address =
                        new InetSocketAddress("0.0.0.0", port);

                // A backlog of 1 lets at most one more connection queue while a client is being
                // served.
                serverSocket.bind(address, 1);

                Logger.info(
                        "PC2PosServer",
                        "Bound to port " + port
                );

                while (running) {

                    // Clients are served one at a time on this thread, and try-with-resources
                    // closes each socket when handling ends, including on continue or on error.
                    // When stop() closes serverSocket, accept throws; the catch logs the exception
                    // and the running check then ends the loop.
                    try (Socket client = serverSocket.accept()) {

                        // A connection that arrives while the flag is false is closed without an
                        // answer, and the flag is set back to true so the next connection is
                        // served.
                        if (!AppPreferences.getInstance().isPc2posNotAnsweredEnabled()) {
                            AppPreferences.getInstance().setPc2posNotAnsweredEnabled(true);
                            continue;
                        }

                        // Limits each read from the client to 40 s; it does not limit the wait for
                        // submitRequest.
                        client.setSoTimeout(40000);
                        PersistenceFlags.setTransactionPrintNeeded(false);
                        handleClient(client);
                    } catch (Exception e) {
                        Logger.warn(
                                "PC2PosServer",
                                "Client error: " + e.getMessage()
                        );
                    }
                }

                // Stopped while serving: the attempt count starts over
                retryCount = 0;

            } catch (IOException e) {
                // Only the setup steps can reach this catch, because accept and client errors are
                // caught inside the loop.
                retryCount++;

                Logger.warn(
                        "PC2PosServer",
                        "Bind failed #" + retryCount + ": " + e.getMessage()
                );

                if (!running) {
                    break;
                }

                try {
                    Thread.sleep(2000L * retryCount);
                } catch (InterruptedException ignored) {
                }

            } finally {
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (Exception ignored) {
                }

                // Set to null so that stop() never closes a socket left over from an earlier
                // attempt.
                serverSocket = null;
            }
        }

        Logger.warn(
                "PC2PosServer",
                "Stopped after " + retryCount + " bind attempts"
        );
    }

    private void handleClient(Socket client) throws IOException {
        InputStream is = client.getInputStream();

        // Read a single chunk of up to 1024 bytes
        byte[] buf = new byte[1024];
        int totalLen = is.read(buf, 0, buf.length);

        if (totalLen <= 0) {
            System.out.println("*** NO DATA RECEIVED (connection closed?) ***");
            return;
        }

        // Decoded with the platform default charset.
        String line = new String(buf, 0, totalLen);
        System.out.println("*** RAW BYTES RECEIVED (" + totalLen + "): [" + line + "]");
        if (line.isEmpty()) return;

        BufferedWriter os = new BufferedWriter(
                new OutputStreamWriter(client.getOutputStream())
        );

        // print runs first, then this thread waits with no time limit. The wait ends only when
        // submitRequest stores a result, stop() clears running, or the thread is interrupted. In
        // the last two cases the response may be null, and the client then gets no reply.
        handleRequest(line);
        String response;
        synchronized (lock) {
            while (pendingRequest == null && running)
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            response = pendingRequest;
            pendingRequest = null;
        }
        // Set back to true even when no reply is sent, so the next connection is not dropped.
        AppPreferences.getInstance().setPc2posNotAnsweredEnabled(true);
        if (response == null) return;
        os.write(buildResponse(response));
        os.newLine();
        os.flush();
    }

    private void handleRequest(String request) {
        if (request == null || request.isEmpty()) return;

        String amount;
        // This branch drops the first 11 characters and then reads a three-digit length; for
        // example, a remainder of "00512000" yields "12000".
        if (request.startsWith("@@PNA@@")) {
            prefixedFormat = false;
            request = request.substring(11);
            amount = extractPrefixed(request);
        } else {
            prefixedFormat = true;
            amount = extractAmount(request);
        }
        // Set to false before print, so a result submitted even while print is still running is
        // accepted and picked up without waiting.
        AppPreferences.getInstance().setPc2posNotAnsweredEnabled(false);
        handler.print(amount);
    }

    @SuppressLint("DefaultLocale")
    private void appendField(StringBuilder sb, String key, String value) {
        if (value == null || value.isEmpty()) return;
        int len = value.length();
        sb.append(key)
                .append(String.format("%03d", len))
                .append(value);
    }

    /**
     * Writes the value's length, passed through HexUtils.padLeft to width 2, followed by the
     * value; a null or empty value writes only "00".
     */
    private void appendLengthField(StringBuilder sb, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(HexUtils.padLeft(String.valueOf(value.length()), 2));
        } else {
            value = "00";
        }
        sb.append(value);
    }

    @SuppressLint("DefaultLocale")
    private String buildResponse(String json) {
        JsonObject obj = new Gson().fromJson(json, JsonObject.class);

        String rs, tr, rn, am, af, tm, pn, ti, sr;
        StringBuilder sb = new StringBuilder();

        pn = getJsonString(obj, "PN");
        if (obj.has("RS")) {
            rs = getJsonString(obj, "RS");
            am = getJsonString(obj, "AM");
            tr = getJsonString(obj, "TR");
            rn = getJsonString(obj, "RN");
            tm = getJsonString(obj, "TM");
            // AF is read from the AM key, so the two fields carry the same value.
            af = getJsonString(obj, "AM");
            sr = getJsonString(obj, "SR");
            ti = getJsonString(obj, "TI");
        } else {
            rs = "99";
            tr = FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1));
            am = tm = af = rn = sr = ti = "";
        }
        // As a worked example, a 30-character field block becomes "RS030" plus the block, which is
        // 35 characters, and then "0035" goes in front. The outer length therefore counts the
        // inserted RS header as well.
        if (prefixedFormat) {
            appendField(sb, "RS", rs);
            appendField(sb, "TR", tr);
            appendField(sb, "RN", rn);
            appendField(sb, "TM", tm);
            appendField(sb, "AM", am);
            appendField(sb, "AF", af);
            appendField(sb, "PN", pn);
            appendField(sb, "TI", CalendarUtils.formatToJalaliDateTime(ti));
            appendField(sb, "SR", HexUtils.stripLeadingZeros(sr));
            //prefix the field block with "RS" and its length
            sb.insert(0, "RS" + String.format("%03d", sb.length()));
            //prefix the whole message with its length
            sb.insert(0, String.format("%04d", sb.length()));
        } else {
            // This form has fixed positions, each written after its length: TM, SR (or "0" when
            // empty), RN, an empty field written as "00", the literal "02", RS, PN, and TI
            // converted to a timestamp.
            sb.append("@@PNA@@");
            appendLengthField(sb, tm);
            appendLengthField(sb, sr != null && !sr.isEmpty()
                    ? HexUtils.stripLeadingZeros(sr)
                    : "0");
            appendLengthField(sb, rn);
            appendLengthField(sb, "");
            appendLengthField(sb, "02");
            appendLengthField(sb, rs);
            appendLengthField(sb, pn);
            appendLengthField(sb, CalendarUtils.convertToTimestamp(ti));
        }
        return sb.toString();
    }

    /**
     * Accepted only while a request awaits its answer, that is while the flag is false; otherwise
     * the call is ignored. notify wakes the one handleClient thread waiting on lock.
     */
    public void submitRequest(String request) {
        if (!AppPreferences.getInstance().isPc2posNotAnsweredEnabled()) {
            AppPreferences.getInstance().setPc2posNotAnsweredEnabled(true);

            synchronized (lock) {
                pendingRequest = request;
                lock.notify();
            }
        }
    }

    /**
     * notifyAll releases a handleClient wait without a result, and closing serverSocket unblocks
     * accept so that run() can leave both loops.
     */
    public void stop() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Throws NumberFormatException if the first three characters are not digits, or
     * StringIndexOutOfBoundsException if the value is shorter than stated. Either exception
     * propagates up to run(), which logs it.
     */
    private String extractPrefixed(String request) {
        int len = Integer.parseInt(request.substring(0, 3));
        return request.substring(3, 3 + len);
    }

    // The AM field is the tag, a three-digit length and the value
    private String extractAmount(String request) {
        if (!request.contains("AM") || request.length() < 5) {
            return "";
        }
        // Uses the first "AM" in the request: "XXAM00512000" gives index 2, length 5 and the value
        // "12000". A value shorter than its stated length yields "".
        int index = request.indexOf("AM");
        int length = Integer.parseInt(request.substring(index + 2, index + 5));
        if (request.length() >= index + 5 + length) {
            return request.substring(index + 5, index + 5 + length);
        }

        return "";
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null, so callers never receive null.
     */
    private static String getJsonString(JsonObject root, String name) {
        if (root == null) {
            return "";
        }
        if (!root.has(name)) {
            return "";
        }
        if (root.get(name).isJsonNull()) {
            return "";
        }
        return root.get(name).getAsString();
    }
}
