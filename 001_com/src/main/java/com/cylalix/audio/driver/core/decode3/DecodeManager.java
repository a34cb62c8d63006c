/*
 * Runs one blocking request and response exchange over an audio link. sendCommand frames the bytes
 * (with a sendId prefix when Config.cmdPrefix is set) and appends a CRC. It turns them into
 * samples with WaveEncoder, queues them on the play thread and then spins in decodeLoop on the
 * shared command and state fields. Receive-side code calls onDataReceived, which checks the CRC
 * and frame id and either stores the reply in receiveBuffer or starts a retry through retryOrFail.
 * open starts the play, response and decode threads, and changeSampleRate and changeBaudrate
 * replace the decode thread built by DecodeThreadFactory.
 */
package com.cylalix.audio.driver.core.decode3;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio3.AudioUtils;
import com.cylalix.audio.driver.core.II.plugin.FileUtilsReflector;
import com.cylalix.audio.driver.core.II.util.Config;
import com.cylalix.audio.driver.core.II.util.Log2;
import com.cylalix.audio.driver.core.II.util.ProtocolUtils;

import java.util.LinkedList;

public class DecodeManager {
    public static final String TAG = "DecodeManager";

    /**
     * These values are shared by the state and command fields. decodeLoop returns -3, the value of
     * RESULT_RESET, for both a reset and a timeout.
     */
    public static final int RESULT_TIMEOUT = -1;
    public static final int RESULT_IDLE = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_RETRY = 2;
    public static final int RESULT_FAILED = 3;
    public static final int RESULT_RESET = -3;
    public static final int RESULT_START = 5;
    public static final int RESULT_SEND = 4;


    /**
     * Static, so every instance shares one counter. decodeLoop increments it on each return so the
     * next frame carries a new id, and onDataReceived matches replies against it when
     * Config.cmdPrefix is set. As a byte it wraps from 127 to -128.
     */
    public static byte sendId = 0;
    public int frameIndex = 0;
    /**
     * Resend budget, set to 5 by sendCommand. It is decremented both by timeouts in decodeLoop and
     * by retryOrFail, and restartAudioDevice acts only while it equals 3.
     */
    public int retryCount = 0;


    /**
     * Written by onDataReceived, retryOrFail, sendSamples and the timeout check, and read by
     * decodeLoop after each poll.
     */
    public int state = RESULT_IDLE;
    /**
     * decodeLoop ends only when this reaches RESULT_OK, RESULT_RESET or RESULT_TIMEOUT.
     */
    public int command = RESULT_IDLE;

    public int pendingBytes = 0;
    public byte[] receiveBuffer = new byte[2048];
    /**
     * Reply length without its last two bytes, set by onDataReceived; decodeLoop reduces it
     * further by the prefix length before copying.
     */
    public int receivedLength;

    /**
     * Cleared while changeBaudrate swaps decode threads and set again only once the old thread has
     * terminated, so the 3 s give-up path leaves it false.
     */
    public boolean ready = true;
    public Object lock = new Object();
    /**
     * Shared with the decode thread; changeBaudrate also pushes dummy buffers into it and notifies
     * the threads waiting on it.
     */
    public LinkedList<short[]> dataQueue = new LinkedList<short[]>();
    public FrameFindThread decodeThread = null;
    public SendThread playThread = new SendThread(this);
    public ReceiveThread responseThread = new ReceiveThread(this);
    public WaveEncoder waveEncoder = new WaveEncoder();

    /**
     * Passed as the mode argument of encodeTone1 and encodeFrame in resendLastSamples and
     * prepareSamples; this class never changes it from 0.
     */
    public int phase = 0;
    public int sampleRate;
    /**
     * Last encoded frame, which decodeLoop replays on a timeout retry. It is assigned only in
     * sendCommand and prepareSamples.
     */
    public short[] samples = null;

    /**
     * Framed, CRC-appended bytes of the last sendCommand, which prepareSamples re-encodes.
     */
    public byte[] lastCommand = null;

