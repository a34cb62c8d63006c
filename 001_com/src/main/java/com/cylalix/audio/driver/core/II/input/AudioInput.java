/*
 * Supplies 16-bit PCM samples from either a live capture device or a raw byte file, chosen by the
 * static mode flag. The mode and the open file stream are static and shared by every instance,
 * while each instance owns its recorder and byte buffer. openFile must run before file-mode reads.
 * The recorder is created and started lazily on the first record-mode read.
 */
package com.cylalix.audio.driver.core.II.input;

import com.cylalix.audio.driver.core.dovila.audio3.AudioCapture;
import com.cylalix.audio.driver.core.dovila.audio3.AudioUtils;
import com.cylalix.audio.driver.core.II.util.Log2;
import com.cylalix.audio.driver.core.II.util.ProtocolUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioInput {

    public static final int MODE_RECORD = 0;
    public static final int MODE_FILE = 1;
    public static int mode = MODE_RECORD;

    public static FileInputStream fileStream;
    public static String filePath;

    public static String tag = "DataInput";

    public AudioCapture recorder = null;

    /**
     * Closes any earlier stream first. On failure the stream is set to null, so file-mode reads
     * return 0 until a later call succeeds.
     */
    public static void openFile(String file) {
        filePath = file;
        try {
            if (fileStream != null) {
                fileStream.close();
            }
            fileStream = new FileInputStream(filePath);
        } catch (Exception e) {
            Log2.debug(tag, "创建fileinput失败");
            e.printStackTrace();
            fileStream = null;
        }
    }

    public byte[] buffer = new byte[4096];

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        AudioInput.mode = mode;
    }

    /**
     * Returns false when no recorder can be obtained or startRecording throws. A recorder
     * reporting state 1 is started here, so callers need no separate start call.
     */
    private boolean prepareRecorder() {
        if (this.recorder == null) {
            if (!initRecorder()) {
                Log2.error(tag, "audioRecord is null!");
                return false;
            }
        }
        int recordState = this.recorder.getRecordingState();
        if (recordState == 1) {
            try {
                this.recorder.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public AudioCapture getRecorder() {
        return this.recorder;
    }

    /**
     * Unlike initRecorder, this always replaces the recorder, even when one already exists.
     */
    public void resetRecorder() {
        this.recorder = AudioUtils.getRecordWrapper();
    }

    public boolean initRecorder() {
        if (this.recorder == null) {
            this.recorder = AudioUtils.getRecordWrapper();
        }
        if (this.recorder == null) {
            return false;
        }
        return true;
    }

    /**
     * Fills sshorts from index i and returns the number of samples written. A result of 0 also
     * covers a missing recorder, no open file, end of file, an IOException or an unknown mode.
     */
    public int readSamples(short[] sshorts, int i, int samples) {
        int rlen = 0;
        if (mode == MODE_RECORD) {
            if (!(prepareRecorder()))
                return 0;

            // 该方法在读取pcm数据的时候会阻塞
            rlen = this.recorder.read(sshorts, i, samples);
        } else if (mode == MODE_FILE) {
            try {
                if (fileStream == null) {
                    Log2.debug(tag, "fis is null!");
                    return 0;
                }

                // Each sample takes two bytes. For example, samples=100 asks for 200 bytes, which
                // is cut down to sshorts.length or buffer.length if either is smaller.
                int len = samples * 2;
                if (len > sshorts.length)
                    len = sshorts.length;
                if (len > buffer.length)
                    len = buffer.length;
                len = fileStream.read(buffer, 0, len);
                // -1 marks end of file. The stream stays open, and every later read also returns
                // 0.
                if (len == -1)
                    return 0;
                int idx = i;
                // An odd byte count drops the last byte, and the next call does not see it.
                for (int h = 0; h < len / 2; h++) {
                    int j = h * 2;
                    sshorts[idx] = ProtocolUtils.toShort(buffer[j], buffer[j + 1]);
                    idx++;
                }
                rlen = idx - i;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rlen;
    }
}
