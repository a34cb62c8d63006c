/*
 * Runs one request-response exchange over audio. sendCommand frames a command and adds a CRC,
 * WaveEncoder turns it into samples, the samples go to the output thread, and pollStatus then
 * blocks until a reply, an error or a timeout. Replies come in through onDataReceived, which
 * checks them and either stores the bytes or triggers a retry. Two plain int fields steer the wait
 * loop: status is matched by the first switch in pollStatus and sendState by the second.
 * openDecoder starts the worker threads and must run before any send; a second call would restart
 * the same Thread objects, which Thread.start rejects.
 */
package com.cylalix.audio.driver.core.IV.decode;

import android.media.AudioRecord;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.IV.session.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Logger;
import com.cylalix.audio.driver.core.IV.util.PacketCodec;

import java.util.LinkedList;

public class DecodeManager {
    public static final int STATE_IDLE = 0;//空闲状态
    public static final int STATE_READY = 1;//接收到数据,准备处理
    public static final int STATE_SENDING = 2;
    public static final int STATE_ERROR = -3;
    public static final int STATE_TIMEOUT = -1;//超时
    public static final int STATE_RETRY = 3;
    public static final int STATE_RESEND = 4;
    public static final int STATE_START = 5;
    public static final String TAG = "DecodeManager";
    /**
     * The field is static, so every instance shares it. sendCommand builds it into the packet and
     * each finished pollStatus advances it; as a byte it wraps from 127 to -128.
     */
    public static byte sequenceId = 0;
    public int sampleRate;
    /**
     * Set to the received length minus two in onDataReceived, then reduced by the header offset in
     * pollStatus.
     */
    public int receivedLength;
    public int frameCount = 0;
    public int retryCount = 0;
    /**
     * setState writes this field, and setStatus writes status.
     */
    public int sendState = STATE_IDLE;
    public int status = STATE_IDLE;
    public int pendingCount = 0;
    /**
     * onDataReceived copies whole replies here, so a reply longer than 2048 bytes makes
     * System.arraycopy throw.
     */
    public byte[] receiveBuffer = new byte[2048];
    public boolean decoderReady = true;
    public Object lock = new Object();
    public LinkedList<short[]> sampleQueue = new LinkedList<short[]>();
    public FindThread decodeThread = null;
    public SendThread outputThread = new SendThread(this);
    /**
     * isSenderWaiting and isSendFailed read this thread's state and run state.
     */
    public ReceiveThread senderThread = new ReceiveThread(this);
    public WaveEncoder encoder = new WaveEncoder();
    public int sampleOffset = 0;
    /**
     * Cached so that a timeout resend can replay the samples without encoding again. encodeCommand
     * rebuilds them only while this field is null.
     */
    public short[] encodedSamples = null;
    public byte[] encodedCommand = null;

