package com.ralrelio.windsounds;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A 24-hour time picker with a single Set button, which hands the chosen time to the listener and
 * closes the dialog.
 */
public class MyTimePickerDialog extends Dialog {

    public interface OnTimeSetListener {
        void onTimeSet(int hours, int minutes);
    }

    private final OnTimeSetListener listener;
    private final int hourOfDay;
    private final int minute;

    TimePicker timePicker;

    /**
     * @param title shown as the dialog's title when not null.
     */
    public MyTimePickerDialog(@NonNull Context context, @NonNull OnTimeSetListener listener,
                              int hourOfDay, int minute, @Nullable CharSequence title) {
        super(context, R.style.quitDialogTheme);
        this.listener = listener;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_time_picker_dlg);

        this.timePicker = findViewById(R.id.time_picker);
        this.timePicker.setIs24HourView(true);
        this.timePicker.setHour(this.hourOfDay);
        this.timePicker.setMinute(this.minute);

        Button setButton = findViewById(R.id.promptDlgButtonSet);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTimeSet(timePicker.getHour(), timePicker.getMinute());
                dismiss();
            }
        });
    }
}
