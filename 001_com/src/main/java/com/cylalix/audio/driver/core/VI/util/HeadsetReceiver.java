/*
 * Reacts to broadcasts carrying state and microphone extras. It shows a toast for each, raises
 * music volume to the maximum when state is 1, and restores the saved level when state returns to
 * 0.
 */
package com.cylalix.audio.driver.core.VI.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {

	/**
	 * Valid only after a state 1 broadcast has been seen.
	 */
	public int savedVolume;
	public int maxVolume;

	public AudioManager audioManager;

	public boolean headsetPlugged = false;


	public HeadsetReceiver(Activity activity) {
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.hasExtra("microphone")) {
			if (intent.getIntExtra("microphone", 0) == 1) {
				Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();
			}
		}

		if (intent.hasExtra("state")) {
			if (intent.getIntExtra("state", 0) == 0) {
				// Volume is restored only if a plug-in was seen since the last unplug, so an
				// unplug received first leaves volume alone.
				if (headsetPlugged) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_SHOW_UI);
				}
				Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();
				headsetPlugged = false;
			} else if (intent.getIntExtra("state", 0) == 1) {
				headsetPlugged = true;
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
				Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();
			}
		}
	}

}
