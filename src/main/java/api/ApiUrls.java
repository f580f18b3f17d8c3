/*
 * Addresses of the Ghadir loan-fund REST server: sign-in, account or loan inquiry, national-code
 * inquiry and payment verification. Each is the REST base URL from AppPreferences.getRestBaseUrl
 * plus a fixed path, read once when this class is first used.
 */
package api;

import app.prefs.AppPreferences;

public class ApiUrls {
    private static final String BASE = AppPreferences.getInstance().getRestBaseUrl() + "/ghadir";

    public static final String IDENTITY = BASE + "/identity/login";
    public static final String ACCOUNT_INQUIRY = BASE + "/pos/accountInquiry";
    public static final String NATIONAL_CODE_INQUIRY = BASE + "/pos/nationalCodeInquiry";
    public static final String VERIFY_PAYMENT = BASE + "/pos/verifyPayment";
}
