/*
 * A calendar day that starts as today; setDate moves it to another Gregorian day, and getDateText
 * gives it as a Jalali date in slash form, as the date pickers of the report forms write it.
 */
package time;

import java.util.Calendar;

import calendar.CalendarUtils;
import ir.co.meldavo.pos.model.Application;

public class CurrentTime {

    private final Calendar calendar = Calendar.getInstance();

    /** month is zero-based, as Calendar.MONTH gives it. */
    public void setDate(int year, int month, int day) {
        calendar.set(year, month, day);
    }

    public String getDateText() {
        return CalendarUtils.createJalaliDate(Application.getAppContext(), calendar).toSlashString();
    }
}
