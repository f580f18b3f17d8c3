/*
 * A Gregorian date as year, 1-based month and day, as CalendarUtils.toGregorianDate returns it.
 */
package calendar;

import android.content.Context;

public class DateParts extends CalendarBase
{
    private final int year;
    private final int month;
    private final int day;

    public DateParts(Context context, int year, int month, int day)
    {
        super(context);
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public int getDay()
    {
        return day;
    }
}
