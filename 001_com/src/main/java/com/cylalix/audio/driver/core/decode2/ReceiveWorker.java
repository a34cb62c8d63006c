/*
 * Reads audio in 44-sample chunks from an AudioSource and passes them to the decoder through
 * context.frameQueue, pausing on AudioUtils.trackLock whenever the shared state calls for it. Each
 * pass of run holds trackLock: it waits there while AudioUtils is not ready, reads one chunk and
 * delivers it only while context.state is 0. It then parks through waitForDecoder for a resend
 * state, a retransmit command, a decoded frame or a timeout. waitForDecoder notifies the other
 * waiter on trackLock before waiting, so the threads hand control back and forth on that monitor.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.dovila.audio2.AudioUtils;
import com.cylalix.audio.driver.core.input2.AudioSource;
import com.cylalix.audio.driver.core.reflect2.FileUtilsBridge;
import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.PerfTimer;

public class ReceiveWorker extends Thread {

    public static final String RECEIVE_TAG = "ReceiveThread";
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = -1;
    public static final int STATE_IDLE = 0;

    public boolean paused = false;
    public volatile boolean stopRequested = false;
    public int lastResult = -1;
    public AudioSource source = new AudioSource();

    public short[] frameBuffer;
    public DecodeManager context = null;
    public int frameSize = 44;

    public int state = STATE_IDLE;

    public ReceiveWorker(DecodeManager context) {
        this.frameBuffer = new short[frameSize];
        this.context = context;
    }

    private boolean shouldPauseForResend() {
        // context.state 2 parks the reader, and the caller's continue then starts a new pass from
        // the readiness check.
        if (context.state == 2) {
            Logger.info(RECEIVE_TAG, "处理重发帧,暂停接收线程");
            waitForDecoder();
            return true;
        }
        return false;
    }

    private boolean shouldPauseForRetransmit() {
        if (context.getCommand() == 4) {
            Logger.info(RECEIVE_TAG, "处理重发,暂停接收线程");
            waitForDecoder();
            return true;
        }
        return false;
    }

    private void deliverSamples(int readCount) {
        // Only state 0 accepts samples, and a non-positive read count delivers nothing.
        if (this.context.state != 0 || readCount <= 0) {
            return;
        }
        // pendingAck grows by the number of samples handed over.
        this.context.pendingAck += readCount;
        // A fresh array per chunk is needed because frameBuffer is overwritten on the next read.
        short[] data = new short[readCount];
        System.arraycopy(frameBuffer, 0, data, 0, readCount);
        if (AudioSource.getMode() != AudioSource.MODE_FILE) {
            try {
                FileUtilsBridge.appendAudio(data.clone());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PerfTimer.markReceiveEnd();
        // Adds and notifies under the queue's monitor, so a consumer waiting on it wakes with data
        // present.
        synchronized (this.context.frameQueue) {
            this.context.frameQueue.add(data);
            //通知解码线程取数据
            this.context.frameQueue.notify();
        }
    }

    /**
     * 处理超时逻辑
     */
    private void handleTimeout() {
        if (this.context.getCommand() == 3) {
            Logger.debug(RECEIVE_TAG, "do Timeout!");
            AudioUtils.setReady(false);
            Logger.info(RECEIVE_TAG, "通讯超时");
            PerfTimer.markDecodeEnd();
            PerfTimer.finishFrame();
            waitForDecoder();
        }
    }

    /**
     * 处理解码成功逻辑
     */
    private void handleDecodeSuccess() {
        // state 1 means a frame was decoded: command becomes 1 and the reader parks until
        // notified.
        if (this.context.state == 1) {
            Logger.debug(RECEIVE_TAG, "decode success");
            this.context.setCommand(1);
            PerfTimer.markDecodeEnd();
            PerfTimer.finishFrame();
            waitForDecoder();
        }
    }

    private void waitForDecoder() {
        // Must run while holding trackLock, which run provides; it wakes a waiter before blocking
        // itself, and state stays STATE_PAUSED after it returns.
        AudioUtils.trackLock.notify();
        try {
            setState(STATE_PAUSED);
            AudioUtils.trackLock.wait();//等待DecodeThread的下一个通知
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public AudioSource getSource() {
        return this.source;
    }

    public synchronized int currentState() {
        return this.state;
    }

    synchronized public void setState(int state) {
        this.state = state;
    }

    /**
     * 设置停止标志
     */
    public void requestStop() {
        this.stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public int getLastResult() {
        return lastResult;
    }

    /**
     * 检查是否处于暂停状态
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * 设置暂停状态
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void run() {
        // The flag is only checked between passes, so a thread parked in wait stops only after it
        // is notified.
        while (!this.stopRequested) {

            synchronized (AudioUtils.trackLock) {
                // 等待下一帧初始化（notify后继续执行）
                if (!AudioUtils.isReady()) {
                    try {
                        this.setState(STATE_PAUSED);
                        AudioUtils.trackLock.wait();//等待DecodeThread的下一个通知
                        this.setState(STATE_RUNNING);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                // 更新接收时间戳

                PerfTimer.markReceiveStart();
                // Empty block: the reader only waits until any current holder of recordLock
                // releases it.
                synchronized (AudioUtils.recordLock) {
                    // 等待录音锁释放
                }
                // 获取音频中
                int readCount;
                readCount = this.source.readSamples(this.frameBuffer, 0, this.frameSize);
                if (readCount > 0) {
                    // Counts passes in both branches and logs the read size on every 2000th.
                    PerfTimer.spareCount++;
                    if (PerfTimer.spareCount % 2000 == 0) {
                        Logger.debug(RECEIVE_TAG, "read buffer:" + readCount);
                    }
                } else {
                    PerfTimer.spareCount++;
                    if (PerfTimer.spareCount % 2000 == 0) {
                        Logger.debug(RECEIVE_TAG, "read buffer:" + readCount);
                    }
                }
                this.deliverSamples(readCount);
                // A pause for resend or retransmit skips the success and timeout checks for this
                // pass.
                if (this.shouldPauseForResend() || this.shouldPauseForRetransmit()) {
                    continue;
                }
                this.handleDecodeSuccess();
                this.handleTimeout();
            }
        }
    }
}
