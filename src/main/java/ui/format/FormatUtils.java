/*
 * Static helpers for display formatting on Android: number and amount strings, conversion between
 * Latin and Persian digits, Jalali date and time strings built through CalendarUtils, and screen,
 * keyboard and drawable utilities. The text watchers use toEnglishDigits, formatAmount and
 * toPersianDigits as a round trip. Text is first normalized to Latin digits, then grouped, then
 * shown in Persian digits.
 */
package ui.format;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import calendar.CalendarUtils;

import util.codec.HexUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatUtils {

    /**
     * Index i in persianDigits and latinDigits holds the same digit; both conversion methods
     * depend on this alignment.
     */
    private static String[] persianDigits = {"۰", "۱", "۲", "۳", "۴", "۵", "۶",
            "۷", "۸", "۹"};
    private static String[] latinDigits = {"0", "1", "2", "3", "4", "5", "6",
            "7", "8", "9"};

    /**
     * فرمت نمایش عدد در صورت هدف خاتمه با صفر بر اساس الگوی % d خواهد بود و
     * در غیر اینصورت فرمت نمایش اعشاری از عدد داده شده بر اساس الگوی " % s بازگردانده خواهد شد.
     *
     * @param number عدد ورودی
     * @return قالب نمایش اعداد
     */
    public static String formatNumber(double number) {
        // Whole values print without a fraction: 5.0 gives "5" and 2.5 gives "2.5". Values outside
        // the long range saturate on the cast and fail the comparison, so they print via %s; for
        // example, 1e20 gives "1.0E20".
        long num = (long) number;
        if (number == num) {
            return String.format("%d", num);
        } else {
            return String.format("%s", number);
        }
    }

    /**
     * تبدیل بعد dp به px مربوطه
     *
     * @param context  کانتکس
     * @param density اندازه dp
     * @return اندازه px
     */
    public static float dpToPx(Context context, float density) {

        // Scales by densityDpi over the 160 dpi baseline: 2 dp on a 320 dpi screen gives 4 px.
        return (density * ((float) context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * قالب نمایش استانداردی که در هدر نمایش داده می شود
     *
     * @param context  کانتکس
     * @return قالب نمایش استاندارد
     */
    public static String formatDateTimeHeader(Context context) {
        // The HH:mm time is formatted with the default locale and then passed through
        // toPersianDigits, so the clock part of the header always shows Persian digits.
        String dateStr = CalendarUtils.createJalaliDate(context, Calendar.getInstance()).toSlashString() + " - "
                + FormatUtils.toPersianDigits(new SimpleDateFormat("HH:mm").format(new Date()));
        return dateStr;
    }

    /**
     * تبدیل عدد صحیح به یک تاریخ جلالی
     *
     * @param epochLong زمان صحیح
     * @return عبارت نمایش جلالی از تاریخ
     */
    public static String formatDate(Context context, long epochLong) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochLong);
        return CalendarUtils.createJalaliDate(context, cal).toSlashString();
    }

    public static String formatDateLong(Context context, long epochLong) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochLong);
        return CalendarUtils.createJalaliDate(context, cal).toLongString();
    }

    public static String formatCompactDate(Context context, String dateStr) {

        Calendar cal = Calendar.getInstance();
        // dateStr must hold at least eight characters: a four-digit year, a two-digit month and a
        // two-digit day. Shorter input throws StringIndexOutOfBoundsException and non-digits throw
        // NumberFormatException. The month is made zero-based for Calendar, and the time of day
        // stays that of the current moment.
        int year = Integer.parseInt(dateStr.substring(0, 4));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, Integer.parseInt(dateStr.substring(4, 6)) - 1);
        cal.set(Calendar.DATE, Integer.parseInt(dateStr.substring(6, 8)));
        return CalendarUtils.createJalaliDate(context, cal).toSlashString();
    }

    public static String formatCompactDateShort(Context context, String dateStr) {

        // Same year, month and day parsing as formatCompactDate, rendered with the short Jalali
        // form.
        Calendar cal = Calendar.getInstance();
        int year = Integer.parseInt(dateStr.substring(0, 4));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, Integer.parseInt(dateStr.substring(4, 6)) - 1);
        cal.set(Calendar.DATE, Integer.parseInt(dateStr.substring(6, 8)));
        return CalendarUtils.createJalaliDate(context, cal).toShortString();
    }

    public static String formatTime(String timeStr) {
        String retValue = "";

        // Expects six characters laid out as hours, minutes and seconds: "093015" gives
        // "09:30:15".
        retValue = timeStr.substring(0, 2) + ":" + timeStr.substring(2, 4)
                + ":" + timeStr.substring(4, 6);
        return retValue;
    }

    public static String formatTimeShort(String timeStr) {
        String retValue = "";

        // Only the first four characters are used: "0930" gives "09:30".
        retValue = timeStr.substring(0, 2) + ":" + timeStr.substring(2, 4);
        return retValue;
    }

    public static String toPersianPadded(int number) {
        // Values below ten gain a leading zero before conversion, so 7 becomes "۰۷" and 12 becomes
        // "۱۲".
        String persianDigit = (number < 10) ? "0" + number : number + "";
        return toPersianDigits(persianDigit);
    }

    /**
     * محاسبه اندازه صفحه نمایش بر اساس عرض و ارتفاع آن
     *
     * @param activity فعالیت
     * @return نقطه اندازه حاصل از ترکیب ابعاد صفحه نمایش
     */
    public static Point getScreenSize(Activity activity) {
        Point RetVal;
        // A null activity yields null rather than throwing.
        if (activity == null)
            RetVal = null;
        else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            RetVal = point;
        }

        return RetVal;
    }

    /**
     * استخراج بخشی از رشته که میان دو رشته داده شده قرار دارد
     *
     * @param source رشته مبدا
     * @param isbn رشته آغاز
     * @param enlebyat رشته پایان
     * @return بخش میان دو رشته
     */
    public static String substringBetween(String source, String isbn, String enlebyat) {
        // The search for the end string starts after the start string, so "a[x]b" with "[" and "]"
        // returns "x". A missing end string makes substring throw StringIndexOutOfBoundsException.
        int indexOfStep = source.indexOf(isbn) + isbn.length();
        int endIndexStep = source.indexOf(enlebyat, indexOfStep);
        return source.substring(indexOfStep, endIndexStep);
    }

    public static String formatDateTime(Context context, long epochLong) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochLong);

        // Unlike formatDateTimeHeader, the hour and minute here are not converted to Persian
        // digits.
        String jalaliDate = CalendarUtils.createJalaliDate(context, cal).toSlashString();
        jalaliDate = jalaliDate + " - ";
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String time = HexUtils.padLeft(hour + "", 2) + ":";
        int min = cal.get(Calendar.MINUTE);
        time += HexUtils.padLeft(min + "", 2);

        jalaliDate = jalaliDate + time;
        return jalaliDate;

    }

    public static String formatTimeDate(Context context, long epochLong) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochLong);

        String generatedTime = HexUtils.padLeft(cal.get(Calendar.HOUR_OF_DAY) + "",
                2) + ":" + HexUtils.padLeft(cal.get(Calendar.MINUTE) + "", 2);
        // Puts the time first and uses the long Jalali form, unlike formatDateTime.
        String jalaliDate = generatedTime
                + " - " + formatDateLong(context, epochLong);

        return jalaliDate;

    }

    public static void setImmersiveMode(Activity activity) {

        View decorView = activity.getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The flags combine hiding the navigation and status bars with sticky immersion, where a
        // swipe shows the bars only temporarily.
        decorView.setSystemUiVisibility(uiOptions);

    }

    /**
     * نمایش صفحه کلید برای ادیت تکست پس از ۲۰۰ میلی ثانیه
     */
    public static void showKeyboard(final Context context, final EditText editText) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // showSoftInput is skipped when the input method service is unavailable.
                if (imm != null) imm.showSoftInput(editText,
                        InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    public static Drawable tintDrawable(Context context, int drawableId, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        // The drawable is mutated first so that the tint or color filter does not change
        // state shared with other drawables loaded from the same resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            DrawableCompat.setTint(drawable, color);
        } else {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        return drawable;
    }

    public static String toEnglishDigits(String strNum) {
        String retVal;
        char ch;
        if (strNum == null || strNum.length() == 0) {
            retVal = "";
        } else {
            int nL = strNum.length();
            retVal = "";
            for (int i = 0; i < nL; i++) {
                ch = strNum.charAt(i);
                // Only 0x06F0 to 0x06F9 are mapped: each is found by linear search in
                // persianDigits and replaced by the Latin digit at the same index, so "۱۲" becomes
                // "12". 0x060C is turned into 0x066B, which toPersianDigits turns back.
                if (ch >= 0x06f0 && ch <= 0x06f9) {
                    for (int j = 0; j < persianDigits.length; j++) {
                        if (persianDigits[j].equalsIgnoreCase("" + ch)) {
                            retVal += latinDigits[j];
                            break;
                        }

                    }
                } else if (ch == (char) 0x060c) {
                    retVal += (char) 0x66b;
                } else {
                    retVal += ch;
                }

            }
        }
        return retVal;
    }

    public static String formatAmount(String amount) {
        if (amount == null) return "0";
        // Empty or non-numeric input throws NumberFormatException. The pattern groups by threes
        // and keeps no fraction digits, so "1234567" gives "1,234,567" and "1234.5" rounds
        // half-even to "1,234". The grouping symbol comes from the default locale.
        double real_amount = Double.parseDouble(amount);
        DecimalFormat myFormatter = new DecimalFormat("###,###,###,###");
        return myFormatter.format(real_amount);
    }

    public static String toPersianDigits(String strNum) {

        // A null argument throws NullPointerException here; empty input returns an empty string.
        if (strNum.length() == 0) {
            return "";
        }
        String retVal = "";
        // Each character maps to exactly one character, so the output has the input's length; the
        // watchers use that length as the cursor position.
        for (int i = 0, nL = strNum.length(); i < nL; i++) {
            char ch = strNum.charAt(i);
            if (ch >= '0' && ch <= '9') {
                int number = Integer.parseInt(String.valueOf(ch));
                retVal += persianDigits[number];
            } else if (ch == 0x66b) { // decimal separator;
                retVal += (char) 0x60c;
            } else {
                retVal += ch;
            }
        }

        return retVal;
    }
}
