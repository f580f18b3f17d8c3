/*
 * Reports terminal status to the TMS server and chains into the update bookkeeping. onReceive runs
 * only when a terminal is selected, the service is not running and the device is online; it reads
 * the last location and sends a SendStatusRequest on a background thread. sendStatusListener
 * applies the same version reset as MainActivity. When no downloaded package is ready, the running
 * version differs from the server's and the link or window is missing, it asks for download info.
 * updateTimeListener then stores the link and the begin/end window in AppPreferences.
 */
package ir.co.meldavo.pos.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import app.billing.PosChecks;
import app.ui.ProgressDialogManager;
import calendar.CalendarUtils;
import calendar.DateParts;
import calendar.JalaliDate;
import files.AppFiles;
import network.NetworkUtils;
import config.AmountLimits;
import transaction.ResultListener;
import app.handshake.SendStatusRequest;
import app.handshake.UpdateCheckClient;
import location.LocationProvider;
import app.bankcard.ServerResponse;

import ir.co.meldavo.pos.model.Application;

import java.util.Calendar;

import app.prefs.AppPreferences;
import app.util.AppUtils;
import logging.Logger;

public class SendStatusReceiver extends BroadcastReceiver {
    /**
     * Errors only dismiss the progress dialog; nothing is retried until the next broadcast.
     */
    ResultListener sendStatusListener = new ResultListener() {
        @Override
        public void onError(Exception e, String error) {
            ProgressDialogManager.getInstance().dismiss();
        }

        @Override
        public void onResponse(final ServerResponse response) {

            ProgressDialogManager.getInstance().dismiss();

            if (response.getResponseCode().equals("00")) {

                // A server version newer than the last recorded one wipes the link, the window and
                // the downloaded version, so data for an older release is not reused.
                if (Integer.parseInt(response.getVersion()) > AppPreferences.getInstance().getLastAppVersion()) {

                    AppPreferences.getInstance().setLastAppVersion(Integer.parseInt(response.getVersion()));
                    AppPreferences.getInstance().setDownloadedPopupShowing(false);
                    AppPreferences.getInstance().setAppDownloadLink(null);
                    AppPreferences.getInstance().setAppDownloadBeginTime(-1);
                    AppPreferences.getInstance().setAppDownloadEndTime(-1);
                    AppPreferences.getInstance().setDownloadedAppVersion(-1);
                }

                // True unless a recorded downloaded version equals the server's, differs from the
                // running version, and App.apk exists. It is the negation of MainActivity's
                // install test. Example: downloaded 7, server 7, running 6 with the file present
                // makes every part false, so nothing happens.
                if ((AppPreferences.getInstance().getDownloadedAppVersion() == -1)
                        || (AppPreferences.getInstance().getDownloadedAppVersion() != Integer.parseInt(response.getVersion())
                        || (AppPreferences.getInstance().getDownloadedAppVersion() == AppUtils.getVersionNumber())
                        || !AppFiles.exists(AmountLimits.appDirectory + "/App.apk"))) {

                    // Equal running and server versions need no download, so nothing further
                    // happens.
                    if (AppUtils.getVersionNumber() != Integer.parseInt(response.getVersion())) {

                        // Asks for download info only while the link or either window bound is
                        // unset; with all three stored, this reply does nothing more.
                        if (AppPreferences.getInstance().getAppDownloadLink() == null ||
                                AppPreferences.getInstance().getAppDownloadBeginTime() == -1 ||
                                AppPreferences.getInstance().getAppDownloadEndTime() == -1) {

                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Runs off the main thread, and the reply is handled by
                                    // updateTimeListener.
                                    UpdateCheckClient task = new UpdateCheckClient(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(), updateTimeListener);
                                    return null;
                                }
                            }.execute();
                        }
                    }
                }


            }
        }
    };
    /**
     * On "00" it stores the link and window. Errors are ignored, and the fields left unset trigger
     * another request on the next status reply.
     */
    ResultListener updateTimeListener = new ResultListener() {
        @Override
        public void onError(Exception e, String error) {

        }

        @Override
        public void onResponse(final ServerResponse response) {

            ProgressDialogManager.getInstance().dismiss();


            if (response.getResponseCode().equalsIgnoreCase("00")) {

                Logger.log(this, "Download Url is : " + response.getDownloadUrl());
                AppPreferences.getInstance().setAppDownloadLink(response.getDownloadUrl());

                Logger.log(this, "begin time is : " + response.getBeginTime());
                Logger.log(this, "end time is : " + response.getEndTime());

                // begin and end dates arrive as Jalali yyyyMMdd strings
                JalaliDate jalaliDate = new JalaliDate(Application.getAppContext(), Integer.parseInt(response.getBeginTime().substring(0, 4)), Integer.parseInt(response.getBeginTime().substring(4, 6)), Integer.parseInt(response.getBeginTime().substring(6, 8)));
                // Parses the Jalali yyyyMMdd strings, so "14030105" yields year 1403, month 3 and
                // day 5, converted to Gregorian parts.
                DateParts gregorianDate = CalendarUtils.toGregorianDate(Application.getAppContext(), jalaliDate);

                // Begin is 01:01:01.100 local time on its day. Calendar.MONTH is zero-based, so
                // the converted month is reduced by one.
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

                // End is 23:59:00.100 local time on the end day.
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

    };


    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.log("", "fire send status receiver at " + System.currentTimeMillis());

        // Nothing is sent without a selected terminal, while the service is running, or when the
        // device is offline.
        if (PosChecks.hasSelectedTerminal()) {


            if (!Application.isServiceRunning()) {
                if (NetworkUtils.isOnline(Application.getAppContext())) {

                    Logger.log(this, "do send status");
                    // Read on the receiver's thread; the background task captures this effectively
                    // final local.
                    Location loc = LocationProvider.getLastLocation();

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Sent off the main thread; the reply goes to sendStatusListener.
                            SendStatusRequest task = new SendStatusRequest(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(), loc, sendStatusListener);
                            return null;
                        }
                    }.execute();
                }
            }


        }
    }
}
