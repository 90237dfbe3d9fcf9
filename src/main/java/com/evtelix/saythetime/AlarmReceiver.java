/*
 * Decides, on each alarm broadcast, whether to announce the time, and schedules that alarm.
 * onReceive reads the quiet hours from the default preferences and returns early inside them.
 * Otherwise it starts TimeAnnouncementService under a wake lock. setAlarm, called from the
 * settings screen, sets or cancels the repeating broadcast that reaches onReceive. Times are
 * compared as minutes since midnight through toMinutes.
 */
package com.evtelix.saythetime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Say nothing in quiet hours, from the start time up to the end time, past midnight when
		// the start is later than the end
		if (pref.getBoolean(PrefHelper.KEY_PREF_SNOOZE, false)) {
			Calendar calNow = Calendar.getInstance();
			calNow.setTimeInMillis(System.currentTimeMillis());
			// Minutes since midnight in the default time zone, so 13:30 gives 810, on the same
			// scale as toMinutes.
			int now = calNow.get(Calendar.HOUR_OF_DAY) * 60 + calNow.get(Calendar.MINUTE);
			int start = toMinutes(pref.getString(PrefHelper.KEY_PREF_SNOOZESTART, "22:0"));
			int end = toMinutes(pref.getString(PrefHelper.KEY_PREF_SNOOZEEND, "7:0"));
			// With the stored defaults, start 1320 exceeds end 420, so 3:00 (180) falls in the
			// overnight branch and is held back. An equal start and end make the same-day range
			// empty, so nothing is held back.
			if (start <= end ? (now >= start && now < end) : (now >= start || now < end))
				return;
		}
		// The wake lock taken here is released once the service has handled the intent, as
		// AlarmReceiverTest checks. The early return above takes no lock.
		startWakefulService(context, new Intent(context, TimeAnnouncementService.class));
	}

	// "H:M", as TimePickerPreference stores it, in minutes since midnight
	static int toMinutes(String time) {
		// Hour and minute need not be zero-padded: "7:0" gives 420 and "23:5" gives 1385.
		int idx = time.indexOf(':');
		return Integer.parseInt(time.substring(0, idx)) * 60 + Integer.parseInt(time.substring(idx+1));
	}

	/**
	 * Sets the repeating alarm every pref_interval minutes, first at the next whole multiple of the
	 * interval in the hour, while pref_saythetime is on; cancels it otherwise.
	 */
	static void setAlarm(Context context, SharedPreferences pref) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent are used on every call, so this matches the alarm set
		// before: setRepeating replaces it and cancel removes it.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);

		if (pref.getBoolean(PrefHelper.KEY_PREF_SAYTHETIME, false)) {
			int interval = Integer.parseInt(pref.getString(PrefHelper.KEY_PREF_INTERVAL, PrefHelper.PREF_INTERVAL_DEFAULT));
			Calendar calFirst = Calendar.getInstance();
			calFirst.setTimeInMillis(System.currentTimeMillis());
			// Minute 60 rolls over to the next hour
			calFirst.set(Calendar.MINUTE, (calFirst.get(Calendar.MINUTE) / interval + 1) * interval);
			calFirst.set(Calendar.SECOND, 0);
			calFirst.set(Calendar.MILLISECOND, 0);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calFirst.getTimeInMillis(), interval * 60 * 1000L, alarmIntent);
		} else
			alarmManager.cancel(alarmIntent);
	}
}
