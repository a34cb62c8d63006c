/*
 * Reacts to broadcasts that carry the microphone and state extras by showing toasts and adjusting
 * the music stream volume. When state is 1, it saves the current STREAM_MUSIC volume and raises
 * the volume to the maximum. When state is 0, it restores the saved level, but only if a connect
 * was seen first, so a disconnect with no earlier connect leaves the volume alone. The
 * AudioManager is taken from the Activity once, at construction.
 */
package com.cylalix.audio.driver.core.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

/**
 * Receiver for headset plug/unplug events.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    public boolean headsetConnected = false;
    public AudioManager audioManager;
    /**
     * Meaningful only after a state 1 broadcast; read back on the next state 0.
     */
    public int previousVolume;
    public int maxVolume;
    public HeadsetReceiver(Activity activity) {
        super();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);//取得音頻管理
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("microphone")) {
            int has_mic = intent.getIntExtra("microphone", 0);
            if(has_mic == 1 ){
                Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();
            }
        }

        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                if(headsetConnected) {
                    // The last argument, 1, is AudioManager.FLAG_SHOW_UI, so the system volume
                    // panel appears.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,previousVolume, 1);
                }
                Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();
                headsetConnected = false;
            } else if (intent.getIntExtra("state", 0) == 1) {
                headsetConnected = true;
                // A second state 1 without a 0 in between overwrites this with the maximum already
                // set, so the following disconnect restores the maximum.
                previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 1);//音量为最大
                Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();
            }
        }
    }

}
