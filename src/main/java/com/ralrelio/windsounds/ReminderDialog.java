/*
 * Shows a reminder dialog where the user switches a reminder on or off, toggles seven weekday
 * views and picks a time, then writes those choices to the "WSpreferences" shared preferences.
 * onCreate reads stored settings through restoreReminderSettings and passes them to updateView,
 * which inflates the layout, binds views and applies the holder. The time lives in the hourOfDay
 * and minute fields, while each weekday choice lives only in its view's selected flag. Pressing
 * the select view saves the settings, enables or disables ReminderBroadcastReceiver and dismisses
 * the dialog. The context given to the constructor is cast to Activity and BaseActivity, so it
 * must be one.
 */
package com.ralrelio.windsounds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import com.ralrelio.windsounds.util.Utilities;
import com.soldanor.myutilities.CustomSnackBar;

import java.util.Calendar;

/**
 * Weekday choices are kept only as each day view's selected state, so buildHolderFromViews and
 * saveSettings read them back from the views rather than from fields.
 */
public class ReminderDialog extends Dialog {

    TextView   mondayView;
    TextView   tuesdayView;
    TextView   wednesdayView;
    TextView   thursdayView;
    TextView   fridayView;
    TextView   saturdayView;
    TextView   sundayView;
    TextView   timeView;
    SwitchCompat switchView;
	LinearLayout setTimeLayout;
	AppCompatImageView bedRemindSetTimeView;
	AppCompatImageView selectView;

	/**
	 * The constructor's context, used for preferences, assets, strings and the Activity and
	 * BaseActivity casts.
	 */
	private Context context = null;

	// Reminder settings
    int hourOfDay = 0;
    /**
     * hourOfDay and minute hold the chosen time; applyHolder and the time picker callback set
     * them, and formatTime, saveSettings and buildHolderFromViews read them.
     */
    int minute = 0;

	/**
	 * Enables the weekday and time views only while the switch is checked; applyHolder and the
	 * switch listener both call it, so the enabled state follows each toggle.
	 */
	private void updateDayViewsEnabled() {
		boolean checked = this.switchView.isChecked();
		this.mondayView.setEnabled(checked);
		this.tuesdayView.setEnabled(checked);
		this.wednesdayView.setEnabled(checked);
		this.thursdayView.setEnabled(checked);
		this.fridayView.setEnabled(checked);
		this.saturdayView.setEnabled(checked);
		this.sundayView.setEnabled(checked);
		this.setTimeLayout.setEnabled(checked);
		this.bedRemindSetTimeView.setEnabled(checked);
		this.timeView.setEnabled(checked);

		// The select view stays enabled even when the switch is off, because pressing it is how an
		// off state gets saved and the receiver disabled.
		this.selectView.setEnabled(true);
	}

	/**
	 * Pads both parts to two digits, so hour 7 and minute 5 show as 07:05.
	 */
	private String formatTime()
	{
		return String.format("%02d:%02d",this.hourOfDay, this.minute);
	}

