package com.evtelix.saythetime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.*;
import android.net.*;
import android.net.wifi.*;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evtelix.saythetime", shadows = TimeAnnouncementServiceTest.PlayedAudio.class)
public class TimeAnnouncementServiceTest {

	/** The device's audio output: keeps what is written, with the volume at the time, and the rate. */
	@Implements(AudioTrack.class)
	public static class PlayedAudio extends ShadowAudioTrack {
		/**
		 * Static because Robolectric makes the shadow instances; setUp clears it before each test.
		 */
		static List<String> played = new ArrayList<String>();
		static int rate;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
			AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
			for (int i = offset; i < offset + size; i++)
				played.add(clips.get(data[i] & 0xff) + "@" + audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
			return size;
		}

		@Implementation
		protected int native_set_playback_rate(int sampleRateInHz) {
			// Kept so a test can check the rate the service plays at.
			rate = sampleRateInHz;
			return 0;
		}
	}

	// The clips in the order they are given to the decoder; each decodes to one sample, its index here
	static List<String> clips = new ArrayList<String>();
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	NetworkInfo wifiNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	int day = 1; // the shadow clock only moves forward, so each announcement is on a later day

	@Before
	public void setUp() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		PlayedAudio.played.clear();
		clips.clear();
		// The host's MP3 decoder: each asset is found by its place in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String folder : new String[] { "chimes", "voices/Rose", "voices/Richard", "voices/Robin" })
			for (String file : context.getAssets().list(folder)) {
				long offset = context.getAssets().openFd(folder + "/" + file).getStartOffset();
				byte index = (byte) clips.size(); // in both bytes, so the sample reads the same in either byte order
				ShadowMediaExtractor.addTrack(DataSource.toDataSource("asset@" + offset),
						MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1), new byte[] { index, index });
				// Names read like "chimes/Bell" or "Rose/3": the voices/ prefix and the file type
				// are removed.
				clips.add(folder.replace("voices/", "") + "/" + file.replace(TimeAnnouncementService.FILETYPE, ""));
			}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		shadowOf(wifiInfo).setSSID("Home");
		shadowOf(wifiManager).setConnectionInfo(wifiInfo);
		shadowOf(wifiNetwork).setConnectionStatus(NetworkInfo.State.CONNECTED);
		// Connected to Home, with no preface and volume 4, so most results end in @4 and start
		// straight with the time.
		pref.edit().putString(PrefHelper.KEY_PREF_TIME_PREFACE, "(none)").putInt(PrefHelper.KEY_PREF_VOLUME, 4).commit();
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	/** Runs the service at the time of day, as the alarm (no voice) or a preview starts it; returns what played. */
	String announce(int hour, int minute, String voice) {
		SystemClock.setCurrentTimeMillis(((day++ * 24L + hour) * 60 + minute) * 60000);
		// A null voice runs the service as the alarm does; a named voice runs it as a preview.
		Intent intent = new Intent(context, TimeAnnouncementService.class).putExtra(TimeAnnouncementService.KEY_VOICE, voice);
		Robolectric.buildIntentService(TimeAnnouncementService.class, intent).create().handleIntent();
		String played = String.join(" ", PlayedAudio.played);
		PlayedAudio.played.clear();
		return played;
	}

	void set(String key, String value) {
		pref.edit().putString(key, value).commit();
	}

	@Test
	public void announcementPlaysChimePrefaceAndTimeAtStoredVolumeAndRestoresIt() {
		set(PrefHelper.KEY_PREF_CHIME, "Bell");
		set(PrefHelper.KEY_PREF_TIME_PREFACE, "It is\u2026");
		pref.edit().putInt(PrefHelper.KEY_PREF_VOLUME, 6).putBoolean(PrefHelper.KEY_PREF_PLAYBACK, true).commit();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
		// Each clip plays at the stored volume 6, and the notification volume of 2 is restored
		// once playback ends. This uses the 12-hour form with "oh" before single-digit minutes.
		assertEquals("chimes/Bell@6 Rose/it is@6 Rose/3@6 Rose/oh@6 Rose/5@6 Rose/pm@6", announce(15, 5, null));
		assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// With playback on, the rate is twice the 44100 Hz the clips are declared at.
		assertEquals(88200, PlayedAudio.rate);
		pref.edit().remove(PrefHelper.KEY_PREF_TIME_PREFACE).commit(); // never stored: the service's own default
		assertEquals("chimes/Bell@6 Rose/it is@6 Rose/3@6 Rose/oh@6 Rose/5@6 Rose/pm@6", announce(15, 5, null));
	}

	@Test
	public void eachTimeFormatPlaysItsClips() {
		set(PrefHelper.KEY_PREF_TIME_FORMAT, "1");
		assertEquals("Rose/3@4 Rose/o'clock@4", announce(15, 0, null));
		// Midnight is said as 12 in this format.
		assertEquals("Rose/12@4 Rose/20@4", announce(0, 20, null));
		set(PrefHelper.KEY_PREF_TIME_FORMAT, "2");
		assertEquals("Rose/3@4 Rose/am@4", announce(3, 0, null));
		set(PrefHelper.KEY_PREF_TIME_FORMAT, "3");
		assertEquals("Rose/12@4 Rose/o'clock@4 Rose/pm@4", announce(12, 0, null));
		set(PrefHelper.KEY_PREF_TIME_FORMAT, "4");
		assertEquals("Rose/15@4 Rose/hours@4 Rose/5@4 Rose/minutes@4", announce(15, 5, null));
		set(PrefHelper.KEY_PREF_TIME_FORMAT, "5");
		assertEquals("Rose/15@4 Rose/hours@4", announce(15, 0, null));
		// In format 5 the hour and minute are said digit by digit, and midnight becomes 24 alone.
		// The Robin voice ends whole hours with "hundred", even at 24.
		assertEquals("Rose/0@4 Rose/7@4 Rose/0@4 Rose/5@4", announce(7, 5, null));
		assertEquals("Rose/24@4", announce(0, 0, null));
		set(PrefHelper.KEY_PREF_VOICE, "Robin");
		assertEquals("Robin/15@4 Robin/hundred@4", announce(15, 0, null));
		assertEquals("Robin/24@4 Robin/hundred@4", announce(0, 0, null));
	}

	@Test
	public void wifiFilterPlaysOnlyOnChosenConnectedNetwork() {
		String threeOClock = "Rose/3@4 Rose/o'clock@4 Rose/pm@4";
		assertEquals(threeOClock, announce(15, 0, null));
		pref.edit().putStringSet(PrefHelper.KEY_PREF_WIFINETWORKS, new HashSet<String>(Arrays.asList("Office"))).commit();
		// With only Office chosen, nothing plays while connected to Home.
		assertEquals("", announce(15, 0, null));
		pref.edit().putStringSet(PrefHelper.KEY_PREF_WIFINETWORKS, new HashSet<String>(Arrays.asList("Office", "Home"))).commit();
		assertEquals(threeOClock, announce(15, 0, null));
		shadowOf(wifiNetwork).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		// Home is still chosen and still the connection info, yet nothing plays while Wi-Fi is
		// disconnected.
		assertEquals("", announce(15, 0, null));
		pref.edit().putBoolean(PrefHelper.KEY_PREF_WIFI, false).commit();
		// With the Wi-Fi check off, the network no longer matters.
		assertEquals(threeOClock, announce(15, 0, null));
	}

	@Test
	public void previewSpeaksInChosenVoiceWithoutChimeOrWifiCheck() {
		set(PrefHelper.KEY_PREF_CHIME, "Bell");
		shadowOf(wifiNetwork).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		// The chime is skipped and the disconnected Wi-Fi is ignored, but the time is still spoken
		// in the requested voice.
		assertEquals("Richard/9@4 Richard/oh@4 Richard/1@4 Richard/am@4", announce(9, 1, "Richard"));
	}
}
