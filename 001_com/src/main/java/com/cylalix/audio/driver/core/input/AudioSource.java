/*
 * Supplies 16-bit samples from either the device recorder or a raw PCM file, chosen by a static
 * mode shared by every instance. In MODE_RECORD, read obtains the recorder from AudioUtils on
 * first use and starts it if it is stopped. In MODE_FILE, read takes bytes from the static stream
 * opened by openFile and pairs them into little-endian samples. Since mode and the stream are
 * static, setMode and openFile affect every instance at once; file reads return 0 until openFile
 * has succeeded.
 */
package com.cylalix.audio.driver.core.input;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.dovila.audio.AudioRecorder;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.ProtocolUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {

    public static String TAG = "DataInput";
    public static final int MODE_RECORD = 0;
    public static final int MODE_FILE = 1;
    /**
     * Shared by all instances; replaced by openFile, and null after a failed open, in which case
     * file reads return 0.
     */
    public static FileInputStream fileStream;
    public static int mode = MODE_RECORD;
    public static String filePath;
    /**
     * Scratch space for file reads, which limits one file read to 4096 bytes, that is 2048
     * samples.
     */
    public byte[] buffer = new byte[1024 * 4];
    public AudioRecorder recorder = null;

    /**
     * Closes any previously opened stream before opening the new one, so only one file is open at
     * a time; on any failure the stream is left null.
     */
    public static void openFile(String path) {
        filePath = path;
        try {
            if (fileStream != null)
                fileStream.close();
            fileStream = new FileInputStream(filePath);

        } catch (Exception e) {
            Logger.debug(TAG, "创建fileinput失败");
            e.printStackTrace();
            fileStream = null;
        }
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int m) {
        mode = m;
    }


    /**
     * Returns false when no recorder can be obtained or startRecording throws; a recorder that is
     * already recording is used as is.
     */
    private boolean prepareRecord() {
        if (recorder == null) {
            if (!ensureRecorder()) {
                Logger.error(TAG, "audioRecord is null!");
                return false;
            }
        }
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            try {
                recorder.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }
    public void createRecorder() {
        recorder = AudioUtils.getRecordAccess();
    }
    /*
     * if recorder is null, create a new one.
     * */
    public boolean ensureRecorder() {
        if (recorder == null) {
            recorder = AudioUtils.getRecordAccess();
        }
        if (recorder == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the number of samples stored from arr[offset]. In record mode the recorder's own
     * return value is passed through unchanged. Otherwise 0 means nothing was read, which covers
     * an unknown mode, a missing stream, end of file and an IOException.
     */
    public int read(short[] arr, int offset, int len) {
        int readNum = 0;
        if (mode == MODE_RECORD) {
            if (prepareRecord())
                readNum = recorder.read(arr, offset, len);
        } else if (mode == MODE_FILE) {
            if (fileStream == null) {
                Logger.debug(TAG, "fis is null!");
                return readNum;
            }

            // Two bytes per sample, so len 1000 asks for 2000 bytes, capped at arr.length and buffer.length.
            int readSize = len * 2;
            if (readSize > arr.length)
                readSize = arr.length;
            if (readSize > buffer.length)
                readSize = buffer.length;

            try {
                int readCount = fileStream.read(buffer, 0, readSize);
                if (readCount == -1)
                    return readNum;
                else {
                    // An odd byte count drops the last byte: 5 bytes read give 2 samples.
                    // ProtocolUtils.toShort treats the first byte of each pair as the low byte.
                    for (int k = 0; k < readCount / 2; k++) {
                        arr[k + offset] = ProtocolUtils.toShort(buffer[k * 2],
                                buffer[k * 2 + 1]);
                        readNum++;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return readNum;
            }
        }
        return readNum;
    }


}
