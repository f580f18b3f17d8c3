/*
 * Stand-in for the bank switch, both dialects on one port of 127.0.0.1: switch type 0 "S2M"
 * (ISO 8583:1987 message types 0xxx) and switch type 1 "SIPA" (ISO 8583:1993, 1xxx), told apart
 * by the MTI. It reads and writes, with app.bankcard.Iso8583Frame, the frame layout written at
 * the top of that class (messages: Iso8583Messages, SipaMessageBuilder): 2-byte length, TPDU
 * (sent back as received), BCD MTI, primary bitmap, the fields in that table, the sub-TLV of
 * fields 48/55/63. Each reply is built from the request and the state below, and is sent in ONE
 * write (the app's clients read the first chunk as the whole reply).
 * State:
 * - card accounts: PAN -> PIN, balance, kala-barg credit, holder name (defaults: DEFAULT_CARD,
 *   PIN 1234, 50,000,000 rial, credit 2,000,000; LOW_BALANCE_CARD, PIN 4321, 100,000 rial);
 * - one merchant and terminal (TERMINAL_ID, MERCHANT_ID, shop details, two settlement accounts),
 *   given by the configuration reply;
 * - per terminal id: the master key (DEFAULT_MASTER_KEY until a master-key exchange derives one)
 *   and the PIN, MAC and DP keys the last logon issued (sent 3DES-encrypted under the master key);
 * - a journal of financial requests (for reversals, repeats and advices), paid bills, and the
 *   kala-barg codes of credit inquiries.
 * Rules: an unknown card gets 56; the PIN block (field 52, ISO 9564 format 0) is checked only
 * when this switch issued a PIN key to the terminal, else it cannot be checked and is not (55 on
 * a wrong PIN); 51 when the balance does not cover the amount; bills are checked by their check
 * digits (12), their amount is the payment id without its last five digits times 1000 (13 when
 * the request's amount differs), a paid bill gets 48 (S2M) / 94 (SIPA); a code charge needs a
 * DP key the switch issued (63 without); the master-key exchange checks the OTP (DEFAULT_OTP,
 * 63 when wrong); reversals and advices are answered 00 (a reversal gives back what its original
 * took, once).
 * Start on its own: java -cp <classes> server.BankSwitchStandIn [port [tmsPort]] (default port
 * 8583; tmsPort, when given, goes into the S2M configuration reply). From a runner or a test:
 * new BankSwitchStandIn(), start(port) (0 = any free port) returns the bound port, stop();
 * getLastRequest()/getRequests(), getAccount(pan), addAccount(...), getTerminal(tid) for what it
 * got and what it holds.
 */
package server;

import static app.bankcard.Iso8583Frame.pack;
import static app.bankcard.Iso8583Frame.readSubTlv;
import static app.bankcard.Iso8583Frame.subTlv;
import static app.bankcard.Iso8583Frame.unpack;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.bankcard.FormatUtils;
import crypto.EcPoint;
import crypto.PointCodec;
import crypto.SharedSecret;

public class BankSwitchStandIn {
    public static final String TERMINAL_ID = "21008456";
    public static final String MERCHANT_ID = "000000123456789";
    public static final String IIN = "603799";
    public static final String DEFAULT_MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
    public static final String DEFAULT_OTP = "123456";
    public static final String DEFAULT_CARD = "6037991234567890";
    public static final String LOW_BALANCE_CARD = "6104337654321098";

    public static class Account {
        final String pan;
        String pin;
        long balance;
        long kalabargCredit;
        String holder;

        Account(String pan, String pin, long balance) {
            this.pan = pan;
            this.pin = pin;
            this.balance = balance;
        }

        public String getPan() {
            return pan;
        }

        public String getPin() {
            return pin;
        }

        public long getBalance() {
            return balance;
        }

        public void setBalance(long balance) {
            this.balance = balance;
        }

        public long getKalabargCredit() {
            return kalabargCredit;
        }

        public void setKalabargCredit(long kalabargCredit) {
            this.kalabargCredit = kalabargCredit;
        }

        public String getHolder() {
            return holder;
        }

        public void setHolder(String holder) {
            this.holder = holder;
        }
    }

