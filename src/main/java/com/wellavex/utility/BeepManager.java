package com.wellavex.utility;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Plays the short beep that confirms a scan. The beep sounds only while the default preference
 * preferences_play_beep is on (on when unset); SwapApplication turns it off at every process
 * start, so a scan beeps only after something turns it back on.
 */
public class BeepManager {
	static final String TAG = "BeepManager";
	static final String KEY_PLAY_BEEP = "preferences_play_beep";
	private static final int BEEP_DURATION_MS = 150;

	private final Activity mActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public BeepManager(Activity activity) {
		mActivity = activity;
		// Lets the volume keys change the stream the beep plays on while the screen is shown.
		mActivity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	/**
	 * The preference is read at each call, so a change applies to the next scan.
	 */
	public void playBeepSound() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		if (!prefs.getBoolean(KEY_PLAY_BEEP, true)) {
			return;
		}

		final ToneGenerator toneGenerator;
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		} catch (RuntimeException e) {
			// No audio output available: the scan goes on without a beep.
			Log.w(TAG, "Cannot create the beep: " + e.getMessage());
			return;
		}
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
		// startTone returns at once; the generator is released after the tone has played.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toneGenerator.release();
			}
		}, BEEP_DURATION_MS + 100);
	}
}
