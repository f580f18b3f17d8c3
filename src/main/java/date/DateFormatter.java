/*
 * Turns a transaction date as the switch sends it into the Jalali date shown on screen and on the
 * receipt. The switch sends yyyyMMdd or only MMdd; a four-character date is taken in the current
 * Gregorian year, as TransactionQueries does when it stores one.
 */
package date;

import calendar.CalendarUtils;
import ir.co.meldavo.pos.model.Application;
import ui.format.FormatUtils;

public class DateFormatter {

    /** "20240320", or "0320" in 2024, gives 1403/1/1 in Persian digits (JalaliDate.toSlashString). */
    public static String formatDate(String date) {
        if (date.length() == 4) {
            date = CalendarUtils.currentYear() + date;
        }
        return FormatUtils.formatCompactDate(Application.getAppContext(), date);
    }
}
