package com.ralrelio.windsounds;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Calendar;

/**
 * Posts the bedtime reminder notification when its alarm fires, then schedules the next one.
 * The receiver is enabled only while the reminder is on; at boot it sets the alarm again.
 */
public class ReminderBroadcastReceiver extends BroadcastReceiver {

    static final String CHANNEL_ID = "bedtime_reminder";
    static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // After a reboot only the alarm is set again.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            showNotification(context);
        }
        setNextAlarm(context);
    }

    /**
     * Exact alarms need no grant below API 31.
     */
    public static boolean checkExactAlarmPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager.canScheduleExactAlarms();
    }

    public static void enableReceiver(Context context) {
        setReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Disables the receiver and cancels any pending reminder alarm.
     */
    public static void disableReceiver(Context context) {
        setReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent(context));
    }

    /**
     * Schedules one exact wake-up alarm at the next moment the stored reminder is due. Nothing is
     * set when the reminder is off, when a one-shot time has passed, or without exact-alarm
     * permission.
     */
    public static void setNextAlarm(Context context) {
        long nextAlarm = nextAlarmTime(ReminderDialog.restoreReminderSettings(context), System.currentTimeMillis());
        if (nextAlarm == 0 || !checkExactAlarmPermission(context)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarm, createAlarmIntent(context));
    }

    /**
     * The next moment, strictly after nowMillis, at which the reminder is due, or 0 for none.
     * With no weekday chosen that is the stored one-shot time; otherwise the nearest chosen
     * weekday at hourOfDay:minute, today included when that time is still ahead.
     */
    static long nextAlarmTime(@NonNull ReminderSettingsHolder settings, long nowMillis) {
        if (!settings.switchOnOff) {
            return 0;
        }
        // Indexed by Calendar.DAY_OF_WEEK - 1, which starts on Sunday.
        boolean[] days = {settings.Su, settings.Mo, settings.Tu, settings.We, settings.Th, settings.Fr, settings.Sa};
        boolean anyDay = false;
        for (boolean day : days) {
            anyDay |= day;
        }
        if (!anyDay) {
            return settings.oneShotInMillis > nowMillis ? settings.oneShotInMillis : 0;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowMillis);
        // Eight days cover today's time already past and the same weekday a week later.
        for (int i = 0; i < 8; i++) {
            cal.set(Calendar.HOUR_OF_DAY, settings.hourOfDay);
            cal.set(Calendar.MINUTE, settings.minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (days[cal.get(Calendar.DAY_OF_WEEK) - 1] && cal.getTimeInMillis() > nowMillis) {
                return cal.getTimeInMillis();
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }

    private static void setReceiverState(Context context, int state) {
        ComponentName receiver = new ComponentName(context, ReminderBroadcastReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }

    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, ReminderBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void showNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // Opens the app as its launcher icon does, so a running task comes to the front.
        Intent openApp = Intent.makeMainActivity(new ComponentName(context, MainActivity.class));
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_IMMUTABLE);

        builder.setSmallIcon(R.drawable.button_menu_clock_reminder)
                .setContentTitle(context.getString(R.string.bedtime_reminder))
                .setContentText(context.getString(R.string.reminder_notification_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
