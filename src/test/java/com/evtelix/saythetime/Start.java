/*
 * Launches the settings screen as the app would and prints its title. It then prints each
 * top-level preference's title with its stored value, or null where nothing is stored.
 */
package com.evtelix.saythetime;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, as the launcher gives it: opens the settings screen and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		System.out.println(activity.getTitle());
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			// The stored values are read again for every row, keyed by the preference's key.
			System.out.println("  " + preference.getTitle() + ": " + screen.getSharedPreferences().getAll().get(preference.getKey()));
		}
	}
}
