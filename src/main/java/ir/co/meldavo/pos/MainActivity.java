/*
 * Launch screen of the terminal app. On creation it marks the app as launched, seeds a status row
 * and schedules recurring alarms. It then tidies up after a finished update install, reprints a
 * pending reversal receipt and hands off to Navigator. Two ResultListener fields carry the update
 * flow: updateCheckListener compares the server's version with stored preferences and, when the
 * download link or window is missing, asks again through downloadInfoListener, which stores the
 * link and a begin/end window. Every branch of both ends by dismissing the shared progress dialog
 * and calling Navigator.navigate. The activity's own TransactionCallback methods only dismiss that
 * dialog.
 */
package ir.co.meldavo.pos;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import dialog.DialogFactory;
import app.persistence.PersistenceFlags;
import app.persistence.StatusDao;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import app.util.AppUtils;
import app.util.CounterUtils;
import alarm.AlarmScheduler;
import calendar.CalendarUtils;
import calendar.DateParts;
import calendar.JalaliDate;
import navigation.Navigator;
import files.AppFiles;
import device.info.DeviceModel;
import device.info.DeviceUtil;
import transaction.ResultListener;
import callback.TransactionCallback;
import app.handshake.UpdateCheckClient;
import app.bankcard.ServerResponse;
import app.bankcard.Transaction;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import config.AmountLimits;
import config.AppState;
import logging.Logger;

import java.util.Calendar;

public class MainActivity extends TypeFaceActivity implements TransactionCallback {
    /**
     * Dismissed by dateSettingsClickListener, so it must be assigned before that listener can
     * fire.
     */
    private Dialog updateDialog;

    /**
     * Handles the first update response. A response code of "00" drives the version logic, and any
     * other code takes the error path. Every proceed* helper dismisses the progress dialog and
     * calls Navigator.navigate, so the chosen branch matters only through the preferences written
     * on the way.
     */
    ResultListener updateCheckListener = new ResultListener() {
        @Override
        public void onError(Exception e, String error) {
            // Navigation is posted to the UI thread rather than run on the caller's thread.
            runOnUiThread(() -> proceedOnException());
        }

        @Override
        public void onResponse(final ServerResponse response) {

            ProgressDialogManager.getInstance().dismiss();
            Runnable update;

            if (response.getResponseCode().equals("00")) {


                // A server version newer than the last one recorded wipes all saved download
                // state, so a link or window kept for an older release is never reused. Example:
                // recorded 5 and server 7, so 7 is stored and the link, begin, end and downloaded
                // version are reset to null or -1.
                if (Integer.parseInt(response.getVersion()) > AppPreferences.getInstance().getLastAppVersion()) {

                    AppPreferences.getInstance().setLastAppVersion(Integer.parseInt(response.getVersion()));
                    AppPreferences.getInstance().setDownloadedPopupShowing(false);
                    AppPreferences.getInstance().setAppDownloadLink(null);
                    AppPreferences.getInstance().setAppDownloadBeginTime(-1);
                    AppPreferences.getInstance().setAppDownloadEndTime(-1);
                    AppPreferences.getInstance().setDownloadedAppVersion(-1);
                }

                // The install path needs all four: a downloaded version is recorded, it equals the
                // server's, it is not the version already running, and App.apk is present in the
                // app directory.
                if (AppPreferences.getInstance().getDownloadedAppVersion() != -1 &&
                        AppPreferences.getInstance().getDownloadedAppVersion() == Integer.parseInt(response.getVersion()) &&
                        AppPreferences.getInstance().getDownloadedAppVersion() != AppUtils.getVersionNumber() &&
                        AppFiles.exists(AmountLimits.appDirectory + "/App.apk")) {

                    update = () -> proceedToInstall();

                } else {
                    // The running version differs from the server's, so a download is needed, and
                    // that requires a link plus both window bounds.
                    if (AppUtils.getVersionNumber() != Integer.parseInt(response.getVersion())) {
                        if (AppPreferences.getInstance().getAppDownloadLink() == null ||
                                AppPreferences.getInstance().getAppDownloadBeginTime() == -1 ||
                                AppPreferences.getInstance().getAppDownloadEndTime() == -1) {

                            // Fetches the link and window on a background thread; the answer goes
                            // to downloadInfoListener, which does its own navigation.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    UpdateCheckClient task = new UpdateCheckClient(AppPreferences.getInstance().getTmsIpAddress(), AppPreferences.getInstance().getTmsIpPort(), downloadInfoListener);
                                    return null;
                                }
                            }.execute();

                            // Returns before runOnUiThread, so no proceed* action runs here and
                            // the flow resumes in downloadInfoListener. Example: recorded 5,
                            // server 7 and running 6, so the state is reset above, the link is
                            // null and this fetch starts.
                            return;

                        } else {
                            update = () -> proceedToDownload();
                        }
                    } else {
                        // The running version already equals the server's, so there is nothing to
                        // download.
                        update = () -> proceedToMain();

                    }
                }


            } else {
                update = () -> proceedOnError();
            }

