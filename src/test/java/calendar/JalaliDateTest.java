/*
 * Checks how CalendarUtils and JalaliDate convert dates between the Gregorian and Jalali calendars
 * in both directions, across the year boundary. It also covers month names, how leap years treat
 * the thirtieth of Esfand, and the refusal of year zero. Every date is built with the Robolectric
 * application context, which the month-name lookups take.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ui.format.FormatUtils;

@RunWith(RobolectricTestRunner.class)
public class JalaliDateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gregorianDayBecomesJalaliWithMonthNameFromFixedResourceId() {
        // 20 March 2024 is the first day of 1403. The dash form has no zero padding, and the long
        // form puts the day and year in Persian digits around the month name.
        JalaliDate nowruz = CalendarUtils.createJalaliDate(context, new GregorianCalendar(2024, Calendar.MARCH, 20));
        assertEquals("1403-1-1", nowruz.toDashString());
        assertEquals("فروردین", nowruz.getMonthName());
        assertEquals(FormatUtils.toPersianDigits("1") + " فروردین " + FormatUtils.toPersianDigits("1403"), nowruz.toLongString());

        // One day earlier is 29 Esfand, the last day of 1402, because 1402 is not a leap year.
        JalaliDate lastDay = CalendarUtils.createJalaliDate(context, new GregorianCalendar(2024, Calendar.MARCH, 19));
        assertEquals("1402-12-29", lastDay.toDashString());
        assertEquals("اسفند", lastDay.getMonthName());
    }

    @Test
    public void jalaliDateGoesBackToTheSameGregorianDay() {
        // DateParts counts months from 1, so March comes back as 3. The Calendar.MARCH constant
        // used above is 2.
        DateParts g = CalendarUtils.toGregorianDate(context, new JalaliDate(context, 1403, 12, 30));
        assertEquals(2025, g.getYear());
        assertEquals(3, g.getMonth());
        assertEquals(20, g.getDay());
        DateParts autumn = CalendarUtils.toGregorianDate(context, new JalaliDate(context, 1402, 7, 1));
        assertEquals("2023-9-23", autumn.getYear() + "-" + autumn.getMonth() + "-" + autumn.getDay());
    }

    @Test
    public void esfandThirtyIsKeptOnlyInLeapYears() {
        assertTrue(new JalaliDate(context, 1403, 1, 1).isLeapYear());
        assertFalse(new JalaliDate(context, 1402, 1, 1).isLeapYear());
        // A thirtieth of Esfand given in a non-leap year is held to 29 rather than refused.
        assertEquals(29, new JalaliDate(context, 1402, 12, 30).getDay());
        assertEquals(30, new JalaliDate(context, 1403, 12, 30).getDay());
        // Six 31-day months, five 30-day months and a 30-day Esfand give 186 + 150 + 30 = 366 days
        // in a leap year.
        assertEquals(31 * 6 + 30 * 5 + 30, new JalaliDate(context, 1403, 12, 30).getDayOfYear());
    }

    @Test(expected = InvalidYearException.class)
    public void yearZeroIsRejected() {
        new JalaliDate(context, 0, 1, 1);
    }
}