    public DecodeManager(int sampleRate) {
        Log2.info(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    /**
     * True when no decode thread has been created yet or the existing one has terminated.
     */
    private boolean isDecodeThreadDone() {
        if (decodeThread != null) {
            return decodeThread.getState() == Thread.State.TERMINATED;
        }
        return true;
    }

    private boolean isResponseWaiting() {
        return responseThread.getState() == Thread.State.WAITING;
    }

    /**
     * Both conditions must hold: the response thread reports status -1 and is parked in
     * Thread.State.WAITING.
     */
    private boolean isResponseTimedOut() {
        return (responseThread.getStatus() == -1 && responseThread
                .getState() == Thread.State.WAITING);
    }

    /**
     * Polls until command is RESULT_RESET, RESULT_OK or RESULT_TIMEOUT, and increments sendId on
     * every return. RESULT_FAILED does not end the loop by itself: once isResponseTimedOut holds
     * it becomes RESULT_TIMEOUT, and the next pass returns -3.
     */
    private int decodeLoop(byte[] outBuf, int sendIndex) {
        while (true) {
            int currentCommand = command;
            if (currentCommand != RESULT_IDLE) {
                if (currentCommand == RESULT_RESET) {
                    sendId++;
                    return -3;
                }
                if (currentCommand == RESULT_OK) {
                    // receivedLength already lacks the trailing two bytes, and subtracting
                    // sendIndex skips the prefix. With cmdPrefix and a 10-byte reply,
                    // receivedLength is 8, and minus 2 leaves 6 bytes copied from offset 2.
                    receivedLength -= sendIndex;
                    System.arraycopy(receiveBuffer, sendIndex, outBuf, 0, receivedLength);
                    sendId++;
                    return receivedLength;
                }
                if (currentCommand == RESULT_TIMEOUT) {
                    // Drops buffered input from the failed exchange so it is not decoded into the
                    // next one.
                    decodeThread.pendingBuffers.clear();
                    if (isResponseWaiting()) {
                        decodeThread.setMode(-1);
                        Log2.info(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    sendId++;
                    return -3;
                }
                if (currentCommand == RESULT_FAILED) {
                    if (isResponseTimedOut()) {
                        setCommand(RESULT_TIMEOUT);
                    }
                } else if (currentCommand == RESULT_SEND && isResponseTimedOut()) {
                    setCommand(RESULT_IDLE);
                }
            } else {
                long realtime = SystemClock.elapsedRealtime();
                // Measured from AudioUtils.startTime, which every send resets, so Config.timeOut
                // covers one transmission.
                if ((realtime - AudioUtils.startTime) > Config.timeOut) {
                    setState(RESULT_TIMEOUT);
                }
                try {
                    // 10 ms poll interval between idle checks.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Checked on every pass, including passes where command was set but not to a value
            // that ends the loop.
            int currentState = getState();
            if (currentState == RESULT_TIMEOUT) {
                // With a prefix and retries left, the same samples are replayed: sendSamples
                // restarts the clock and clears state, and command becomes RESULT_SEND. Starting
                // from 5, successive timeouts go 5 to 4 and 4 to 3, then at 3 restartAudioDevice
                // restarts audio before 3 goes to 2. Otherwise command becomes RESULT_FAILED,
                // which the top of the loop later turns into RESULT_TIMEOUT and a -3 return.
                if (Config.cmdPrefix && retryCount > 0) {
                    restartAudioDevice();
                    Log2.info(TAG, "通信超时   剩余重发次数:" + retryCount);
                    retryCount--;
                    sendSamples(samples);
                    setCommand(RESULT_SEND);
                    continue;
                }
                setCommand(RESULT_FAILED);
                setState(RESULT_IDLE);
                Log2.info(TAG, "通讯超时");
                continue;
            }

            // RESULT_RETRY comes from retryOrFail after a bad reply. Once the response thread has
            // timed out, a short tone is played instead of the whole frame.
            if (currentState == RESULT_RETRY && isResponseTimedOut()) {
                setState(RESULT_IDLE);
                resendLastSamples();
            }
        }
    }

    /**
     * Called from onDataReceived when the CRC or frame id check fails. With retries left it
     * decrements the shared budget and sets state to RESULT_RETRY for decodeLoop; at zero or below
     * it sets command to RESULT_FAILED.
     */
    private void retryOrFail() {
        restartAudioDevice();
        if (retryCount <= 0) {
            setCommand(RESULT_FAILED);
            setState(RESULT_IDLE);
            Log2.info(TAG, "通讯失败");
            return;
        }
        Log2.info(TAG, " 剩余重发次数:" + retryCount);
        retryCount--;
        setState(RESULT_RETRY);
    }

    /**
     * Holds AudioUtils.recordLock across the stop, the 10 ms pause, the start and the second
     * pause, so other code synchronizing on that lock waits for the restart to finish.
     */
    private void restartAudioDevice() {
        if (retryCount == 3) {
            synchronized (AudioUtils.recordLock) {
                Log2.info(TAG, "重启音频.....");
                try {
                    AudioUtils.stop();
                    Log2.info(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    Log2.info(TAG, "准备启动.....");
                    AudioUtils.start();
                    Log2.info(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets the clock and state before queueing, so decodeLoop measures Config.timeOut from this
     * replay.
     */
    private void sendSamples(short[] samples) {
        AudioUtils.startTime = SystemClock.elapsedRealtime();
        setState(RESULT_IDLE);
        playThread.enqueueSamples(samples);
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * 获取不同模式下发送与接收的状态
     *
     * @return 返回状态，取值见 RESULT_ 常量
     */
    public int getState() {
        return state;
    }

    public synchronized int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    /**
     * Prepares audio at sampleRate, starts the play and response threads and creates the decode
     * thread. A Thread can be started only once, so a second call throws
     * IllegalThreadStateException. If the factory returns null, only a log line is written and the
     * prepare result is still returned; an interrupt replaces that result with -4.
     */
    public int open(int mode, int sampleRate) {
        int ret = AudioUtils.prepare(sampleRate);
        playThread.start();
        playThread.refreshTrack();
        responseThread.start();
        decodeThread = DecodeThreadFactory.create(sampleRate, mode, dataQueue, this);
        if (decodeThread != null) {
            decodeThread.start();
        } else {
            Log2.debug(TAG, "不支持当前波特率和采样率组合!");
        }
        synchronized (this) {
            try {
                // Up to three 10 ms waits on this monitor give the new threads time to reach their
                // blocking points. Each wait is skipped if the thread is already in the checked
                // state.
                if (playThread.getState() != Thread.State.TIMED_WAITING) {
                    this.wait(10);
                }
                if (responseThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }
                if (responseThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }
            } catch (InterruptedException e) {
                ret = -4;
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The current decode thread has to end first. Every 100 ms this pushes a 300-sample dummy
     * buffer, notifies dataQueue and checks whether that thread has terminated. After 3000 ms,
     * about 30 attempts, it returns false. It also returns false, keeping the old decodeThread
     * reference, when the factory has no decoder for mode and sampleRate.
     */
    public boolean changeBaudrate(int mode, int sampleRate) {
        ready = false;
        long pend = SystemClock.elapsedRealtime();
        short[] dummy = new short[300];
        while (true) {
            synchronized (dataQueue) {
                dataQueue.add(dummy);
                dataQueue.notify();
            }
            if (isDecodeThreadDone()) {
                ready = true;
                FrameFindThread newDecodeThread;
                if ((newDecodeThread = DecodeThreadFactory.create(sampleRate, mode, dataQueue, this)) != null) {
                    decodeThread = newDecodeThread;
                    decodeThread.start();
                    return true;
                } else {
                    Log2.debug(TAG, "不支持当前波特率和采样率组合!");
                    return false;
                }
            }
            long timer = SystemClock.elapsedRealtime();
            if (timer - pend > 3000) /* 3s */ {
                Log2.debug(TAG, "waiting to long to changeBaudrate!");
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 切换采样率，并按新的采样率重建解码线程
     *
     * @param mode       模式 0 或 3
     * @param sampleRate 采样率
     * @return AudioUtils.prepare 的返回值
     */
    public int changeSampleRate(int mode, int sampleRate) {
        int ret = AudioUtils.prepare(sampleRate);
        // Only a prepare result of 1 counts as success; any other value is returned unchanged and
        // this.sampleRate keeps its old value.
        if (ret == 1) {
            if (playThread != null) {
                playThread.refreshTrack();
            }
            if (responseThread != null && responseThread.getDecoder() != null) {
                responseThread.getDecoder().resetRecorder();
            }
            // Stored before changeBaudrate runs, so the field keeps the new rate even when the
            // decoder swap fails and RESULT_FAILED (3) is returned.
            this.sampleRate = sampleRate;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (changeBaudrate(mode, sampleRate)) {
                Log2.debug(TAG, "切换采样率成功!");
                return ret;
            }
            ret = RESULT_FAILED;
        }
        Log2.debug(TAG, "切换采样率失败!");
        return ret;
    }

    /**
     * Blocks the caller until decodeLoop returns either the payload length copied into outBuf or
     * -3.
     */
    public int sendCommand(byte[] buf, int bufLength, byte[] outBuf, int mode, int maxOutBufLen) {
        frameIndex = 0;
        setCommand(RESULT_IDLE);
        setState(RESULT_IDLE);
        // number of resends allowed
        retryCount = 5;
        byte[] sendDat;
        int sendIndex = 0;
        // With Config.cmdPrefix, buildFrame adds sendId and sendIndex becomes 2, so decodeLoop
        // skips two leading reply bytes. Otherwise the first bufLength bytes are copied as they
        // are.
        if (Config.cmdPrefix) {
            sendDat = ProtocolUtils.buildFrame(buf, bufLength, sendId);
            sendIndex = 2;
        } else {
            sendDat = new byte[bufLength];
            System.arraycopy(buf, 0, sendDat, 0, bufLength);
        }

        byte[] crcSend = ProtocolUtils.appendCrc(sendDat, sendDat.length);
        Log2.debug(TAG, "sendCommand:" + ProtocolUtils.bytesToHex(crcSend, crcSend.length));
        lastCommand = crcSend;

        // encodeFrame returns null when samplesPerBit knows no period for this mode and rate, for
        // example mode 0 at 48000.
        samples = waveEncoder.encodeFrame(crcSend, sampleRate, mode);
        Log2.debug(TAG, " transcommand : resetTime");
        // The clock starts just before the frame is queued, so the first timeout covers this play.
        AudioUtils.startTime = SystemClock.elapsedRealtime();
        FileUtilsReflector.createInstance(bufLength, mode);
        playThread.enqueueSamples(samples);
        return decodeLoop(outBuf, sendIndex);
    }

    /**
     * 接收到头和 CRC 检测正确之后，调用setState方法，变成 RESULT_OK
     *
     * @param inDat 接收到的数据
     * @param datLen 接收到的数据长度
     * @return 返回 0
     */
    public synchronized int onDataReceived(byte[] inDat, int datLen) {
        // Null or non-positive input sets state to RESULT_RESET. Every path through this method
        // returns 0.
        if (inDat == null || datLen <= 0) {
            Log2.debug(TAG, "outBuf is null");
            setState(RESULT_RESET);
            return 0;
        }
        StringBuffer errMsg = new StringBuffer();
        errMsg.append(inDat);
        Log2.debug(TAG, "接收到数据: length = " + datLen + ",data = " + ProtocolUtils.bytesToHex(inDat, datLen));

        // A bad CRC, or with a prefix a reply whose frame id does not match sendId, goes through
        // retryOrFail instead of being stored.
        if (!ProtocolUtils.checkCrc(inDat, datLen)) {
            Log2.debug(TAG, "crc check false");
            retryOrFail();
            return 0;
        }
        if (Config.cmdPrefix && !ProtocolUtils.isFrameType(sendId, inDat)) {
            Log2.debug(TAG, "sendId check false");
            retryOrFail();
            return 0;
        }

        setState(RESULT_OK);
        System.arraycopy(inDat, 0, receiveBuffer, 0, datLen);
        // Leaves the last two bytes out of receivedLength; decodeLoop removes the prefix later.
        receivedLength = datLen - 2;
        return 0;
    }

    public void resendLastSamples() {
        if (waveEncoder == null) {
            return;
        }
        // Plays encodeTone1's short pattern (lead, start bit, one 1 bit and stop) rather than the
        // stored frame, with phase as the mode. It restarts the clock but, unlike sendSamples,
        // leaves state alone.
        short[] toneSamples = waveEncoder.encodeTone1(phase, sampleRate);
        AudioUtils.startTime = SystemClock.elapsedRealtime();
        playThread.enqueueSamples(toneSamples);
    }

    /**
     * 准备协议入栈
     */
    public void prepareSamples() {
        // Does nothing while samples already holds a frame or when there is no lastCommand.
        // Otherwise it encodes with phase as the mode, restarts the clock, clears state and queues
        // the result.
        if (samples != null)
            return;
        if (waveEncoder == null) {
            return;
        }
        if (lastCommand == null) {
            return;
        }
        samples = waveEncoder.encodeFrame(lastCommand, sampleRate, phase);
        AudioUtils.startTime = SystemClock.elapsedRealtime();
        setState(RESULT_IDLE);
        playThread.enqueueSamples(samples);
    }
}
