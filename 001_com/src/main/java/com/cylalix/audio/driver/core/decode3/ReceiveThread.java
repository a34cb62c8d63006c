/*
 * Reads audio from the input in chunks and hands them to the decoder's queue on its own thread.
 * run holds AudioUtils.trackLock for each pass: it waits while audio is not running, reads up to
 * chunkSize samples, and passes a copy to owner.dataQueue with a notify. It then checks owner
 * state and command, parking on trackLock through waitForSignal when a resend, retransmit, decode
 * success or timeout hands control to another thread.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.dovila.audio3.AudioUtils;
import com.cylalix.audio.driver.core.II.input.AudioInput;
import com.cylalix.audio.driver.core.II.plugin.FileUtilsReflector;
import com.cylalix.audio.driver.core.II.util.Config;
import com.cylalix.audio.driver.core.II.util.Log2;
import com.cylalix.audio.driver.core.II.util.PerfTimer;

public class ReceiveThread extends Thread {
    public static final String TAG = "ReceiveThread";
    public int foundIndex = -1;
    public AudioInput decoder = new AudioInput();
    public DecodeManager owner = null;

    public boolean paused = false;

    public int chunkSize = 44;
    public int status = 0;
    /**
     * Reused for every read, so deliverChunk copies the samples before queuing them.
     */
    public short[] chunk = new short[chunkSize];
    /**
     * volatile because run reads it without a lock while another thread calls requestStop.
     */
    public volatile boolean stopped = false;

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_BLOCKED = -1;

    public ReceiveThread(DecodeManager owner) {
        this.owner = owner;
    }

    private boolean pauseOnResend() {
        if (owner.state == 2) {
            Log2.info("ReceiveThread", "处理重发帧,暂停接收线程");
            waitForSignal();
            return true;
        }
        return false;
    }

    private boolean pauseOnRetransmit() {
        if (owner.getCommand() == 4) {
            Log2.info("ReceiveThread", "处理重发,暂停接收线程");
            waitForSignal();
            return true;
        }
        return false;
    }

    /**
     * Queues only when owner.state is 0 and something was read; frameIndex counts all samples
     * delivered.
     */
    private void deliverChunk(int numRead) {
        DecodeManager dm = this.owner;
        if (dm.state == 0 && numRead > 0) {
            dm.frameIndex += numRead;
            short[] samples = new short[numRead];
            System.arraycopy(chunk, 0, samples, 0, numRead);
            if (Config.fileSaveMode != Config.MODE_NONE) {
                try {
                    FileUtilsReflector.appendData(samples.clone());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            PerfTimer.endReceive();
            // Notifying under the queue's own lock wakes a consumer waiting on it.
            synchronized (this.owner.dataQueue) {
                this.owner.dataQueue.add(samples);
                this.owner.dataQueue.notify();
            }
        }
    }

    private void handleTimeout() {
        if (owner.getCommand() == 3) {
            Log2.debug(TAG, "do Timeout!");
            // Stopping audio first means that once woken, run waits again at the top until running
            // is set back.
            AudioUtils.setRunning(false);
            Log2.info(TAG, "通讯超时");
            PerfTimer.endDecode();
            PerfTimer.endSingle();
            waitForSignal();
        }
    }

    private void handleDecodeSuccess() {
        if (owner.state == 1) {
            Log2.debug(TAG, "decode success");
            owner.setCommand(1);
            PerfTimer.endDecode();
            PerfTimer.endSingle();
            waitForSignal();
        }
    }

    /**
     * Must be called while holding trackLock, as run does; it notifies a waiter, then waits,
     * releasing the lock until notified.
     */
    private void waitForSignal() {
        AudioUtils.trackLock.notify();
        try {
            setStatus(STATE_BLOCKED);
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public AudioInput getDecoder() {
        return decoder;
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized void setStatus(int _status) {
        status = _status;
    }

    public void requestStop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getFoundIndex() {
        return foundIndex;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void run() {
        while (!stopped) {
            synchronized (AudioUtils.trackLock) {
                if (!AudioUtils.isRunning()) {
                    try {
                        setStatus(STATE_BLOCKED);
                        AudioUtils.trackLock.wait();
                        setStatus(STATE_ACTIVE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                PerfTimer.beginReceive();
                // waits until the record lock is free before reading
                synchronized (AudioUtils.recordLock) {
                }
                int numRead = decoder.readSamples(chunk, 0, chunkSize);


                if (numRead > 0) {
                    // The counter grows on every read, empty or not, so a log line appears every
                    // 2000 reads.
                    PerfTimer.spareCount++;
                    if (PerfTimer.spareCount % 2000 == 0) {
                        Log2.debug(TAG, "read buffer:" + numRead);
                    }
                } else {
                    PerfTimer.spareCount++;
                    if (PerfTimer.spareCount % 2000 == 0) {
                        Log2.debug(TAG, "read buffer:" + numRead);
                    }
                }

                deliverChunk(numRead);

                // A resend or retransmit pause skips the success and timeout checks for this pass.
                if (pauseOnResend()) continue;

                if (pauseOnRetransmit()) continue;

                handleDecodeSuccess();

                handleTimeout();
            }
        }
    }
}
