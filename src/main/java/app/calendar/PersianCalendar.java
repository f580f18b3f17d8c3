/*
 * Converts between Gregorian and Jalali (Persian solar) dates with the arithmetic 33-year rule that
 * JalaliDate.isLeapYear uses. Months are 1-based in both directions; each method returns
 * {year, month, day}.
 */
package app.calendar;

public final class PersianCalendar
{
    /**
     * Days of a common Gregorian year before each month; leap days enter the day total through the
     * gy2 terms instead, so this table has no February 29.
     */
    private static final int[] GREGORIAN_DAYS_BEFORE = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private PersianCalendar()
    {
    }

    public static int[] gregorianToPersian(int gy, int gm, int gd)
    {
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + GREGORIAN_DAYS_BEFORE[gm - 1];
        // 12053 days make 33 Jalali years (33 × 365 + 8 leap days) and 1461 make four; for 21
        // March 2021 the total 1093902 gives 90 cycles and 9132 days left, then 6 four-year blocks
        // and 366 days, so jy 1400 with day 0, which becomes month 1, day 1.
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365)
        {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days, 186 in all, and the rest 30, so day offset 186 is
        // month 7, day 1.
        int jm = days < 186 ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
        int jd = 1 + (int) (days < 186 ? days % 31 : (days - 186) % 30);
        return new int[]{(int) jy, jm, jd};
    }

    public static int[] persianToGregorian(int jy, int jm, int jd)
    {
        jy += 1595;
        long days = -355668 + 365L * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + jd
                + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
        // 146097 days make 400 Gregorian years and 36524 a century; the month is then found by
        // subtracting month lengths of the computed year.
        long gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524)
        {
            gy += 100 * (--days / 36524);
            days %= 36524;
            if (days >= 365)
                days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365)
        {
            gy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long gd = days + 1;
        boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
        int[] monthDays = {0, 31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 1;
        while (gm <= 12 && gd > monthDays[gm])
        {
            gd -= monthDays[gm];
            gm++;
        }
        return new int[]{(int) gy, gm, (int) gd};
    }
}
