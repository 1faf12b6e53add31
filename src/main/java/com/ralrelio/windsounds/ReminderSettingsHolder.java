/*
 * Carries the reminder switch, seven weekday flags, the time of day and a one-shot timestamp
 * between the preferences and the dialog views. The default constructor gives starting values, and
 * the copy constructor copies every field.
 */
package com.ralrelio.windsounds;

/**
 * Reminder settings holder object
 */
public class ReminderSettingsHolder {
    /**
     * 24 × 60 × 60 × 1000 = 86400000 milliseconds, added to a one-shot time that is not after now.
     */
    public static final int ONE_DAY_IN_MILLIS = 86400000;
    public boolean switchOnOff;
    public boolean Mo;
    public boolean Tu;
    public boolean We;
    public boolean Th;
    public boolean Fr;
    public boolean Sa;
    public boolean Su;
    public int hourOfDay;
    public int minute;
    public long oneShotInMillis;

    /**
     * Object constructor.
      */
    ReminderSettingsHolder() {
        // Defaults are reminder off, Monday to Thursday and Sunday selected, Friday and Saturday
        // not, time 00:00 and no one-shot time.
        this.switchOnOff = false;
        this.Mo = true;
        this.Tu = true;
        this.We = true;
        this.Th = true;
        this.Fr = false;
        this.Sa = false;
        this.Su = true;
        this.hourOfDay = 0;
        this.minute = 0;
        this.oneShotInMillis = 0;
    }

    ReminderSettingsHolder(ReminderSettingsHolder copyFrom) {
        this.switchOnOff = copyFrom.switchOnOff;
        this.Mo = copyFrom.Mo;
        this.Tu = copyFrom.Tu;
        this.We = copyFrom.We;
        this.Th = copyFrom.Th;
        this.Fr = copyFrom.Fr;
        this.Sa = copyFrom.Sa;
        this.Su = copyFrom.Su;
        this.hourOfDay = copyFrom.hourOfDay;
        this.minute = copyFrom.minute;
        this.oneShotInMillis = copyFrom.oneShotInMillis;
    }
}
