/*
 * Handles headset plug broadcasts. It shows a toast for whether a microphone is present and
 * whether a headset is connected. On connect it raises the music stream to its maximum, and on
 * disconnect it restores the volume saved at connect time.
 */
package com.cylalix.audio.driver.core.IV.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

/**
 * Reports headset plug events and keeps the music stream at full volume
 * while a headset is connected.
 */
public class HeadsetReceiver extends BroadcastReceiver {

	/**
	 * Lets a disconnect restore the volume only after a connect has saved it.
	 */
	public boolean headsetConnected = false;
	public AudioManager audioManager;
	public int savedVolume;
	public int maxVolume;

	public HeadsetReceiver(Activity mActivity) {
		super();
		this.audioManager = (AudioManager) mActivity
				.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only a microphone extra equal to 1 counts as present; any other value shows the absent
		// message.
		if (intent.hasExtra("microphone")) {
			if (intent.getIntExtra("microphone", 0) == 1)
				Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();

		}
		if (intent.hasExtra("state")) {
			if (intent.getIntExtra("state", 0) == 0) {
				if (this.headsetConnected != false) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							savedVolume, AudioManager.FLAG_SHOW_UI);
				}
				Toast.makeText(context, "headset not connected",
						Toast.LENGTH_LONG).show();
				this.headsetConnected = false;
			} else if (intent.getIntExtra("state", 0) == 1) {

				this.headsetConnected = true;
				// Saved before raising so that a disconnect can put it back; for example, 7 of 15
				// is saved, the stream goes to 15, and a later unplug sets 7 again.
				this.savedVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				this.maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolume, AudioManager.FLAG_SHOW_UI);
				Toast.makeText(context, "headset connected", Toast.LENGTH_LONG)
						.show();
			}

		}
	}
}
