/*
 * Dialog preference that shows a seek bar for choosing the notification stream volume and saves
 * the chosen level as an int. When nothing is stored yet, it starts from the device's current
 * notification volume and saves that level at once.
 */
package com.evtelix.saythetime;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SliderPreference extends DialogPreference {
	
	Context mContext;
	SeekBar mSeekbar;
	/**
	 * This level is shown in the seek bar and was last persisted; it is set in onSetInitialValue
	 * before any dialog is built.
	 */
	int mCurrentValue;
	
	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		setDialogLayoutResource(R.layout.slider_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}
	
	@Override 
	protected View onCreateDialogView()  
	{	
		View dv = super.onCreateDialogView();
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
		mSeekbar = dv.findViewById(R.id.seekBar1);
		// The range runs from 0 to the notification stream maximum, so the stored value is a raw
		// stream volume index, not a percentage.
		mSeekbar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		mSeekbar.setProgress(mCurrentValue);
		
		return dv;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {
			// Cancelling leaves both the field and the stored value unchanged.
			mCurrentValue = mSeekbar.getProgress();
			persistInt(mCurrentValue);
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int cur_volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		
		if (restorePersistedValue) {
			// A missing stored value falls back to the current notification volume.
			mCurrentValue = getPersistedInt(cur_volume);
		} else {
			mCurrentValue = cur_volume;
			persistInt(mCurrentValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is read as a string, but onSetInitialValue ignores it and uses the live
		// volume instead.
		return a.getString(index);
	}
}
