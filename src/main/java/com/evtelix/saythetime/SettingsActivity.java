/*
 * Shows the settings screen and keeps the announcement alarm in step with it. onCreate fills the
 * Wi-Fi network choice with the device's saved networks. While the screen is in front, two kinds
 * of change are acted on. Switching announcements on or off, or changing the interval, reschedules
 * through AlarmReceiver.setAlarm. Choosing a voice starts TimeAnnouncementService with that voice,
 * so it is previewed at once.
 */
package com.evtelix.saythetime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;

import java.util.List;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Offer the saved Wi-Fi networks, named without quotes as PrefHelper.getCurrentSsid gives them
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// This can be null, which leaves an empty choice.
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		String[] networks = new String[configs == null ? 0 : configs.size()];
		for (int i=0; i<networks.length; i++)
			networks[i] = configs.get(i).SSID.replaceAll("^\"|\"$", "");
		MultiSelectListPreference prefNetworks = (MultiSelectListPreference) findPreference(PrefHelper.KEY_PREF_WIFINETWORKS);
		prefNetworks.setEntries(networks);
		prefNetworks.setEntryValues(networks);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached only between onResume and onPause, so changes made while the
		// screen is hidden neither reschedule nor preview.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// The listener runs after the change is stored, so setAlarm reads the new switch and
		// interval values.
		if (key.equals(PrefHelper.KEY_PREF_SAYTHETIME) || key.equals(PrefHelper.KEY_PREF_INTERVAL))
			AlarmReceiver.setAlarm(this, pref);
		else if (key.equals(PrefHelper.KEY_PREF_VOICE))
			// Preview the chosen voice
			startService(new Intent(this, TimeAnnouncementService.class)
					.putExtra(TimeAnnouncementService.KEY_VOICE, pref.getString(key, TimeAnnouncementService.DEFAULT_VOICE)));
	}
}
