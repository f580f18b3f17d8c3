/*
 * Static helpers that convert between Gregorian calendars, Jalali dates and timestamp strings.
 * Gregorian-to-Jalali conversion always goes through PersianCalendar.gregorianToPersian, which
 * returns year, month and day in an int array. createJalaliDate wraps that array in a JalaliDate,
 * and formatJalaliFromMillis reads Tehran wall-clock time before calling it. The string helpers
 * share the "HH:mm:ss yyyy/MM/dd" input pattern. On bad input they differ: one returns an empty
 * string, one returns null, and one throws a RuntimeException.
 */
package calendar;

import android.annotation.SuppressLint;
import android.content.Context;

import app.calendar.PersianCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class CalendarUtils
{
  public static final JalaliDate createJalaliDate(Context context, Calendar calendar)
  {
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH is zero-based, so adding 1 gives the 1..12 month passed to the converter.
    // MARCH (2) becomes 3.
    int month = calendar.get(Calendar.MONTH) + 1;
    int[] persianDate = PersianCalendar.gregorianToPersian(calendar.get(Calendar.YEAR),
                                                           month,
                                                           day);
    return new JalaliDate(context,
                          persianDate[0],
                          persianDate[1],
                          persianDate[2]);
  }

  public static long parseTehranTimestamp(String timestamp) {
    SimpleDateFormat sdf;
    Date date;

    sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    // The digits are read as Tehran wall time whatever the device zone is. "20240101120000"
    // becomes the epoch millis of noon in Tehran.
    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));

    try {
      date = sdf.parse(timestamp);
    } catch (ParseException e) {
      // A malformed string is rethrown unchecked, so callers get an exception, never null or zero.
      throw new RuntimeException(e);
    }

    return date.getTime();
  }

  @SuppressLint("DefaultLocale")
  public static String formatToJalaliDateTime(String rawDateText) {
    if (rawDateText == null || rawDateText.isEmpty())
      return "";
    try {
      // ورودی: "HH:mm:ss yyyy/MM/dd"
      SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss yyyy/MM/dd");
      // Parsing and the Calendar below both use the default zone, so hour, minute and second come
      // back exactly as written; only the date part is converted.
      inputFormat.setTimeZone(TimeZone.getDefault());
      Date date = inputFormat.parse(rawDateText);
      if (date == null)
        return "";

      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);

      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH) + 1;
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      int second = calendar.get(Calendar.SECOND);

      // تبدیل به تقویم جلالی
      int[] jalali = PersianCalendar.gregorianToPersian(year, month, day);
      int jalaliYear = jalali[0];
      int jalaliMonth = jalali[1];
      int jalaliDay = jalali[2];

      // Four-digit year and two-digit month and day, then a dash, then zero-padded time. Hour 8,
      // minute 5, second 9 gives "08:05:09" after the dash.
      return String.format("%04d/%02d/%02d-%02d:%02d:%02d", jalaliYear, jalaliMonth, jalaliDay, hour, minute, second);
    } catch (ParseException e) {
      return "";
    }
  }

  public static String formatJalaliFromMillis(Context context, long millis) {
    TimeZone tehranTZ = TimeZone.getTimeZone("Asia/Tehran");
    // The calendar uses the Tehran zone, so both the hour and minute and the date handed to
    // createJalaliDate are Tehran's, even on a device set to another zone.
    Calendar calendar = Calendar.getInstance(tehranTZ);
    calendar.setTimeInMillis(millis);

    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    JalaliDate jdate = createJalaliDate(context, calendar);

    // ✅ خروجی: YYYY/MM/DD HH:mm
    return String.format("%04d/%02d/%02d %02d:%02d",
                         jdate.getYear(),
                         jdate.getMonth(),
                         jdate.getDay(),
                         hour,
                         minute);
  }

  public static int currentYear()
  {
    // Read in the device's default zone and locale.
    return Calendar.getInstance().get(Calendar.YEAR);
  }

  public static final DateParts toGregorianDate(Context context, JalaliDate date)
  {
    int[] gregorianDate = PersianCalendar.persianToGregorian(date.getYear(),
                                                             date.getMonth(),
                                                             date.getDay());
    return new DateParts(context,
                         gregorianDate[0],
                         gregorianDate[1],
                         gregorianDate[2]);
  }

  public static String convertToTimestamp(String rawDateText) {
    if (rawDateText == null || rawDateText.isEmpty()) return "";

    // Locale.US keeps parsing and output digits the same whatever the device locale is.
    SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss yyyy/MM/dd", Locale.US);
    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    try {
      Date date = inputFormat.parse(rawDateText);
      return outputFormat.format(date);
    } catch (ParseException e) {
      e.printStackTrace();
      // Null comes back on a parse failure but an empty string on null or empty input, so callers
      // must handle both.
      return null;
    }
  }
}
