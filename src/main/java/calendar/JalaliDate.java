/*
 * Holds a Jalali calendar date as year, month and day, with setters that check ranges and
 * formatters that mostly produce Persian-digit strings through FormatUtils. Month names come from
 * a string-array resource loaded into a static field shared by all instances. The constructor sets
 * year, then month, then day. setMonth rechecks whatever day is already stored, which is why day
 * is set to 1 first, and the real day is validated last, against the final month.
 */
package calendar;

import android.content.Context;

import app.resources.LayoutIds;
import ui.format.FormatUtils;

import java.util.Calendar;

public class JalaliDate extends CalendarBase
{
    private static String[] monthNames = null;

    private int year;
    private int month;
    private int day;

    public JalaliDate(Context context, int _year, int _month, int _day)
    {
        super(context);

        // Loaded only by the first construction; the resources of later contexts are ignored.
        if (monthNames == null)
            monthNames = context.getResources().getStringArray(LayoutIds.layoutId);
        this.setYear(_year);
        // start from a valid day so that setMonth's day check passes
        this.day = 1;
        this.setMonth(_month);
        this.setDay(_day);
    }

    public String toShortString()
    {
        String temp = "";
        // Month and day are not padded. Month 3, day 7 gives "3/7" in Persian digits.
        temp = temp + FormatUtils.toPersianDigits(month + "");
        temp += "/";
        temp = temp + FormatUtils.toPersianDigits(day + "");
        return temp;
    }

    public String toLongString()
    {
        String temp = "";
        temp = temp + FormatUtils.toPersianDigits(day + "");
        temp += " ";
        temp = temp + getMonthName();
        temp += " ";
        temp = temp + FormatUtils.toPersianDigits(year + "");
        return temp;
    }

    public String toSlashString()
    {
        String temp = "";
        temp = temp + FormatUtils.toPersianDigits(year + "");
        temp += "/";
        temp = temp + FormatUtils.toPersianDigits(month + "");
        temp += "/";
        temp = temp + FormatUtils.toPersianDigits(day + "");
        return temp;
    }

    public String toDashString()
    {
        String temp = "";
        // Latin digits, no padding, for example "1402-1-5".
        temp = temp + year;
        temp += "-";
        temp = temp + month;
        temp += "-";
        temp = temp + day;
        return temp;
    }

    public String toDateTimeString()
    {
        String temp = "";
        temp = temp + FormatUtils.toPersianDigits(year + "");
        temp += "/";
        temp = temp + FormatUtils.toPersianDigits(month + "");
        temp += "/";
        temp = temp + FormatUtils.toPersianDigits(day + "");
        temp += " ";

        // The time comes from the current clock in the device zone, not from this date. Minutes
        // are not padded, so 9:05 prints as "9:5".
        Calendar c = Calendar.getInstance();
        temp = temp + c.get(Calendar.HOUR_OF_DAY);
        temp += ":";
        temp = temp + c.get(Calendar.MINUTE);

        return temp;
    }

    public int getDay()
    {
        return day;
    }

    public int getDayOfYear()
    {
        // Index 0 is unused so that m[a] is the length of month a. Months 1–6 have 31 days, 7–11
        // have 30, and Esfand has 29, or 30 in a leap year.
        int m[] = {0,31,31,31,31,31,31,30,30,30,30,30,29};
	        /*
	         * Need to find out how many days in Esfand this year
	         */
        if (this.isLeapYear())
        {
            m[12] = 30;
        }

        int sum = 0;
        // Adds the full months before the current one. Month 3, day 10 gives 31+31+10 = 72.
        for (int a = 1; a < this.getMonth(); a++)
        {
            sum += m[a];
        }
        return sum + this.getDay();
    }

    public int getMonth()
    {
        return month;
    }

    public String getMonthName()
    {
        return monthNames[month - 1];
    }

    public int getYear()
    {
        return year;
    }

    public boolean isLeapYear()
    {
        // A year is a leap year when its remainder mod 33 is one of eight listed values. For 1403,
        // 1403 % 33 = 17, so it is a leap year.
        int r = this.getYear() % 33;
        return (r == 1 || r == 5 || r == 9 || r == 13 || r == 17 || r == 22 || r == 26 || r == 30);
    }

    public void setDay(int day)
    {
        if (day < 1)
        {
            throw new InvalidDayException("day " + day + " is out of range!");
        }
        // Months 1–6 allow up to 31 days; months 7–12 allow up to 30.
        if (month <= 6 && day > 31)
        {
            throw new InvalidDayException("day " + day + " is out of range!");
        }
        if (month > 6 && month <= 12 && day > 30)
        {
            throw new InvalidDayException("day " + day + " is out of range!");
        }
        // Day 30 of Esfand in a non-leap year is clamped to 29 rather than rejected.
        if (month == 12 && day > 29)
        {
            if(!this.isLeapYear())
                day = 29;
        }
        this.day = day;
    }

    public void setMonth(int month)
    {
        if (month < 1 || month > 12)
        {
            throw new InvalidMonthException("month " + month + " is out of range!");
        }
        // The stored day is checked against the new month; the old month is kept if it fails.
        int oldMonth = this.month;
        this.month = month;
        try
        {
            setDay(day);
        }
        catch (InvalidDayException e)
        {
            this.month = oldMonth;
            throw e;
        }
    }

    public void setYear(int year)
    {
        // Only zero is rejected; negative years pass.
        if (year == 0)
        {
            throw new InvalidYearException("Year 0 is invalid!");
        }
        this.year = year;
    }
} // JalaliDate
