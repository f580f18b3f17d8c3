/*
 * Checks that SupportPassChecker.isValid rejects each of six entries, including the empty string
 * and short or repeated digits.
 */
package support;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SupportPassCheckerTest {

    @Test
    public void noEntryOpensTheSupportGate() {
        for (String entry : new String[]{"", "0000", "1234", "12345678", "99999999", "YOUR_KEY"}) {
            assertFalse(entry, SupportPassChecker.isValid(entry));
        }
    }
}
