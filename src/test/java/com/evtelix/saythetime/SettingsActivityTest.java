/*
 * Drives the real settings screen under Robolectric the way a user would. open builds the
 * activity, click taps a top-level preference by key, press taps a dialog button, and choose picks
 * a list item; each then idles the main looper so effects land. The tests check several things.
 * Every PrefHelper key appears and defaults are stored. The volume and quiet-hour dialogs read and
 * store values. Saved Wi-Fi networks are offered, the alarm follows the switch and interval, and
 * choosing a voice starts a preview.
 */
package com.evtelix.saythetime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.*;
import android.media.AudioManager;
import android.net.wifi.*;
import android.os.SystemClock;
import android.preference.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evtelix.saythetime")
public class SettingsActivityTest {

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	SettingsActivity activity;

	void open() {
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Clicks the preference on the screen; returns the dialog it opens. */
	AlertDialog click(String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		int position = 0;
		// The row position is taken to be the preference's index in the top-level screen, so a key
		// not directly on the screen is never found.
		while (!screen.getPreference(position).getKey().equals(key))
			position++;
		shadowOf(activity.getListView()).performItemClick(position);
		ShadowLooper.idleMainLooper();
		// When the click toggles instead of opening a dialog, as for the announcement switch,
		// callers ignore this result.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	void choose(String key, int item) {
		// A list preference stores the picked item and closes its dialog on this click. Item 2 is
		// the interval of 60 minutes, or the voice Robin.
		click(key).getListView().performItemClick(null, item, item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void screenShowsEveryKeyAndStoresTheDefaults() throws Exception {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		open();
		// Reflection over every PrefHelper constant whose name starts with KEY_. The field name is
		// the failure message, so a missing preference is named.
		for (Field field : PrefHelper.class.getDeclaredFields())
			if (field.getName().startsWith("KEY_"))
				assertNotNull(field.getName(), activity.findPreference((String) field.get(null)));
		// A TreeMap sorts the keys so the string is stable. The notification volume set first
		// reappears as pref_volume=5, so that default follows the current volume. The Wi-Fi
		// network set gets no stored default.
		assertEquals("{pref_chime=(none), pref_interval=30, pref_playback=false, pref_saythetime=false, pref_snooze=false, "
				+ "pref_snooze_startend=7:0, pref_snooze_starttime=22:0, pref_time_format=3, pref_time_preface=It is\u2026, "
				+ "pref_voice=Rose, pref_volume=5, pref_wifi=true}", new TreeMap<String, Object>(pref.getAll()).toString());
	}

	@Test
	public void volumeDialogOpensAtStoredValueAndOnlyOkStores() {
		pref.edit().putInt(PrefHelper.KEY_PREF_VOLUME, 3).commit();
		open();
		AlertDialog dialog = click(PrefHelper.KEY_PREF_VOLUME);
		SeekBar seekBar = dialog.findViewById(R.id.seekBar1);
		// The seek bar spans the notification stream's full range.
		assertEquals(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), seekBar.getMax());
		assertEquals(3, seekBar.getProgress());
		seekBar.setProgress(6);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(6, pref.getInt(PrefHelper.KEY_PREF_VOLUME, -1));

		dialog = click(PrefHelper.KEY_PREF_VOLUME);
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(1);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		// Cancel leaves the value stored by OK, even though the bar was moved to 1.
		assertEquals(6, pref.getInt(PrefHelper.KEY_PREF_VOLUME, -1));
	}

	@Test
	public void quietHoursDialogOpensAtStoredTimeAndOkStoresIt() {
		pref.edit().putString(PrefHelper.KEY_PREF_SNOOZESTART, "21:45").commit();
		open();
		AlertDialog dialog = click(PrefHelper.KEY_PREF_SNOOZESTART);
		TimePicker picker = dialog.findViewById(R.id.timePicker1);
		assertEquals(21, (int) picker.getCurrentHour());
		assertEquals(45, (int) picker.getCurrentMinute());
		picker.setCurrentHour(23);
		picker.setCurrentMinute(5);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// The time is stored as "H:M" without zero padding, the form AlarmReceiver.toMinutes
		// parses.
		assertEquals("23:5", pref.getString(PrefHelper.KEY_PREF_SNOOZESTART, null));
	}

	@Test
	public void networkListOffersSavedNetworksWithoutQuotes() {
		for (String ssid : new String[] { "\"Home\"", "\"Office\"" }) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);
		}
		open();
		ListAdapter offered = click(PrefHelper.KEY_PREF_WIFINETWORKS).getListView().getAdapter();
		assertEquals(2, offered.getCount());
		// Offered in the order the networks were added.
		assertEquals("Home", offered.getItem(0));
		assertEquals("Office", offered.getItem(1));
	}

	@Test
	public void switchingOnSetsRepeatingAlarmAtNextMultipleOfIntervalAndOffCancelsIt() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		SystemClock.setCurrentTimeMillis(1767608262000L); // 2026-01-05 10:17:42
		open();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The clock is at 10:17:42 UTC. With the default interval of 30 minutes, 17/30 is 0, so
		// the next multiple is 10:30 with seconds cleared.
		click(PrefHelper.KEY_PREF_SAYTHETIME);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(1767609000000L, alarm.triggerAtTime); // 10:30
		assertEquals(30 * 60 * 1000L, alarm.interval);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		choose(PrefHelper.KEY_PREF_INTERVAL, 2); // 60 minutes
		// Changing the interval replaces the alarm rather than adding one. With 60, 17/60 is 0 and
		// minute 60 rolls to 11:00, because the clock has not moved.
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarm = alarms.peekNextScheduledAlarm();
		assertEquals(1767610800000L, alarm.triggerAtTime); // 11:00
		assertEquals(60 * 60 * 1000L, alarm.interval);

		click(PrefHelper.KEY_PREF_SAYTHETIME);
		// A second click switches announcements off, and setAlarm then cancels the alarm.
		assertNull(alarms.peekNextScheduledAlarm());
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
