/*
 * Dialog preference that lets the user pick a time of day and stores it as an "hour:minute"
 * string. The stored text is parsed back into the picker each time the dialog opens.
 */
package com.evtelix.saythetime;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePickerPreference extends DialogPreference {
	
	Context mContext;
	TimePicker mTimePicker;
	/**
	 * Must contain a colon with an integer on each side, since onCreateDialogView splits on the
	 * first colon and parses both parts.
	 */
	String mCurrentValue;
	final static String DEFAULT_VALUE="12:00";
	
	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		setDialogLayoutResource(R.layout.timepicker_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	@Override 
	protected View onCreateDialogView()  
	{	
		View dv = super.onCreateDialogView();
		
		mTimePicker = dv.findViewById(R.id.timePicker1);
		// The picker follows the device's 12- or 24-hour setting, but the stored hour is always 0
		// to 23 either way.
		mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
		// The text is split at the first colon: "7:30" gives hour 7 and minute 30.
		int idx = mCurrentValue.indexOf(':');
		mTimePicker.setCurrentHour(Integer.parseInt(mCurrentValue.substring(0, idx)));
		mTimePicker.setCurrentMinute(Integer.parseInt(mCurrentValue.substring(idx+1)));
		
		return dv;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {
			// Numbers are joined without padding, so 7:05 is stored as "7:5"; parsing it back
			// still gives 7 and 5.
			mCurrentValue = mTimePicker.getCurrentHour() + ":" + mTimePicker.getCurrentMinute();
			persistString(mCurrentValue);
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

		if (restorePersistedValue) {
			// Falls back to "12:00" when nothing has been saved.
			mCurrentValue = getPersistedString(DEFAULT_VALUE);
		} else {
			// The default is the string that onGetDefaultValue read from the preference's
			// attributes; it is saved at once so later reads find it.
			mCurrentValue = (String) defaultValue;
			persistString(mCurrentValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
}
