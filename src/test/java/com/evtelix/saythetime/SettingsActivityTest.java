package com.evtelix.saythetime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evtelix.saythetime")
public class SettingsActivityTest {

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	SettingsActivity activity;

	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
	}

	SettingsActivity open() {
		return activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	AlertDialog click(String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		int position = 0;
		while (!screen.getPreference(position).getKey().equals(key))
			position++;
		shadowOf(activity.getListView()).performItemClick(position);
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	void choose(String key, int item) {
		ListView list = click(key).getListView();
		list.performItemClick(null, item, item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void screenShowsEveryPreferenceAndStoresTheDefaults() {
		open();
		String[] keys = { PrefHelper.KEY_PREF_SAYTHETIME, PrefHelper.KEY_PREF_INTERVAL, PrefHelper.KEY_PREF_VOICE,
				PrefHelper.KEY_PREF_TIME_FORMAT, PrefHelper.KEY_PREF_TIME_PREFACE, PrefHelper.KEY_PREF_CHIME,
				PrefHelper.KEY_PREF_VOLUME, PrefHelper.KEY_PREF_PLAYBACK, PrefHelper.KEY_PREF_WIFI,
				PrefHelper.KEY_PREF_WIFINETWORKS, PrefHelper.KEY_PREF_SNOOZE, PrefHelper.KEY_PREF_SNOOZESTART,
				PrefHelper.KEY_PREF_SNOOZEEND };
		for (String key : keys)
			assertNotNull(key, activity.findPreference(key));
		assertFalse(pref.getBoolean(PrefHelper.KEY_PREF_SAYTHETIME, true));
		assertEquals(PrefHelper.PREF_INTERVAL_DEFAULT, pref.getString(PrefHelper.KEY_PREF_INTERVAL, null));
		assertEquals(TimeAnnouncementService.DEFAULT_VOICE, pref.getString(PrefHelper.KEY_PREF_VOICE, null));
		assertEquals("3", pref.getString(PrefHelper.KEY_PREF_TIME_FORMAT, null));
		assertEquals("It is\u2026", pref.getString(PrefHelper.KEY_PREF_TIME_PREFACE, null));
		assertEquals("(none)", pref.getString(PrefHelper.KEY_PREF_CHIME, null));
		assertEquals(5, pref.getInt(PrefHelper.KEY_PREF_VOLUME, -1));
		assertEquals("22:0", pref.getString(PrefHelper.KEY_PREF_SNOOZESTART, null));
		assertEquals("7:0", pref.getString(PrefHelper.KEY_PREF_SNOOZEEND, null));
	}

	@Test
	public void volumeDialogOpensAtStoredValueAndOnlyOkStores() {
		pref.edit().putInt(PrefHelper.KEY_PREF_VOLUME, 3).commit();
		open();
		AlertDialog dialog = click(PrefHelper.KEY_PREF_VOLUME);
		SeekBar seekBar = dialog.findViewById(R.id.seekBar1);
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), seekBar.getMax());
		assertEquals(3, seekBar.getProgress());
		seekBar.setProgress(6);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(6, pref.getInt(PrefHelper.KEY_PREF_VOLUME, -1));

		dialog = click(PrefHelper.KEY_PREF_VOLUME);
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(1);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(6, pref.getInt(PrefHelper.KEY_PREF_VOLUME, -1));
	}

	@Test
	public void quietHoursDialogOpensAtStoredTimeAndOnlyOkStores() {
		pref.edit().putString(PrefHelper.KEY_PREF_SNOOZESTART, "21:45").commit();
		open();
		AlertDialog dialog = click(PrefHelper.KEY_PREF_SNOOZESTART);
		TimePicker picker = dialog.findViewById(R.id.timePicker1);
		assertEquals(21, (int) picker.getCurrentHour());
		assertEquals(45, (int) picker.getCurrentMinute());
		picker.setCurrentHour(23);
		picker.setCurrentMinute(5);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("23:5", pref.getString(PrefHelper.KEY_PREF_SNOOZESTART, null));

		dialog = click(PrefHelper.KEY_PREF_SNOOZESTART);
		((TimePicker) dialog.findViewById(R.id.timePicker1)).setCurrentHour(1);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("23:5", pref.getString(PrefHelper.KEY_PREF_SNOOZESTART, null));
	}

	@Test
	public void networkListOffersSavedNetworksWithoutQuotes() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		for (String ssid : new String[] { "\"Home\"", "\"Office\"" }) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			wifiManager.addNetwork(config);
		}
		open();
		ListView list = click(PrefHelper.KEY_PREF_WIFINETWORKS).getListView();
		String[] offered = new String[list.getAdapter().getCount()];
		for (int i = 0; i < offered.length; i++)
			offered[i] = list.getAdapter().getItem(i).toString();
		assertArrayEquals(new String[] { "Home", "Office" }, offered);
	}

	@Test
	public void switchingOnSetsRepeatingAlarmAtNextMultipleOfIntervalAndOffCancelsIt() {
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.JANUARY, 5, 10, 17, 42);
		SystemClock.setCurrentTimeMillis(cal.getTimeInMillis());
		open();
		click(PrefHelper.KEY_PREF_SAYTHETIME);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		cal.set(Calendar.MINUTE, 30);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(cal.getTimeInMillis(), alarm.triggerAtTime);
		assertEquals(30 * 60 * 1000L, alarm.interval);
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());

		choose(PrefHelper.KEY_PREF_INTERVAL, 2); // 60 minutes
		alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
		cal.set(Calendar.HOUR_OF_DAY, 11);
		cal.set(Calendar.MINUTE, 0);
		assertEquals(cal.getTimeInMillis(), alarm.triggerAtTime);
		assertEquals(60 * 60 * 1000L, alarm.interval);

		click(PrefHelper.KEY_PREF_SAYTHETIME);
		assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
	}

	@Test
	public void choosingVoiceStartsItsPreview() {
		open();
		choose(PrefHelper.KEY_PREF_VOICE, 2);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TimeAnnouncementService.class.getName(), started.getComponent().getClassName());
		assertEquals("Robin", started.getStringExtra(TimeAnnouncementService.KEY_VOICE));
	}
}
