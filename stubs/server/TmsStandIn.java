/*
 * Stand-in for the TMS, the terminal management and update server, on 127.0.0.1. It speaks the
 * layout written at the top of app.bankcard.TmsMessages: per connection one request, a 2-byte
 * big-endian length and ASCII KEY=VALUE pairs joined by ';', and one reply in the same form, sent
 * in ONE write. Replies, built from the request's MT and the state below:
 *   BEGIN, STATUS  RC=00;VER=<offered version code>;PVER=<parameter version>
 *   UPDATE         the same plus URL=<where to download the APK>;BT=..;ET=.. (the download
 *                  window, Jalali yyyyMMdd, today to today + 7 days, Tehran time), or RC=53 (no
 *                  requested info) when no APK file is set
 *   no MT 30 (format error), another MT 51 (process code).
 * The APK is served over plain HTTP by a small handler (com.sun.net.httpserver) on another port
 * of 127.0.0.1, at the URL the UPDATE reply gives: http://127.0.0.1:<http port>/App.apk (404
 * while no file is set).
 * Start on its own: java -cp <classes> server.TmsStandIn [port [version [apkFile]]] (defaults
 * 6000, 2, none). From a runner or a test: new TmsStandIn(), setVersion/setApk, start(port)
 * (0 = any free port) returns the bound port, stop(); getLastRequest()/getRequests() give the
 * requests' pairs, getDownloads() how often the APK was fetched.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TmsStandIn {
    private int version = 2;
    private int parameterVersion = 1;
    private Path apk;
    private int downloads;
    private final List<Map<String, String>> requests = new ArrayList<>();
    private ServerSocket serverSocket;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        TmsStandIn tms = new TmsStandIn();
        if (args.length > 1)
            tms.setVersion(Integer.parseInt(args[1]));
        if (args.length > 2)
            tms.setApk(Paths.get(args[2]));
        int port = tms.start(args.length > 0 ? Integer.parseInt(args[0]) : 6000);
        System.out.println("TMS on 127.0.0.1:" + port + ", version " + tms.version + ", APK at " + tms.getDownloadUrl()
                + (tms.apk == null ? " (no file set)" : " (" + tms.apk + ")"));
        Thread.currentThread().join();
    }

    public synchronized int start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/App.apk", exchange -> {
            Path file;
            synchronized (TmsStandIn.this) {
                file = apk;
                if (file != null)
                    downloads++;
            }
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] data = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            exchange.close();
        });
        http.start();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(loopback, port));
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> accept(listening), "tms");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        if (http != null)
            http.stop(0);
        serverSocket = null;
        http = null;
    }

    public synchronized void setVersion(int version) {
        this.version = version;
    }

    public synchronized void setParameterVersion(int parameterVersion) {
        this.parameterVersion = parameterVersion;
    }

    public synchronized void setApk(Path apk) {
        this.apk = apk;
    }

    public synchronized String getDownloadUrl() {
        return http == null ? null : "http://127.0.0.1:" + http.getAddress().getPort() + "/App.apk";
    }

    public synchronized int getDownloads() {
        return downloads;
    }

    public synchronized Map<String, String> getLastRequest() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    public synchronized List<Map<String, String>> getRequests() {
        return new ArrayList<>(requests);
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            final Socket socket;
            try {
                socket = listening.accept();
            } catch (IOException e) {
                return;
            }
            Thread connection = new Thread(() -> serve(socket), "tms-connection");
            connection.setDaemon(true);
            connection.start();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            byte[] text = answer(new String(body, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
            byte[] reply = new byte[text.length + 2];
            reply[0] = (byte) (text.length >> 8);
            reply[1] = (byte) text.length;
            System.arraycopy(text, 0, reply, 2, text.length);
            OutputStream out = s.getOutputStream();
            out.write(reply);
            out.flush();
            // the terminal closes once it has the reply
            while (in.read() != -1) {
            }
        } catch (IOException ignored) {
        }
    }

    synchronized String answer(String request) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : request.split(";")) {
            int split = pair.indexOf('=');
            if (split > 0)
                pairs.put(pair.substring(0, split).trim(), pair.substring(split + 1));
        }
        requests.add(pairs);
        String type = pairs.get("MT");
        if (type == null)
            return "RC=30";
        String versions = ";VER=" + version + ";PVER=" + parameterVersion;
        switch (type) {
            case "BEGIN":
            case "STATUS":
                return "RC=00" + versions;
            case "UPDATE":
                if (apk == null)
                    return "RC=53";
                Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
                String begin = jalali(day);
                day.add(Calendar.DAY_OF_MONTH, 7);
                return "RC=00" + versions + ";URL=" + getDownloadUrl() + ";BT=" + begin + ";ET=" + jalali(day);
            default:
                return "RC=51";
        }
    }

    // Gregorian day -> Jalali yyyyMMdd
    static String jalali(Calendar day) {
        int gy = day.get(Calendar.YEAR);
        int gm = day.get(Calendar.MONTH) + 1;
        int gd = day.get(Calendar.DAY_OF_MONTH);
        int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthStart[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%04d%02d%02d", jy, jm, jd);
    }
}
