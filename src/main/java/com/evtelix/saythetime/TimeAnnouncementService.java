/*
 * Builds a spoken announcement of the current time from short recorded MP3 clips and plays them
 * back to back on the notification stream. onHandleIntent either plays a preview for a voice named
 * in the intent, or, for a scheduled run, checks the Wi-Fi rule and calls saythetime with the
 * chime enabled. saythetime turns the time-format setting into a list of asset names and decodes
 * each one with decodeToMemory into 16-bit samples. It then writes them in order to one AudioTrack
 * while holding audio focus and a temporary volume.
 */
package com.evtelix.saythetime;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TimeAnnouncementService extends IntentService {
	
	final static String TAG = "StT";
	final static String DEFAULT_VOICE = "Rose";
	final static String FILETYPE = ".mp3";
	/**
	 * An intent extra naming a voice; when it is present, the request is a direct preview.
	 */
	final static String KEY_VOICE = "key_voice";
	
	public TimeAnnouncementService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String voice;
		boolean doAnnouncement = true;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A present extra plays without a chime and skips both the Wi-Fi rule and the
		// wakeful-intent completion below.
		voice = intent.getStringExtra(KEY_VOICE);
		if (voice != null) {
			saythetime(voice, false);
		} else {
	        voice = pref.getString(PrefHelper.KEY_PREF_VOICE, DEFAULT_VOICE);

	        if (pref.getBoolean(PrefHelper.KEY_PREF_WIFI, true)) {
	        	String currNetwork = PrefHelper.getCurrentSsid(this);
	        	Set<String> setNetworks = pref.getStringSet(PrefHelper.KEY_PREF_WIFINETWORKS, new HashSet<String>());

	        	// With the Wi-Fi rule on, the device must be on Wi-Fi and, if any networks are
	        	// listed, the current SSID must be one of them; an empty list allows every
	        	// network. For example, with the list {"Home"} and the device on "Office", nothing
	        	// is played.
	        	doAnnouncement &= (currNetwork != null) && 
	        			          ((setNetworks.size() == 0) || 
	        			           ((setNetworks.size() > 0) && setNetworks.contains(currNetwork)));
	        }
	        if (doAnnouncement)
	        	saythetime(voice, true);			
	        // Ends the wakeful handling of the scheduled intent; it runs after saythetime, which
	        // returns only once all audio has been written or the run was abandoned.
	        AlarmReceiver.completeWakefulIntent(intent);
        }
	}

	void saythetime(String voice, boolean chime) {

		Calendar calNow;

		// Asset folder holding the voice data files
		String VOICE_FOLDER = "voices/" + voice + "/";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		ArrayList<String> listFilesToPlay = new ArrayList<String>();
		
		// Add chime to list of files to play
		final String chimeFile = pref.getString(PrefHelper.KEY_PREF_CHIME, "(none)");
		// Choosing "(none)" adds no chime; the chime clip lives under "chimes/" rather than in the
		// voice folder, and ".mp3" is appended when it is opened.
		if (chime && !chimeFile.equals("(none)"))
			listFilesToPlay.add("chimes/" + chimeFile);
		
		// Is this the Rose or Richard voice?
		boolean roseOrRichard = voice.equals("Richard") || voice.equals("Rose");
		
		// Get time format
		int timeFormat = Integer.parseInt(pref.getString(PrefHelper.KEY_PREF_TIME_FORMAT, "3"));
		
		// Should the time be reported in 12-hr format or not
		boolean hr12 = false;
		// Formats 1 to 3 use the 12-hour clock, while 4, 5 and any other value use the 24-hour
		// clock; only 4 and 5 add time clips below, so an unknown value plays just the chime and
		// preface.
		switch (timeFormat) {
		case 1: // It is three o'clock
		case 2: // It is three am
		case 3: // It is three oh five pm
			hr12 = true;
			break;
		case 5: // It is 15 hundred
			hr12 = false;
			break; 
		case 4: // It is three hours five minutes
		default:
			break;
		}
	
		// Get current time and split out components
		calNow = Calendar.getInstance();
		calNow.setTimeInMillis(System.currentTimeMillis());
		int cur_hour, cur_min;
		// Calendar.HOUR gives 0 at noon and midnight, which is spoken as "12" below.
		if (hr12)
		 	cur_hour = calNow.get(Calendar.HOUR);
		else
			cur_hour = calNow.get(Calendar.HOUR_OF_DAY);
		cur_min = calNow.get(Calendar.MINUTE);
		// AM_PM is 0 before noon.
		boolean am = (calNow.get(Calendar.AM_PM) == 0);	
		
		//---------------------
		// Add files to list
		//---------------------
		
		// Time preface
		final String preface = pref.getString(PrefHelper.KEY_PREF_TIME_PREFACE, "It is\u2026");
		// The clip name is the preface text with its last character dropped and lowercased: "It
		// is…" becomes "it is", played from voices/<voice>/it is.mp3.
		if (!preface.equals("(none)"))
			listFilesToPlay.add(VOICE_FOLDER + preface.substring(0, preface.length() - 1).toLowerCase(Locale.ENGLISH));
		
		// Time itself
		if (hr12) {
			// Report time in 12 hr format
			if (cur_hour == 0)
				listFilesToPlay.add(VOICE_FOLDER + "12");
			else
				listFilesToPlay.add(VOICE_FOLDER + Integer.toString(cur_hour));

			// On whole hours, formats 1 and 3 add "o'clock" and format 2 says only the hour and
			// am/pm. Minutes 1 to 9 get "oh" first, so 3:05 pm in format 3 plays 3, oh, 5, pm.
			if (cur_min == 0) { // o'clock
				if (timeFormat == 1 || timeFormat == 3) // Show o'clock or not
					listFilesToPlay.add(VOICE_FOLDER + "o'clock");
			} else {
				if (cur_min < 10)
					listFilesToPlay.add(VOICE_FOLDER + "oh");
				listFilesToPlay.add(VOICE_FOLDER + Integer.toString(cur_min));
			}
			// am/pm?
			if (timeFormat == 2 || timeFormat == 3)
				if (am)
					listFilesToPlay.add(VOICE_FOLDER + "am");
				else
					listFilesToPlay.add(VOICE_FOLDER + "pm");
		} else {
			switch (timeFormat) {
			// Minutes are not zero-padded here: 15:07 plays 15, hours, 7, minutes.
			case 4:
				// Report time as "xx hours, yy minutes"
				listFilesToPlay.add(VOICE_FOLDER + Integer.toString(cur_hour));
				listFilesToPlay.add(VOICE_FOLDER + "hours");
				listFilesToPlay.add(VOICE_FOLDER + Integer.toString(cur_min));
				listFilesToPlay.add(VOICE_FOLDER + "minutes");
				break;
			// Hours and minutes below 10 get a leading "0", so 09:05 plays 0, 9, 0, 5. At 15:00 it
			// plays 15, then "hours" for Rose and Richard or "hundred" for other voices. Exactly
			// midnight is spoken as 24.
			case 5:
				// Report time as "xx hundred (hours)"
				if ((cur_hour == 0) && (cur_min == 0)) {
					// It is midnight
					listFilesToPlay.add(VOICE_FOLDER + "24");
					if (!roseOrRichard)
						listFilesToPlay.add(VOICE_FOLDER + "hundred");
				} else {
					if (cur_hour < 10)
						listFilesToPlay.add(VOICE_FOLDER + "0");
					listFilesToPlay.add(VOICE_FOLDER + Integer.toString(cur_hour));
					if (cur_min == 0)
						if (roseOrRichard)
							listFilesToPlay.add(VOICE_FOLDER + "hours");
						else
							listFilesToPlay.add(VOICE_FOLDER + "hundred");
					else {
						if (cur_min < 10)
							listFilesToPlay.add(VOICE_FOLDER + "0");
						listFilesToPlay.add(VOICE_FOLDER + Integer.toString(cur_min));
					}
				}
				break;
			}
		}
		
		//---------------------
		// Read audio file data into memory
		//---------------------
		final short[][] data = new short[listFilesToPlay.size()][];
		// Every clip is decoded before playback starts, so decoding never pauses the audio; one
		// asset that fails to open or decode ends the run before anything plays.
		for (int i=0; i<listFilesToPlay.size(); i++) {
			try {			
				AssetFileDescriptor assetFd = getAssets().openFd(listFilesToPlay.get(i) + FILETYPE);
				data[i] = decodeToMemory(assetFd, false);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		//---------------------
		// Play the audio
		//---------------------
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Transient focus with ducking lets other audio lower its volume rather than stop; if
		// focus is refused, nothing is played.
		int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			// Set volume to the configured level
			final int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			// The stored volume applies only to this announcement and is put back afterwards; with
			// no stored value, the current level is kept.
			final int currentVolume = pref.getInt(PrefHelper.KEY_PREF_VOLUME, originalVolume);
			if (originalVolume != currentVolume)
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentVolume, 0);

			// Create the audio track with the sound file in memory
			int sampleRate = 44100;
			// Decoded samples are written as mono 16-bit audio at 44100 Hz, so clips are expected
			// to decode to that layout and rate to play at normal speed.
			AudioTrack audioTrackAlarm = new AudioTrack(AudioManager.STREAM_NOTIFICATION,
											   			sampleRate,
											   			AudioFormat.CHANNEL_OUT_MONO,
											   			AudioFormat.ENCODING_PCM_16BIT,
											   			AudioTrack.getMinBufferSize(sampleRate,
																	 				AudioFormat.CHANNEL_OUT_MONO, 
																	 				AudioFormat.ENCODING_PCM_16BIT),
														AudioTrack.MODE_STREAM);
			// Play at 2x speed?
			if (pref.getBoolean(PrefHelper.KEY_PREF_PLAYBACK, false))
				audioTrackAlarm.setPlaybackRate(sampleRate * 2);
			// In streaming mode each write blocks until its samples are queued, so clips play in
			// list order; stop then lets the already written audio finish before release.
			audioTrackAlarm.play();
			for (int i=0; i<listFilesToPlay.size(); i++)
				audioTrackAlarm.write(data[i], 0, data[i].length);
			audioTrackAlarm.stop();
			audioTrackAlarm.release();

			// Reset the sound volume
			if (originalVolume != currentVolume)
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, originalVolume, 0);

			audioManager.abandonAudioFocus(null);
		}
	}
	
	/**
	 * Decodes the first track of an asset into 16-bit samples using MediaExtractor and MediaCodec,
	 * growing the result array as output arrives. With doSeek true, the first non-empty output
	 * triggers a rewind to the start and a fresh codec setup; the call in saythetime passes false.
	 */
	private short[] decodeToMemory(AssetFileDescriptor assetFd, boolean doSeek) throws IOException {
		short[] data = new short[0];
		int decodedIdx = 0;

		MediaExtractor extractor = new MediaExtractor();
		extractor.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
		// MediaExtractor has already been given the descriptor's offset and length, so the asset
		// descriptor can be closed right away.
		assetFd.close();

		// Only track 0 is read and decoded.
		MediaFormat format = extractor.getTrackFormat(0);
		String mime = format.getString(MediaFormat.KEY_MIME);
		MediaCodec codec = MediaCodec.createDecoderByType(mime);

		codec.configure(format, null, null, 0);
		codec.start();
		ByteBuffer[] inputBuffers = codec.getInputBuffers();
		ByteBuffer[] outputBuffers = codec.getOutputBuffers();
		if (doSeek) {
			codec.stop();
			codec.configure(format, null, null, 0);
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffers = codec.getOutputBuffers();
		}

		extractor.selectTrack(0);

		// start decode loop
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		final long kTimeOutUs = 5000;
		boolean sawInputEOS = false;
		boolean sawOutputEOS = false;
		int noOutputCounter = 0;
		// The loop ends at the output end of stream or after 50 passes in a row with no non-empty
		// output. Each pass waits up to 5 ms for input and 5 ms for output, so a stalled decoder
		// gives up within about half a second.
		int noOutputCounterLimit = 50;

		while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit) {
			noOutputCounter++;
			if (!sawInputEOS) {
				int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
				if (inputBufIndex >= 0) {
					ByteBuffer dstBuf = inputBuffers[inputBufIndex];

					int sampleSize = extractor.readSampleData(dstBuf, 0);
					long presentationTimeUs = 0;
					// A negative size means the extractor has no more samples; an empty buffer
					// flagged end-of-stream is queued so the codec flushes its remaining output.
					if (sampleSize < 0) {
						Log.d(TAG, "saw input EOS.");
						sawInputEOS = true;
						sampleSize = 0;
					} else {
						presentationTimeUs = extractor.getSampleTime();
					}

					codec.queueInputBuffer(inputBufIndex, 0, sampleSize,
							presentationTimeUs,
							sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM
									: 0);
					if (!sawInputEOS)
						extractor.advance();
				}
			}

			int res = codec.dequeueOutputBuffer(info, kTimeOutUs);
			if (res >= 0) {
				// Only output that carries data resets the stall count.
				if (info.size > 0)
					noOutputCounter = 0;

				if (info.size > 0 && doSeek) {
					// First output seen: restart the decoder from the beginning of the file
					doSeek = false;
					extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
					sawInputEOS = false;
					codec.stop();
					codec.configure(format, null, null, 0);
					codec.start();
					inputBuffers = codec.getInputBuffers();
					outputBuffers = codec.getOutputBuffers();
				} else {
					int outputBufIndex = res;
					ByteBuffer buf = outputBuffers[outputBufIndex];

					// The array grows to exactly fit the new samples: with 100 samples held and a
					// 4096-byte buffer, it becomes 2148 long.
					if (info.size / 2 + decodedIdx >= data.length)
						data = Arrays.copyOf(data, info.size / 2 + decodedIdx);
					
					for (int i = 0; i < info.size; i += 2)
					{
						// Each sample takes two bytes, so a 4096-byte buffer yields 2048 shorts,
						// read by absolute index from the start of the buffer.
						data[decodedIdx++] = buf.getShort(i);
					}

					// The buffer is handed back to the codec only after copying, because the codec
					// reuses it for later output.
					codec.releaseOutputBuffer(outputBufIndex, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d(TAG, "saw output EOS.");
						sawOutputEOS = true;
					}
				}
			} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// The buffer arrays must be fetched again when this is reported, or later indexes
				// would point into the old arrays.
				outputBuffers = codec.getOutputBuffers();
				Log.d(TAG, "output buffers have changed.");
			} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat oformat = codec.getOutputFormat();
				Log.d(TAG, "output format has changed to " + oformat);
			} else {
				Log.d(TAG, "dequeueOutputBuffer returned " + res);
			}
		}

		// The codec and extractor are released only on this normal exit path.
		codec.stop();
		codec.release();
		extractor.release();
		
		return data;
	}	
	
}
