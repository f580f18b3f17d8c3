/*
 * Format checks for what the screens read from their fields and from payment requests, each
 * answering true when the value may be used. Amounts, ids and numbers are checked as ASCII digits,
 * so callers convert Persian digits first. Bill payment follows the Iranian bill rules: a bill id
 * ("shenase ghabz") and a payment id ("shenase pardakht") are 6 to 13 digits; the last digit of
 * the bill id is a check digit over the rest of it; the payment id ends with two check digits,
 * the first over the payment id before them, the second over the bill id followed by the payment
 * id up to that digit. Each check digit is the modulo-11 sum of the digits weighted 2, 3, 4, 5, 6,
 * 7, 2, 3 ... from the right, where remainders 0 and 1 give 0 and any other r gives 11 - r.
 * The password checks fill message[0] with the reason when they answer false.
 */
package validation;

import android.content.Context;

import ir.co.meldavo.pos.d300.R;
import ui.format.FormatUtils;

public class InputValidator {

    /** A value that is there at all: not null and not empty. */
    public static boolean isFilled(String value) {
        return value != null && !value.isEmpty();
    }

    /** Digits only, at least one; "0012" passes, "" and "12a" do not. */
    public static boolean isValidNumber(String value) {
        return value != null && value.matches("[0-9]+");
    }

    /** Text with something other than spaces in it. */
    public static boolean isValidText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * An amount in Rials above zero, up to 18 digits so that it fits a long. The allowed range
     * (1000 to AmountLimits.MAX_AMOUNT) is checked by the callers afterwards, so "500" passes here.
     */
    public static boolean isValidAmount(String amount) {
        return amount != null && amount.matches("[0-9]{1,18}") && Long.parseLong(amount) > 0;
    }

    /** A PIN block from the PIN pad: 8 bytes as 16 hex characters. */
    public static boolean isValidPin(String pinBlock) {
        return pinBlock != null && pinBlock.matches("[0-9A-Fa-f]{16}");
    }

    /** A mobile number as 11 digits starting with 09, e.g. "09121234567". */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("09[0-9]{9}");
    }

    /** A purchase id sent with a payment request: 1 to 30 digits (the longest id the app builds). */
    public static boolean isValidBillNo(String billNo) {
        return billNo != null && billNo.matches("[0-9]{1,30}");
    }

    /** An IPv4 address in dotted form, each part 0 to 255. */
    public static boolean isValidIp(String ip) {
        if (ip == null || !ip.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            return false;
        }
        for (String part : ip.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /** A TCP port, 1 to 65535. */
    public static boolean isValidPort(String port) {
        return port != null && port.matches("[0-9]{1,5}") && Integer.parseInt(port) >= 1
                && Integer.parseInt(port) <= 65535;
    }

    /** The network international identifier as the switch settings keep it: 4 digits, e.g. "0300". */
    public static boolean isValidNii(String nii) {
        return nii != null && nii.matches("[0-9]{4}");
    }

    /** A 12-digit retrieval reference number other than all zeros. */
    public static boolean isValidReference(String reference) {
        return reference != null && reference.matches("[0-9]{12}") && Long.parseLong(reference) > 0;
    }

    /** A 6-digit trace ("peygiri") number other than all zeros. */
    public static boolean isValidPeygiri(String peygiri) {
        return peygiri != null && peygiri.matches("[0-9]{6}") && Integer.parseInt(peygiri) > 0;
    }

    /**
     * Null when value has min to max characters, else the message to show, naming the field by
     * label.
     */
    public static String validateLength(Context context, String value, int min, int max, String label) {
        int length = value == null ? 0 : value.length();
        if (length >= min && length <= max) {
            return null;
        }
        if (min == max) {
            return label + " باید " + FormatUtils.toPersianDigits("" + min) + " کاراکتر باشد";
        }
        return label + " باید " + FormatUtils.toPersianDigits("" + min) + " تا "
                + FormatUtils.toPersianDigits("" + max) + " کاراکتر باشد";
    }

    /**
     * A new or entered shop password: 4 to 8 digits (Persian digits count too). An empty entry
     * asks for the password; anything else wrong says the password is not valid.
     */
    public static boolean validatePassword(Context context, String password, String[] message) {
        return checkPassword(context, password, message, R.string.please_enter_shop_password);
    }

    /** The support (and exit) password entry, with the same format as the shop password. */
    public static boolean validateSupportPassword(Context context, String password, String[] message) {
        return checkPassword(context, password, message, R.string.not_valid_pass_error);
    }

    private static boolean checkPassword(Context context, String password, String[] message, int emptyMessage) {
        if (password == null || password.isEmpty()) {
            message[0] = context.getString(emptyMessage);
            return false;
        }
        boolean digits = password.length() >= 4 && password.length() <= 8;
        for (int i = 0; digits && i < password.length(); i++) {
            digits = Character.isDigit(password.charAt(i));
        }
        if (!digits) {
            message[0] = context.getString(R.string.not_valid_pass_error);
        }
        return digits;
    }

    /** Bill id format: 6 to 13 digits. */
    public static boolean isValidQabzId(String billId) {
        return billId != null && billId.matches("[0-9]{6,13}");
    }

    /** Payment id format: 6 to 13 digits. */
    public static boolean isValidPaymentId(String paymentId) {
        return paymentId != null && paymentId.matches("[0-9]{6,13}");
    }

    /** The bill id's last digit is the check digit of the digits before it. */
    public static boolean isQabzIdChecksumValid(String billId) {
        int last = billId.length() - 1;
        return checkDigit(billId.substring(0, last)) == billId.charAt(last) - '0';
    }

    /**
     * The payment id's two check digits: the first over the payment id before them, the second
     * over the bill id followed by the payment id up to the last digit.
     */
    public static boolean isValidPaymentMatch(String billId, String paymentId) {
        int last = paymentId.length() - 1;
        return checkDigit(paymentId.substring(0, last - 1)) == paymentId.charAt(last - 1) - '0'
                && checkDigit(billId + paymentId.substring(0, last)) == paymentId.charAt(last) - '0';
    }

    /** Modulo-11 check digit over digits, weights 2 to 7 repeating from the right. */
    static int checkDigit(String digits) {
        int sum = 0;
        int weight = 2;
        for (int i = digits.length() - 1; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = weight == 7 ? 2 : weight + 1;
        }
        int remainder = sum % 11;
        return remainder < 2 ? 0 : 11 - remainder;
    }
}
