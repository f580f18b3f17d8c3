/*
 * Exercises InputValidator's format, check-digit and length checks with fixed inputs. The
 * Robolectric context supplies the string resources that expected messages are compared against.
 * Those messages come back in a one-element array or as a return value.
 */
package validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.co.meldavo.pos.d300.R;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {
    /**
     * Gives access to the app's string resources, so expected error messages are compared by
     * resource rather than by literal text.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // A bill and its payment id whose check digits all hold.
    private static final String BILL_ID = "7748317800142";
    private static final String PAYMENT_ID = "1770160";

    @Test
    public void billIdNeedsSixToThirteenDigitsAndItsCheckDigit() {
        assertTrue(InputValidator.isValidQabzId(BILL_ID));
        assertTrue(InputValidator.isQabzIdChecksumValid(BILL_ID));

        // Five digits, fourteen digits and a letter among thirteen characters each fail on format
        // alone.
        assertFalse(InputValidator.isValidQabzId("12345"));
        assertFalse(InputValidator.isValidQabzId("77483178001420"));
        assertFalse(InputValidator.isValidQabzId("77483178001x2"));
        // Same digits with the last one changed: the format holds, the check digit does not.
        assertTrue(InputValidator.isValidQabzId("7748317800143"));
        assertFalse(InputValidator.isQabzIdChecksumValid("7748317800143"));
    }

    @Test
    public void paymentIdNeedsBothCheckDigitsAndItsOwnBill() {
        assertTrue(InputValidator.isValidPaymentId(PAYMENT_ID));
        assertTrue(InputValidator.isValidPaymentMatch(BILL_ID, PAYMENT_ID));

        // A five-digit payment id fails the format check.
        assertFalse(InputValidator.isValidPaymentId("17701"));
        // Wrong last digit (the check over bill id and payment id).
        assertFalse(InputValidator.isValidPaymentMatch(BILL_ID, "1770161"));
        // Wrong second-to-last digit (the check over the payment id alone).
        assertFalse(InputValidator.isValidPaymentMatch(BILL_ID, "1770150"));
        // A valid bill id of another bill does not match this payment id.
        assertTrue(InputValidator.isQabzIdChecksumValid("1117753200140"));
        assertFalse(InputValidator.isValidPaymentMatch("1117753200140", PAYMENT_ID));
    }

    @Test
    public void amountIsPlainDigitsAboveZeroAndLeavesTheRangeToTheCaller() {
        // Zero, empty, null, a comma-grouped value and a 19-digit string all fail; no upper bound
        // on the amount is asserted here.
        assertTrue(InputValidator.isValidAmount("1000"));
        assertTrue(InputValidator.isValidAmount("500"));
        assertFalse(InputValidator.isValidAmount("0"));
        assertFalse(InputValidator.isValidAmount(""));
        assertFalse(InputValidator.isValidAmount(null));
        assertFalse(InputValidator.isValidAmount("12,000"));
        assertFalse(InputValidator.isValidAmount("1234567890123456789"));
    }

    @Test
    public void shopPasswordIsFourToEightDigits() {
        // The one-element array receives the error message and stays null while the passwords
        // pass, which is checked after the three valid ones.
        String[] message = new String[1];
        assertTrue(InputValidator.validatePassword(context, "1234", message));
        assertTrue(InputValidator.validatePassword(context, "12345678", message));
        // Persian digits count as digits, so four of them pass like "1234".
        assertTrue(InputValidator.validatePassword(context, "۱۲۳۴", message));
        assertNull(message[0]);

        // An empty entry gets its own message. The other wrong entries share not_valid_pass_error,
        // and message is reset before each one so the assert sees that call's message.
        assertFalse(InputValidator.validatePassword(context, "", message));
        assertEquals(context.getString(R.string.please_enter_shop_password), message[0]);
        for (String wrong : new String[]{"123", "123456789", "12a4"}) {
            message[0] = null;
            assertFalse(wrong, InputValidator.validatePassword(context, wrong, message));
            assertEquals(context.getString(R.string.not_valid_pass_error), message[0]);
        }
    }

    @Test
    public void supportPasswordHasTheSameFormat() {
        String[] message = new String[1];
        assertTrue(InputValidator.validateSupportPassword(context, "5678", message));
        // Unlike the shop password, an empty support password gets the general not-valid message.
        assertFalse(InputValidator.validateSupportPassword(context, "", message));
        assertEquals(context.getString(R.string.not_valid_pass_error), message[0]);
        // message is not reset before this call, so only the false result is checked.
        assertFalse(InputValidator.validateSupportPassword(context, "12", message));
    }

    @Test
    public void lengthCheckNamesTheFieldOnlyWhenOutOfBounds() {
        // null means the length is within bounds, both ends inclusive (7 digits for 7 to 7, 9 for
        // 9 to 10); outside them the message starts with the given field name.
        assertNull(InputValidator.validateLength(context, "1234567", 7, 7, "code"));
        assertNull(InputValidator.validateLength(context, "123456789", 9, 10, "code"));
        assertTrue(InputValidator.validateLength(context, "", 1, 8, "code").startsWith("code"));
        assertTrue(InputValidator.validateLength(context, "12345678901", 9, 10, "code").startsWith("code"));
    }
}
