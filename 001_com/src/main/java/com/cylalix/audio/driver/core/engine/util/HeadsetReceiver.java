/*
 * Reacts to broadcasts carrying microphone and state extras. It shows a toast for microphone
 * presence, raises the music stream to its maximum on plug, and restores the saved level on
 * unplug.
 */
package com.cylalix.audio.driver.core.engine.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {
	public AudioManager am;
	/**
	 * Records whether a plug was seen, so an unplug restores the volume only after a plug has
	 * saved it.
	 */
	public boolean headsetPlugged = false;
	public int maxVolume, savedVolume;

	public HeadsetReceiver(Activity ac) {
		am = (AudioManager) ac.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("microphone")) {
			if (intent.getIntExtra("microphone", 0) == 1) {
				Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG)
						.show();
			}
		}

		if (intent.hasExtra("state")) {

			if (intent.getIntExtra("state", 0) == 0) {
				if (headsetPlugged) {
					// 耳麦拔掉的时候，恢复原音量

					am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
							AudioManager.FLAG_SHOW_UI);
				}
				Toast.makeText(context, "headset not connected",
						Toast.LENGTH_LONG).show();
				headsetPlugged = false;
			} else if (intent.getIntExtra("state", 0) == 1) {
				headsetPlugged = true;
				// For example, with volume 7 of a maximum 15, this sets 15 and the next unplug
				// sets 7 again.
				savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
				// 插线时设为最大音量
						AudioManager.FLAG_SHOW_UI);

				Toast.makeText(context, "headset connected", Toast.LENGTH_LONG)
						.show();
			}
		}

	}

}
