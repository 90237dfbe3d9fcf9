package com.evtelix.saythetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evtelix.saythetime")
public class AlarmReceiverTest {

	Application app = RuntimeEnvironment.getApplication();
	// The shadow clock only moves forward, so each alarm is on a later day
	int day = 1;

	/** Fires the alarm at the given time of day; returns whether it started the service. */
	boolean fires(int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.JANUARY, day++, hour, minute, 0);
		SystemClock.setCurrentTimeMillis(cal.getTimeInMillis());
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		return shadowOf(app).getNextStartedService() != null;
	}

	@Test
	public void alarmStartsServiceHoldingWakeLockUntilItCompletes() {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TimeAnnouncementService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		Robolectric.buildIntentService(TimeAnnouncementService.class, started).create().handleIntent();
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void quietHoursHoldBackTheAnnouncementWithinADayAndPastMidnight() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		pref.edit().putBoolean(PrefHelper.KEY_PREF_SNOOZE, true)
				.putString(PrefHelper.KEY_PREF_SNOOZESTART, "13:30").putString(PrefHelper.KEY_PREF_SNOOZEEND, "14:0").commit();
		assertTrue(fires(13, 29));
		assertFalse(fires(13, 30));
		assertFalse(fires(13, 59));
		assertTrue(fires(14, 0));

		pref.edit().putString(PrefHelper.KEY_PREF_SNOOZESTART, "22:0").putString(PrefHelper.KEY_PREF_SNOOZEEND, "7:0").commit();
		assertTrue(fires(21, 59));
		assertFalse(fires(22, 0));
		assertFalse(fires(3, 0));
		assertTrue(fires(7, 0));

		pref.edit().putBoolean(PrefHelper.KEY_PREF_SNOOZE, false).commit();
		assertTrue(fires(23, 0));
	}
}
