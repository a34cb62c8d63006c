/*
 * Reacts to headset broadcasts by showing a toast about the microphone and the connection state.
 * On connect it raises the music stream to its maximum, and on disconnect it restores the earlier
 * volume. The saved volume lives in this instance between the two broadcasts, so the same
 * registered instance must receive both.
 */
package com.cylalix.audio.driver.core.II.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {

    public boolean headSetCnted = false;
    public int savedVolume;
    public int maxVolume;
    public AudioManager mAudioManager;

    public HeadsetReceiver(Activity act) {
        mAudioManager = (AudioManager) act
                .getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onReceive(Context arg0, Intent intent) {

        if (intent.hasExtra("microphone")) {
            int hasMic = intent.getIntExtra("microphone", 0);

            if (hasMic == 1) {
                Toast.makeText(arg0, "已检测到麦克风", Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(arg0, "没有检测到麦克风", Toast.LENGTH_LONG)
                        .show();
            }
        }

        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                // The volume is restored only after a connect has been seen. Otherwise savedVolume
                // may still hold its default 0, and restoring it would mute the music stream.
                if (headSetCnted) {
                    mAudioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC, 
                            savedVolume,
                            AudioManager.FLAG_SHOW_UI);
                }
                Toast.makeText(arg0, "headset not connected",
                        Toast.LENGTH_LONG).show();
                this.headSetCnted = false;
            } else if (intent.getIntExtra("state", 0) == 1) {
                headSetCnted = true;
                // The current level is kept before the stream is raised to maximum. For example,
                // level 7 of 15 is saved here and set back to 7 on disconnect.
                savedVolume = mAudioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = mAudioManager
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                 mAudioManager.setStreamVolume(
                 AudioManager.STREAM_MUSIC,
                 maxVolume,
                 AudioManager.FLAG_SHOW_UI);
                Toast.makeText(arg0, "headset connected", Toast.LENGTH_LONG)
                        .show();
            }
        }

    }

}
