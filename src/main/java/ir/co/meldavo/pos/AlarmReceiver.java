/*
 * Keeps a self-renewing wake-up alarm. scheduleAlarm arms a broadcast back to this receiver three
 * minutes ahead, and each delivery calls scheduleAlarm again, so one initial call keeps the chain
 * going.
 */
package ir.co.meldavo.pos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // reschedule the alarm
        scheduleAlarm(context);
    }

    public static void scheduleAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmReceiver = new Intent(context, AlarmReceiver.class);
        // Every call uses the same target, request code 0 and flags 0, so it yields a matching
        // PendingIntent and each new alarm replaces the pending one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmReceiver, 0);

        // fire three minutes from now
        long trigger_time = 60 * 1000 * 3;
        trigger_time += System.currentTimeMillis();

        // Uses the most exact call the API level offers; setExactAndAllowWhileIdle also fires
        // while the device is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // api >= 23
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    trigger_time,
                    pendingIntent);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // api >= 19
            manager.setExact(AlarmManager.RTC_WAKEUP,
                    trigger_time,
                    pendingIntent);
        } else {
            // api < 19
            manager.set(AlarmManager.RTC_WAKEUP,
                    trigger_time,
                    pendingIntent);
        }
    }

}
