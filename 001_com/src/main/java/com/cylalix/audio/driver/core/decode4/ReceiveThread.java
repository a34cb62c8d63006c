/*
 * Reads audio in small chunks and feeds it to the decoder, coordinating with other threads through
 * AudioUtils.recordLock. Each pass holds recordLock, waits there while audio is not initialized,
 * and reads up to readChunkSize samples. While sink.commState is 0, it queues a copy of the
 * samples on sink.sampleQueue and notifies its waiter. It then checks the sink's states in a fixed
 * order: a resend, a retransmit request, a decoded frame or a timeout each makes the thread notify
 * one recordLock waiter and wait on recordLock until woken again.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.dovila.debug.AudioSource;
import com.cylalix.audio.driver.core.dovila.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.file.ReflectFileUtils;
import com.cylalix.audio.driver.core.dovila.util.DriverConfig;
import com.cylalix.audio.driver.core.dovila.util.Log2;
import com.cylalix.audio.driver.core.dovila.util.Profiler;

public class ReceiveThread extends Thread {

    public static final int STATE_CANCELLED = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final String RECEIVE_TAG = "ReceiveThread";
    public int status;
    public AudioSource audioReader;
    public DecodeManager sink;
    public boolean paused;
    /**
     * Samples requested per read; readBuffer has exactly this length.
     */
    public int readChunkSize;
    /**
     * Set to -1 while the thread waits on recordLock and to 1 after waking from the
     * not-initialized wait.
     */
    public int stateCode;
    /**
     * Volatile so that requestStop from another thread is seen; it is checked only at the top of
     * the loop, so a thread blocked in a wait keeps waiting until notified.
     */
    public volatile boolean stopRequested;
    public short[] readBuffer;

    public AudioSource getAudioReader() {
        return audioReader;
    }

    public synchronized int getStateCode() {
        return stateCode;
    }

    public synchronized void setStateCode(int state) {
        stateCode = state;
    }

    public ReceiveThread(DecodeManager sink) {
        status = STATE_CANCELLED;
        audioReader = new  AudioSource();

        this.sink = null;
        paused = false;
        readChunkSize = 44;
        stateCode = 0;
        readBuffer = new short[readChunkSize];
        stopRequested = false;
        this.sink = sink;
    }

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public int getStatus() {
        return status;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            // The whole pass runs inside recordLock, which pauseReceiving needs because wait and
            // notify require the caller to hold the monitor.
            synchronized (AudioUtils.recordLock) {
                if (!AudioUtils.getInitialized())
                    try {
                        setStateCode(-1);
                        AudioUtils.recordLock.wait();
                        setStateCode(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                Profiler.markRecvStart();
                //等待其他线程释放trackLock
                synchronized (AudioUtils.trackLock) {
                }
                int len;
                // Profiler.reserved counts every read attempt, successful or not, and every 2000th
                // one is logged.
                if ((len = audioReader.readAudio(readBuffer, 0, readChunkSize)) > 0) {
                    Profiler.reserved++;
                    if (Profiler.reserved % 2000 == 0)
                        Log2.debug("ReceiveThread", (new StringBuilder("read buffer:")).append(len).toString());
                } else {
                    Profiler.reserved++;
                    if (Profiler.reserved % 2000 == 0)
                        Log2.debug("ReceiveThread", (new StringBuilder("read buffer:")).append(len).toString());
                }
                // Delivery is skipped when len is 0 or negative.
                deliverSamples(len);

                // A resend or retransmit pauses before the success and timeout checks, and
                // continue re-checks stopRequested after waking.
                if(handleResendFrame())
                    continue;
                if(handleRetransmitRequest())
                    continue;

                handleDecodeSuccess();
                handleTimeout();
            }
        }
    }
    /**
     * Adds the delivered sample count to sink.errorCount. The copy is needed because readBuffer is
     * overwritten by the next read while the queued chunk still waits to be decoded.
     */
    private void deliverSamples(int i) {
        if (sink.commState == 0 && i > 0) {
            sink.errorCount = sink.errorCount + i;
            short[] buff = new short[i];
            System.arraycopy(readBuffer, 0, buff, 0, i);
            if (DriverConfig.fileSaveMode != DriverConfig.MODE_NONE)
                try {
                    ReflectFileUtils.appendData(buff.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            Profiler.markRecvEnd();
            synchronized (sink.sampleQueue) {
                sink.sampleQueue.add(buff);
                sink.sampleQueue.notify();
            }
        }
    }
    private boolean handleResendFrame() {
        if (sink.commState == 2) {
            Log2.info(RECEIVE_TAG, "处理重发帧,暂停接收线程");
            pauseReceiving();
            return true;
        }
        return false;
    }
    private boolean handleRetransmitRequest() {
        if (sink.getTransState() == 4) {
            Log2.info(RECEIVE_TAG, "处理重发,暂停接收线程");
            pauseReceiving();
            return true;
        }
        return false;
    }

    private void handleDecodeSuccess() {
        if (sink.commState == 1) {
            Log2.debug(RECEIVE_TAG, "decode success");
            sink.setTransState(1);
            Profiler.markDecodeEnd();
            Profiler.finishRound();
            pauseReceiving();
        }
    }
    private void handleTimeout() {
        if (sink.getTransState() == 3) {
            Log2.debug(RECEIVE_TAG, "do Timeout!");
            // Clearing the initialized flag makes the next pass wait on recordLock before reading
            // again, unless the flag has been set again by then.
            AudioUtils.setInitialized(false);
            Log2.info(RECEIVE_TAG, "通讯超时");
            Profiler.markDecodeEnd();
            Profiler.finishRound();
            pauseReceiving();
        }
    }
    /**
     * 唤醒等待录音锁的线程，并暂停接收线程直到再次被唤醒
     */
    private void pauseReceiving() {
        // notify wakes one thread waiting on recordLock; wait then releases the lock so that
        // thread can proceed, and stateCode is not set back to 1 here after waking.
        AudioUtils.recordLock.notify();
        try {
            setStateCode(-1);
            AudioUtils.recordLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
