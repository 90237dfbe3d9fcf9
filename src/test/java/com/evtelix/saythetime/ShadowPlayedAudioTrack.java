package com.evtelix.saythetime;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/** Test shadow of the device's audio output: keeps what is written, with the volume and rate at the time. */
@Implements(AudioTrack.class)
public class ShadowPlayedAudioTrack extends ShadowAudioTrack {

	static final List<short[]> played = new ArrayList<short[]>();
	static final List<Integer> volumes = new ArrayList<Integer>();
	static int playbackRate;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		played.add(java.util.Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
		volumes.add(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		return sizeInShorts;
	}

	@Implementation
	protected int native_set_playback_rate(int sampleRateInHz) {
		playbackRate = sampleRateInHz;
		return 0;
	}
}