	/**
	 * Looks up every view in the freshly inflated layout and attaches listeners, so it must run
	 * after setContentView. clickListener is a field initialised at construction, so it is already
	 * set when this runs.
	 */
	private void bindViews(@NonNull ReminderSettingsHolder reminderSettings) {
        this.switchView = this.findViewById(R.id.reminder_switch);
		this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateDayViewsEnabled();
			}
		});
        this.mondayView = this.findViewById(R.id.reminder_day_1);
		this.mondayView.setOnClickListener(clickListener);
        this.tuesdayView = this.findViewById(R.id.reminder_day_2);
		this.tuesdayView.setOnClickListener(clickListener);
        this.wednesdayView = this.findViewById(R.id.reminder_day_3);
		this.wednesdayView.setOnClickListener(clickListener);
        this.thursdayView = this.findViewById(R.id.reminder_day_4);
		this.thursdayView.setOnClickListener(clickListener);
        this.fridayView = this.findViewById(R.id.reminder_day_5);
		this.fridayView.setOnClickListener(clickListener);
        this.saturdayView = this.findViewById(R.id.reminder_day_6);
		this.saturdayView.setOnClickListener(clickListener);
        this.sundayView = this.findViewById(R.id.reminder_day_7);
		this.sundayView.setOnClickListener(clickListener);

		this.setTimeLayout = this.findViewById(R.id.reminder_set_time_layout);
		this.setTimeLayout.setOnClickListener(clickListener);

		this.bedRemindSetTimeView = this.findViewById(R.id.bed_remind_set_time_view);
		this.bedRemindSetTimeView.setOnClickListener(clickListener);

		this.selectView = this.findViewById(R.id.reminder_select);
		this.selectView.setOnClickListener(clickListener);

        this.timeView = this.findViewById(R.id.reminder_time);
		this.timeView.setOnClickListener(clickListener);

		// The typeface is loaded on each bind because updateView can re-inflate the layout, and
		// the new views start with the default font.
		final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Lato-Black.ttf");

		((TextView) this.findViewById(R.id.reminder_time)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_title)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_time_title)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_repeat)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_day_1)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_day_2)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_day_3)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_day_4)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_day_5)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_day_6)).setTypeface(typeface);
		((TextView) this.findViewById(R.id.reminder_day_7)).setTypeface(typeface);

		// Settings are applied last so that every view the holder touches has already been found.
		applyHolder(reminderSettings);
	}

	/**
	 * Update UI with provided reminder settings
	 *
	 * @param reminderSettings Required. Holds reminder settings.
	 */
    private void applyHolder(@NonNull ReminderSettingsHolder reminderSettings) {
        // setChecked fires the switch listener only when the state changes, so the call to
        // updateDayViewsEnabled at the end still covers an unchanged state.
        this.switchView.setChecked(reminderSettings.switchOnOff);
		this.mondayView.setSelected(reminderSettings.Mo);
		this.tuesdayView.setSelected(reminderSettings.Tu);
		this.wednesdayView.setSelected(reminderSettings.We);
		this.thursdayView.setSelected(reminderSettings.Th);
		this.fridayView.setSelected(reminderSettings.Fr);
		this.saturdayView.setSelected(reminderSettings.Sa);
		this.sundayView.setSelected(reminderSettings.Su);
        this.hourOfDay = reminderSettings.hourOfDay;
        this.minute = reminderSettings.minute;

		// The select view is always shown as selected, whatever the holder holds.
		this.selectView.setSelected(true);
        this.timeView.setText(formatTime());
		updateDayViewsEnabled();
    }

    /**
     * Writes the switch, weekday, time and one-shot values to the shared preferences and returns
     * the result of commit. oneShotInMillis stays 0 whenever at least one weekday is selected, so
     * 0 is what gets stored in that case.
     */
    private boolean saveSettings() {
    	long oneShotInMillis=0;
		long currentTime = 0;

		SharedPreferences pref = context.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE); // 0 - for private mode
    	SharedPreferences.Editor editor = pref.edit();

    	// if one shot use soon time
		if (!mondayView.isSelected() &&
    		!tuesdayView.isSelected() &&
    		!wednesdayView.isSelected() &&
    		!thursdayView.isSelected() &&
    		!fridayView.isSelected() &&
    		!saturdayView.isSelected() &&
    		!sundayView.isSelected()) {

			// With no weekday selected, the one-shot time is today's date with the chosen hour and
			// minute and zero seconds, moved one day ahead if it is not after now.
			Calendar cal = Calendar.getInstance();
			currentTime = System.currentTimeMillis();
			cal.setTimeInMillis(currentTime);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0); // Clear modulo to seconds
			cal.set(Calendar.HOUR_OF_DAY, this.hourOfDay);
			cal.set(Calendar.MINUTE, this.minute);
			oneShotInMillis = cal.getTimeInMillis();
			// Example: at 22:30 with 07:15 chosen, today's 07:15 has passed, so 86400000 ms is
			// added and the one shot falls at 07:15 tomorrow; at 06:00 it stays today. An exactly
			// equal time also moves to tomorrow because of >=.
			if (currentTime >= oneShotInMillis) {
				oneShotInMillis += ReminderSettingsHolder.ONE_DAY_IN_MILLIS;
			}
		}

		editor.putBoolean("switchOnOff", this.switchView.isChecked());
    	editor.putBoolean("Mo", mondayView.isSelected());
    	editor.putBoolean("Tu", tuesdayView.isSelected());
    	editor.putBoolean("We", wednesdayView.isSelected());
    	editor.putBoolean("Th", thursdayView.isSelected());
    	editor.putBoolean("Fr", fridayView.isSelected());
    	editor.putBoolean("Sa", saturdayView.isSelected());
    	editor.putBoolean("Su", sundayView.isSelected());
    	editor.putInt("hourOfDay", this.hourOfDay); 
    	editor.putInt("minute", this.minute);
		editor.putLong("oneShot", oneShotInMillis);
    	return editor.commit();
    }
    
	/**
	 * Dispatches clicks by view id: weekday views flip their selected state, the three time views
	 * open the time picker, and the select view saves and closes.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
         	switch(view.getId()) {
         	case R.id.reminder_day_1:
         		mondayView.setSelected(!mondayView.isSelected());
             	break;
         	case R.id.reminder_day_2:
         		tuesdayView.setSelected(!tuesdayView.isSelected());
             	break;
         	case R.id.reminder_day_3:
         		wednesdayView.setSelected(!wednesdayView.isSelected());
             	break;
         	case R.id.reminder_day_4:
         		thursdayView.setSelected(!thursdayView.isSelected());
             	break;
         	case R.id.reminder_day_5:
         		fridayView.setSelected(!fridayView.isSelected());
             	break;
         	case R.id.reminder_day_6:
         		saturdayView.setSelected(!saturdayView.isSelected());
             	break;
         	case R.id.reminder_day_7:
         		sundayView.setSelected(!sundayView.isSelected());
             	break;
			case R.id.reminder_select:
				// When switched on, settings are saved and the alarm set only if both the exact
				// alarm and the notification checks pass; otherwise nothing is saved and an error
				// is shown.
				if(switchView.isChecked()) {
					if(ReminderBroadcastReceiver.checkExactAlarmPermission(context)
							&& Utilities.isPostNotificationAllowed(context)) {

						// saveSettings runs before the receiver calls, so the preferences already
						// hold the new values when those calls are made.
						saveSettings();
						ReminderBroadcastReceiver.enableReceiver(context);
						ReminderBroadcastReceiver.setNextAlarm(context);
						((BaseActivity) context).toastBottom(context.getString(R.string.set_successfully), CustomSnackBar.TYPE_SUCCESS);
					} else {
						((BaseActivity) context).toastBottom(R.string.permissionNotGrantedForOperation, CustomSnackBar.TYPE_ERROR);
					}
				} else {
					// Switching off still saves, so the stored switchOnOff becomes false along
					// with the other values before the receiver is disabled.
					saveSettings();
					ReminderBroadcastReceiver.disableReceiver(context);
					((BaseActivity) context).toastBottom(context.getString(R.string.off), CustomSnackBar.TYPE_INFO);
				}
				// The dialog closes in every branch of this case, including when the permission
				// checks fail.
				ReminderDialog.this.dismiss();
             	break;
			case R.id.reminder_set_time_layout:
				showTimePicker();
				break;
			case R.id.reminder_time:
				showTimePicker();
				break;
			case R.id.bed_remind_set_time_view:
				showTimePicker();
				break;
         	default:
         		break;
         	}
         }
    };
    
	/**
	 * Opens a picker seeded with the current time. On confirmation the callback updates hourOfDay,
	 * minute and the shown text, and nothing is saved until the select view is pressed.
	 */
	private void showTimePicker() {
		MyTimePickerDialog.OnTimeSetListener myCallBack = new MyTimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(int hours, int minutes) {
				ReminderDialog.this.hourOfDay = hours;
                ReminderDialog.this.minute = minutes;
                ReminderDialog.this.timeView.setText(formatTime());
			}
		};

		MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(this.context, myCallBack, this.hourOfDay, this.minute, null);

		timePickerDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		}); 

		timePickerDialog.setTitle(this.context.getString(R.string.reminder_time));
		// This cast requires the dialog's context to be an Activity.
		timePickerDialog.setOwnerActivity((Activity)this.context);
		timePickerDialog.show();		
		// The button is looked up after show(), once the picker's content exists, and relabelled
		// with the OK string.
		Button btn = timePickerDialog.findViewById(R.id.promptDlgButtonSet);
		btn.setText(this.context.getString(R.string.buttonOK));
	}

	/**
	 * Captures the current on-screen state in a new holder. oneShotInMillis keeps the default 0
	 * because no view holds it.
	 */
	private ReminderSettingsHolder buildHolderFromViews() {

    	ReminderSettingsHolder reminderSettingsHolder = new ReminderSettingsHolder();
    	reminderSettingsHolder.switchOnOff = this.switchView.isChecked();
    	reminderSettingsHolder.Mo = mondayView.isSelected();
    	reminderSettingsHolder.Tu = tuesdayView.isSelected();
    	reminderSettingsHolder.We = wednesdayView.isSelected();
    	reminderSettingsHolder.Th = thursdayView.isSelected();
    	reminderSettingsHolder.Fr = fridayView.isSelected();
    	reminderSettingsHolder.Sa = saturdayView.isSelected();
    	reminderSettingsHolder.Su = sundayView.isSelected();
    	reminderSettingsHolder.hourOfDay = this.hourOfDay;
    	reminderSettingsHolder.minute = this.minute;
    	return reminderSettingsHolder;
    }

    /**
     * Applies the quitDialogTheme style. No views exist until onCreate calls updateView.
     */
    public ReminderDialog(Context context) {
    	super(context, R.style.quitDialogTheme);
    	this.context = context;
    }

	/**
	 * Reads reminder settings from the shared preferences, using a fresh holder's fields as
	 * fallbacks, so a missing key yields the constructor default, such as Mo true, Fr false and
	 * time 00:00.
	 */
	public static ReminderSettingsHolder restoreReminderSettings(Context context) {
		SharedPreferences pref = context.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE); // 0 - for private mode;

		ReminderSettingsHolder reminderSettings = new ReminderSettingsHolder();
		reminderSettings.switchOnOff = pref.getBoolean("switchOnOff", reminderSettings.switchOnOff);
		reminderSettings.Mo = pref.getBoolean("Mo", reminderSettings.Mo);
		reminderSettings.Tu = pref.getBoolean("Tu", reminderSettings.Tu);
		reminderSettings.We = pref.getBoolean("We", reminderSettings.We);
		reminderSettings.Th = pref.getBoolean("Th", reminderSettings.Th);
		reminderSettings.Fr = pref.getBoolean("Fr", reminderSettings.Fr);
		reminderSettings.Sa = pref.getBoolean("Sa", reminderSettings.Sa);
		reminderSettings.Su = pref.getBoolean("Su", reminderSettings.Su);
		reminderSettings.hourOfDay = pref.getInt("hourOfDay", reminderSettings.hourOfDay);
		reminderSettings.minute = pref.getInt("minute", reminderSettings.minute);
		reminderSettings.oneShotInMillis = pref.getLong("oneShot", reminderSettings.oneShotInMillis);

		return reminderSettings;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read settings from preferences
		ReminderSettingsHolder reminderSettingsHolder = restoreReminderSettings(this.context);
		// A copy of the restored holder is passed on, so updateView works on its own instance.
		this.updateView(new ReminderSettingsHolder(reminderSettingsHolder));
	}

	/**
	 * Update view with provided reminder settings.
	 *
	 * @param reminderSettings when null, built from the current views.
	 */
	public void updateView(@Nullable ReminderSettingsHolder reminderSettings) {
		// A null holder is built from the current views before setContentView replaces them, which
		// keeps on-screen edits across a re-inflation.
		if (null == reminderSettings) {
			reminderSettings = this.buildHolderFromViews();
		}
		// Inflates a new layout on every call, dropping the previous views and their listeners, so
		// bindViews must follow.
		setContentView(((Activity)this.context).getLayoutInflater().inflate(R.layout.reminder_dlg, null));
		this.bindViews(reminderSettings);
	}
}
