/*
 * Wraps one AudioRecord built from a shared AudioConfig: start builds it, begins recording and
 * waits until the platform reports the recording state, and stop releases it so a later start can
 * build a new one. The constructor calls start, so a new instance has either started recording or
 * failed by the time it returns.
 */
package com.cylalix.audio.driver.core.dovila.audio4;

import android.media.AudioRecord;
import android.os.SystemClock;

/**
 * 录音器
 */
public class AudioRecorder implements AudioCapture {
    public AudioRecord audioRecord = null;

    public AudioConfig audioConfig;

    public AudioRecorder(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
        start();
    }

    @Override
    public synchronized boolean start() {
        boolean result = true;
        synchronized (this) {
            // An existing record is kept and true returned, so repeated start calls do not rebuild
            // it.
            if (this.audioRecord == null) {
                this.audioRecord = AudioUtils.createAudioRecord(this.audioConfig);
                try {
                    startRecording();
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Busy-waits for up to 2000 ms; on timeout the record is kept and false
                    // returned.
                    while (true) {
                        if (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            System.out.println("录音资源准备完成");
                            break;
                        } else if (SystemClock.elapsedRealtime() - elapsedRealtime <= 2000) {
                            continue;
                        } else {
                            System.out.println("recording resource is occupied.");
                            result = false;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.audioRecord != null) this.audioRecord.release();
                    this.audioRecord = null;
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public synchronized boolean stop() {
        if (this.audioRecord != null) {
            this.audioRecord.stop();
            this.audioRecord.release();
            this.audioRecord = null;
        }
        return true;
    }

    @Override
    public synchronized int read(short[] buffer, int offset, int length) {
        // -2 stands for no record, so callers can tell it apart from what AudioRecord.read
        // returns.
        return this.audioRecord != null ? this.audioRecord.read(buffer, offset, length) : -2;
    }

    @Override
    public int getState() {
        // Not synchronized, unlike the other methods; -3 means no record exists.
        return this.audioRecord != null ? this.audioRecord.getRecordingState() : -3;
    }

    /**
     * 开始录音，失败时抛出异常
     */
    @Override
    public synchronized void startRecording() {
        // An uninitialized record is refused here rather than passed to
        // AudioRecord.startRecording.
        if (this.audioRecord == null || this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            throw sneakyThrow(new Exception("startRecording failed!"));
        }
        this.audioRecord.startRecording();
    }

    // 抛出受检异常而不在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
