/*
 * Reads audio samples in a loop and hands copies to the decoder's queue while the decoder's
 * commStatus is 0. Each pass runs under AudioUtils.trackLock. When AudioUtils is disabled the pass
 * waits there; otherwise it reads up to bufferLength samples, delivers them, then checks
 * commStatus and the decode state. A resend, retry, success or timeout parks the thread on
 * trackLock through suspendReceive until another thread notifies it. stopRequested ends the loop
 * only between passes.
 */
package com.cylalix.audio.driver.core.decode5;

import com.cylalix.audio.driver.core.dovila.audio4.AudioUtils;
import com.cylalix.audio.driver.core.engine.input.AudioReader;
import com.cylalix.audio.driver.core.engine.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.engine.util.DriverConfig;
import com.cylalix.audio.driver.core.engine.util.Logger;
import com.cylalix.audio.driver.core.engine.util.Timing;

public class ReceiveThread extends Thread {
    public static final String LOG_TAG = "ReceiveThread";

    public boolean started = false;
    /**
     * At most 44 samples are read per pass; readBuffer is reused, so deliverSamples copies out of
     * it.
     */
    public int bufferLength = 44;
    public short[] readBuffer = new short[bufferLength];
    public DecodeManager decoder = null;

    public static final int STATE_ACTIVE = 1;
    public static final int STATE_STOPPED = -1;
    public static final int STATE_IDLE = 0;
    public int errorCode = -1;

    public AudioReader audioReader = new AudioReader();

    public int workState = STATE_IDLE;
    public volatile boolean stopRequested = false;

    public ReceiveThread(DecodeManager decoder) {
        this.decoder = decoder;
    }

    public AudioReader getAudioReader() {
        return audioReader;
    }

    public synchronized int getWorkState() {
        return workState;
    }

    public synchronized void setWorkState(int state) {
        workState = state;
    }

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    public void run() {
        int num;
        while (!stopRequested) {
            // Held for the whole pass; suspendReceive and the wait below need this monitor.
            synchronized (AudioUtils.trackLock) {
                // 未启用时暂停接收，等待唤醒
                if (!AudioUtils.isEnabled()) {
                    try {
                        setWorkState(STATE_STOPPED);
                        AudioUtils.trackLock.wait();
                        setWorkState(STATE_ACTIVE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Timing.markRecvStart();
                // Takes and releases recordLock at once, so the read waits while another thread
                // holds it.
                synchronized (AudioUtils.recordLock) {

                }

                if ((num = audioReader.read(readBuffer, 0, bufferLength)) > 0) {
                    Timing.spare++;
                    if (Timing.spare % 2000 == 0)
                        Logger.a(LOG_TAG, "read buffer:" + num);
                } else
                {
                    Timing.spare++;
                    if (Timing.spare % 2000 == 0)
                        Logger.a(LOG_TAG, "read buffer:" + num);
                }

                // Called even when the read returned nothing; deliverSamples ignores counts of
                // zero or less.
                deliverSamples(num);
                if (pauseOnResend()) {
                    continue;
                }
                if (pauseOnRetry()) {
                    continue;
                }

                //decode success
                handleDecodeSuccess();
                // Also runs after a success suspend is released, so a timeout state set in the
                // meantime is still acted on.
                handleTimeout();
            }
        }
    }


    private boolean pauseOnResend() {
        if (decoder.commStatus == 2) {
            Logger.b(LOG_TAG, "处理重发帧,暂停接收线程");
            suspendReceive();
            return true;
        }

        return false;
    }

    private boolean pauseOnRetry() {
        if (decoder.getDecodeState() == 4) {
            Logger.b(LOG_TAG, "处理重发,暂停接收线程");
            suspendReceive();
            return true;
        }

        return false;
    }

    private void deliverSamples(int n) {
        // The sample count is also added to decoder.crcErrors.
        if (decoder.commStatus == 0 && n > 0) {
            decoder.crcErrors += n;
            short[] samples = new short[n];
            System.arraycopy(readBuffer, 0, samples, 0, n);
            //写入文件
            if (DriverConfig.fileSaveMode != DriverConfig.SAVE_MODE_OFF) {
                try {
                    FileUtilsReflect.appendData(samples.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Timing.markRecvEnd();
            synchronized (decoder.dataQueue) {
                decoder.dataQueue.add(samples);
                // notify wakes one thread waiting on dataQueue.
                decoder.dataQueue.notify();
            }
        }
    }

    private void handleTimeout() {
        if (decoder.getDecodeState() == 3) {
            Logger.a(LOG_TAG, "do Timeout!");
            // With AudioUtils disabled, the next pass waits at the top of the loop once this
            // suspend is released.
            AudioUtils.setEnabled(false);
            Logger.b(LOG_TAG, "通讯超时");
            Timing.markDecodeEnd();
            Timing.finishSingle();
            suspendReceive();
        }
    }

    private void handleDecodeSuccess() {
        if (decoder.commStatus == 1) {
            Logger.a(LOG_TAG, "decode success");
            decoder.setDecodeState(1);
            Timing.markDecodeEnd();
            Timing.finishSingle();
            suspendReceive();
        }
    }

    /**
     * Must run while holding AudioUtils.trackLock. It wakes one waiter, then waits itself;
     * workState stays STATE_STOPPED after waking until the disabled-wait path sets STATE_ACTIVE.
     */
    private void suspendReceive() {
        AudioUtils.trackLock.notify();
        try {
            setWorkState(STATE_STOPPED);
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
