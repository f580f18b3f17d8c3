/*
 * The pending advice: the last financial request as the message builders kept it
 * (AppPreferences.getLastTransactionInfo, JSON written by Iso8583Messages.financial). Throws
 * JSONException when none is kept. The screens' names for the amount and for the advice code
 * (2112 purchase, 2114 bill, 2117 kala-barg) are one-line getters.
 */
package transaction;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppPreferences;

public class AdviceData {
    private final String amount;
    private final String adviceCode;
    private final String terminalId;
    private final String date;
    private final String time;

    public AdviceData() throws JSONException {
        JSONObject info = new JSONObject(String.valueOf(AppPreferences.getInstance().getLastTransactionInfo()));
        amount = info.getString("amount");
        adviceCode = info.getString("adviceCode");
        terminalId = info.getString("terminalId");
        date = info.getString("date");
        time = info.getString("time");
    }

    public String getAmount() {
        return amount;
    }

    public String getMerchantId() { return amount; }
    public String getRequestData() { return amount; }
    public String getRequestBody() { return amount; }
    public String getMessage() { return amount; }

    public String getBatchSize() {
        return adviceCode;
    }

    public String getCardData() { return adviceCode; }
    public String getCardInfo() { return adviceCode; }
    public String getRawData() { return adviceCode; }
    public String getExtraData() { return adviceCode; }
    public String getDateTime() { return adviceCode; }

    public String getTerminalId() {
        return terminalId;
    }

    // MMDD and hhmmss of the request
    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
