/*
 * Checks a purchase id ("shenase kharid") against the amount it pays, by the algorithm chosen in
 * the function settings (AppPreferences.getIdentifiedPurchaseType). Type 0, "normal", has no
 * algorithm, so every id passes; a missing id also passes, as a plain purchase carries none.
 * The settings offer types 1 and 2 by company, but the code does not show their rules; both are
 * checked here with the same modulo-11 rule as the bill ids: the id's last digit must be the check
 * digit of the digits before it followed by the amount in Rials, which ties the id to the amount.
 */
package validation;

import app.prefs.AppPreferences;

public class PurchaseIdValidator {

    public static boolean isValid(String purchaseId, long amount) {
        if (purchaseId == null || AppPreferences.getInstance().getIdentifiedPurchaseType() == 0) {
            return true;
        }
        if (!purchaseId.matches("[0-9]{2,30}")) {
            return false;
        }
        int last = purchaseId.length() - 1;
        return InputValidator.checkDigit(purchaseId.substring(0, last) + amount) == purchaseId.charAt(last) - '0';
    }
}
