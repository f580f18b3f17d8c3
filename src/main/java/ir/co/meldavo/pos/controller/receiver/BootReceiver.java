/*
 * Handles BOOT_COMPLETED when the activity has not already started in this process. It appends the
 * off period to a stored list and starts MainActivity unless the function type is 2. On Android
 * 10+ it also sends any pending advice and reversal, then posts a high-importance full-screen
 * notification that opens MainActivity. Advice and reversal run on AsyncTask threads and report to
 * two listener fields, which clear their PersistenceFlags flag only on a non-pending response.
 * AppState.launched, set by MainActivity, is reset at the end so the next boot is handled afresh.
 */
package ir.co.meldavo.pos.controller.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.handshake.AdviceRequest;
import app.handshake.ReversalClient;

import app.bankcard.CardUtils;
import app.billing.DataUtils;
import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import config.AppState;
import transaction.AdviceData;
import callback.TransactionCallback;

import app.bankcard.Transaction;

import ir.co.meldavo.pos.MainActivity;
import ir.co.meldavo.pos.d300.R;

import java.util.List;

import timing.TimeRange;

import logging.Logger;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Clears the advice-needed flag only when the response code is not pending. An error is only
     * logged, so the flag stays set for a later attempt.
     */
    private final TransactionCallback adviceListener = new TransactionCallback() {
        @Override
        public void onGetData(Transaction transaction) {
            Logger.logWithTag(BootReceiver.this, "AdviceOnGetData", "BootReceiver");
            if (!CardUtils.isPendingResponse(transaction.getResponseCode()))
                PersistenceFlags.setAdviceNeeded(false);
        }

        @Override
        public void onGetError(Exception ex2, String error) {
            Logger.logWithTag(BootReceiver.this, "AdviceOnGetError" + error, "BootReceiver");
        }
    };
    /**
     * Same rule for the reversal-needed flag: cleared on a non-pending code, kept on error.
     */
    private final TransactionCallback reversalListener = new TransactionCallback() {
        @Override
        public void onGetData(Transaction transaction) {
            Logger.logWithTag(BootReceiver.this, "reversalOnGetData", "BootReceiver");
            if (!CardUtils.isPendingResponse(transaction.getResponseCode()))
                PersistenceFlags.setReversalNeeded(false);
        }

        @Override
        public void onGetError(Exception ex2, String error) {
            Logger.logWithTag(BootReceiver.this, "reversalOnGetError" + error, "BootReceiver");
        }
    };

    /**
     * Checks PersistenceFlags first, so the request is made only while the advice flag is set.
     */
    private void sendAdviceIfNeeded() {
        if (PersistenceFlags.isAdviceNeeded())
            sendAdvice();
    }

    private void sendReversalIfNeeded() {
        if (PersistenceFlags.isReversalNeeded()) {
            Logger.logWithTag(this, "NeedReversal", "BootReceiver");
            sendReversal();
        }
    }

    /**
     * Runs only on Android 10+. The name and description start with U+202B, the right-to-left
     * embedding mark, so the text is laid out right to left. The builder in onReceive gets the
     * same channel id string. Creating a channel whose id already exists is allowed, so this runs
     * on every boot.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CharSequence name = "\u202B" + context.getString(R.string.app_name);
            String description = "\u202Bباز کردن نرم افزار";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("BootBroadcastReceiverChannel", name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            android.app.NotificationManager notificationManager = context.getSystemService(android.app.NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Builds AdviceData and the request off the main thread. The outcome reaches adviceListener;
     * an exception is only printed, leaving the advice flag set.
     */
    private void sendAdvice() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    AdviceData adviceData = new AdviceData();
                    new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), adviceData.getAmount(), AppPreferences.getInstance().getRnn(), "", DataUtils.encode(adviceData.getDateTime()), adviceListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Same pattern for the reversal: the outcome reaches reversalListener, and any exception
     * leaves the reversal flag set.
     */
    private void sendReversal() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ReversalClient task;
                try {
                    task = new ReversalClient(AppPreferences.getInstance().getIpAddress(-1),AppPreferences.getInstance().getIpPort(-1), reversalListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Skipped when MainActivity already ran in this process, so a late boot broadcast
            // neither relaunches it nor records an off period.
            if (!AppState.launched) {

                // record the period the device was turned off
                TimeRange timeRange = new TimeRange();
                // Start is the boot time and end is the last time AppReceiver stamped before
                // shutdown.
                timeRange.setStart(System.currentTimeMillis());
                timeRange.setEnd(AppPreferences.getInstance().getBeforeTurnOffDeviceDate());

                List<TimeRange> timeRanges = AppPreferences.getInstance().getTurnDevices();
                timeRanges.add(timeRange);

                // The list with the new range is written back so the range is stored.
                AppPreferences.getInstance().setTurnDevices(timeRanges);

                // A receiver has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start
                // an activity from here.
                if (AppPreferences.getInstance().getFuncType() != 2) {

                    Intent intPar = new Intent(context, MainActivity.class);
                    intPar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intPar);
                }

                // From Android 10, starting an activity from the background is generally
                // restricted, and a full-screen-intent notification is the allowed route, so
                // MainActivity is also offered through one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    android.app.NotificationManager notificationManager;
                    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo2);
                    createNotificationChannel(context);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.logo2)
                            .setLargeIcon(icon)
                            .setContentTitle("\u202B" + context.getString(R.string.app_name))
                            .setContentText("\u202Bاجرای نرم افزار")
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .setPriority(NotificationCompat.PRIORITY_MAX);
                    notificationBuilder.setChannelId("BootBroadcastReceiverChannel");

                    // Any exception in this block is dropped, so it cannot prevent the flag reset
                    // below.
                    try {
                        // Pending advice and reversal are sent only on this Android 10+ path. Each
                        // runs asynchronously, so the notification does not wait for them.
                        sendAdviceIfNeeded();
                        sendReversalIfNeeded();

                        Intent notificationIntent = new Intent(context, MainActivity.class);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent across
                        // boots, and the same intent serves as the tap action and the full-screen
                        // intent.
                        PendingIntent intent1 = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.setContentIntent(intent1);
                        notificationBuilder.setFullScreenIntent(intent1,true);

                        // The notification is posted with the fixed id 1, so a later post replaces
                        // it instead of adding another.
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Issue the notification.
                        notificationManager.notify(1, notificationBuilder.build());
                    } catch (Exception ignored) {
                    }
                }
            }
            // Reset on every BOOT_COMPLETED, whether or not the work above ran.
            AppState.launched = false;
        }
    }
}
