/*
 * Reacts to broadcasts with "microphone" and "state" extras by showing a toast and managing the
 * music volume. On state 1 it remembers the current music-stream level and raises the stream to
 * its maximum, and on state 0 it puts the remembered level back.
 */
package com.cylalix.audio.driver.core.util2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {

    public int maxVolume;
    public int savedVolume;
    public AudioManager audioManager;
    public boolean headsetConnected = false;

    public HeadsetReceiver(Activity activity)
    {
        audioManager = null;
        audioManager = (AudioManager)activity.getSystemService("audio");
    }

    public void onReceive(Context context, Intent intent)
    {
        // The duration 1 is Toast.LENGTH_LONG; the two extras are checked separately, so one
        // intent can give two toasts.
        if(intent.hasExtra("microphone"))
            if(intent.getIntExtra("microphone", 0) == 1)
                Toast.makeText(context, "\u5DF2\u68C0\u6D4B\u5230\u9EA6\u514B\u98CE", 1).show();
            else
                Toast.makeText(context, "\u6CA1\u6709\u68C0\u6D4B\u5230\u9EA6\u514B\u98CE", 1).show();
        if(intent.hasExtra("state"))
            if(intent.getIntExtra("state", 0) == 0)
            {
                // Restores only after a connect was seen, so an unplug arriving first leaves the
                // volume as it is; stream 3 is AudioManager.STREAM_MUSIC.
                if(headsetConnected == true)
                {
                    audioManager.setStreamVolume(3, savedVolume, AudioManager.FLAG_SHOW_UI);
                }
                Toast.makeText(context, "headset not connected", 1).show();
                headsetConnected = false;
            } else
            if(intent.getIntExtra("state", 0) == 1)
            {
                headsetConnected = true;
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
                Toast.makeText(context, "headset connected", 1).show();
            }
    }
}
