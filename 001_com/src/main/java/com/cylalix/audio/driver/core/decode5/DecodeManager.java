/*
 * Runs one command-and-response exchange over audio and owns the sender, receiver and decoder
 * threads that carry it. sendCommand frames the bytes, optionally with the static sendId, appends
 * a checksum, has WaveEncoder turn them into samples for SendThread, then blocks in waitForDecode.
 * Received frames arrive through receiveData, which checks them and stores them in receiveBuffer.
 * decodeState and commStatus are polled by the waiting caller and written from other threads.
 * Timeouts are measured from AudioUtils.markTime, which every send resets, and each command gets
 * five retries.
 */
package com.cylalix.audio.driver.core.decode5;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio4.AudioUtils;
import com.cylalix.audio.driver.core.engine.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.engine.util.DriverConfig;
import com.cylalix.audio.driver.core.engine.util.Codec;
import com.cylalix.audio.driver.core.engine.util.Logger;

import java.util.LinkedList;

public class DecodeManager {
    public static final String TAG = "DecodeManager";
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECEIVED = 1;
    public static final int STATE_RETRY = 2;
    public static final int STATE_CHECK = 3;
    public static final int STATE_RESEND = 4;
    public static final int STATE_TIMEOUT = -1;
    public static final int STATE_FAILED = -3;
    public WaveEncoder waveEncoder;
    public Object bufferLock;
    public LinkedList dataQueue;
    /**
     * Drives waitForDecode: 0 keeps waiting, 1 returns the payload, 3 and 4 wait for the receiver
     * to time out, and -1 and -3 end the exchange.
     */
    public int decodeState;
    /**
     * Set by receiveData to the frame length minus two; waitForDecode then subtracts the header
     * length.
     */
    public int payloadLength;
    public ReceiveThread receiveThread;
    public FrameSearchThread decodeThread;
    public SendThread sendThread;
    public int pendingState;
    /**
     * Holds the last accepted frame; a frame longer than 2048 bytes makes the copy in receiveData
     * throw.
     */
    public byte[] receiveBuffer;
    /**
     * Samples of the current command, kept so a timeout can resend them unchanged.
     */
    public short[] encodedWave;
    public int crcErrors;
    /**
     * Framed command bytes with the checksum, kept for encodePendingCommand.
     */
    public byte[] lastCommand;
    public int retryCount;
    public int encodeMode;
    /**
     * Static, so it is shared across instances. It is bumped each time waitForDecode returns, so
     * consecutive commands carry different ids when cmdPrefix is on.
     */
    public static byte sendId;
    /**
     * Set to -1 on timeout, 2 after a bad frame with retries left, 1 on a good frame and -3 on
     * empty input; waitForDecode acts on -1 and 2.
     */
    public int commStatus;
    public int sampleRate;
    public boolean ready;
    public static final int MAX_RETRIES = 5;

    static {
        DecodeManager.sendId = 0;
    }

