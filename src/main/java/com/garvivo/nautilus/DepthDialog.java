/*
 * A preference dialog that edits one integer stored under the preference's key, defaulting to 50,
 * through a seek bar and a text field kept in step. The stored value fills the text and the text
 * sets the bar, and from then on each side updates the other through the listeners registered
 * here. Only a positive close writes a value back, and it is the bar's progress, not the text,
 * that is saved.
 */
package com.garvivo.nautilus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

public class DepthDialog extends DialogPreference implements SeekBar.OnSeekBarChangeListener,
		TextWatcher, View.OnClickListener {

	private SeekBar mSB;
	private EditText mET;

	public DepthDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DepthDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		mET = view.findViewById(R.id.valueText);
		mSB = view.findViewById(R.id.seekBar1);
		Button bt = view.findViewById(R.id.defaultButton);
		bt.setOnClickListener(this);

		SharedPreferences pref = getSharedPreferences();

		mET.setEms(4);
		mET.setText(String.valueOf(pref.getInt(getKey(), 50)));
		
		mSB.setMax(100);
		// Parsed from the text just set rather than read again from preferences, so the bar and
		// the field start from the same number.
		mSB.setProgress(Integer.parseInt(mET.getText().toString()));
		mSB.setOnSeekBarChangeListener(this);

		// Registered after the initial setText, so filling the field does not trigger
		// afterTextChanged.
		mET.addTextChangedListener(this);

		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			SharedPreferences.Editor edit = getEditor();
			// Out-of-range or unparsable text never reaches the bar, so the saved value stays
			// within 0 to 100 even when the field shows something else.
			int value = mSB.getProgress();
			edit.putInt(getKey(), value);
			edit.commit();
		}
		super.onDialogClosed(positiveResult);
	}

	// Event handling methods
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only a move of the seek bar itself is echoed; typed text keeps its cursor.
		if(fromUser)
			mET.setText(String.valueOf(progress));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}

	public void afterTextChanged(Editable s) {
		int newValue;
		try {
			// Text such as "150" moves the bar to 100 and "-3" moves it to 0, but the field keeps
			// what was typed; empty or non-numeric text leaves the bar where it is.
			newValue = Integer.parseInt(mET.getText().toString());

			if(newValue < 0)
				newValue = 0;
			else if(newValue > 100)
				newValue = 100;
		} catch(Exception e) {
			return;
		}
		mSB.setProgress(newValue);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public void onClick(View v) {
		// Setting the text already moves the bar through afterTextChanged, and the next line sets
		// it directly as well.
		mET.setText("50");
		mSB.setProgress(50);
	}
}
