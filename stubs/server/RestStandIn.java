/*
 * Stand-in for the REST servers the app reaches through its base-URL setting
 * (AppPreferences.getRestBaseUrl), on 127.0.0.1, plain HTTP, JSON bodies, every call a POST:
 *  - the e-invoice ("factor") server. Calls carry the headers terminalId and factorKey
 *    (network.ApiClient); a factorKey other than the one valid key gets HTTP 401 with
 *    responseCode 401. Otherwise responseCode 200, or 400/404 with a description when the request
 *    can't be done. The e-invoice data is one shop's, held in memory:
 *      /product/productHome            productCategories, stores, unitOfMeasurements
 *      /product/getProductsByCategory  {productCategoryId} (0 = all) -> products
 *      /product/createOrUpdateProduct  FactorProductBase (id 0 = new) -> product
 *      /product/deleteProduct          {sellerId: the product id} -> id
 *      /Buyer/GetBuyers                -> buyers
 *      /Buyer/CreateOrUpdateBuyer      CustomerInfo (id 0 = new) -> buyer, kept with the terminalId
 *      /Buyer/DeleteBuyer              {id}
 *      /invoice/sendInvoice            Invoice of a known buyer and products (id 0 = new, else a
 *                                      resend) -> invoice, kept sent with a serial and a reference
 *                                      number, the create date (Jalali) and totalPrice, the sum of
 *                                      quantity x unitPrice over its lines
 *      /invoice/getInvoices            {fromDate, toDate} epoch millis -> invoices issued between
 *      /invoice/getInvoiceDetail       {id} -> invoice
 *    A product goes out in the app's FactorProduct form: id, name, description (the tax code),
 *    quantity (the price, where the app's product screens read it), unitOfMeasurement and
 *    productCategory as {id, title}.
 *  - the Ghadir loan-fund server under /ghadir (api.ApiUrls): identity/login gives an accessToken
 *    to the one user set by setGhadirUser (nobody until then); pos/accountInquiry,
 *    pos/nationalCodeInquiry and pos/verifyPayment need "Authorization: Bearer <token>" (else HTTP
 *    401) and answer from the members' accounts (type 1) and loans (type 5); a verified payment
 *    adds to the account's balance or takes the amount off the loan's remainder.
 *  - the log upload, /device/log (network.MediaTypes.post): a DeviceLogRequest, answered with
 *    {"Status":true} when its Base64File decodes; what came is kept.
 * Start on its own: java -cp <classes> server.RestStandIn [port [factorKey [ghadirUser
 * ghadirPassword]]] (defaults 8080, DEFAULT_FACTOR_KEY). From a runner or a test: new
 * RestStandIn(), setFactorKey, setGhadirUser, addAccount/addLoan, start(port) (0 = any free port)
 * returns the bound port, stop(); getProducts/getBuyers/getInvoices/getLogs/getRefusals read the
 * state.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class RestStandIn {
    public static final String DEFAULT_FACTOR_KEY = "5730";
    public static final String MEMBER_NATIONAL_CODE = "0012345678";
    public static final long MEMBER_ACCOUNT = 1001;
    public static final long MEMBER_LOAN = 2001;

    private String factorKey = DEFAULT_FACTOR_KEY;
    private String ghadirUser;
    private String ghadirPassword;
    private final Set<String> tokens = new HashSet<>();
    private final JsonArray categories = new JsonArray();
    private final JsonArray stores = new JsonArray();
    private final JsonArray units = new JsonArray();
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> buyers = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> invoices = new LinkedHashMap<>();
    private final List<Holding> holdings = new ArrayList<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private int nextId = 1;
    private long nextPayment = 1;
    private int refusals;
    private HttpServer http;

    /** A member's account (type 1: amount is the balance) or loan (type 5: amount is the loan). */
    private static class Holding {
        int type;
        long id;
        String nationalCode, holder, title;
        long amount, installment, remaining;
    }

    public RestStandIn() {
        units.add(ref(1, "عدد"));
        units.add(ref(2, "کیلوگرم"));
        categories.add(ref(1, "خوراکی"));
        categories.add(ref(2, "پوشاک"));
        stores.add(ref(1, "انبار مرکزی"));
        addAccount(MEMBER_NATIONAL_CODE, "علی رضایی", MEMBER_ACCOUNT, "قرض الحسنه پس انداز");
        addLoan(MEMBER_NATIONAL_CODE, "علی رضایی", MEMBER_LOAN, "وام ضروری", 60_000_000, 2_500_000);
    }

    public static void main(String[] args) throws Exception {
        RestStandIn rest = new RestStandIn();
        if (args.length > 1)
            rest.setFactorKey(args[1]);
        if (args.length > 3)
            rest.setGhadirUser(args[2], args[3]);
        int port = rest.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("REST stand-in on http://127.0.0.1:" + port + " (factor key " + rest.factorKey + ")");
        Thread.currentThread().join();
    }

    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null)
            http.stop(0);
        http = null;
    }

    public synchronized void setFactorKey(String factorKey) {
        this.factorKey = factorKey;
    }

    public synchronized void setGhadirUser(String user, String password) {
        ghadirUser = user;
        ghadirPassword = password;
    }

    public synchronized void addAccount(String nationalCode, String holder, long accountId, String title) {
        holdings.add(holding(1, accountId, nationalCode, holder, title, 0, 0));
    }

    public synchronized void addLoan(String nationalCode, String holder, long loanId, String title, long amount, long installment) {
        holdings.add(holding(5, loanId, nationalCode, holder, title, amount, installment));
    }

    /** The balance of an account, or what is left to pay of a loan. */
    public synchronized long getHolding(int type, long id) {
        Holding h = find(type, id);
        return h.type == 1 ? h.amount : h.remaining;
    }

    public synchronized List<JsonObject> getProducts() {
        return copies(products.values());
    }

    public synchronized List<JsonObject> getBuyers() {
        return copies(buyers.values());
    }

    public synchronized List<JsonObject> getInvoices() {
        return copies(invoices.values());
    }

    public synchronized List<JsonObject> getLogs() {
        return copies(logs);
    }

    /** How many e-invoice calls came with a wrong factor key. */
    public synchronized int getRefusals() {
        return refusals;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] request;
        try (InputStream in = exchange.getRequestBody()) {
            request = in.readAllBytes();
        }
        int status = 200;
        JsonObject out;
        synchronized (this) {
            JsonObject in;
            try {
                in = JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                in = null;
            }
            if (in == null) {
                status = 400;
                out = answer(400, "بدنه درخواست JSON نیست");
            } else if (path.equals("/device/log")) {
                out = log(in);
            } else if (path.equals("/ghadir/identity/login")) {
                out = login(in);
            } else if (path.startsWith("/ghadir/")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    status = 401;
                    out = null;
                } else {
                    try {
                        out = ghadir(path.substring("/ghadir".length()), in);
                    } catch (RuntimeException e) {
                        status = 400;
                        out = null;
                    }
                }
            } else if (!factorKey.equals(exchange.getRequestHeaders().getFirst("factorKey"))) {
                refusals++;
                status = 401;
                out = answer(401, "کلید فاکتور معتبر نیست");
            } else {
                try {
                    out = factor(path, in, exchange.getRequestHeaders().getFirst("terminalId"));
                } catch (RuntimeException e) {
                    out = answer(400, "درخواست نادرست: " + e.getMessage());
                }
            }
        }
        if (out == null && status == 200)
            status = 404;
        byte[] body = out == null ? new byte[0] : out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(body);
        }
        exchange.close();
    }

    private JsonObject factor(String path, JsonObject in, String terminalId) {
        JsonObject out = answer(200, "عملیات با موفقیت انجام شد");
        switch (path) {
            case "/product/productHome":
                out.add("productCategories", categories.deepCopy());
                out.add("stores", stores.deepCopy());
                out.add("unitOfMeasurements", units.deepCopy());
                return out;
            case "/product/getProductsByCategory": {
                int category = number(in, "productCategoryId");
                JsonArray list = new JsonArray();
                for (JsonObject p : products.values())
                    if (category == 0 || p.getAsJsonObject("productCategory").get("id").getAsInt() == category)
                        list.add(p.deepCopy());
                out.add("products", list);
                return out;
            }
            case "/product/createOrUpdateProduct": {
                JsonObject unit = byId(units, number(in, "unitOfMeasurementId"));
                JsonObject category = byId(categories, number(in, "productCategoryId"));
                int id = number(in, "id");
                if (text(in, "title").isEmpty() || unit == null || category == null)
                    return answer(400, "نام، واحد و دسته کالا لازم است");
                if (id != 0 && !products.containsKey(id))
                    return answer(404, "کالا یافت نشد");
                JsonObject p = new JsonObject();
                p.addProperty("id", id == 0 ? nextId++ : id);
                p.addProperty("name", text(in, "title"));
                p.addProperty("description", text(in, "productTaxCode"));
                p.addProperty("quantity", number(in, "price"));
                p.add("unitOfMeasurement", unit.deepCopy());
                p.add("productCategory", category.deepCopy());
                products.put(p.get("id").getAsInt(), p);
                out.add("product", p.deepCopy());
                return out;
            }
            case "/product/deleteProduct":
                if (products.remove(number(in, "sellerId")) == null)
                    return answer(404, "کالا یافت نشد");
                out.addProperty("id", number(in, "sellerId"));
                return out;
            case "/Buyer/GetBuyers":
                out.add("buyers", array(buyers.values()));
                return out;
            case "/Buyer/CreateOrUpdateBuyer": {
                int id = number(in, "id");
                if (text(in, "firstName").isEmpty() || text(in, "lastName").isEmpty())
                    return answer(400, "نام و نام خانوادگی خریدار لازم است");
                if (id != 0 && !buyers.containsKey(id))
                    return answer(404, "خریدار یافت نشد");
                JsonObject b = new JsonObject();
                b.addProperty("id", id == 0 ? nextId++ : id);
                for (String field : new String[]{"firstName", "lastName", "nationalCode", "postalCode", "mobileNumber", "phoneNumber", "economicalCode", "email"})
                    b.addProperty(field, text(in, field));
                b.addProperty("terminalId", terminalId); // the terminal whose buyer it is
                buyers.put(b.get("id").getAsInt(), b);
                out.add("buyer", b.deepCopy());
                return out;
            }
            case "/Buyer/DeleteBuyer":
                return buyers.remove(number(in, "id")) == null ? answer(404, "خریدار یافت نشد") : out;
            case "/invoice/sendInvoice":
                return sendInvoice(in, terminalId, out);
            case "/invoice/getInvoices": {
                long from = Long.parseLong(text(in, "fromDate")), to = Long.parseLong(text(in, "toDate"));
                JsonArray list = new JsonArray();
                for (JsonObject invoice : invoices.values()) {
                    long issued = Long.parseLong(text(invoice, "issueDate"));
                    if (issued >= from && issued <= to)
                        list.add(invoice.deepCopy());
                }
                out.add("invoices", list);
                return out;
            }
            case "/invoice/getInvoiceDetail": {
                JsonObject invoice = invoices.get(number(in, "id"));
                if (invoice == null)
                    return answer(404, "فاکتور یافت نشد");
                out.add("invoice", invoice.deepCopy());
                return out;
            }
            default:
                return null;
        }
    }

    private JsonObject sendInvoice(JsonObject in, String terminalId, JsonObject out) {
        JsonObject buyer = in.has("buyer") ? buyers.get(number(in.getAsJsonObject("buyer"), "id")) : null;
        JsonArray lines = in.has("products") ? in.getAsJsonArray("products") : new JsonArray();
        int id = number(in, "id");
        if (buyer == null)
            return answer(404, "خریدار فاکتور یافت نشد");
        if (lines.size() == 0)
            return answer(400, "فاکتور کالا ندارد");
        if (!text(in, "issueDate").matches("\\d+"))
            return answer(400, "تاریخ صدور نامعتبر است");
        if (id != 0 && !invoices.containsKey(id))
            return answer(404, "فاکتور یافت نشد");
        double total = 0;
        for (JsonElement line : lines) {
            JsonObject l = line.getAsJsonObject();
            if (!products.containsKey(number(l, "id")))
                return answer(404, "کالا یافت نشد: " + text(l, "name"));
            total += l.get("quantity").getAsDouble() * l.get("unitPrice").getAsDouble();
        }
        JsonObject invoice = id == 0 ? new JsonObject() : invoices.get(id);
        if (id == 0) {
            id = nextId++;
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
            String day = TmsStandIn.jalali(now);
            invoice.addProperty("id", id);
            invoice.addProperty("serialNumber", String.format("%010d", id));
            invoice.addProperty("createDate", day.substring(0, 4) + "/" + day.substring(4, 6) + "/" + day.substring(6)
                    + String.format(" %02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
            invoice.addProperty("referenceNumber", terminalId + day + String.format("%06d", id));
        }
        invoice.add("buyer", buyer.deepCopy());
        invoice.add("products", lines.deepCopy());
        invoice.addProperty("issueDate", text(in, "issueDate"));
        invoice.addProperty("totalPrice", total);
        invoice.addProperty("isSent", true);
        invoices.put(id, invoice);
        out.addProperty("description", "فاکتور با موفقیت ثبت و ارسال شد");
        out.add("invoice", invoice.deepCopy());
        return out;
    }

    private JsonObject login(JsonObject in) {
        JsonObject out = new JsonObject();
        JsonArray errors = new JsonArray();
        boolean ok = ghadirUser != null && ghadirUser.equals(text(in, "username")) && ghadirPassword.equals(text(in, "password"));
        if (ok) {
            JsonObject data = new JsonObject();
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            data.addProperty("accessToken", token);
            out.add("data", data);
        } else {
            errors.add("invalid username or password");
        }
        out.add("errors", errors);
        out.addProperty("message", ok ? "ورود موفق" : "نام کاربری یا کلمه عبور درست نیست");
        out.addProperty("successful", ok);
        return out;
    }

    private JsonObject ghadir(String path, JsonObject in) {
        JsonObject out = new JsonObject();
        JsonObject info = new JsonObject();
        out.add("info", info);
        info.addProperty("terminalId", text(in, "terminalId"));
        Holding h = find(number(in, "accountType"), in.has("accountId") ? in.get("accountId").getAsLong() : -1);
        switch (path) {
            case "/pos/accountInquiry":
                info.addProperty("accountId", in.get("accountId").getAsLong());
                if (h != null) {
                    info.addProperty("amount", h.type == 5 ? Math.min(h.installment, h.remaining) : 0);
                    info.addProperty("name", h.holder);
                    info.addProperty("typeName", h.type == 5 ? "وام" : "حساب");
                    info.addProperty("shenaseGhabz", h.type + String.format("%012d", h.id));
                    info.addProperty("shenasePardakht", h.nationalCode);
                }
                return status(out, h != null, h != null ? h.title : "حساب یا وامی با این شماره نیست");
            case "/pos/nationalCodeInquiry": {
                JsonArray accounts = new JsonArray(), loans = new JsonArray();
                for (Holding m : holdings) {
                    if (!m.nationalCode.equals(text(in, "nationalCode")))
                        continue;
                    JsonObject e = new JsonObject();
                    if (m.type == 1) {
                        e.addProperty("accountId", m.id);
                        e.addProperty("accountName", m.title);
                        e.addProperty("amount", m.amount);
                        accounts.add(e);
                    } else {
                        e.addProperty("loanId", m.id);
                        e.addProperty("loanName", m.title);
                        e.addProperty("loanPrice", m.amount);
                        e.addProperty("loanInstallmentPrice", m.installment);
                        e.addProperty("loanRemaint", m.remaining);
                        loans.add(e);
                    }
                }
                info.add("accounts", accounts);
                info.add("loans", loans);
                boolean member = accounts.size() + loans.size() > 0;
                return status(out, member, member ? "حساب ها و وام های عضو" : "عضوی با این کد ملی نیست");
            }
            case "/pos/verifyPayment": {
                long amount = number(in, "amount");
                if (h == null || amount <= 0)
                    return status(out, false, "پرداخت برای این حساب ثبت نشد");
                if (h.type == 1)
                    h.amount += amount;
                else
                    h.remaining = Math.max(0, h.remaining - amount);
                long payment = nextPayment++;
                info.addProperty("resualtMainId", payment);
                info.addProperty("resualtSanadId", 500_000 + payment);
                info.addProperty("resualtSandoghId", 900_000 + payment);
                return status(out, true, "پرداخت ثبت شد");
            }
            default:
                return null;
        }
    }

    private JsonObject log(JsonObject in) {
        JsonObject out = new JsonObject();
        boolean ok;
        try {
            ok = Base64.getMimeDecoder().decode(text(in, "Base64File")).length > 0;
        } catch (IllegalArgumentException e) {
            ok = false;
        }
        if (ok)
            logs.add(in.deepCopy());
        out.addProperty("Status", ok);
        out.addProperty("Description", ok ? "فایل گزارش دریافت شد" : "فایل گزارش خالی یا خراب است");
        return out;
    }

    private Holding find(int type, long id) {
        for (Holding h : holdings)
            if (h.type == type && h.id == id)
                return h;
        return null;
    }

    private static Holding holding(int type, long id, String nationalCode, String holder, String title, long amount, long installment) {
        Holding h = new Holding();
        h.type = type;
        h.id = id;
        h.nationalCode = nationalCode;
        h.holder = holder;
        h.title = title;
        h.amount = amount;
        h.installment = installment;
        h.remaining = amount;
        return h;
    }

    private static JsonObject status(JsonObject out, boolean ok, String description) {
        out.addProperty("status", ok);
        out.addProperty("posServiceDescription", description);
        return out;
    }

    private static JsonObject answer(int code, String description) {
        JsonObject out = new JsonObject();
        out.addProperty("responseCode", code);
        out.addProperty("description", description);
        return out;
    }

    private static JsonObject ref(int id, String title) {
        JsonObject ref = new JsonObject();
        ref.addProperty("id", id);
        ref.addProperty("title", title);
        return ref;
    }

    private static JsonObject byId(JsonArray refs, int id) {
        for (JsonElement ref : refs)
            if (ref.getAsJsonObject().get("id").getAsInt() == id)
                return ref.getAsJsonObject();
        return null;
    }

    private static int number(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsInt() : 0;
    }

    private static String text(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : "";
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray list = new JsonArray();
        for (JsonObject item : items)
            list.add(item.deepCopy());
        return list;
    }

    private static List<JsonObject> copies(Iterable<JsonObject> items) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : items)
            list.add(item.deepCopy());
        return list;
    }
}
