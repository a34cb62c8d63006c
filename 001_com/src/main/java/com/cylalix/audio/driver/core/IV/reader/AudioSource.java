/*
 * Reads 16-bit samples either from a recorder obtained through AudioUtils or from a raw PCM file,
 * chosen by a static mode that every instance shares. read is the single entry point. In record
 * mode it makes sure a recorder exists and is recording before reading into the caller's array. In
 * file mode it reads little-endian byte pairs from the static stream opened by openFile and
 * converts them to shorts. Failures give a result of 0 rather than an exception.
 */
package com.cylalix.audio.driver.core.IV.reader;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.IV.session.AudioRecorder;
import com.cylalix.audio.driver.core.IV.session.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.Logger;
import com.cylalix.audio.driver.core.IV.util.PacketCodec;

import java.io.FileInputStream;
import java.io.IOException;

/**
 *
 *         一个简单的读buffer,做封装。适配多种控制模式
 */
public class AudioSource {

    public static String TAG = "DataInput";

    public final static int MODE_RECORD = 0;
    public final static int MODE_FILE = 1;

    public AudioRecorder recorder = null;
    public static int mode = MODE_RECORD;

    public static String filePath;
    /**
     * Static, so one open file serves every instance; openFile replaces it.
     */
    public static FileInputStream fileStream;

    public byte[] readBuffer = new byte[4096];

    /**
     * Closes the previous stream before opening the new path; if opening fails the stream is null
     * and file-mode reads return 0.
     */
    public static void openFile(String filePath) {
        AudioSource.filePath = filePath;
        try {
            if (fileStream != null) {
                fileStream.close();
            }
            fileStream = new FileInputStream(AudioSource.filePath);
        } catch (Exception e) {
            Logger.log(TAG, "创建fileinput失败");
            e.printStackTrace();
            fileStream = null;
        }
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        AudioSource.mode = mode;
    }

    /**
     * Starts recording only when the recorder reports AudioRecord.STATE_INITIALIZED; in any other
     * state it returns true and the read goes ahead. A startRecording that throws gives false.
     */
    private boolean ensureRecording() {
        if (recorder == null) {
            if (!ensureRecorder()) {
                Logger.error(TAG, "audioRecord is null!");
                return false;
            }
        }
        if (recorder.getRecordingState() == AudioRecord.STATE_INITIALIZED) {
            try {
                recorder.startRecording();
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }

    /**
     * Unlike ensureRecorder, this replaces the current recorder even when one is already set.
     */
    public void createRecorder() {
        recorder = AudioUtils.getRecordControl();
    }

    public boolean ensureRecorder() {
        if (recorder == null)
            recorder = AudioUtils.getRecordControl();

        if (recorder == null) {
            return false;
        } else
            return true;
    }

    /**
     * Returns the number of samples stored from offset on, or 0 for an unknown mode, a missing
     * stream, end of file or an IOException.
     */
    public int read(short[] data, int offset, int length) {
        int ret = 0;
        try {
            if (mode == MODE_RECORD) {
                if (ensureRecording()) {
                    ret = recorder.read(data, offset, length);
                }
            } else if (mode == MODE_FILE) {
                if (fileStream == null) {
                    Logger.log(TAG, "fis is null!");
                    return ret;
                } else {
                    int readLen = 0;
                    // The byte count is capped by data.length and then by the 4096-byte buffer:
                    // with data.length 8192 and length 3000, 6000 bytes becomes 4096, giving at
                    // most 2048 samples.
                    if (length * 2 > data.length) {
                        readLen = data.length;
                    } else {
                        readLen = length * 2;
                    }

                    readLen = Math.min(readLen, readBuffer.length);
                    int size = fileStream.read(readBuffer, 0, readLen);
                    if (size == -1)
                        return ret;

                    // two little-endian bytes per sample
                    int count = 0;
                    // An odd trailing byte is dropped because size / 2 rounds down.
                    for (int i = 0; i < size / 2; i++) {
                        data[offset + count] = PacketCodec.toShort(
                                readBuffer[i * 2], readBuffer[i * 2 + 1]);
                        count++;
                    }

                    return count;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = 0;
        }

        return ret;
    }

}
