/*
 * Stand-in (test shadow): an AudioTrack whose played 16-bit samples go to the audio-jack stand-in
 * reader (AudioJackReader.current). Robolectric's own ShadowAudioTrack takes only byte writes.
 */
package com.cylalix.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

@Implements(AudioTrack.class)
public class ShadowAudioJackTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        AudioJackReader reader = AudioJackReader.current;
        if (reader != null) {
            reader.onPlayed(Arrays.copyOfRange(data, offset, offset + size));
        }
        return size;
    }
}
