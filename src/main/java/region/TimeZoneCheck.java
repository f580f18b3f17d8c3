/*
 * True only when the default time zone ID is exactly Asia/Tehran.
 */
package region;

import java.util.TimeZone;

public class TimeZoneCheck {
    public static boolean isTehran() {
        return TimeZone.getDefault().getID().equals("Asia/Tehran");
    }
}
