/*
 * Holds the preference keys shared by the settings screens and the announcement service. It also
 * has a helper that reports the name of the Wi-Fi network the device is connected to, or null when
 * it is not on Wi-Fi.
 */
package com.evtelix.saythetime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class PrefHelper {

	/**
	 * Settings are stored in the default shared preferences under these keys, and the service
	 * reads them with the same constants, so renaming one strands any value already saved under
	 * the old key.
	 */
	final static String KEY_PREF_VOICE = "pref_voice";
	final static String KEY_PREF_TIME_FORMAT = "pref_time_format";
	final static String KEY_PREF_TIME_PREFACE = "pref_time_preface";
	final static String KEY_PREF_VOLUME = "pref_volume";
	final static String KEY_PREF_INTERVAL = "pref_interval";
	final static String KEY_PREF_SAYTHETIME = "pref_saythetime";
	final static String KEY_PREF_WIFI = "pref_wifi";
	final static String KEY_PREF_WIFINETWORKS = "pref_wifinetworks";
	final static String KEY_PREF_SNOOZE = "pref_snooze";
	final static String KEY_PREF_SNOOZESTART = "pref_snooze_starttime";
	final static String KEY_PREF_SNOOZEEND = "pref_snooze_startend";
	final static String KEY_PREF_CHIME = "pref_chime";
	final static String KEY_PREF_PLAYBACK = "pref_playback";

	final static String PREF_INTERVAL_DEFAULT = "30";

	public static String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // WifiManager is only asked for details once the Wi-Fi network reports itself connected;
        // otherwise ssid stays null, which callers treat as being off Wi-Fi.
        if (networkInfo.isConnected()) {
        	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
               ssid = connectionInfo.getSSID();
               // Named SSIDs come back wrapped in double quotes, so "\"Home\"" becomes "Home";
               // unquoted values are returned as they are.
               if (ssid.startsWith("\"") && ssid.endsWith("\""))
            	   ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }

}
