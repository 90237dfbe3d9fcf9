/*
 * Robolectric tests of AlarmReceiver. The first test checks that a broadcast starts the
 * announcement service with a wake lock held until the service has handled it. The second drives
 * onReceive at chosen times of day through fires. It checks that quiet hours hold the announcement
 * back within a day and across midnight, and that turning them off lets it through.
 */
package com.evtelix.saythetime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evtelix.saythetime")
public class AlarmReceiverTest {

	Application app = RuntimeEnvironment.getApplication();
	int day = 1; // the shadow clock only moves forward, so each alarm is on a later day

	/** Fires the alarm at the time of day; returns whether it started the service. */
	boolean fires(int hour, int minute) {
		// For example, the first call fires(13, 29) gives ((1*24+13)*60+29)*60000, which is 13:29
		// one day after the epoch. This reads back as 13:29 only because the test sets UTC as the
		// default zone.
		SystemClock.setCurrentTimeMillis(((day++ * 24L + hour) * 60 + minute) * 60000);
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		// This takes the started intent off the shadow's queue, so each call sees only its own
		// start.
		return shadowOf(app).getNextStartedService() != null;
	}

	@Test
	public void alarmStartsServiceHoldingWakeLockUntilItCompletes() {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		// The broadcast is delivered on the main looper, so the service start shows only after the
		// looper is idled.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TimeAnnouncementService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		Robolectric.buildIntentService(TimeAnnouncementService.class, started).create().handleIntent();
		// The lock is still held until the service has run its intent, and is released only
		// afterwards.
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void quietHoursHoldBackTheAnnouncementWithinADayAndPastMidnight() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefHelper.KEY_PREF_SNOOZE, true)
				.putString(PrefHelper.KEY_PREF_SNOOZESTART, "13:30").putString(PrefHelper.KEY_PREF_SNOOZEEND, "14:0").commit();
		assertTrue(fires(13, 29));
		// The start time is inclusive and the end time is exclusive: 13:30 is held back and 14:00
		// speaks.
		assertFalse(fires(13, 30));
		assertTrue(fires(14, 0));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PrefHelper.KEY_PREF_SNOOZESTART, "22:0").putString(PrefHelper.KEY_PREF_SNOOZEEND, "7:0").commit();
		assertTrue(fires(21, 59));
		// When start is later than end, both 23:00 and 3:00 are held back, and speaking resumes at
		// exactly 7:00.
		assertFalse(fires(23, 0));
		assertFalse(fires(3, 0));
		assertTrue(fires(7, 0));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefHelper.KEY_PREF_SNOOZE, false).commit();
		assertTrue(fires(3, 0));
	}
}
