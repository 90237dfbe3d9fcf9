package com.evtelix.saythetime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evtelix.saythetime", shadows = ShadowPlayedAudioTrack.class)
public class TimeAnnouncementServiceTest {

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	// The clips in the order they are given to the decoder; a clip decodes to one sample, its index here
	List<String> clips = new ArrayList<String>();
	// The shadow clock only moves forward, so each announcement is on a later day
	int day = 1;

	@Before
	public void setUp() throws IOException {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		ShadowPlayedAudioTrack.played.clear();
		ShadowPlayedAudioTrack.volumes.clear();
		ShadowPlayedAudioTrack.playbackRate = 0;
		// The host's MP3 decoder: each asset is found by its place in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1);
		for (String folder : new String[] { "chimes", "voices/Rose", "voices/Richard", "voices/Robin" })
			for (String file : context.getAssets().list(folder)) {
				String clip = folder + "/" + file.replace(TimeAnnouncementService.FILETYPE, "");
				long offset = context.getAssets().openFd(folder + "/" + file).getStartOffset();
				// Both bytes hold the index, so the sample reads the same in either byte order
				ShadowMediaExtractor.addTrack(DataSource.toDataSource("asset@" + offset), format,
						new byte[] { (byte) clips.size(), (byte) clips.size() });
				clips.add(clip);
			}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		shadowOf(wifiInfo).setSSID("Home");
		shadowOf(wifiManager).setConnectionInfo(wifiInfo);
		wifiConnected(true);
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	void wifiConnected(boolean connected) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		shadowOf(networkInfo).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Runs the service at the given time of day, as the alarm or a preview starts it; returns the clips played. */
	List<String> announce(int hour, int minute, String previewVoice) {
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.JANUARY, day++, hour, minute, 0);
		SystemClock.setCurrentTimeMillis(cal.getTimeInMillis());
		Intent intent = new Intent(context, TimeAnnouncementService.class);
		if (previewVoice != null)
			intent.putExtra(TimeAnnouncementService.KEY_VOICE, previewVoice);
		Robolectric.buildIntentService(TimeAnnouncementService.class, intent).create().handleIntent();
		List<String> played = new ArrayList<String>();
		for (short[] samples : ShadowPlayedAudioTrack.played)
			for (short sample : samples)
				played.add(clips.get(sample & 0xff));
		ShadowPlayedAudioTrack.played.clear();
		return played;
	}

	List<String> clips(String voice, String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names)
			list.add(name.startsWith("chimes/") ? name : "voices/" + voice + "/" + name);
		return list;
	}

	void format(String format) {
		pref.edit().putString(PrefHelper.KEY_PREF_TIME_FORMAT, format).commit();
	}

	@Test
	public void announcementPlaysChimePrefaceAndTimeAtStoredVolumeAndRestoresIt() {
		pref.edit().putString(PrefHelper.KEY_PREF_CHIME, "Bell").putString(PrefHelper.KEY_PREF_TIME_PREFACE, "It is\u2026")
				.putInt(PrefHelper.KEY_PREF_VOLUME, 6).putBoolean(PrefHelper.KEY_PREF_PLAYBACK, true).commit();
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
		assertEquals(clips("Rose", "chimes/Bell", "it is", "3", "oh", "5", "pm"), announce(15, 5, null));
		assertEquals(Arrays.asList(6, 6, 6, 6, 6, 6), ShadowPlayedAudioTrack.volumes);
		assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(88200, ShadowPlayedAudioTrack.playbackRate);
	}

	@Test
	public void eachTimeFormatPlaysItsClips() {
		pref.edit().putString(PrefHelper.KEY_PREF_TIME_PREFACE, "(none)").commit();
		format("1");
		assertEquals(clips("Rose", "3", "o'clock"), announce(15, 0, null));
		assertEquals(clips("Rose", "12", "20"), announce(0, 20, null));
		format("2");
		assertEquals(clips("Rose", "3", "am"), announce(3, 0, null));
		format("3");
		assertEquals(clips("Rose", "12", "o'clock", "pm"), announce(12, 0, null));
		assertEquals(clips("Rose", "11", "45", "pm"), announce(23, 45, null));
		format("4");
		assertEquals(clips("Rose", "15", "hours", "5", "minutes"), announce(15, 5, null));
		format("5");
		assertEquals(clips("Rose", "15", "hours"), announce(15, 0, null));
		assertEquals(clips("Rose", "0", "7", "0", "5"), announce(7, 5, null));
		assertEquals(clips("Rose", "24"), announce(0, 0, null));
		pref.edit().putString(PrefHelper.KEY_PREF_VOICE, "Robin").commit();
		assertEquals(clips("Robin", "15", "hundred"), announce(15, 0, null));
		assertEquals(clips("Robin", "24", "hundred"), announce(0, 0, null));
	}

	@Test
	public void wifiFilterPlaysOnlyOnChosenConnectedNetwork() {
		pref.edit().putString(PrefHelper.KEY_PREF_TIME_PREFACE, "(none)").commit();
		List<String> threeOClock = clips("Rose", "3", "o'clock", "pm");
		assertEquals(threeOClock, announce(15, 0, null));
		pref.edit().putStringSet(PrefHelper.KEY_PREF_WIFINETWORKS, new HashSet<String>(Arrays.asList("Office"))).commit();
		assertEquals(clips("Rose"), announce(15, 0, null));
		pref.edit().putStringSet(PrefHelper.KEY_PREF_WIFINETWORKS, new HashSet<String>(Arrays.asList("Office", "Home"))).commit();
		assertEquals(threeOClock, announce(15, 0, null));
		wifiConnected(false);
		assertEquals(clips("Rose"), announce(15, 0, null));
		pref.edit().putBoolean(PrefHelper.KEY_PREF_WIFI, false).commit();
		assertEquals(threeOClock, announce(15, 0, null));
	}

	@Test
	public void previewSpeaksInChosenVoiceWithoutChimeOrWifiCheck() {
		pref.edit().putString(PrefHelper.KEY_PREF_CHIME, "Bell").putString(PrefHelper.KEY_PREF_TIME_PREFACE, "(none)").commit();
		wifiConnected(false);
		assertEquals(clips("Richard", "9", "oh", "1", "am"), announce(9, 1, "Richard"));
	}
}
