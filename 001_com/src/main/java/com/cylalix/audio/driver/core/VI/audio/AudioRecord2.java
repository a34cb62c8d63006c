/*
 * Wraps one platform recorder behind AudioRecordAccess. It creates and starts the recorder lazily
 * and releases it on stop, so fetchInstance can build a new one later. The access methods other
 * than getState lock on the instance, so a read cannot run while stop is releasing the recorder.
 * The constructor already starts recording, and AudioUtils.prepare then polls that state through
 * getState.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.os.SystemClock;

/**
 * Record access backed by android.media.AudioRecord.
 */
public class AudioRecord2 implements AudioRecordAccess
{
    public android.media.AudioRecord recorder = null;
    public AudioConfig               config;
    
    public AudioRecord2(AudioConfig config)
    {
        this.config = config;
        fetchInstance();
    }

    @Override
    public synchronized boolean fetchInstance()
    {
        if (recorder == null)
        {
            // createAudioRecord returns null when it cannot make a usable recorder; startRecording
            // then throws, the catch below handles it, and the method returns false.
            recorder = AudioUtils.createAudioRecord(config);
            try
            {
                startRecording();
                long start = SystemClock.elapsedRealtime();
                // Spins without sleeping for up to 2000 ms while holding this object's lock. A
                // timeout returns false but keeps the recorder, so the next call returns true
                // without waiting. An exception releases the recorder and returns false.
                while (recorder.getRecordingState() != android.media.AudioRecord.RECORDSTATE_RECORDING)
                {
                    long now = SystemClock.elapsedRealtime();
                    if (now - start > 2000)
                    {
                        System.out.println("recording resource is occupied.");
                        return false;
                    }
                }
                System.out.println("录音资源准备完成");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (recorder != null)
                {
                    recorder.release();
                    recorder = null;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean stop()
    {
        if (recorder != null)
        {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        return true;
    }

    @Override
    public synchronized int read(short[] buf, int offset, int length)
    {
        // With no recorder the caller gets ERROR_BAD_VALUE instead of a sample count.
        int read = android.media.AudioRecord.ERROR_BAD_VALUE;
        if (recorder != null)
        {
            read = recorder.read(buf, offset, length);
        }
        return read;
    }

    /**
     * Reports the recording state rather than the initialization state, because the polling loops
     * compare it with RECORDSTATE_RECORDING.
     */
    @Override
    public int getState()
    {
        if (recorder != null)
        {
            return recorder.getRecordingState();
        }
        return -3;
    }

    @Override
    public synchronized void startRecording()
    {
        try
        {
            // A null or uninitialized recorder is turned into an exception here, so callers see a
            // failure instead of a silent no-op.
            if (recorder == null || recorder.getState() == android.media.AudioRecord.STATE_UNINITIALIZED)
            { throw new Exception("startRecording failed!"); }
            recorder.startRecording();
        }
        catch (Throwable thrown)
        {
            // Rethrows whatever was caught, checked or not, without change, because this method
            // declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
