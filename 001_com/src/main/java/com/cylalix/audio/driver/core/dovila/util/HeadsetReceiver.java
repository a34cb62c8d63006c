/*
 * Reacts to broadcasts carrying "microphone" and "state" extras, showing a toast for each. While
 * "state" reports 1, the music stream is raised to its maximum; a later 0 restores the level saved
 * before the raise. The two extras are checked separately, so one intent can produce two toasts.
 */
package com.cylalix.audio.driver.core.dovila.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {
	/**
	 * Set only by a state of 1, so a 0 with no earlier 1 changes no volume.
	 */
	public boolean headsetPlugged = false;
    /**
     * savedVolume holds the music volume read just before it was raised to maxVolume.
     */
    public int maxVolume,savedVolume;
    public AudioManager audioManager;
    
	/**
	 * Only the AudioManager is kept; the activity itself is not stored.
	 */
	public HeadsetReceiver(Activity activity) {
		this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("microphone")) {
			int has_mic = intent.getIntExtra("microphone", 0);
			if (has_mic == 1) {
				Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG).show();
			} else{
				Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();
			}
		} 
		if (intent.hasExtra("state")) {
			// Any state other than 0 or 1 is ignored.
			if (intent.getIntExtra("state", 0) == 0) {
				//耳机拔出时恢复插入前的音量
                if(headsetPlugged){
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,AudioManager.FLAG_SHOW_UI);  
                }
                Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();
                headsetPlugged = false;
			}  else if(intent.getIntExtra("state", 0) == 1) {
                //记下插入前的音量，并将音量调到最大
                headsetPlugged = true;
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,AudioManager.FLAG_SHOW_UI);
                Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();
			}
		}
	}

}