            runOnUiThread(update);

        }


        private void proceedOnException() {

            ProgressDialogManager.getInstance().dismiss();
            Navigator.navigate(MainActivity.this);
        }

        private void proceedOnError() {

            ProgressDialogManager.getInstance().dismiss();
            Navigator.navigate(MainActivity.this);
        }

        private void proceedToMain() {

            ProgressDialogManager.getInstance().dismiss();
            Navigator.navigate(MainActivity.this);
        }

        private void proceedToDownload() {

            ProgressDialogManager.getInstance().dismiss();
            Navigator.navigate(MainActivity.this);
        }

        private void proceedToInstall() {

            ProgressDialogManager.getInstance().dismiss();
            Navigator.navigate(MainActivity.this);
        }
    };

    /**
     * Handles the download-info reply. On "00" it stores the link, turns the Jalali begin and end
     * dates into epoch milliseconds in preferences, then navigates. Other codes navigate through
     * proceedOnFailure.
     */
    ResultListener downloadInfoListener = new ResultListener() {
        @Override
        public void onError(Exception e, String error) {

            // Dismiss and navigate run on the calling thread, and the dismiss is posted again on
            // the UI thread afterwards.
            ProgressDialogManager.getInstance().dismiss();
            Navigator.navigate(MainActivity.this);
            runOnUiThread(() -> dismissProgress());
        }

        private void dismissProgress() {
            ProgressDialogManager.getInstance().dismiss();
        }

        @Override
        public void onResponse(final ServerResponse response) {
            ProgressDialogManager.getInstance().dismiss();
            if (response.getResponseCode().equalsIgnoreCase("00")) {

                ProgressDialogManager.getInstance().dismiss();

                Logger.log(this, "Download Url is : " + response.getDownloadUrl());
                AppPreferences.getInstance().setAppDownloadLink(response.getDownloadUrl());

                Logger.log(this, "begin time is : " + response.getBeginTime());
                Logger.log(this, "end time is : " + response.getEndTime());

                // begin and end dates arrive as Jalali yyyyMMdd strings
                JalaliDate jalaliDate = new JalaliDate(MainActivity.this, Integer.parseInt(response.getBeginTime().substring(0, 4)), Integer.parseInt(response.getBeginTime().substring(4, 6)), Integer.parseInt(response.getBeginTime().substring(6, 8)));
                // The first eight characters are read as year, month and day, so "14030105" gives
                // 1403, 03 and 05, converted here to Gregorian parts.
                DateParts gregorianDate = CalendarUtils.toGregorianDate(MainActivity.this, jalaliDate);

                Calendar beginTime = Calendar.getInstance();
                beginTime.setTimeInMillis(System.currentTimeMillis());
                // Begin is the converted day at 01:01:01.100 local time. Calendar.MONTH is
                // zero-based, so Gregorian month 3 is set as 2.
                beginTime.set(Calendar.YEAR, gregorianDate.getYear());
                beginTime.set(Calendar.MONTH, gregorianDate.getMonth() - 1);
                beginTime.set(Calendar.DAY_OF_MONTH, gregorianDate.getDay());
                beginTime.set(Calendar.HOUR_OF_DAY, 1);
                beginTime.set(Calendar.MINUTE, 1);
                beginTime.set(Calendar.SECOND, 1);
                beginTime.set(Calendar.MILLISECOND, 100);

                AppPreferences.getInstance().setAppDownloadBeginTime(beginTime.getTimeInMillis());

                Logger.log("", "update begin time in milli second : " + beginTime.getTimeInMillis());

                jalaliDate = new JalaliDate(MainActivity.this, Integer.parseInt(response.getEndTime().substring(0, 4)), Integer.parseInt(response.getEndTime().substring(4, 6)), Integer.parseInt(response.getEndTime().substring(6, 8)));
                gregorianDate = CalendarUtils.toGregorianDate(MainActivity.this, jalaliDate);

                // End is the converted end day at 23:59:00.100 local time, so the window runs from
                // early on the begin day to the last minute of the end day.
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

                // Navigation happens only after the link and both bounds are saved, so the next
                // screen sees a complete window.
                Navigator.navigate(MainActivity.this);

            } else {
                runOnUiThread(() -> proceedOnFailure());
            }
        }

        private void proceedOnFailure() {

            ProgressDialogManager.getInstance().dismiss();
            Navigator.navigate(MainActivity.this);

        }
    };


    /**
     * Opens the system date and time settings, then closes updateDialog and finishes this
     * activity.
     */
    View.OnClickListener dateSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
            updateDialog.dismiss();
            finish();
        }
    };

    /**
     * Runs on every onCreate and asks AlarmScheduler for a repeating check and three daily alarms.
     */
    private void setAlarms() {
        Logger.log("", "setAlarm");

        AlarmScheduler.getInstance().scheduleRepeatingCheck();
        AlarmScheduler.getInstance().scheduleDailyNoon();
        AlarmScheduler.getInstance().scheduleDailyAfternoon();
        AlarmScheduler.getInstance().scheduleDailyMidnight();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // BootReceiver reads and resets this flag. When it is already true as BOOT_COMPLETED
        // arrives, the receiver skips relaunching the activity and recording an off period.
        AppState.launched = true;

        // Seeds one default status row only when the table is empty, so repeated launches add no
        // duplicates.
        if (StatusDao.countRows(Application.getAppContext()) == 0) {


            StatusDao.insertStatus(Application.getAppContext(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        }

        setAlarms();

        // A blocked support pass stops here with a message dialog. The update cleanup, reversal
        // print and navigation below are skipped, though the alarms are already set.
        if (AppPreferences.getInstance().isSupportPassBlocked()) {
            DialogFactory.createMessageDialog(MainActivity.this, getString(R.string.blocked_pass)).show();
            return;
        }


        Logger.log(this, "update check 0");
        // A running version equal to the recorded downloaded one means that update is installed,
        // so the marker is cleared and the leftover App.apk removed.
        if (AppUtils.getVersionNumber() == AppPreferences.getInstance().getDownloadedAppVersion()) {
            AppPreferences.getInstance().setDownloadedAppVersion(-1);

            if (AppFiles.exists(AmountLimits.appDirectory + "/App.apk"))
                AppFiles.delete(AmountLimits.appDirectory + "/App.apk");
        }

        Logger.log(this, "Need Reversal Print " + PersistenceFlags.isReversalPrintNeeded());
        // Reprints a pending reversal receipt only when the device is not a SMARTPIC_2 and the
        // printer's print state is 0. The flag is cleared and the counter bumped only when the
        // callback reports 0; otherwise the flag stays set for the next launch.
        if (PersistenceFlags.isReversalPrintNeeded() && !DeviceUtil.detectModel().equals(DeviceModel.SMARTPIC_2) && ReceiptPrinter.getInstance().getPrintState() == 0) {
            ReceiptPrinter.getInstance().printReversal(true, new IntCallback() {
                @Override
                public void onResult(int code) {
                    if (code == 0) {
                        PersistenceFlags.setReversalPrintNeeded(false);
                        CounterUtils.incrementS0();
                    }
                }
            });
        }

        // Runs right after starting the print, without waiting for its callback.
        Navigator.navigate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onGetData(Transaction transaction) {
        // Both transaction callbacks do the same thing: dismiss the progress dialog on the UI
        // thread.
        runOnUiThread(() -> logDataReceived());
    }

    private static void logDataReceived() {
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    public void onGetError(Exception e, String error) {
        runOnUiThread(() -> logErrorReceived());
    }


    private static void logErrorReceived() {
        ProgressDialogManager.getInstance().dismiss();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A progress dialog shown from this activity is closed once the activity pauses.
        ProgressDialogManager.getInstance().dismiss();
    }
}
