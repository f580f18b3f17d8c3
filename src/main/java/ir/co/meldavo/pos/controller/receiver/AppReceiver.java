/*
 * On each delivery it stamps the current time as the device's pre-shutdown date, then runs a
 * throttled update check. fetchAppUpdateInfo acts only when the configured interval has passed
 * since the last check, the app is in the foreground and Application.isServiceRunning() is false.
 * It then records the check time and, if a TMS address and port are set, tests connectivity. The
 * listener fields hold handling for advice, reversal and update-window replies, writing flags and
 * window bounds into PersistenceFlags and AppPreferences.
 */
package ir.co.meldavo.pos.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import app.util.AppUtils;
import calendar.CalendarUtils;
import calendar.DateParts;
import calendar.JalaliDate;
import network.NetworkUtils;
import app.bankcard.CardUtils;
import app.bankcard.ServerResponse;
import app.bankcard.Transaction;
import transaction.ResultListener;
import callback.TransactionCallback;

import ir.co.meldavo.pos.model.Application;
import logging.Logger;

import java.util.Calendar;

public class AppReceiver extends BroadcastReceiver {

    /**
     * On a non-pending response code this clears the reversal-needed flag; errors leave it set.
     */
    private TransactionCallback adviceUpdateListener = new TransactionCallback() {
        @Override
        public void onGetData(Transaction transaction) {
            if (!CardUtils.isPendingResponse(transaction.getResponseCode()))
                PersistenceFlags.setReversalNeeded(false);
        }

        @Override
        public void onGetError(Exception ex, String error) {
        }
    };
    /**
     * On a non-pending response code this clears the advice-needed flag; errors leave it set.
     */
    private TransactionCallback reversalUpdateListener = new TransactionCallback() {
        @Override
        public void onGetData(Transaction transaction) {
            if (!CardUtils.isPendingResponse(transaction.getResponseCode()))
                PersistenceFlags.setAdviceNeeded(false);
        }

        @Override
        public void onGetError(Exception ex, String error) {
        }
    };
    /**
     * Stores a download window only when the reply is "00" and names a version newer than the one
     * running. Errors are ignored, and no download link is saved here.
     */
    ResultListener updateTimeListener = new ResultListener() {
        @Override
        public void onError(Exception e, String error) {

        }

        @Override
        public void onResponse(final ServerResponse response) {

            ProgressDialogManager.getInstance().dismiss();


            if (response.getResponseCode().equals("00")) {

                if (Integer.parseInt(response.getVersion()) > AppUtils.getVersionNumber()) {

                    // begin and end dates arrive as Jalali yyyyMMdd strings
                    JalaliDate jalaliDate = new JalaliDate(Application.getAppContext(), Integer.parseInt(response.getBeginTime().substring(0, 4)), Integer.parseInt(response.getBeginTime().substring(4, 6)), Integer.parseInt(response.getBeginTime().substring(6, 8)));
                    // Characters 0-3 are the Jalali year, 4-5 the month and 6-7 the day, converted
                    // here to Gregorian parts.
                    DateParts gregorianDate = CalendarUtils.toGregorianDate(Application.getAppContext(), jalaliDate);

                    // Begin is 01:01:01.100 and end is 23:59:00.100 local time on their days.
                    // Calendar.MONTH is zero-based, hence the minus one.
                    Calendar beginTime = Calendar.getInstance();
                    beginTime.setTimeInMillis(System.currentTimeMillis());
                    beginTime.set(Calendar.YEAR, gregorianDate.getYear());
                    beginTime.set(Calendar.MONTH, gregorianDate.getMonth() - 1);
                    beginTime.set(Calendar.DAY_OF_MONTH, gregorianDate.getDay());
                    beginTime.set(Calendar.HOUR_OF_DAY, 1);
                    beginTime.set(Calendar.MINUTE, 1);
                    beginTime.set(Calendar.SECOND, 1);
                    beginTime.set(Calendar.MILLISECOND, 100);

                    AppPreferences.getInstance().setAppDownloadBeginTime(beginTime.getTimeInMillis());

                    Logger.log("", "update begin time in milli second : " + beginTime.getTimeInMillis());

                    jalaliDate = new JalaliDate(Application.getAppContext(), Integer.parseInt(response.getEndTime().substring(0, 4)), Integer.parseInt(response.getEndTime().substring(4, 6)), Integer.parseInt(response.getEndTime().substring(6, 8)));
                    gregorianDate = CalendarUtils.toGregorianDate(Application.getAppContext(), jalaliDate);

                    Calendar endTime = Calendar.getInstance();
                    endTime.setTimeInMillis(System.currentTimeMillis());
                    endTime.set(Calendar.YEAR, gregorianDate.getYear());
                    endTime.set(Calendar.MONTH, gregorianDate.getMonth() - 1);
                    endTime.set(Calendar.DAY_OF_MONTH, gregorianDate.getDay());
                    endTime.set(Calendar.HOUR_OF_DAY, 23);
                    endTime.set(Calendar.MINUTE, 59);
                    endTime.set(Calendar.SECOND, 0);
                    endTime.set(Calendar.MILLISECOND, 100);

                    Logger.log("", "update end time in milli second : " + endTime.getTimeInMillis());

                    AppPreferences.getInstance().setAppDownloadEndTime(endTime.getTimeInMillis());

                }

            }
        }

    };


    public void fetchAppUpdateInfo() {

        Logger.log(this, "getAppUpdateInfo");
        // The interval is in minutes. Example: last check at 10:00 and interval 30 gives 30 × 60 ×
        // 1000 = 1,800,000 ms, so the next check runs only after 10:30.
        if (
                (AppPreferences.getInstance().getLastUpdateCheckTime() + AppPreferences.getInstance().getUpdateSchedulingTime() * 60 * 1000) < System.currentTimeMillis() &&
                        AppPreferences.getInstance().isAppForeground() &&
                        !Application.isServiceRunning()) {
            // Stamped before the network step, so an attempt that fails still waits a full
            // interval.
            AppPreferences.getInstance().setLastUpdateCheckTime(System.currentTimeMillis());

            String time = CalendarUtils.formatJalaliFromMillis(Application.getAppContext(), System.currentTimeMillis());

            Logger.log(AppReceiver.class, "get app update info at " + time);
            // A null address or a port of -1 counts as not configured.
            if (AppPreferences.getInstance().getTmsIpAddress() != null && AppPreferences.getInstance().getTmsIpPort() != -1) {
                NetworkUtils.isOnline(Application.getAppContext());
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(this, "App Receiver begin in time:" + System.currentTimeMillis());

        // Updated on every broadcast; BootReceiver later uses it as the end of the off period.
        AppPreferences.getInstance().setBeforeTurnOffDeviceDate(System.currentTimeMillis());

        fetchAppUpdateInfo();
    }
}