    public DecodeManager(int sampleRate) {
        super();
        this.crcErrors = 0;
        this.retryCount = 0;
        this.commStatus = 0;
        this.decodeState = 0;
        this.pendingState = 0;
        this.receiveBuffer = new byte[2048];
        this.ready = true;
        this.bufferLock = new Object();
        this.dataQueue = new LinkedList();
        this.decodeThread = null;
        this.sendThread = new SendThread(this);
        this.receiveThread = new ReceiveThread(this);
        this.waveEncoder = new WaveEncoder();
        this.payloadLength = 0;
        this.encodeMode = 0;
        this.encodedWave = null;
        this.lastCommand = null;
        Logger.debug("DecodeManager", "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    /**
     * A decoder that was never created counts as stopped, which lets changeBaudrate start the
     * first one.
     */
    private boolean isDecodeThreadStopped() {
        if (this.decodeThread != null) {
            if (this.decodeThread.getState() == Thread.State.TERMINATED) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Polls the decode and communication states until a response, a failure or a timeout ends the exchange.
    private int waitForDecode(byte[] outBuf, int actualLength) {
        // -3 is returned when the exchange ends without a payload.
        int noData = -3;
        int outLength = noData;
        while (true) {
            switch (this.decodeState) {
                case 0:
                    // Once DriverConfig.timeout milliseconds have passed since the last send,
                    // commStatus -1 hands control to the retry switch below.
                    if (SystemClock.elapsedRealtime() - AudioUtils.markTime > DriverConfig.timeout)
                        this.setCommStatus(-1);
                    try {
                        // Sleeps 10 ms per pass so the loop does not spin while the other threads
                        // work.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // Strips the header. With cmdPrefix, a 10-byte frame leaves payloadLength at
                    // 8; subtracting 2 then copies the 6 bytes at indexes 2 to 7 into outBuf.
                    this.payloadLength -= actualLength;
                    System.arraycopy(this.receiveBuffer, actualLength, outBuf, 0, this.payloadLength);
                    outLength = this.payloadLength;
                    ++DecodeManager.sendId;
                    return outLength;
                case 3:
                    // State 3 means the retries are spent. The exchange ends as -1 once the
                    // receiver waits with work state -1.
                    if (this.isReceiveTimedOut()) {
                        this.setDecodeState(-1);
                    }
                    break;
                case 4:
                    // State 4 follows a resend. It goes back to 0, which restarts the timeout
                    // watch, once the receiver reports its timeout.
                    if (this.isReceiveTimedOut()) {
                        this.setDecodeState(0);
                    }
                    break;
                case -1:
                    // Drops decoder input still queued, under the queue's own lock, so samples
                    // from this exchange are not decoded later.
                    synchronized (this.decodeThread.pendingQueue) { this.decodeThread.pendingQueue.clear(); }
                    if (this.isReceiveWaiting()) {
                        this.decodeThread.setMode(-1);
                        Logger.debug("DecodeManager", "Transcommand TimeOut!\r\n*************************************");
                    }

                    ++DecodeManager.sendId;
                    return outLength;
                case -3:
                    ++DecodeManager.sendId;
                    return outLength;
            }

            switch (this.commStatus) {
                case -1:
                    // A timeout with retries left restarts audio on the third retry, resends the
                    // saved wave and moves to state 4. Without cmdPrefix or without retries, it
                    // goes straight to state 3.
                    if (DriverConfig.cmdPrefix && this.retryCount > 0) {
                        this.rebootAudioDriver();
                        Logger.debug("DecodeManager", "通信超时   剩余重发次数:" + this.retryCount);
                        --this.retryCount;
                        this.sendWave(this.encodedWave);
                        this.setDecodeState(4);
                    } else {
                        this.setDecodeState(3);
                        this.setCommStatus(0);
                        Logger.debug("DecodeManager", "通讯超时");
                    }
                    break;
                case 2:
                    // After a bad frame, waits for the receiver to time out, then sends the space
                    // tone.
                    if (this.isReceiveTimedOut()) {
                        this.setCommStatus(0);
                        this.sendSpaceTone();
                    }
                    break;
            }
        }

    }

    private boolean isReceiveWaiting() {
        if (this.receiveThread.getState() == Thread.State.WAITING) {
            return true;
        }
        return false;
    }

    /**
     * True only when the receiver reports work state -1 and its thread is parked in WAITING.
     */
    private boolean isReceiveTimedOut() {
        if (this.receiveThread.getWorkState() == -1
                && this.receiveThread.getState() == Thread.State.WAITING) {
            return true;
        }
        return false;
    }

    /**
     * Handles a rejected frame. With retries left it sets commStatus 2, so waitForDecode later
     * sends the space tone; otherwise it ends the exchange through state 3.
     */
    private void retryOrFail() {
        this.rebootAudioDriver();
        if (this.retryCount > 0) {
            Logger.debug("DecodeManager", " 剩余重发次数:" + this.retryCount);
            --this.retryCount;
            this.setCommStatus(2);
        } else {
            this.setDecodeState(3);
            this.setCommStatus(0);
            Logger.debug("DecodeManager", "通讯失败");
        }
    }

    /**
     * Stops and restarts audio under AudioUtils.recordLock, but only when retryCount is 3. Callers
     * check before decrementing, so with five retries this happens on the third retry.
     */
    private void rebootAudioDriver() {
        if (this.retryCount == 3) {
            synchronized (AudioUtils.recordLock) {
                Logger.debug("DecodeManager", "重启音频.....");
                try {
                    AudioUtils.stopAudio();
                    Logger.debug("DecodeManager", "卸载完毕.....");
                    Thread.sleep(10);
                    Logger.debug("DecodeManager", "准备启动.....");
                    AudioUtils.startAudio();
                    Logger.debug("DecodeManager", "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendWave(short[] encodedWave) {
        // Resetting markTime restarts the timeout window, and commStatus 0 clears the timeout so
        // the retry branch does not fire again.
        AudioUtils.markTime = SystemClock.elapsedRealtime();
        this.setCommStatus(0);
        this.sendThread.replacePending(encodedWave);
    }

    public void setCommStatus(int status) {
        this.commStatus = status;
    }

    public int getCommStatus() {
        return this.commStatus;
    }

    public synchronized int getDecodeState() {
        return this.decodeState;
    }

    public void setDecodeState(int state) {
        this.decodeState = state;
    }

    /**
     * Prepares audio, starts the sender and receiver, then starts the decoder for the mode and
     * rate; an unsupported pair leaves decodeThread null. Returns the prepare code, or -4 if
     * interrupted.
     */
    public int startDecode(int workMode, int sampleRate) {
        int errorCode = AudioUtils.prepare(sampleRate);
        this.sendThread.start();
        this.sendThread.refreshTrack();
        this.receiveThread.start();
        this.decodeThread = DecodeFactory.createDecoder(sampleRate, workMode, this.dataQueue,
                this);
        if (this.decodeThread != null) {
            this.decodeThread.start();
        } else {
            Logger.info("DecodeManager", "不支持当前波特率和采样率组合!");
        }
        // Gives the threads up to 10 ms per check, at most three checks, to reach TIMED_WAITING or
        // BLOCKED; this is a bounded pause, not a guarantee.
        synchronized (this) {
            try {
                if (this.sendThread.getState() != Thread.State.TIMED_WAITING) {
                    this.wait(10);
                }

                if (this.receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }

                if (this.receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                errorCode = -4;
            }
        }
        return errorCode;
    }

    /**
     * Replaces the decoder. ready stays false while the old thread winds down, and after 3000 ms
     * the method fails with ready still false.
     */
    public boolean changeBaudrate(int mode, int sampleRate) {
        this.ready = false;
        long startTime = SystemClock.elapsedRealtime();
        short[] silence = new short[300];
        while (true) {
            LinkedList queue = this.dataQueue;
            synchronized (queue) {
                // Feeds 300 silent samples every 100 ms and notifies the queue, so a decoder
                // waiting on it is woken each pass.
                this.dataQueue.add(silence);
                this.dataQueue.notify();
            }

            if (this.isDecodeThreadStopped()) {
                this.ready = true;
                FrameSearchThread thread = DecodeFactory.createDecoder(sampleRate, mode,
                        this.dataQueue, this);
                if (thread != null) {
                    this.decodeThread = thread;
                    this.decodeThread.start();
                    return true;
                }

                Logger.info("DecodeManager", "不支持当前波特率和采样率组合!");
                return false;
            }

            if (SystemClock.elapsedRealtime() - startTime > 3000L) {
                Logger.info("DecodeManager", "waiting to long to changeBaudrate!");
                return false;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public int changeSampleRate(int workMode, int sampleRate) {
        // Only a prepare result of 1 goes on to refresh the player and recorder, store the rate
        // and switch decoders; any other result is returned as is.
        int result = AudioUtils.prepare(sampleRate);
        if (result == 1) {
            if (this.sendThread != null)
                this.sendThread.refreshTrack();
            if (this.receiveThread != null && this.receiveThread.getAudioReader() != null)
                this.receiveThread.getAudioReader().initRecorder();
            this.sampleRate = sampleRate;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.changeBaudrate(workMode, sampleRate)) {
                Logger.info("DecodeManager", "切换采样率成功!");
                return result;
            }
            // Audio was prepared but the decoder swap failed, so -3 is returned.
            result = STATE_FAILED;
        }

        Logger.info("DecodeManager", "切换采样率失败!");
        return result;
    }

    public int sendCommand(byte[] command, int length, byte[] outBuf, int workMode, int sampleRate) {
        // Resets the per-exchange state; each command gets five retries.
        this.crcErrors = 0;
        this.setDecodeState(0);
        this.setCommStatus(0);
        this.retryCount = MAX_RETRIES;
        int headerLength = 0;
        byte[] packet;
        // With cmdPrefix the packet comes from buildPacket with sendId, and headerLength 2 tells
        // waitForDecode to skip two leading bytes of the reply.
        if (DriverConfig.cmdPrefix) {
            packet = Codec.buildPacket(command, length, DecodeManager.sendId);
            headerLength = 2;
        } else {
            packet = new byte[length];
            System.arraycopy(command, 0, packet, 0, length);
        }

        byte[] framed = Codec.appendCrc(packet, packet.length);
        Logger.info("DecodeManager", "sendCommand:" + Codec.toHex(framed, framed.length));
        this.lastCommand = framed;
        this.encodedWave = this.waveEncoder.encodeData(framed, this.sampleRate, workMode);
        Logger.info("DecodeManager", " transcommand : resetTime");
        // Starts the timeout window just before the wave is queued.
        AudioUtils.markTime = SystemClock.elapsedRealtime();
        FileUtilsReflect.createUtilsInstance(length, workMode);
        this.sendThread.replacePending(this.encodedWave);
        return this.waitForDecode(outBuf, headerLength);
    }

    /**
     * Called with a received frame. Every path returns 0 and reports through commStatus or
     * retryOrFail instead.
     */
    public synchronized int receiveData(byte[] data, int length) {
        if (data != null && length > 0) {
            new StringBuffer().append(data);
            Logger.info("DecodeManager", "接收到数据: length = " + length + ",data = " + Codec.toHex(data,
                    length));
            if (Codec.verifyCrc(data, length)) {
                // A frame with a valid checksum is still refused when cmdPrefix is on and
                // hasTypeByte rejects it against the current sendId; this uses up a retry.
                if (DriverConfig.cmdPrefix && !Codec.hasTypeByte(DecodeManager.sendId, data)) {
                    Logger.info("DecodeManager", "sendId check false");
                    this.retryOrFail();
                    return 0;
                }

                this.setCommStatus(1);
                System.arraycopy(data, 0, this.receiveBuffer, 0, length);
                // Drops the last two bytes of the frame from the payload count.
                this.payloadLength = length - 2;
            } else {
                Logger.info("DecodeManager", "crc check false");
                this.retryOrFail();
                return 0;
            }
        } else {
            Logger.info("DecodeManager", "outBuf is null");
            this.setCommStatus(-3);
            return 0;
        }

        return 0;
    }

    public void sendSpaceTone() {
        // Sends the encoder's space tone and restarts the timeout window.
        if (this.waveEncoder != null) {
            short[] wave = this.waveEncoder.encodeSpaceTone(this.encodeMode, this.sampleRate);
            AudioUtils.markTime = SystemClock.elapsedRealtime();
            this.sendThread.replacePending(wave);
        }
    }

    public void encodePendingCommand() {
        // Encodes lastCommand with encodeMode only when no wave exists yet, so a saved wave is
        // never re-encoded.
        if (this.encodedWave == null && this.waveEncoder != null && this.lastCommand != null) {
            this.encodedWave = this.waveEncoder.encodeData(this.lastCommand, this.sampleRate, this
                    .encodeMode);
            this.sendWave(this.encodedWave);
        }
    }
}