    // what the switch holds for one terminal id; keys are clear, 32 hex digits
    public static class Terminal {
        final String id;
        String masterKey;
        String pinKey;
        String macKey;
        String dpKey;
        // the master key the exchange sent (encrypted, tag 28), awaiting its approval
        String tokenKey;
        boolean exchanged;
        boolean keyApproved;

        Terminal(String id, String masterKey) {
            this.id = id;
            this.masterKey = masterKey;
        }

        public String getMasterKey() {
            return masterKey;
        }

        public String getPinKey() {
            return pinKey;
        }

        public String getMacKey() {
            return macKey;
        }

        public String getDpKey() {
            return dpKey;
        }

        public String getTokenKey() {
            return tokenKey;
        }

        public boolean isKeyApproved() {
            return keyApproved;
        }
    }

    // one request as received, and the reply sent for it; field values as the codec keeps them:
    // digits, text (trimmed), or hex for fields 52 and the LLL fields; data is field 48's sub-TLV
    public static class Request {
        public final String mti;
        public final TreeMap<Integer, String> fields;
        public final Map<String, String> data;
        public String replyMti;
        public TreeMap<Integer, String> reply;

        Request(String mti, TreeMap<Integer, String> fields) {
            this.mti = mti;
            this.fields = fields;
            this.data = readSubTlv(fields.get(48));
        }

        public String field(int no) {
            return fields.get(no);
        }

        public String getResponseCode() {
            return reply == null ? null : reply.get(39);
        }
    }

    private static class Entry {
        String tid, stan, proc, amount, pan, rrn, code, bill;
        long debited, creditUsed;
        boolean reversed, advised;
        TreeMap<Integer, String> reply;
    }

    private static class KalaBargCode {
        String pan, stan;
        long credit;
        boolean closed;
    }

    // merchant profile
    private final String storeName = "فروشگاه نمونه";
    private final String address = "تهران، خیابان آزادی، پلاک ۱۰";
    private final String postalCode = "1459973111";
    private final String phone = "02166001234";
    // caption, sheba, index, owner, bank
    private final String[][] settlementAccounts = {
            {"حساب اصلی", "IR860170000000123456789000", "1", "Ali Ahmadi", "Melli"},
            {"حساب دوم", "IR050120000000987654321000", "2", "Sara Karimi", "Mellat"},
    };
    // receipt types the switch gives with a purchase (PrintSettings ordinals): merchant copy
    // required, customer copy optional
    private final String firstReceiptType = "2";
    private final String secondReceiptType = "1";

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Terminal> terminals = new HashMap<>();
    private final List<Entry> journal = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final Set<String> paidBills = new HashSet<>();
    private final Map<String, KalaBargCode> kalaBargCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int sequence = random.nextInt(900000);
    private int tmsPort;
    private String otp = DEFAULT_OTP;
    private String defaultMasterKey = DEFAULT_MASTER_KEY;
    private int destructionNotices;
    private int rollRequests;

    private ServerSocket serverSocket;
    private final Set<Socket> open = new HashSet<>();

    public BankSwitchStandIn() {
        Account card = addAccount(DEFAULT_CARD, "1234", 50_000_000L);
        card.holder = "Ali Ahmadi";
        card.kalabargCredit = 2_000_000L;
        addAccount(LOW_BALANCE_CARD, "4321", 100_000L).holder = "Sara Karimi";
    }

    public static void main(String[] args) throws Exception {
        BankSwitchStandIn bankSwitch = new BankSwitchStandIn();
        if (args.length > 1)
            bankSwitch.setTmsPort(Integer.parseInt(args[1]));
        int port = bankSwitch.start(args.length > 0 ? Integer.parseInt(args[0]) : 8583);
        System.out.println("bank switch (S2M and SIPA) on 127.0.0.1:" + port + ", terminal " + TERMINAL_ID
                + ", merchant " + MERCHANT_ID);
        for (Account account : bankSwitch.getAccounts())
            System.out.println("  card " + account.pan + " PIN " + account.pin + " balance " + account.balance
                    + " kala-barg credit " + account.kalabargCredit);
        Thread.currentThread().join();
    }

