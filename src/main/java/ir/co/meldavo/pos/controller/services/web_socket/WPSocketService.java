package ir.co.meldavo.pos.controller.services.web_socket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ir.co.meldavo.pos.MainActivity;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;

import app.server.PosWebSocketServer;

public class WPSocketService extends Service {
    /**
     * Assigned only on Android O and later, inside onStartCommand; on older versions it stays
     * null.
     */
    private NotificationManagerCompat notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // An earlier instance may still be held in the shared static field, so stop runs on it
        // before it is replaced. A checked failure is rethrown unchecked and propagates out of
        // onCreate.
        if (Application.socketClient != null) {
            try {
                Application.socketClient.stop();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The new server lives in the static Application.socketClient, so other code reaches it
        // there and not through this service.
        Application.socketClient = new PosWebSocketServer("127.0.0.1", 1372, getApplicationContext());
        Application.socketClient.setReuseAddr(true);
        Application.socketClient.setConnectionLostTimeout(999999999);
        Application.socketClient.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field keeps pointing at this instance after stop, so the next onCreate calls stop on it
        // once more before replacing it.
        if (Application.socketClient != null) {
            try {
                Application.socketClient.stop();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service, so clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O. Creating a channel again with the same
        // id does not add a second one, so repeated start commands are fine.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("web_pay_foreground_service",
                    "inAppWebPayment", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("inAppWebPayment");
            notificationManager = NotificationManagerCompat.from(this);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // On O and later, Application.refreshWebSocketService starts this service with
        // startForegroundService, which requires this startForeground call soon after.
        // START_STICKY asks the system to recreate the service if it is killed.
        startForeground(1372, buildNotification());
        return START_STICKY;
    }

    private Notification buildNotification() {
        Intent notificationIntent = new Intent(WPSocketService.this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(WPSocketService.this,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses the same channel id that onStartCommand registers; before Android O,
        // NotificationCompat ignores the channel id.
        return new NotificationCompat.Builder(this, "web_pay_foreground_service")
                .setContentTitle(getString(R.string.pardakht_novin))
                .setContentText(getString(R.string.in_app_web_payment))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.logo2)
                .build();
    }
}
