/*
 * Runs an embedded HTTP server that answers GET requests with JSON after checking the username and
 * password query parameters. It serves three lowercase paths: one lists accounts, one opens the
 * payment screen and blocks until that screen answers or 25 seconds pass, and one confirms the
 * connection with a toast. The response and status fields are shared state: serve resets them for
 * each request, and during a payment the screen fills them through setResponse and then setStatus,
 * which releases the waiting request. serve is synchronized, so requests are handled one at a
 * time.
 */
package pos.server;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;

import app.prefs.AppPreferences;
import app.util.AppUtils;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.cart.WebServerCartActivity;
import sheba.Account;
import sheba.AccountRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class PosRequestHandler extends NanoHTTPD {

    /**
     * Fixed credentials that every GET request must match exactly, checked in isUnauthorized
     * against the first value of each parameter.
     */
    private final String username = "webpos";
    private final String password = "<PASSWORD>";
    Context context;
    /**
     * Filled either by serve itself or, during a payment, by the payment screen through
     * setResponse; replaced with a new object at the start of each request.
     */
    JSONObject response = new JSONObject();
    /**
     * Stays BAD_REQUEST unless a branch or setStatus changes it, so that status is what a payment
     * that gets no answer returns.
     */
    Response.IStatus status = Response.Status.BAD_REQUEST;
    // Counted down when the payment screen hands in its answer
    private volatile CountDownLatch answered = new CountDownLatch(1);

    /**
     * Compared with the lowercased request URI, so these values must stay lowercase; as final
     * fields with literal values they are constants and can be used as switch case labels.
     */
    private final String accountsPath = "/pnapos/getaccounts";
    private final String paymentPath = "/pnapos/payment";
    private final String checkConnectionPath = "/pnapos/checkconnection";


    public PosRequestHandler(Context context, int port) {
        super(port);
        this.context = context;
    }

    /**
     * Returns true when either list is missing or empty, or when either first value differs; for
     * example a correct username with no password parameter is unauthorized.
     */
    private boolean isUnauthorized(List<String> paramUsername,
                                   List<String> paramPassword) {
        boolean result = true;
        if (paramUsername != null && !paramUsername.isEmpty() &&
            paramPassword != null && !paramPassword.isEmpty()
        ) {
            String username = paramUsername.get(0);
            String password = paramPassword.get(0);
            result = !(this.username.equals(username) && this.password.equals(password));
        }
        return result;
    }

    @SafeVarargs
    private final Boolean validateFields(List<String>... fields) {
        for (List<String> field : fields) {
            if (field == null || field.isEmpty() || field.get(0).isEmpty()) {
                status = Response.Status.BAD_REQUEST;
                try {
                    response.put("Status", "ERROR");
                    response.put("Description", context.getString(R.string.fields_wrong));
                    response.put("ER", context.getString(R.string.fields_wrong));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                return false;
            }
        }
        return true;
    }

    private void showConnectedToast() {
        Toast.makeText(context, context.getString(R.string.connected_with_pna), Toast.LENGTH_LONG).show();
    }

    private Response buildResponse(Response.IStatus status, JSONObject response) {
        return newFixedLengthResponse(status, "application/json", response.toString());
    }

    /**
     * The payment screen must call this before setStatus, because setStatus can release the
     * waiting request, which then reads this field.
     */
    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public void setStatus(Response.IStatus status) {
        this.status = status;
        // Releases the payment request waiting in serve on the current latch.
        answered.countDown();
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String path = session.getUri().toLowerCase();
        response = new JSONObject();
        status = Response.Status.BAD_REQUEST;
        Gson gson = new Gson();
        if (session.getMethod() == Method.GET) {
            try {
                session.parseBody(null);
                Map<String, List<String>> parameters = session.getParameters();
                if (isUnauthorized(parameters.get("username"), parameters.get("password"))) {
                    try {
                        response.put("Description", context.getString(R.string.unauthorized));
                        response.put("Status", "ERROR");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Credentials are checked before the path, so even unknown paths answer 401
                    // without them.
                    return buildResponse(Response.Status.UNAUTHORIZED, this.response);
                }
                switch (path) {
                    case accountsPath:
                        // Lists the accounts for the switch type saved in preferences.
                        List<Account> accounts = AccountRepository.listForOwner(Application.getAppContext(), AppPreferences.getInstance().getSwitchType());
                        if (accounts == null || accounts.isEmpty()) {
                            // With no accounts, Accounts is the string "[]", and the reply is
                            // still status OK with code 00.
                            response.put("Accounts", "[]");
                            response.put("Description", context.getString(R.string.account_not_found));
                        } else {
                            List<AccountItem> accountItems = new ArrayList<>();
                            for (Account acc : accounts) {
                                String accountNumber = acc.getSheba();
                                String bankName;
                                // Looks up the bank name by the account number; a number with no
                                // entry gets an empty name.
                                if (AppUtils.getBankNames().containsKey(accountNumber)) {
                                    bankName = AppUtils.getBankNames().get(accountNumber);
                                } else {
                                    bankName = "";
                                }
                                accountItems.add(new AccountItem(accountNumber, bankName, acc.getType()));
                            }
                            // Accounts holds Gson's JSON text as a string value, not as a nested
                            // JSON array.
                            response.put("Accounts", gson.toJson(accountItems));
                            response.put("Description", context.getString(R.string.operation_done_successfully));
                        }
                        status = Response.Status.OK;
                        response.put("ResponseCode", "00");
                        response.put("Status", "OK");
                        response.put("ER", "");
                        return buildResponse(status, response);
                    case paymentPath:
                        List<String> paramAmount = parameters.get("amount");
                        List<String> paramTrackingNumber = parameters.get("trackingNumber");
                        List<String> paramIban = parameters.get("iban");
                        // Amount and trackingNumber are required; iban is optional.
                        if (!validateFields(paramAmount, paramTrackingNumber)) {
                            return buildResponse(status, response);
                        }
                        // validateFields has already rejected null lists, so requireNonNull does
                        // not throw here.
                        String amount = Objects.requireNonNull(paramAmount).get(0).trim();
                        String trackingNumber = Objects.requireNonNull(paramTrackingNumber).get(0).trim();
                        if (paramIban != null && !paramIban.isEmpty()) {
                            String iban = paramIban.get(0).trim();
                            AppPreferences.getInstance().setSelectedAccount(iban);
                        } else {
                            // With no iban, the selected account saved by an earlier payment is
                            // cleared to an empty string.
                            AppPreferences.getInstance().setSelectedAccount("");
                        }
                        Intent intent = new Intent(context, WebServerCartActivity.class);
                        intent.putExtra("amount", amount);
                        intent.putExtra("trackingNumber", trackingNumber);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A fresh latch is made before the screen starts, so a countdown left from
                        // an earlier payment can't release this wait.
                        answered = new CountDownLatch(1);
                        context.getApplicationContext().startActivity(intent);
                        // Waits up to 25 seconds for the payment screen's status and response
                        answered.await(25, TimeUnit.SECONDS);
                        // If neither setter ran before the timeout, this returns BAD_REQUEST with
                        // an empty JSON object.
                        return buildResponse(status, response);
                    case checkConnectionPath:
                        // Toast needs a thread with a Looper, so the toast is posted to the main
                        // thread rather than shown on the server thread.
                        new Handler(Looper.getMainLooper()).post(this::showConnectedToast);
                        status = Response.Status.OK;
                        response.put("ResponseCode", "00");
                        response.put("Status", "OK");
                        response.put("ER", "");
                        response.put("Description", context.getString(R.string.connected_with_pna));
                        return buildResponse(status, response);
                    default:
                        response.put("Description", context.getString(R.string.url_not_found));
                        response.put("Status", "ERROR");
                        // Unknown paths answer 404 even though the status field still holds
                        // BAD_REQUEST.
                        return buildResponse(Response.Status.NOT_FOUND, response);
                }

            } catch (Exception e) {
                // Any failure, including JSON errors and an interrupted wait, leaves serve as a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        } else {
            // Requests that are not GET get BAD_REQUEST with an empty JSON object and no
            // credential check.
            return buildResponse(status, new JSONObject());
        }
    }
}
