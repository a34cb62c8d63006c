/*
 * Owns one AudioRecord built from a shared AudioConfig and exposes it through the AudioRecorder
 * calls. The constructor creates the recorder and starts recording through getInstance. stop
 * releases and nulls the recorder, so a later getInstance builds a fresh one;
 * AudioUtils.resumeAudio reacquires capture this way. With no recorder, read returns -2 and
 * getRecordingState returns -3 instead of failing.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

public class AudioRecordWrapper implements AudioRecorder {

    public AudioRecord recorder = null;
    public AudioConfig config;

    public AudioRecordWrapper(AudioConfig config) {
        this.config = config;
        getInstance();
    }

    /**
     * start recording
     */
    @Override
    public synchronized boolean getInstance() {
        // While a recorder is held, this does nothing and returns true.
        if (recorder == null) {
            recorder = AudioUtils.createAudioRecord(config);
            try {
                // If createAudioRecord returned null, startRecording throws, and the catch returns
                // false with nothing to release.
                startRecording();
                long curTime = SystemClock.elapsedRealtime();
                // Spins without sleeping until the state reads recording, and gives up with false
                // after 2000 ms.
                while (true) {
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        System.out.println("录音资源准备完成");
                        break;
                    }

                    if (SystemClock.elapsedRealtime() - curTime > 2000) {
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

    /**
     * stop recording
     */
    @Override
    public synchronized boolean stop() {
        if (recorder != null) {
            // AudioRecord.stop is called only on an initialised instance; release runs either way.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) recorder.stop();
            recorder.release();
            recorder = null;
        }
        return true;
    }

    /**
     * read sample data
     */
    @Override
    public synchronized int read(short[] buffer, int offset, int length) {
        if (recorder != null) {
            return recorder.read(buffer, offset, length);
        } else
            return -2;
    }

    /**
     * get RecordingState
     */
    @Override
    public int getRecordingState() {
        if (recorder != null) {
            return recorder.getRecordingState();
        }

        return -3;
    }

    /**
     * start
     */
    @Override
    public synchronized void startRecording() {
        try {
            // This checked Exception, or any thrown by startRecording, escapes unchecked through
            // sneakyThrow; getInstance and AudioUtils.prepare catch Exception to handle it.
            if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) throw new Exception("startRecording failed!");
            recorder.startRecording();
        } catch (Exception e) {
            throw AudioRecordWrapper.<RuntimeException>sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
