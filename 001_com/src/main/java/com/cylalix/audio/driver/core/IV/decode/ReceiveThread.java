/*
 * Reads audio samples in small chunks on its own thread and passes copies to the owner's
 * sampleQueue for decoding. Each loop pass holds AudioUtils.trackLock. It waits there while audio
 * is not ready, waits for recordLock to be free, reads up to bufferSize samples and queues them,
 * then checks the owner's sendState and status. Depending on those values it notifies on trackLock
 * and blocks until notified back, which is how another thread pauses and resumes reading.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.reader.AudioSource;
import com.cylalix.audio.driver.core.IV.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.IV.session.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Logger;
import com.cylalix.audio.driver.core.IV.util.Timing;

public class ReceiveThread extends Thread {

    public static final String THREAD_NAME = "ReceiveThread";
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPED = -1;
    public static final int STATE_IDLE = 0;

    public int lastState = -1;
    public AudioSource reader = new AudioSource();
    public DecodeManager owner = null;
    public boolean paused = false;
    /**
     * Samples per read; buffer is allocated with this length when the object is built.
     */
    public int bufferSize = 44;
    public int state = STATE_IDLE;
    public short[] buffer = new short[bufferSize];
    /**
     * volatile so that a requestStop call from another thread is seen by run's loop check.
     */
    public volatile boolean stopRequested = false;

    public ReceiveThread(DecodeManager owner) {
        this.owner = owner;
    }

    /**
     * When sendState is 2 the thread parks in waitForSignal, and run restarts its loop without the
     * later checks.
     */
    private boolean handleResend() {
        if (owner.sendState == 2) {
            Logger.warn(THREAD_NAME, "处理重发帧,暂停接收线程");
            waitForSignal();
            return true;
        }
        return false;
    }

    private boolean handleRetransmitStop() {
        // Status 4 parks the thread the same way and also skips the later checks.
        if (owner.getStatus() == 4) {
            Logger.warn(THREAD_NAME, "处理重发,暂停接收线程");
            waitForSignal();
            return true;
        }
        return false;
    }

    private void deliverSamples(int count) {
        // Samples are queued only while sendState is 0; a read returning zero or a negative count
        // is dropped.
        if (owner.sendState != 0 || count <= 0) {
            return;
        }

        owner.frameCount += count;
        // A fresh copy is needed because buffer is overwritten by the next read while the consumer
        // may still hold the chunk.
        short[] copy = new short[count];
        System.arraycopy(buffer, 0, copy, 0, count);
        if (Config.fileSaveMode != Config.modeOff) {
            try {
                FileUtilsReflect.appendData(copy.clone());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Timing.markReceiveEnd();
        synchronized (owner.sampleQueue) {
            owner.sampleQueue.add(copy);
            // notify wakes one thread waiting on the queue's monitor.
            owner.sampleQueue.notify();
        }
    }

    private void handleTimeout() {
        // Status 3 clears the ready flag, so after waking, run waits in its not-ready branch
        // unless the flag was set again.
        if (owner.getStatus() == 3) {
            Logger.debug("ReceiveThread", "do Timeout!");
            AudioUtils.setReady(false);
            Logger.warn(THREAD_NAME, "通讯超时");
            Timing.markDecodeEnd();
            Timing.finishFrame();
            waitForSignal();
        }
    }

    private void handleDecodeSuccess() {
        // sendState 1 sets the owner's status to 1, closes the timing record and parks the thread.
        if (owner.sendState == 1) {
            Logger.debug(THREAD_NAME, "decode success");
            owner.setStatus(1);
            Timing.markDecodeEnd();
            Timing.finishFrame();
            waitForSignal();
        }
    }

    /**
     * Must be called while holding trackLock, as every caller in run is; otherwise notify and wait
     * throw IllegalMonitorStateException. wait releases the lock so the notified thread can act.
     */
    private void waitForSignal() {
        AudioUtils.trackLock.notify();
        try {
            setState(STATE_STOPPED);
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public AudioSource getReader() {
        return reader;
    }

    public synchronized int getRunState() {
        return state;
    }

    public synchronized void setState(int i) {
        state = i;
    }

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public int getLastState() {
        return lastState;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused1) {
        paused = paused1;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            int read;
            // The whole pass runs under trackLock, so a thread holding that lock can keep this one
            // from reading.
            synchronized (AudioUtils.trackLock) {
                if (!AudioUtils.isReady()) {
                    try {
                        setState(STATE_STOPPED);
                        AudioUtils.trackLock.wait();
                        setState(STATE_RUNNING);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                Timing.markReceiveStart();

                // waits until the record lock is released
                synchronized (AudioUtils.recordLock) {
                }
                read = reader.read(buffer, 0, bufferSize);
                // The read count is logged once every 2000 reads, whatever its value.
                if (read > 0) {
                    Timing.spareCounter++;
                    if (Timing.spareCounter % 2000 == 0) {
                        Logger.debug("ReceiveThread", "read buffer:" + read);
                    }
                } else {
                    Timing.spareCounter++;
                    if (Timing.spareCounter % 2000 == 0) {
                        Logger.debug("ReceiveThread", "read buffer:" + read);
                    }
                }

                // Delivery comes before the state checks, so whether this chunk is queued depends
                // on the sendState seen now.
                deliverSamples(read);
                if (handleResend()) {
                    continue;
                }

                if (handleRetransmitStop()) {
                    continue;
                }

                handleDecodeSuccess();
                handleTimeout();
            }
        }
    }
}
