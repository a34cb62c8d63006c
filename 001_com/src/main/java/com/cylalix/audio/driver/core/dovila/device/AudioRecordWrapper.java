/*
 * Wraps one AudioRecord behind the AudioCapture interface. The constructor immediately creates the
 * recorder through AudioUtils.createRecord and starts it, and release stops and drops it so that a
 * later init can build a fresh one. Every method except getRecordingState is synchronized, and
 * missing recorders are reported with negative codes instead of exceptions.
 */
package com.cylalix.audio.driver.core.dovila.device;

import android.media.AudioRecord;
import android.os.SystemClock;

public class AudioRecordWrapper implements AudioCapture {

    public AudioRecord recorder = null;
    public AudioConfig config;

    public AudioRecordWrapper(AudioConfig config) {
        this.config = config;
        this.init();
    }


    @Override
    public synchronized boolean init() {
        // Does work only when no recorder exists. Otherwise it returns true at once.
        if (recorder == null) {
            recorder = AudioUtils.createRecord(config);
            try {
                // If createRecord returned null, startRecording throws. The catch below then
                // returns false with recorder left null.
                startRecording();
                long befortime = SystemClock.elapsedRealtime();
                // Busy-polls without sleeping until recording is reported or 2000 ms have passed.
                // On timeout, the recorder object is left in place.
                while (true) {
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        System.out.println("录音资源准备完成");
                        return true;
                    }
                    long curtime = SystemClock.elapsedRealtime();
                    if (curtime - befortime > 2000) {// 最多等待2000毫秒让录音资源就绪
                        System.out.println("recording resource is occupied.");
                        return false;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                if (recorder != null) recorder.release();
                recorder = null;
                return false;
            }
        }
        return true;

    }

    @Override
    public synchronized boolean release() {

        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        return true;
    }

    @Override
    public synchronized int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        if (recorder != null) {
            return recorder.read(audioData, offsetInShorts, sizeInShorts);
        } else {
            // -2 tells the caller there is no recorder, as distinct from AudioRecord's own error
            // codes.
            return -2;
        }
    }

    @Override
    public int getRecordingState() {
        if (recorder != null) {
            return recorder.getRecordingState();
        }
        // -3 means no recorder exists.
        return -3;
    }

    @Override
    public synchronized void startRecording() {
        if (recorder != null && recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
            recorder.startRecording();
        } else {
            // Throws a checked Exception without declaring it. init's catch handles it.
            throw sneakyThrow(new Exception("startRecording failed!"));
        }
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