    public DecodeManager(int sampleRate) {
        Logger.debug(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    private boolean isDecodeThreadDone() {
        // A missing decode thread counts as done, so switchDecoder can create the first one at
        // once.
        return decodeThread != null ? decodeThread.getState() == Thread.State.TERMINATED : true;
    }

    /**
     * Loops in 10 ms sleeps until the exchange ends. It returns the number of reply bytes copied
     * into outBuf, or -3 on timeout or error. offset is the count of leading header bytes to drop.
     */
    private int pollStatus(byte[] outBuf, int offset) {

        // -3 equals STATE_ERROR and is the result of every exit other than READY.
        int returnVar = -3;
        while (true) {

            switch (status) {
                case STATE_IDLE:
                    // Elapsed time is measured from AudioUtils.timeMarker, which each send resets.
                    // Passing Config.timeOut moves sendState, not status, to TIMEOUT, and the
                    // second switch then handles it.
                    if (SystemClock.elapsedRealtime() - AudioUtils.timeMarker > Config.timeOut) {
                        setState(STATE_TIMEOUT);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;

                case STATE_READY:
                    // Example with the prefix on: a 10-byte reply stores receivedLength 8, the
                    // 2-byte offset trims it to 6, and bytes 2 to 7 are copied. outBuf must hold
                    // at least that many bytes.
                    receivedLength -= offset;
                    System.arraycopy(receiveBuffer, offset, outBuf, 0, receivedLength);
                    returnVar = receivedLength;
                    // Advancing the id here means the next sendCommand builds its packet with a
                    // new id.
                    sequenceId++;
                    return returnVar;
                case STATE_TIMEOUT:
                    // Clears queued samples under the queue's own lock. decodeThread must be
                    // non-null by the time a timeout is reached.
                    synchronized (decodeThread.queue) { decodeThread.queue.clear(); }
                    if (isSenderWaiting()) {
                        decodeThread.setMode(STATE_TIMEOUT);
                        Logger.debug(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    sequenceId++;
                    return returnVar;
                case STATE_ERROR:
                    sequenceId++;
                    return returnVar;
                // After a resend, status drops back to IDLE once the receive side reports failure,
                // so the timeout check runs again for the new attempt.
                case STATE_RESEND:
                    if (isSendFailed()) {
                        setStatus(STATE_IDLE);
                    }
                    break;
                // With retries spent, a reported failure turns RETRY into TIMEOUT, and the next
                // pass returns -3.
                case STATE_RETRY:
                    if (isSendFailed()) {
                        setStatus(STATE_TIMEOUT);
                    }
                    break;
            }

            switch (sendState) {
                case STATE_TIMEOUT:
                    // Retries are spent only when Config.cmdPrefix is set. retryCount starts at 5,
                    // so the third timeout finds it at 3 and restarts audio before resending.
                    // sendSamples resets the timer and sendState.
                    if (Config.cmdPrefix && retryCount > 0) {
                        restartAudioIfNeeded();
                        Logger.debug(TAG, "通信超时   剩余重发次数:" + retryCount);
                        retryCount--;

                        sendSamples(encodedSamples);
                        setStatus(STATE_RESEND);
                        continue;
                    } else {
                        // With no retry left: status becomes RETRY and sendState goes back to
                        // IDLE, so this branch does not fire again.
                        setStatus(STATE_RETRY);
                        setState(STATE_IDLE);
                        Logger.debug(TAG, "通讯超时");
                    }
                    break;
                case STATE_SENDING:
                    // retryOrFail sets SENDING after a bad reply. Once the receive side reports
                    // failure, sendState returns to IDLE and one high tone is queued.
                    if (isSendFailed()) {
                        setState(STATE_IDLE);
                        sendHighTone();
                    }
                    break;
            }
        }
    }

    private boolean isSenderWaiting() {
        return senderThread.getState() == Thread.State.WAITING;
    }

    private boolean isSendFailed() {
        // Both must hold: the receive thread reports run state -1 and is parked in WAITING.
        return senderThread.getRunState() == -1 &&
                senderThread.getState() == Thread.State.WAITING;
    }

    /**
     * Called after a reply fails its CRC or header check. With retries left, it decrements the
     * count and sets sendState to SENDING, which pollStatus answers with a high tone. Otherwise it
     * marks status RETRY.
     */
    private void retryOrFail() {

        restartAudioIfNeeded();
        if (retryCount > 0) {
            Logger.debug(TAG, " 剩余重发次数:" + retryCount);
            retryCount--;
            setState(STATE_SENDING);
        } else {
            setStatus(STATE_RETRY);

            setState(STATE_IDLE);

            Logger.debug(TAG, "通讯失败");
        }
    }

    private void restartAudioIfNeeded() {
        // Restarts recording and playback only when exactly three retries remain. It holds
        // AudioUtils.recordLock and pauses 10 ms after the stop and after the start.
        if (retryCount == 3) {
            synchronized (AudioUtils.recordLock) {
                Logger.debug(TAG, "重启音频.....");
                try {
                    AudioUtils.stopAll();
                    Logger.debug(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    Logger.debug(TAG, "准备启动.....");
                    AudioUtils.startAll();
                    Logger.debug(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendSamples(short[] is) {
        // Resetting the marker restarts the timeout window for this attempt. IDLE keeps the
        // TIMEOUT branch from firing again on stale state.
        AudioUtils.timeMarker = SystemClock.elapsedRealtime();
        setState(STATE_IDLE);

        outputThread.setPendingData(is);
    }

    public void setState(int state) {
        sendState = state;
    }

    public int getState() {
        return sendState;
    }

    public synchronized int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Starts the output and receive threads before the decode thread. It then waits on this
     * object's monitor for at most three 10 ms slices, each only if a thread has not yet reached
     * the expected state. An interrupt makes the result -4. Otherwise it returns the value from
     * AudioUtils.prepare, and a decoder that cannot be built is only logged.
     */
    public int openDecoder(int mode, int sampleRate) {
        int ret = AudioUtils.prepare(sampleRate);

        outputThread.start();
        outputThread.refreshTrack();
        senderThread.start();
        decodeThread = DecodeFactory.create(sampleRate, mode, sampleQueue, this);
        if (decodeThread != null) {
            decodeThread.start();
        } else {
            Logger.warn(TAG, "不支持当前波特率和采样率组合!");
        }
        synchronized (this) {
            try {
                if (outputThread.getState() != Thread.State.TIMED_WAITING) {
                    this.wait(10);
                }
                if (senderThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }
                if (senderThread.getState() != Thread.State.BLOCKED) {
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
     * Clears decoderReady and feeds and wakes the queue every 100 ms until the current decode
     * thread has terminated. It then starts a new thread for the mode and rate, and gives up after
     * about 3000 ms. decoderReady is set back to true before the factory runs, even if the factory
     * returns null.
     */
    public boolean switchDecoder(int mode, int sampleRate) {
        decoderReady = false;

        long beginSwitch = SystemClock.elapsedRealtime();
        // the same empty block is queued on every pass to wake the decode thread
        short[] wakeBlock = new short[300];
        FindThread tmpThread;
        while (true) {
            synchronized (sampleQueue) {
                sampleQueue.add(wakeBlock);
                sampleQueue.notify();
            }

            if (isDecodeThreadDone()) {
                decoderReady = true;
                tmpThread = DecodeFactory.create(sampleRate, mode, sampleQueue, this);
                if (tmpThread != null) {
                    decodeThread = tmpThread;
                    decodeThread.start();
                    return true;
                }
                Logger.warn(TAG, "不支持当前波特率和采样率组合!");
                return false;
            }

            if (SystemClock.elapsedRealtime() - beginSwitch > 3000) {
                Logger.warn(TAG, "waiting to long to changeBaudrate!");
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public int setSampleRate(int mode, int rate) {
        int ret = AudioUtils.prepare(rate);

        // The track and recorder are rebuilt and sampleRate changes only when prepare reports
        // AudioRecord.STATE_INITIALIZED. A failed decoder switch returns STATE_ERROR, and a failed
        // prepare returns prepare's own value.
        if (ret == AudioRecord.STATE_INITIALIZED) {
            if (outputThread != null) {
                outputThread.refreshTrack();
            }
            if (senderThread != null && senderThread.getReader() != null) {
                senderThread.getReader().createRecorder();
            }
            sampleRate = rate;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (switchDecoder(mode, sampleRate)) {
                Logger.warn(TAG, "切换采样率成功!");
                return ret;
            }
            ret = STATE_ERROR;
        }

        Logger.warn(TAG, "切换采样率失败!");
        return ret;
    }

    public int sendCommand(byte[] command, int length, byte[] recvBuf, int mode, int timeout) {

        // Blocking entry point that resets the counters and grants five retries. With
        // Config.cmdPrefix, the packet is built around sequenceId and two header bytes are later
        // dropped from the reply. The CRC is appended in both cases.
        frameCount = 0;

        setStatus(STATE_IDLE);
        setState(STATE_IDLE);
        retryCount = 5;

        int offset = 0;
        byte[] packet;
        if (Config.cmdPrefix) {
            packet = PacketCodec.buildPacket(command, length, sequenceId);

            offset = 2;
        } else {
            packet = new byte[length];
            System.arraycopy(command, 0, packet, 0, length);
        }

        byte[] tempPacket = PacketCodec.appendCrc(packet, packet.length);

        Logger.warn(TAG, "sendCommand:" + PacketCodec.toHex(tempPacket, tempPacket.length));
        encodedCommand = tempPacket;
        encodedSamples = encoder.encode(tempPacket, sampleRate, mode);
        Logger.warn(TAG, " transcommand : resetTime");

        // The timer restarts just before the samples are queued, so the timeout counts from this
        // handoff.
        AudioUtils.timeMarker = SystemClock.elapsedRealtime();
        FileUtilsReflect.createInstance(length, mode);
        outputThread.setPendingData(encodedSamples);
        return pollStatus(recvBuf, offset);
    }

    /**
     * Always returns 0 and reports the outcome through sendState. A reply is accepted only if its
     * CRC checks and, with Config.cmdPrefix, its header matches sequenceId. Any rejection goes to
     * retryOrFail, and null data or a non-positive length sets sendState to ERROR.
     */
    public synchronized int onDataReceived(byte[] data, int length) {
        if (data != null && length > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(data);
            Logger.warn(TAG, "接收到数据: length = " + length + ",data = " + PacketCodec.toHex(data, length));
            if (PacketCodec.checkCrc(data, length)) {
                if ((!Config.cmdPrefix
                        || PacketCodec.matchesHeader(sequenceId, data))) {

                    System.arraycopy(data, 0, receiveBuffer, 0, length);
                    // The two subtracted bytes are left out of what pollStatus later copies.
                    receivedLength = length - 2;
                    setState(STATE_READY);
                    return 0;
                }

                Logger.warn(TAG, "sendId check false");
            } else {
                Logger.warn(TAG, "crc check false");
            }

            retryOrFail();

            return 0;
        }
        Logger.warn(TAG, "outBuf is null");
        setState(STATE_ERROR);
        return 0;
    }

    public void sendHighTone() {
        if (encoder != null) {
            // sampleOffset is passed where encodeHigh expects a mode, so its value selects the
            // samples per bit.
            short[] samples = encoder.encodeHigh(sampleOffset, sampleRate);
            AudioUtils.timeMarker = SystemClock.elapsedRealtime();
            outputThread.setPendingData(samples);
        }
    }

    public void encodeCommand() {
        // Encodes only when no samples are cached but a command is, again passing sampleOffset in
        // the mode position, and queues the result as a fresh attempt.
        if (encodedSamples == null && encoder != null && encodedCommand != null) {
            encodedSamples = encoder.encode(encodedCommand, sampleRate, sampleOffset);
            sendSamples(encodedSamples);
        }
    }
}
