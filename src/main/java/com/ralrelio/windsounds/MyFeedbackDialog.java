/*
 * A dialog that collects free-text feedback and sends it through MainActivity.sendErrorReport.
 * Building it shows it at once and hides the activity's ad banner, and the overridden dismiss
 * brings the banner back. Cancelling, including the outside touch enabled here, also ends in
 * dismiss, so the banner returns either way.
 */
package com.ralrelio.windsounds;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.ralrelio.windsounds.util.Utilities;

public class MyFeedbackDialog extends Dialog
{
	BaseActivity activity;

	public MyFeedbackDialog(@NonNull BaseActivity activity)
	{
		super(activity, R.style.quitDialogTheme);
		this.activity = activity;

		activity.hideAdMobBanner();
		setCanceledOnTouchOutside(true);
		// show runs onCreate, so the layout and listeners are set up during construction.
		show();
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
		activity.restoreAdMobBanner();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(activity.getLayoutInflater().inflate(R.layout.my_feedback_dlg, null));

		EditText et = findViewById(R.id.feedback_dlg_review);
		et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et.setRawInputType(InputType.TYPE_CLASS_TEXT);
		et.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Any text change, including a deletion, enables the send button. Nothing here
				// disables it again when the field becomes empty.
				findViewById(R.id.feedbackDlgButton).setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

		});

		findViewById(R.id.feedbackDlgButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The app is marked as rated before the message is sent, whatever the message
				// holds, even if it is empty.
				Utilities.storeRated(activity);

				EditText editText = findViewById(R.id.feedback_dlg_review);
				String message = String.valueOf(editText.getText());
				MainActivity.sendErrorReport(activity, message);
				dismiss();
			}
		});
	}
}
