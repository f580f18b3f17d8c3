/*
 * Runs a two-step check against the TMS server whenever this receiver gets a broadcast. onReceive
 * first needs a network connection, a selected terminal and the service not running, and then
 * starts TmsBeginClient on a background task with checkListener. If that reply has code "00" and a
 * higher version number, checkListener starts UpdateCheckClient with timeWindowListener.
 * timeWindowListener stores the download link and the begin and end of the update window, in
 * milliseconds, in AppPreferences. The two listeners are shared instance fields, so the second
 * request happens only after the first one succeeds.
 */
package ir.co.meldavo.pos.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.Calendar;

import app.billing.PosChecks;
import ir.co.meldavo.pos.model.Application;
import transaction.ResultListener;
import logging.Logger;
import network.NetworkUtils;
import app.prefs.AppPreferences;
import app.bankcard.ServerResponse;
import app.handshake.TmsBeginClient;
import app.handshake.UpdateCheckClient;
import app.util.AppUtils;

public class TmsReceiver extends BroadcastReceiver {

    /**
     * This is the first callback. It is referenced by onReceive, and it uses timeWindowListener
     * only when onResponse runs, long after both fields have been initialized.
     */
    ResultListener checkListener = new ResultListener() {
        @Override
        public void onResponse(ServerResponse response) {
            // Only code "00" moves on to the update check. For example, installed version 12 and
            // getNewVersion "13" gives 12 < 13, so the client starts; "12" or lower stops the
            // chain here.
            if (response.getResponseCode().equals("00")) {
                if (AppUtils.getVersionNumber() < Integer.parseInt(response.getNewVersion()))
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // The client object is not kept; its result comes back only through
                            // timeWindowListener.
                            new UpdateCheckClient(AppPreferences.getInstance().getTmsIpAddress(),
                                    AppPreferences.getInstance().getTmsIpPort(),
                                    timeWindowListener);
                            return null;
                        }
                    }.execute();

            }
        }

        @Override
        public void onError(Exception e, String message) {

        }
    };

    /**
     * This second callback persists the update window that the update check returns.
     */
    ResultListener timeWindowListener = new ResultListener() {
        @Override
        public void onResponse(ServerResponse response) {
            if (!"00".equals(response.getResponseCode()))
                return;

            Logger.log(this, "Download Url is : " + response.getDownloadUrl());
            Logger.log(this, "Update BeginTime is : " + response.getBeginTime());
            Logger.log(this, "Update EndTime  is : " + response.getEndTime());

            AppPreferences.getInstance().setAppDownloadLink(response.getDownloadUrl());

            // Calendar.getInstance uses the device's default time zone, so the stored milliseconds
            // depend on that zone.
            Calendar beginDate = Calendar.getInstance();

            // dates arrive as yyyyMMdd; Calendar months are zero-based
            beginDate.set(Calendar.YEAR, Integer.parseInt(response.getBeginTime().substring(0, 4)));
            beginDate.set(Calendar.MONTH, Integer.parseInt(response.getBeginTime().substring(4, 6)) - 1);
            beginDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(response.getBeginTime().substring(6, 8)));
            // The begin time is set to the very start of the begin day (00:00:00.100), so the
            // whole first day is inside the window.
            beginDate.set(Calendar.HOUR_OF_DAY, 0);
            beginDate.set(Calendar.MINUTE, 0);
            beginDate.set(Calendar.SECOND, 0);
            beginDate.set(Calendar.MILLISECOND, 100);

            AppPreferences.getInstance().setAppDownloadBeginTime(beginDate.getTimeInMillis());

            Logger.log("", "update begin time in milli second : " + beginDate.getTimeInMillis());

            Calendar endDate = Calendar.getInstance();

            endDate.set(Calendar.YEAR, Integer.parseInt(response.getEndTime().substring(0, 4)));
            endDate.set(Calendar.MONTH, Integer.parseInt(response.getEndTime().substring(4, 6)) - 1);
            endDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(response.getEndTime().substring(6, 8)));
            // The end time is set to 23:59:00.100 on the end day, so the window covers that day up
            // to its last minute. With month digits "03", the end month becomes Calendar value 2.
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 100);

            AppPreferences.getInstance().setAppDownloadEndTime(endDate.getTimeInMillis());

            Logger.log("", "update end time in milli second : " + endDate.getTimeInMillis());

        }

        @Override
        public void onError(Exception e, String message) {

        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {

        Logger.log(this, "tms Receiver begin in time:" + System.currentTimeMillis());

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // All three checks must pass. Otherwise nothing is sent on this broadcast, and no
                // callback fires.
                if (NetworkUtils.isNetworkAvailable(context) && PosChecks.hasSelectedTerminal() && !Application.isServiceRunning())
                    new TmsBeginClient(AppPreferences.getInstance().getTmsIpAddress(),
                            AppPreferences.getInstance().getTmsIpPort(),
                            checkListener);
                return null;
            }
        }.execute();
    }


}