    public synchronized int start(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> accept(listening), "bank-switch");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
            for (Socket socket : open)
                socket.close();
        } catch (IOException ignored) {
        }
        open.clear();
        serverSocket = null;
    }

    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public synchronized Account addAccount(String pan, String pin, long balance) {
        Account account = new Account(pan, pin, balance);
        accounts.put(pan, account);
        return account;
    }

    public synchronized Account getAccount(String pan) {
        return accounts.get(pan);
    }

    public synchronized Collection<Account> getAccounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized Terminal getTerminal(String terminalId) {
        return terminals.get(terminalId);
    }

    public synchronized Request getLastRequest() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized boolean isBillPaid(String billId, String paymentId) {
        return paidBills.contains(billId + "/" + paymentId);
    }

    public synchronized int getDestructionNotices() {
        return destructionNotices;
    }

    public synchronized int getRollRequests() {
        return rollRequests;
    }

    // the TMS port the S2M configuration reply carries (type 5); 0 leaves it out
    public synchronized void setTmsPort(int tmsPort) {
        this.tmsPort = tmsPort;
    }

    public synchronized void setOtp(String otp) {
        this.otp = otp;
    }

    // the master key of terminals that have had no master-key exchange
    public synchronized void setDefaultMasterKey(String masterKey) {
        this.defaultMasterKey = masterKey;
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            final Socket socket;
            try {
                socket = listening.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                open.add(socket);
            }
            Thread connection = new Thread(() -> serve(socket), "bank-switch-connection");
            connection.setDaemon(true);
            connection.start();
        }
    }

    // frames in, one reply per frame, until the terminal closes
    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int length;
                try {
                    length = in.readUnsignedShort();
                } catch (EOFException e) {
                    break;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                out.write(answer(body));
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (this) {
                open.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // a frame body (TPDU onwards) -> the whole reply frame, length header included
    synchronized byte[] answer(byte[] body) {
        String hex = FormatUtils.bytesToHex(body);
        String tpdu = hex.substring(0, 10);
        String mti = hex.substring(10, 14);
        Request request;
        TreeMap<Integer, String> reply;
        try {
            request = new Request(mti, unpack(hex.substring(14)));
            reply = handle(request);
        } catch (RuntimeException e) {
            request = new Request(mti, new TreeMap<>());
            reply = new TreeMap<>();
            reply.put(39, "30");
        }
        request.replyMti = String.format("%04d", Integer.parseInt(mti) + 10);
        request.reply = reply;
        requests.add(request);
        return FormatUtils.frame(tpdu + request.replyMti + pack(reply));
    }

    private TreeMap<Integer, String> handle(Request q) {
        boolean s2m = q.mti.charAt(0) == '0';
        String proc = q.fields.containsKey(3) ? q.fields.get(3) : "";
        TreeMap<Integer, String> r = new TreeMap<>();
        for (int no : new int[]{2, 3, 4, 11, 41, 42}) {
            if (q.fields.containsKey(no))
                r.put(no, q.fields.get(no));
        }
        r.putIfAbsent(41, TERMINAL_ID);
        r.putIfAbsent(42, MERCHANT_ID);
        String now = tehran("MMddHHmmss");
        r.put(12, now.substring(4));
        r.put(13, now.substring(0, 4));
        r.put(37, q.fields.containsKey(37) ? q.fields.get(37) : tehran("yyMMdd") + String.format("%06d", nextSequence()));
        String code;
        switch (q.mti.substring(1, 3)) {
            case "80":
                code = network(q, proc, s2m, r);
                break;
            case "20":
                code = financial(q, proc, s2m, r);
                break;
            case "10":
                code = inquiry(q, proc, r);
                break;
            case "22":
                code = advice(q);
                break;
            case "40":
            case "42":
                code = reversal(q, proc, r);
                break;
            default:
                code = "12";
        }
        r.put(39, code);
        return r;
    }

    private String network(Request q, String proc, boolean s2m, TreeMap<Integer, String> r) {
        Terminal t = terminal(q);
        switch (proc) {
            case "920000":
            case "920001":
                // logon: new working keys under the terminal's master key
                t.pinKey = randomKey();
                t.macKey = randomKey();
                t.dpKey = randomKey();
                if (s2m) {
                    r.put(63, subTlv("01", tehran("yy")));
                    r.put(48, subTlv("23", des3(true, t.masterKey, t.pinKey), "24", des3(true, t.masterKey, t.macKey)));
                } else {
                    r.put(32, IIN);
                    r.put(48, subTlv("02", tehran("yyMMddHHmmss"), "23", des3(true, t.masterKey, t.pinKey),
                            "24", des3(true, t.masterKey, t.macKey), "25", des3(true, t.masterKey, t.dpKey)));
                }
                return "00";
            case "930000":
            case "930001":
                r.put(41, TERMINAL_ID);
                r.put(42, MERCHANT_ID);
                if (s2m) {
                    r.put(48, s2mConfiguration());
                } else {
                    r.put(48, subTlv("10", storeName, "11", address, "12", postalCode, "13", phone));
                    StringBuilder list = new StringBuilder();
                    for (String[] account : settlementAccounts) {
                        if (list.length() > 0)
                            list.append(';');
                        list.append(String.join("|", account));
                    }
                    r.put(59, FormatUtils.stringToHex(list.toString()));
                }
                return "00";
            case "940000":
                return masterKeyExchange(q, t, s2m, r);
            case "950000":
                // approval of the master key the exchange sent
                if (s2m)
                    r.put(48, subTlv("01", tehran("yy")));
                String key = q.data.get("42");
                t.keyApproved = t.exchanged && (t.tokenKey == null || t.tokenKey.equalsIgnoreCase(key));
                return t.keyApproved ? "00" : "63";
            case "960000":
                destructionNotices++;
                return "00";
            case "970000":
                rollRequests++;
                return "00";
            default:
                return "12";
        }
    }

    // S2M: the OTP's SHA-1 is checked; SIPA: the OTP is checked, then two server EC points; the
    // key from the first (ECDH x, low 16 bytes, byte order reversed) becomes the terminal's master
    // key and encrypts a new key (28) that the terminal sends back for approval
    private String masterKeyExchange(Request q, Terminal t, boolean s2m, TreeMap<Integer, String> r) {
        String sent = q.data.get("40");
        if (s2m) {
            r.put(63, subTlv("01", tehran("yy")));
            if (sent == null || !sent.equalsIgnoreCase(sha1Hex(otp)))
                return "63";
            t.exchanged = true;
            t.tokenKey = null;
            return "00";
        }
        r.put(32, IIN);
        r.put(63, subTlv("02", tehran("yyMMddHHmmss")));
        String point = q.data.get("41");
        if (!otp.equals(sent) || point == null || point.length() < 4)
            return "63";
        try {
            EcPoint terminalPoint = PointCodec.decode(point.substring(2));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair a = generator.generateKeyPair();
            KeyPair b = generator.generateKeyPair();
            String generalKey = derivedKey(a, terminalPoint);
            t.tokenKey = randomKey();
            r.put(48, subTlv("26", publicPoint(a), "27", publicPoint(b), "28", des3(true, generalKey, t.tokenKey)));
            t.masterKey = generalKey;
            t.exchanged = true;
            t.keyApproved = false;
            return "00";
        } catch (Exception e) {
            return "63";
        }
    }

    private String financial(Request q, String proc, boolean s2m, TreeMap<Integer, String> r) {
        Terminal t = terminal(q);
        if (q.mti.charAt(3) == '1') {
            // a resent request: the first one's answer, if it came
            Entry first = find(t.id, q.fields.get(11), proc);
            if (first != null) {
                r.putAll(first.reply);
                return first.code;
            }
        }
        Entry entry = new Entry();
        entry.tid = t.id;
        entry.stan = q.fields.get(11);
        entry.proc = proc;
        entry.amount = q.fields.get(4);
        entry.pan = pan(q);
        entry.rrn = r.get(37);
        Account account = accounts.get(entry.pan);
        String code;
        if (account == null)
            code = "56";
        else if (!pinOk(q.fields.get(52), t, account))
            code = "55";
        else
            code = financial(q, proc, s2m, r, account, entry, t);
        entry.code = code;
        entry.reply = new TreeMap<>(r);
        entry.reply.put(39, code);
        journal.add(entry);
        return code;
    }

    private String financial(Request q, String proc, boolean s2m, TreeMap<Integer, String> r, Account account, Entry entry, Terminal t) {
        long amount = q.fields.containsKey(4) ? Long.parseLong(q.fields.get(4)) : 0;
        switch (proc) {
            case "000000":
                if (amount > account.balance)
                    return "51";
                account.balance -= amount;
                entry.debited = amount;
                if (!s2m) {
                    r.put(48, subTlv("14", firstReceiptType, "15", secondReceiptType, "16", masked(account.pan)));
                    if (q.fields.containsKey(55))
                        r.put(55, subTlv("14", firstReceiptType, "15", secondReceiptType));
                }
                return "00";
            case "170000": {
                String billId = q.data.get("53");
                String paymentId = q.data.get("54");
                if (!validBill(billId, paymentId))
                    return "12";
                if (paidBills.contains(billId + "/" + paymentId))
                    return s2m ? "48" : "94";
                if (amount != billAmount(paymentId))
                    return "13";
                if (amount > account.balance)
                    return "51";
                account.balance -= amount;
                entry.debited = amount;
                entry.bill = billId + "/" + paymentId;
                paidBills.add(entry.bill);
                r.put(61, FormatUtils.stringToHex(billTitle(billId) + " " + billId));
                return "00";
            }
            case "180000": {
                // a code charge (no phone number) gets its code under the DP key
                boolean codeCharge = q.data.get("57") == null;
                if (codeCharge && t.dpKey == null)
                    return "63";
                if (amount > account.balance)
                    return "51";
                account.balance -= amount;
                entry.debited = amount;
                if (codeCharge) {
                    String chargeCode = randomDigits(14) + "FF";
                    r.put(48, subTlv("19", String.format("%012d", nextSequence()), "20", des3(true, t.dpKey, chargeCode)));
                }
                return "00";
            }
            case "310000":
                r.put(48, subTlv("30", "" + account.balance, "31", "" + account.balance));
                if (!s2m && q.fields.containsKey(55))
                    r.put(55, subTlv("17", account.holder));
                return "00";
            case "690002": {
                // kala-barg purchase: the credit pays 52 of the amount, the card the rest
                KalaBargCode inquiry = kalaBargCodes.get(q.data.get("21"));
                if (inquiry == null || inquiry.closed || !inquiry.pan.equals(account.pan))
                    return "25";
                long paid = Long.parseLong(q.data.get("52"));
                if (paid > inquiry.credit || paid > account.kalabargCredit)
                    return "61";
                if (paid > amount)
                    return "13";
                if (amount - paid > account.balance)
                    return "51";
                account.balance -= amount - paid;
                account.kalabargCredit -= paid;
                inquiry.closed = true;
                entry.debited = amount - paid;
                entry.creditUsed = paid;
                r.put(48, subTlv("14", firstReceiptType, "15", secondReceiptType, "22", randomDigits(10), "32", "" + paid));
                return "00";
            }
            default:
                return "12";
        }
    }

    // 1100: bill inquiry and kala-barg credit inquiry
    private String inquiry(Request q, String proc, TreeMap<Integer, String> r) {
        switch (proc) {
            case "170000": {
                String billId = q.data.get("53");
                String paymentId = q.data.get("54");
                if (!validBill(billId, paymentId))
                    return "12";
                if (paidBills.contains(billId + "/" + paymentId))
                    return "94";
                r.put(4, String.format("%012d", billAmount(paymentId)));
                r.put(48, subTlv("18", billTitle(billId)));
                return "00";
            }
            case "690001": {
                Account account = accounts.get(pan(q));
                if (account == null)
                    return "56";
                if (account.kalabargCredit <= 0)
                    return "57";
                KalaBargCode inquiry = new KalaBargCode();
                inquiry.pan = account.pan;
                inquiry.stan = q.fields.get(11);
                inquiry.credit = Math.min(account.kalabargCredit, Long.parseLong(q.fields.get(4)));
                String code = randomDigits(10);
                kalaBargCodes.put(code, inquiry);
                r.put(48, subTlv("21", code, "32", "" + inquiry.credit));
                return "00";
            }
            default:
                return "12";
        }
    }

    // advices are acknowledged; the transaction they name (by RRN) is marked
    private String advice(Request q) {
        for (Entry entry : journal) {
            if (entry.rrn.equals(q.fields.get(37)))
                entry.advised = true;
        }
        return "00";
    }

    // a reversal gives back what its original took, once; one of nothing is answered 00 as well
    private String reversal(Request q, String proc, TreeMap<Integer, String> r) {
        if (proc.equals("690001")) {
            String pan = pan(q);
            for (KalaBargCode inquiry : kalaBargCodes.values()) {
                if (inquiry.pan.equals(pan) && inquiry.stan.equals(q.fields.get(11)))
                    inquiry.closed = true;
            }
            return "00";
        }
        Entry original = find(terminal(q).id, q.fields.get(11), proc);
        if (original != null && (original.amount == null || original.amount.equals(q.fields.get(4)))) {
            r.put(37, original.rrn);
            if (original.code.equals("00") && !original.reversed) {
                Account account = accounts.get(original.pan);
                account.balance += original.debited;
                account.kalabargCredit += original.creditUsed;
                if (original.bill != null)
                    paidBills.remove(original.bill);
                original.reversed = true;
            }
        }
        return "00";
    }

    private Entry find(String tid, String stan, String proc) {
        for (int i = journal.size() - 1; i >= 0; i--) {
            Entry entry = journal.get(i);
            if (entry.tid.equals(tid) && entry.proc.equals(proc) && entry.stan != null && entry.stan.equals(stan))
                return entry;
        }
        return null;
    }

    private Terminal terminal(Request q) {
        String id = q.fields.containsKey(41) ? q.fields.get(41) : TERMINAL_ID;
        Terminal terminal = terminals.get(id);
        if (terminal == null) {
            terminal = new Terminal(id, defaultMasterKey);
            terminals.put(id, terminal);
        }
        return terminal;
    }

    // S2M configuration payload (PosChecks.parseServerMessage): type 5 TMS port, 6 account
    // numbers and captions, 7 ten shop sub-fields, 8 account numbers, shebas, banks and owners.
    // The records are fixed width and each segment is trimmed whole before it is cut, so the last
    // field of a record is padded on the left.
    private String s2mConfiguration() {
        StringBuilder payload = new StringBuilder();
        if (tmsPort > 0)
            payload.append(entry("05", FormatUtils.stringToHex("" + tmsPort)));
        StringBuilder captions = new StringBuilder();
        StringBuilder shebas = new StringBuilder();
        for (String[] account : settlementAccounts) {
            captions.append(padRight(account[2], 3)).append(padLeft(account[0], 16));
            shebas.append(padRight(account[2], 3)).append(padRight(account[1], 26)).append(padRight(account[4], 17))
                    .append(padLeft(account[3], 17));
        }
        payload.append(entry("06", FormatUtils.stringToHex(captions.toString())));
        String[] shop = {storeName, "", "", "", "", phone, "", postalCode, address, ""};
        StringBuilder subFields = new StringBuilder();
        for (String value : shop) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            subFields.append(String.format("%02d", bytes.length)).append(FormatUtils.bytesToHex(bytes));
        }
        payload.append(entry("07", subFields.toString()));
        payload.append(entry("08", FormatUtils.stringToHex(shebas.toString())));
        return payload.toString();
    }

    private boolean pinOk(String pinBlock, Terminal t, Account account) {
        if (pinBlock == null || t.pinKey == null)
            return true;
        String pan = account.pan;
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] clear = FormatUtils.hexToBytes(des3(false, t.pinKey, pinBlock));
        byte[] panBytes = FormatUtils.hexToBytes(panField);
        for (int i = 0; i < 8; i++)
            clear[i] ^= panBytes[i];
        String field = FormatUtils.bytesToHex(clear);
        int length = Character.digit(field.charAt(1), 16);
        return field.charAt(0) == '0' && length >= 4 && length <= 12
                && field.substring(2, 2 + length).equals(account.pin)
                && field.substring(2 + length).matches("F*");
    }

    // Iranian bill rules (validation.InputValidator): bill id check digit, two payment id check
    // digits
    private static boolean validBill(String billId, String paymentId) {
        if (billId == null || paymentId == null || !billId.matches("[0-9]{6,13}") || !paymentId.matches("[0-9]{6,13}"))
            return false;
        int last = paymentId.length() - 1;
        return checkDigit(billId.substring(0, billId.length() - 1)) == billId.charAt(billId.length() - 1) - '0'
                && checkDigit(paymentId.substring(0, last - 1)) == paymentId.charAt(last - 1) - '0'
                && checkDigit(billId + paymentId.substring(0, last)) == paymentId.charAt(last) - '0';
    }

    private static int checkDigit(String digits) {
        int sum = 0;
        int weight = 2;
        for (int i = digits.length() - 1; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = weight == 7 ? 2 : weight + 1;
        }
        int remainder = sum % 11;
        return remainder < 2 ? 0 : 11 - remainder;
    }

    // the payment id without year, period and check digits, in thousands of rial
    private static long billAmount(String paymentId) {
        return Long.parseLong(paymentId.substring(0, paymentId.length() - 5)) * 1000;
    }

    // the service is the bill id's second last digit
    private static String billTitle(String billId) {
        String[] titles = {"قبض", "قبض آب", "قبض برق", "قبض گاز", "قبض تلفن ثابت", "قبض تلفن همراه",
                "عوارض شهرداری", "قبض", "مالیات", "جریمه راهنمایی و رانندگی"};
        return titles[billId.charAt(billId.length() - 2) - '0'];
    }

    private static String pan(Request q) {
        if (q.fields.containsKey(2))
            return q.fields.get(2);
        String track2 = q.fields.get(35);
        return track2 == null ? "" : track2.split("=")[0];
    }

    private static String masked(String pan) {
        return pan.length() > 10 ? pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4) : pan;
    }

    private int nextSequence() {
        sequence = sequence % 999999 + 1;
        return sequence;
    }

    private String randomKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return FormatUtils.bytesToHex(key);
    }

    private String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++)
            digits.append(random.nextInt(10));
        return digits.toString();
    }

    private static String tehran(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        return format.format(new Date());
    }

    private static String derivedKey(KeyPair own, EcPoint peer) {
        String x = SharedSecret.computeSharedX(((ECPrivateKey) own.getPrivate()).getS(), peer).toString(16);
        String low = x.substring(x.length() - 32);
        StringBuilder reversed = new StringBuilder();
        for (int i = 0; i < low.length(); i += 2)
            reversed.insert(0, low.substring(i, i + 2));
        return reversed.toString().toUpperCase();
    }

    private static String publicPoint(KeyPair pair) {
        ECPublicKey key = (ECPublicKey) pair.getPublic();
        return FormatUtils.bytesToHex(PointCodec.encode(new EcPoint(key.getW().getAffineX(), key.getW().getAffineY())));
    }

    private static String sha1Hex(String text) {
        try {
            return FormatUtils.bytesToHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // 3DES ECB with a double-length key (K1 K2 K1), hex in and out
    private static String des3(boolean encrypt, String keyHex, String dataHex) {
        try {
            byte[] key = FormatUtils.hexToBytes(keyHex);
            byte[] key24 = new byte[24];
            System.arraycopy(key, 0, key24, 0, 16);
            System.arraycopy(key, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
            return FormatUtils.bytesToHex(cipher.doFinal(FormatUtils.hexToBytes(dataHex)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String padRight(String text, int length) {
        StringBuilder sb = new StringBuilder(text.length() > length ? text.substring(0, length) : text);
        while (sb.length() < length)
            sb.append(' ');
        return sb.toString();
    }

    private static String padLeft(String text, int length) {
        StringBuilder sb = new StringBuilder(text.length() > length ? text.substring(0, length) : text);
        while (sb.length() < length)
            sb.insert(0, ' ');
        return sb.toString();
    }

    // one sub-TLV entry: [2-byte BCD length = 2 + value bytes][tag, 2 ASCII digits][value]
    private static String entry(String tag, String valueHex) {
        return String.format("%04d", valueHex.length() / 2 + 2) + FormatUtils.stringToHex(tag) + valueHex;
    }
}
