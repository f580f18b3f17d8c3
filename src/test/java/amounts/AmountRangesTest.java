/*
 * Checks that the charge amounts offered for top-up (2001), for charge codes (2002) and in each
 * operator's list are at least 10000 and fall inside both operators' ranges, so each list passes
 * whichever operator is chosen.
 */
package amounts;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AmountRangesTest {

    @Test
    public void everyOfferedChargeAmountIsWithinBothOperatorRanges() {
        // 2001 top-up and 2002 charge code (TypeFaceActivity.CHARGE_TYPE_TOPUP / _CODE).
        Integer[][] lists = {AmountRanges.amountsFor(2001), AmountRanges.amountsFor(2002),
                AmountRanges.mtnAmounts(), AmountRanges.mciAmounts()};
        for (Integer[] list : lists) {
            // An empty list would pass the inner loop with no checks at all, so its length is
            // asserted first.
            assertTrue(list.length > 0);
            for (Integer amount : list) {
                // ChargeActivity rejects typed amounts below 10000.
                assertTrue(amount >= 10000);
                // Both ranges are checked for every list, including the list of the other
                // operator.
                assertTrue(amount >= AmountRanges.mtnMin && amount <= AmountRanges.mtnMax);
                assertTrue(amount >= AmountRanges.mciMin && amount <= AmountRanges.mciMax);
            }
        }
    }
}
