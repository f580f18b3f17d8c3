/*
 * Schedules the app's recurring broadcasts through the system AlarmManager. One receiver fires
 * every three minutes, and a status receiver fires at three fixed local times each day. A single
 * lazily created instance holds the AlarmManager taken from the application context, so
 * Application.getAppContext() must already return a context before the first getInstance call.
 * Each daily method moves its start forward a day when the time has already passed today, then
 * repeats daily.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ir.co.meldavo.pos.controller.receiver.AppReceiver;
import ir.co.meldavo.pos.controller.receiver.SendStatusReceiver;
import ir.co.meldavo.pos.model.Application;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class AlarmScheduler {
    private static AlarmScheduler instance = null;

    private PendingIntent createAppPendingIntent() {
        Intent intent = new Intent(Application.getAppContext(), AppReceiver.class);
        // Request code 0 and flags 0 give a matching PendingIntent on every call, so calling
        // scheduleRepeatingCheck again replaces the earlier alarm instead of adding a second one.
        return PendingIntent.getBroadcast(Application.getAppContext(), 0, intent, 0);
    }

    private PendingIntent createStatusPendingIntent(int requestCode){
        Intent intent = new Intent(Application.getAppContext(), SendStatusReceiver.class);
        // Each daily schedule passes its own request code (1001, 1002, 1003). Because of this the
        // three PendingIntents stay distinct and each alarm does not replace the others.
        return PendingIntent.getBroadcast(Application.getAppContext(), requestCode, intent, 0);
    }

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static AlarmScheduler getInstance() {
        if(instance == null){
            instance = new AlarmScheduler();
            return instance;
        }
        else {
            return instance;
        }
    }

    private AlarmManager alarmManager = null;

    private AlarmScheduler() {
        alarmManager = (AlarmManager) Application.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleRepeatingCheck() {
        // The first trigger is one interval from now, not immediate. A call at 10:00 fires at
        // 10:03, 10:06 and so on.
        long interval = TimeUnit.MINUTES.toMillis(3);
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval,
                interval,
                createAppPendingIntent()
        );
    }

    public void scheduleDailyNoon(){
        // Get the current date and time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Set the alarm to trigger at 12:13
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 13);
        calendar.set(Calendar.SECOND, 0);

        long alarmTime = calendar.getTimeInMillis();
        // If the target time has passed today, the first run moves to tomorrow. A call at 14:00
        // starts at 12:13 tomorrow, while a call at 09:00 fires today at 12:13.
        if(alarmTime < System.currentTimeMillis())
            alarmTime += AlarmManager.INTERVAL_DAY;

        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                alarmTime,
                AlarmManager.INTERVAL_DAY,
                createStatusPendingIntent(1001)
        );
    }

    public void scheduleDailyAfternoon(){
        // Get the current date and time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Set the alarm to trigger at afternoon (15:00)
        calendar.set(Calendar.HOUR_OF_DAY, 15);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long alarmTime = calendar.getTimeInMillis();
        // Same roll-forward rule. A call at 16:30 starts at 15:00 the next day.
        if(alarmTime < System.currentTimeMillis())
            alarmTime += AlarmManager.INTERVAL_DAY;

        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                alarmTime,
                AlarmManager.INTERVAL_DAY,
                createStatusPendingIntent(1002)
        );
    }

    public void scheduleDailyMidnight(){
        // Get the current date and time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Set the alarm to trigger just before midnight (23:59)
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);

        long alarmTime = calendar.getTimeInMillis();
        // 23:59 counts as past only when this is called during the final minute, for example at
        // 23:59:30.
        if(alarmTime < System.currentTimeMillis())
            alarmTime += AlarmManager.INTERVAL_DAY;

        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                alarmTime,
                AlarmManager.INTERVAL_DAY,
                createStatusPendingIntent(1003)
        );
    }
}
