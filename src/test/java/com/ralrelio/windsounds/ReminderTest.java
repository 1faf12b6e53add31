/*
 * Robolectric tests of the bedtime reminder: saving settings through ReminderDialog and its time
 * picker, the exact RTC_WAKEUP alarm put into AlarmManager, enabling and disabling
 * ReminderBroadcastReceiver, the notification posted when the alarm fires, setting the alarm again
 * after boot, and ReminderBroadcastReceiver.nextAlarmTime checked against fixed June 2025 times.
 * allow sets the exact-alarm and notification permission answers, saveReminder drives the dialog
 * as a user would, and onlyAlarm asserts there is exactly one alarm. Each test gets a fresh
 * activity and AlarmManager from the @Before method; the permission test calls it again for its
 * second case.
 */
package com.ralrelio.windsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /** Day views Mo..Su. */
    private static final int[] DAY_IDS = {R.id.reminder_day_1, R.id.reminder_day_2, R.id.reminder_day_3,
            R.id.reminder_day_4, R.id.reminder_day_5, R.id.reminder_day_6, R.id.reminder_day_7};

    private MainActivity activity;
    private AlarmManager alarmManager;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Exact-alarm permission is a static shadow setting, while the notification permission is
     * granted or denied on the application shadow.
     */
    private void allow(boolean exactAlarms, boolean notifications) {
        ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarms);
        if (notifications) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /** Opens the dialog, picks the time with the picker, selects exactly the given day views and saves. */
    private void saveReminder(boolean on, int hour, int minute, int... dayIds) {
        // Built directly on the activity rather than opened from the menu.
        ReminderDialog dialog = new ReminderDialog(activity);
        dialog.show();
        SwitchCompat switchView = dialog.findViewById(R.id.reminder_switch);
        // The switch is on while the time and days are picked; the wanted on or off state is set
        // only just before saving.
        switchView.setChecked(true);

        dialog.findViewById(R.id.reminder_time).performClick();
        MyTimePickerDialog picker = (MyTimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker timePicker = picker.findViewById(R.id.time_picker);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        picker.findViewById(R.id.promptDlgButtonSet).performClick();
        assertFalse(picker.isShowing());
        // The time label shows two-digit hours and minutes, for example 7 and 5 give 07:05.
        assertEquals(String.format("%02d:%02d", hour, minute),
                ((TextView) dialog.findViewById(R.id.reminder_time)).getText().toString());

        // A day view is clicked only when its selected state differs from the wanted one, so days
        // left selected by an earlier save end up exactly matching dayIds; passing no day ids
        // clears every day, which the one-shot test relies on.
        for (int id : DAY_IDS) {
            View day = dialog.findViewById(id);
            boolean wanted = false;
            for (int dayId : dayIds) {
                wanted |= dayId == id;
            }
            if (day.isSelected() != wanted) {
                day.performClick();
            }
        }
        switchView.setChecked(on);
        dialog.findViewById(R.id.reminder_select).performClick();
        // Runs the work queued by the save before checking that the dialog closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Fails unless exactly one alarm is scheduled and it is RTC_WAKEUP, so saving or firing must
     * replace the earlier alarm rather than add one.
     */
    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        return alarms.get(0);
    }

    /**
     * Looks for the toast's text anywhere in the activity's decor view.
     */
    private boolean toastShown(int stringId) {
        return hasText(activity.getWindow().getDecorView(), activity.getString(stringId));
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The receiver's enabled setting in the package manager; saving on should enable it and saving
     * off should disable it.
     */
    private int receiverState() {
        return activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(activity, ReminderBroadcastReceiver.class));
    }

    @Test
    public void weekdayReminderIsScheduledFiresAndSwitchingOffCancelsIt() {
        allow(true, true);
        // The only chosen weekday is the day after tomorrow, so the alarm is two days ahead at 22:30.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 2);
        due.set(Calendar.HOUR_OF_DAY, 22);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7, and adding 5 then taking mod 7 maps Monday 2 to
        // 0 and Sunday 1 to 6, matching the Mo..Su order of DAY_IDS; for example Thursday 5 gives
        // 10 % 7 = 3, reminder_day_4.
        int dayId = DAY_IDS[(due.get(Calendar.DAY_OF_WEEK) + 5) % 7];

        saveReminder(true, 22, 30, dayId);
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(due.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        assertTrue(toastShown(R.string.set_successfully));

        // Fires the alarm by handing the intent saved in its PendingIntent to a new receiver.
        new ReminderBroadcastReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals(activity.getString(R.string.bedtime_reminder), shadowOf(notification).getContentTitle().toString());
        assertEquals(activity.getString(R.string.reminder_notification_text), shadowOf(notification).getContentText().toString());
        // The notification's channel must have been created.
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The next alarm is set again, replacing the fired one.
        assertEquals(due.getTimeInMillis(), onlyAlarm().getTriggerAtMs());

        // Same day and time, now with the switch off.
        saveReminder(false, 22, 30, dayId);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertTrue(toastShown(R.string.off));
        // The chosen day and time stay saved while off.
        ReminderSettingsHolder saved = ReminderDialog.restoreReminderSettings(activity);
        assertFalse(saved.switchOnOff);
        assertEquals(22, saved.hourOfDay);
        assertEquals(30, saved.minute);
    }

    @Test
    public void bootSetsTheStoredReminderAgainWithoutANotification() {
        allow(true, true);
        saveReminder(true, 22, 30, R.id.reminder_day_3);
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        // A reboot drops the alarm.
        alarmManager.cancel(alarm.operation);

        // BOOT_COMPLETED reaches the enabled receiver, which must set the same trigger time again
        // without posting a notification.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(alarm.getTriggerAtMs(), onlyAlarm().getTriggerAtMs());
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void oneShotReminderIsScheduledAtTheChosenTime() {
        allow(true, true);
        Calendar due = Calendar.getInstance();
        long now = due.getTimeInMillis();
        // Two hours ahead, wrapping at 24, for example 23:15 gives 1:15.
        int hour = (due.get(Calendar.HOUR_OF_DAY) + 2) % 24;
        int minute = due.get(Calendar.MINUTE);
        due.set(Calendar.HOUR_OF_DAY, hour);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        long expected = due.getTimeInMillis();
        // Two hours on can be past midnight, so tomorrow.
        if (expected <= now) {
            // The same clock time on the next day.
            expected += ReminderSettingsHolder.ONE_DAY_IN_MILLIS;
        }

        saveReminder(true, hour, minute);
        assertEquals(expected, onlyAlarm().getTriggerAtMs());
        // The one-shot time is stored as an absolute moment in milliseconds.
        assertEquals(expected, ReminderDialog.restoreReminderSettings(activity).oneShotInMillis);
    }

    @Test
    public void withoutEitherPermissionNothingIsSaved() {
        // Two rounds: exact alarms denied with notifications allowed, then exact alarms allowed
        // with notifications denied.
        for (boolean exactAlarms : new boolean[] {false, true}) {
            // A fresh activity for each round, so the first round's toast cannot satisfy the
            // second round's check.
            startActivity();
            allow(exactAlarms, !exactAlarms);

            saveReminder(true, 21, 0, R.id.reminder_day_1);
            assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
            // No switchOnOff key in WSpreferences means nothing was saved.
            assertFalse(activity.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE).contains("switchOnOff"));
            assertTrue(toastShown(R.string.permissionNotGrantedForOperation));
        }
    }

    /** A fixed moment in June 2025, local time; the 11th is a Wednesday. */
    private static long june(int day, int hour, int minute) {
        // Built in the default time zone with seconds at zero; Calendar months are zero-based,
        // hence the JUNE constant.
        return new GregorianCalendar(2025, Calendar.JUNE, day, hour, minute).getTimeInMillis();
    }

    private static ReminderSettingsHolder reminder(int hour, int minute, String... days) {
        // A switched-on holder with only the named days (from Mo to Su) set; oneShotInMillis keeps
        // its default.
        ReminderSettingsHolder holder = new ReminderSettingsHolder();
        List<String> chosen = Arrays.asList(days);
        holder.switchOnOff = true;
        holder.Mo = chosen.contains("Mo");
        holder.Tu = chosen.contains("Tu");
        holder.We = chosen.contains("We");
        holder.Th = chosen.contains("Th");
        holder.Fr = chosen.contains("Fr");
        holder.Sa = chosen.contains("Sa");
        holder.Su = chosen.contains("Su");
        holder.hourOfDay = hour;
        holder.minute = minute;
        return holder;
    }

    @Test
    public void nextWeekdayMoment() {
        // Wednesday 11 June at 21:00.
        long wednesday2100 = june(11, 21, 0);
        // Later today counts; earlier today or exactly now moves a week on.
        assertEquals(june(11, 22, 30), ReminderBroadcastReceiver.nextAlarmTime(reminder(22, 30, "We"), wednesday2100));
        assertEquals(june(18, 20, 0), ReminderBroadcastReceiver.nextAlarmTime(reminder(20, 0, "We"), wednesday2100));
        assertEquals(june(18, 21, 0), ReminderBroadcastReceiver.nextAlarmTime(reminder(21, 0, "We"), wednesday2100));
        // The nearest chosen day wins, across the week's end (Saturday to Sunday to Monday).
        assertEquals(june(12, 7, 0), ReminderBroadcastReceiver.nextAlarmTime(reminder(7, 0, "Mo", "Th"), wednesday2100));
        assertEquals(june(16, 7, 0), ReminderBroadcastReceiver.nextAlarmTime(reminder(7, 0, "Mo"), wednesday2100));
        // From Saturday the 14th at 23:00, a Sunday reminder falls on the next day, the 15th.
        assertEquals(june(15, 7, 0), ReminderBroadcastReceiver.nextAlarmTime(reminder(7, 0, "Su"), june(14, 23, 0)));

        ReminderSettingsHolder off = reminder(22, 30, "We");
        off.switchOnOff = false;
        // A switched-off reminder yields 0, meaning no alarm.
        assertEquals(0, ReminderBroadcastReceiver.nextAlarmTime(off, wednesday2100));
    }

    @Test
    public void oneShotMomentIsUsedOnlyWhileAhead() {
        long now = june(11, 21, 0);
        // No weekday chosen, so only the one-shot time can apply.
        ReminderSettingsHolder oneShot = reminder(22, 30);
        oneShot.oneShotInMillis = june(11, 22, 30);
        assertEquals(june(11, 22, 30), ReminderBroadcastReceiver.nextAlarmTime(oneShot, now));
        // Once fired (its time reached or past) it is not set again.
        assertEquals(0, ReminderBroadcastReceiver.nextAlarmTime(oneShot, june(11, 22, 30)));
        assertEquals(0, ReminderBroadcastReceiver.nextAlarmTime(oneShot, june(12, 8, 0)));
        oneShot.switchOnOff = false;
        assertEquals(0, ReminderBroadcastReceiver.nextAlarmTime(oneShot, now));
    }
}
