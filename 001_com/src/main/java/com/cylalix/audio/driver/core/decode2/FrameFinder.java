/*
 * Consumes blocks of audio samples from a shared list, turns them into -1/0/+1 levels and decodes
 * pulse widths into bytes that are handed to DecodeManager.receiveData. run waits on the list's
 * monitor. Whenever fewer than 100 unread samples remain, it compacts smoothQueue and appends one
 * smoothed, clipped block, then dispatches on state. detectSegment locks onto a first edge, and
 * advanceSegment repeatedly uses findNextSegment and emitSegmentBits to measure the next pulse and
 * turn its width into one to three level symbols. Every symbol goes through pushRawBit into the
 * six-slot mBitQueunePolit, where parseBitQunue runs a sync/data/stop state machine and pushBit
 * packs data bits into mBuffAPDU. finishFrame and reportError reset the parser and set state back
 * to searching, or to -1, which makes run drop all buffered samples on its next pass.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.dovila.audio2.AudioUtils;
import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.PerfTimer;
import com.cylalix.audio.driver.core.util2.ProtocolUtils;
import com.cylalix.audio.driver.core.util2.PulseFrame;
import com.cylalix.audio.driver.core.util2.RecentLog;

import java.util.LinkedList;

public class FrameFinder extends Thread {

    /**
     * Sample width of one bit unit. detectSegment and findNextSegment scan (peekUnit + 3) * 3
     * samples, which is 45 with this value, and a failed edge search advances dataIndex by this
     * amount.
     */
    public static int peekUnit = 12; //一个bit宽度

    public static final int STATUS_STOP = -1;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_IDLE = 0;

    public static final int REPLY_STATE_SEARCH = 0;//寻找信号
    public static final int REPLY_STATE_WORKING = 1;//找到信号开始解析
    public static final int REPLY_STATE_STOP = -1;//解析结束

    /**
     * Capacity of mBitQueunePolit. adjustBitQunue compacts it after every push, so unread symbols
     * always start at index 0.
     */
    public static final int BIT_QUEUE_LEN = 6;

    public static final int ETU_STATE_IDLE = 0;
    public static final int ETU_STATE_DATA = 1;
    public static final int ETU_STATE_WAIT_SYNC = 2;

    public static final int MAX_FRAME_LEN = 2048;
    public static final int QUEUE_BLOCK_LEN = 4096;
    public static final int BITS_PER_BYTE = 8;

    /**
     * Blocks of short samples are polled from this list. Its own monitor guards both the wait and
     * the poll in run, and finishFrame clears it after a delivered frame.
     */
    public LinkedList queue = null;//录音数据线程与解码线程共用的资源
    public int status = -1;//FindThread线程的状态

    /**
     * Holds clipped samples between dataIndex (next unconsumed) and peekIndex (end of appended
     * data). run shifts the unread part to index 0 before each append, so the unread tail plus one
     * polled block must fit in 8192 slots.
     */
    public short[] smoothQueue = new short[256 * 32];//数据缓存
    public int dataIndex = 0;//数据缓存的index
    public int peekIndex = 0;//数据缓存的读入位置

    /**
     * -1 makes run reset all indexes, 0 runs detectSegment, 1 runs advanceSegment.
     */
    public int state = REPLY_STATE_SEARCH;//解码的状态设置 寻找信号和解析结束

    /**
     * right_retentSignal is the last accepted pulse. dt_retentSignal is scratch space filled by
     * findNextSegment, and advanceSegment swaps the two objects once a pulse is accepted.
     */
    public PulseFrame right_retentSignal = new PulseFrame();
    public PulseFrame dt_retentSignal = new PulseFrame();//从缓冲区读出一对信号 right::+ dt::-

    public DecodeManager dm;//数据操作的入口类

    public String TAG = "FindThread";

    /**
     * Level symbols (+1, -1, or 0 for an unmeasurable gap) waiting for parseBitQunue; entries from
     * mCurrentBitQueunePointRead up to mCurrentBitQueuePoint are unread.
     */
    public int[] mBitQueunePolit = new int[BIT_QUEUE_LEN];//暂存信号解析的bit数
    public int mCurrentBitQueuePoint = 0;//下一个的index
    public int mCurrentBitQueunePointRead = 0;//读取信号的指针

    /**
     * Parser state: 0 searches for a sync pattern, 1 reads data bit pairs, 2 expects a sync or
     * stop pattern after every fourth byte. mNoneBitIndex holds the level the previous symbol
     * group ended on, which decides each data bit.
     */
    public int mEtu_CurrentState = 0;//状态机 初始0 收到同步帧1 等待下一个同步帧2
    public int mNoneBitIndex = 0;//上一个ETU结束时的电平

    /**
     * Decoded bytes of the current frame. mCurrentAPDUIndex counts completed bytes, while
     * mCurrentByte counts bits gathered in mByteBitQunePolit for the byte in progress.
     */
    public byte[] mBuffAPDU = new byte[MAX_FRAME_LEN];//一锤 数据解析保存结果
    public int mCurrentAPDUIndex = 0;//同上 锤计数
    public int mCurrentByte = 0;//当前字节已收到的bit数
    public int[] mByteBitQunePolit = new int[8];//一锤信号

    public int mCurrentFrame = 0;//帧计数

    /**
     * Zeroes dm.decodeIndex, which run keeps as the stream position of smoothQueue[0] for log
     * messages.
     */
    public FrameFinder(LinkedList queue, DecodeManager dm) {
        this.queue = queue;
        this.dm = dm;
        this.dm.decodeIndex = 0;
    }

    private void printSmoothQunue(short[] smoothQueue) {
        Logger.debug(TAG, "*********buf************");
        for (int i = 0; i < smoothQueue.length; i++) {
            System.out.print(smoothQueue[i]);
        }
        Logger.debug(TAG, "*********end************");
        Logger.debug(TAG, "");
    }

    /**
     * 二值化数据：绝对值大于阈值时按符号置1或-1，否则置0
     *
     * @param smoothQueue
     */
    public static void clips(short[] smoothQueue) {
        // Works in place on the whole array. A sample whose magnitude is above
        // Config.minAvailableAmplitude becomes 1 or -1 by its sign; anything at or below it
        // becomes 0, so later stages only compare levels.
        for (int i = 0; i < smoothQueue.length; i++) {
            try {
                if (Math.abs(smoothQueue[i]) > Config.minAvailableAmplitude) {
                    smoothQueue[i] = (short) ((smoothQueue[i] > 0) ? 1 : -1);
                } else {
                    smoothQueue[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    /*
     * 调整 bit queue 数据
     */
    private void adjustBitQunue() {
        // Parsing runs first so consumed symbols are dropped, then the unread ones move to the
        // front. Example: write 5, read 3 copies slots 3 and 4 to 0 and 1 and leaves write 2, read
        // 0.
        this.parseBitQunue();
        for (int i = 0, j = this.mCurrentBitQueunePointRead; j < this.mCurrentBitQueuePoint; ++i, ++j) {
            this.mBitQueunePolit[i] = this.mBitQueunePolit[j];
        }
        this.mCurrentBitQueuePoint -= this.mCurrentBitQueunePointRead;
        this.mCurrentBitQueunePointRead = 0;
    }

    /*
     * 解析 bit queue 数据
     * 状态机一个同步帧外加 9个bit(8 data+1 odd) 然后再来一个同步帧
     */
    private void parseBitQunue() {
        // Each call handles at most one pattern and runs once per pushed symbol, so leftover
        // symbols wait for the next push.
        switch (this.mEtu_CurrentState) {
            case 0://初始状态 都是0,要寻找同步帧
                // A sync pattern is a, a, -a, a with a nonzero. The checks below reject a zero
                // start, an unequal first pair, a zero or non-inverted third/fourth pair, and a
                // third symbol equal to the second.
                if (this.mCurrentBitQueuePoint >= this.mCurrentBitQueunePointRead + 4) {
                    int read = this.mCurrentBitQueunePointRead;
                    while (read <= this.mCurrentBitQueuePoint - 4) {
                        //同步帧: 1、2位相同且非0, 3、4位相反, 2、3位不同
                        if (this.mBitQueunePolit[read] == 0
                                || this.mBitQueunePolit[read] != this.mBitQueunePolit[read + 1]
                                || this.mBitQueunePolit[read + 2] == 0
                                || this.mBitQueunePolit[read + 2] + this.mBitQueunePolit[read + 3] != 0
                                || this.mBitQueunePolit[read + 1] == this.mBitQueunePolit[read + 2]) {
                            ++read;
                            continue;
                        }
                        // Skips the four sync symbols and keeps the final level as the reference
                        // for the first data bit.
                        this.mCurrentBitQueunePointRead = read + 4;
                        this.mNoneBitIndex = this.mBitQueunePolit[read + 3];
                        Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (dm.decodeIndex + dataIndex) + " current->" + dataIndex);
                        this.mEtu_CurrentState = 1;//切换到检测同步信号状态
                        break;
                    }
                    // No sync was found, so read stops at write minus 3; the last three symbols
                    // stay to match with later ones, and leading zeros are dropped because a
                    // pattern cannot start with 0.
                    if (this.mEtu_CurrentState == 0) {
                        this.mCurrentBitQueunePointRead = read;
                        //跳过为0的位
                        while (this.mCurrentBitQueunePointRead < this.mCurrentBitQueuePoint
                                && this.mBitQueunePolit[this.mCurrentBitQueunePointRead] == 0) {
                            ++this.mCurrentBitQueunePointRead;
                        }
                    }
                }
                break;
            case 1://接收数据位
                // Data bits are decoded relative to the previous ending level, so without one no
                // bit can be decided.
                if (this.mNoneBitIndex == 0) {
                    this.reportError("lastETUEndWith == NONE");
                    return;
                }

                if (this.mCurrentBitQueuePoint - this.mCurrentBitQueunePointRead >= 2) {
                    // A data bit is a pair x, -x. Example: with previous level +1, the pair +1, -1
                    // gives bit 1 and the pair -1, +1 gives bit 0. Either way the new reference
                    // becomes the pair's second symbol.
                    if (this.mBitQueunePolit[this.mCurrentBitQueunePointRead] != 0
                            && this.mBitQueunePolit[this.mCurrentBitQueunePointRead]
                            + this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 1]
                            == 0) {
                        if (this.mBitQueunePolit[this.mCurrentBitQueunePointRead] == this.mNoneBitIndex) {
                            this.pushBit(1);
                        } else {
                            this.pushBit(0);
                        }
                        this.mNoneBitIndex =
                                this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 1];
                        this.mCurrentBitQueunePointRead += 2;
                    } else {

                        // Not a data pair. A zero symbol is an error; otherwise, once four symbols
                        // are available, a stop pattern (third equal to second, fourth inverting
                        // third) ends the frame.
                        if (this.mBitQueunePolit[this.mCurrentBitQueunePointRead] == 0) {
                            this.reportError("buff none");
                        } else if (this.mCurrentBitQueuePoint
                                >= this.mCurrentBitQueunePointRead + 4) {
                            if (this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 2] != 0
                                    && this.mBitQueunePolit[
                                    this.mCurrentBitQueunePointRead + 2]
                                    + this.mBitQueunePolit[
                                    this.mCurrentBitQueunePointRead + 3]
                                    == 0) {
                                if (this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 2] == this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 1]) {
                                    this.finishFrame();
                                    Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (dm.decodeIndex + dataIndex) + " current->" + dataIndex);
                                    // finishFrame has already zeroed the parser counters; here the
                                    // four stop symbols are skipped.
                                    this.mCurrentBitQueunePointRead += 4;
                                    this.mEtu_CurrentState = 0;
                                } else {
                                    this.reportError("等待停止帧出错 2和3不相等");
                                }
                            } else {
                                this.reportError("等待停止帧出错 3和4不相反");
                            }
                        }
                    }
                }
                break;
            case 2://等待下一个同步帧或停止帧
                // Reached after four complete bytes. The first symbol must invert the previous
                // level and repeat once, then the third/fourth must be an inverted pair. Third
                // equal to second (a, a, a, -a) is a stop; otherwise (a, a, -a, a) is a sync that
                // resumes data bits.
                if (this.mCurrentBitQueuePoint - this.mCurrentBitQueunePointRead >= 4) {
                    if (this.mBitQueunePolit[this.mCurrentBitQueunePointRead] != 0
                            && this.mBitQueunePolit[this.mCurrentBitQueunePointRead]
                            + this.mNoneBitIndex
                            == 0
                            && this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 1]
                            == this.mBitQueunePolit[this.mCurrentBitQueunePointRead]
                            && this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 2] != 0
                            && this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 2]
                            + this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 3]
                            == 0) {
                        if (this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 1]
                                == this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 2]) {
                            Logger.debug("tag", "发现停止帧 dm.decodeIndex:" + (dm.decodeIndex + dataIndex) + " current->" + dataIndex);
                            this.finishFrame();
                        } else {//切换到检测同步信号状态
                            //找到一个同步信号
                            this.mEtu_CurrentState = 1;
                            Logger.debug("tag", "发现同步帧 dm.decodeIndex:" + (dm.decodeIndex + dataIndex) + " current->" + dataIndex);
                        }
                        // The fourth symbol becomes the reference level for the next data bit.
                        this.mNoneBitIndex =
                                this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 3];
                        this.mCurrentBitQueunePointRead += 4;
                    } else {
                        Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (dm.decodeIndex + dataIndex));

                        this.reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立"
                                + " , " + this.mNoneBitIndex
                                + " " + this.mBitQueunePolit[this.mCurrentBitQueunePointRead]
                                + " " + this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 1]
                                + " " + this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 2]
                                + " " + this.mBitQueunePolit[this.mCurrentBitQueunePointRead + 3]);

                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 帧接收完毕调用
     */
    private void finishFrame() {
        // No complete byte was received, so nothing is delivered and the decoder returns to
        // searching.
        if (this.mCurrentAPDUIndex == 0) {
            if ((this.mCurrentByte == 1) && (this.mByteBitQunePolit[0] == 0)) {
                //第一个字符就收到0，该停止帧的检测就有问题
                //每锤信号的第一位是有单独的同步帧给出
                //唯一可能的是 同步帧 同步帧出现时，无停止帧
                waitAudioIn();
            }
            this.setState(REPLY_STATE_SEARCH);
        } else {
            Logger.debug("tag", "onPushDataFinish->>>" + "buff:" + ProtocolUtils.toHex(mBuffAPDU, this.mCurrentAPDUIndex));

            // Hands over the buffer and byte count. The following clear drops queued audio, and
            // state -1 makes run reset the sample indexes before searching again.
            dm.receiveData(mBuffAPDU, this.mCurrentAPDUIndex);//数据接收完成，开始加工
            Logger.info(getName(), RecentLog.drainLog());
            this.mCurrentFrame = this.mCurrentFrame + 1;
            this.queue.clear();
            this.setState(REPLY_STATE_STOP);
        }
        // Parser reset shared by both branches, so the next symbol starts a new sync search.
        this.mCurrentAPDUIndex = 0;
        this.mCurrentByte = 0;
        this.mNoneBitIndex = 0;
        this.mEtu_CurrentState = 0;
    }

    private void waitAudioIn() {
        Logger.debug(getName(), "等待帧");
        AudioUtils.updateTimestamp();
    }

    /**
     * 帧解析的临时存储数据 mByteBitQunePolit
     * 解析的每一位数据 都会在这保存一次 直到完整的字节
     */
    private void pushBit(int bit) {
        // Bits arrive least significant first: the loop reads slots 7 down to 0 while shifting
        // left. Example: bits 1,0,0,0,0,0,0,1 pack to 0x81, and bits 1,1,0,0,0,0,0,0 pack to 0x03.
        this.mByteBitQunePolit[this.mCurrentByte++] = bit;
        if (this.mCurrentByte >= 8) {
            int byte_v = 0;
            for (int i = 0; i < 8; ++i) {
                byte_v <<= 1;
                byte_v |= this.mByteBitQunePolit[8 - 1 - i];
            }
            this.mBuffAPDU[this.mCurrentAPDUIndex++] = (byte) byte_v;
            this.mCurrentByte = 0;
        }
        // After every fourth completed byte (4, 8, 12 ...) the parser switches to state 2 to
        // expect a sync or stop pattern.
        if (this.mCurrentAPDUIndex != 0 && this.mCurrentAPDUIndex % 4 == 0) {
            if (this.mCurrentByte == 0) {
                this.mEtu_CurrentState = 2;
            }
        }
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void run() {
        int len;
        int i;
        // Runs until dm.ready turns false. Each pass holds the queue monitor, so a producer adding
        // to the queue blocks until the pass finishes.
        while (this.dm.ready) {
            synchronized (this.queue) {//取得同步锁
                //队列里面一直没有数据会在此阻塞，数据写进队列后会被notify回来

                //当队列空时候,等待生产者填充队列数据,
                //当队列有数据时，消费数据（跳过这段逻辑）
                try {
                    // A single wait: once woken, the pass continues even if the queue is still
                    // empty, and then nothing is appended.
                    if (this.queue.isEmpty()) {
                        this.queue.wait();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                //未读数据不足100个采样时，整理缓冲并读入新数据
                if (this.peekIndex - this.dataIndex < 100) {
                    PerfTimer.markReadStart();
                    len = 0;
                    // decodeIndex accumulates the samples discarded by compaction, giving the
                    // stream offset of index 0. Example: dataIndex 500 and peekIndex 560 move 60
                    // samples to the front, add 500 to decodeIndex and leave peekIndex 60.
                    this.dm.decodeIndex += this.dataIndex;

                    // 将未消费的数据移动到缓冲区起始位置
                    for (i = this.dataIndex; i < this.peekIndex; ++i, ++len) {
                        //dataIndex是会变动的，len是0开始；i是dateIndex开始，
                        this.smoothQueue[len] = this.smoothQueue[i];
                    }

                    // 调整索引变量 (读取起始、写入起始、写入计数)
                    this.right_retentSignal.startIndex -= this.dataIndex;
                    // Rebases right_retentSignal so it points at the same samples after the shift.
                    // dt_retentSignal is rewritten by findNextSegment before it is read, so it
                    // needs no rebasing.
                    this.right_retentSignal.bitStart -= this.dataIndex;
                    this.right_retentSignal.bitEnd -= this.dataIndex;
                    this.peekIndex -= this.dataIndex;
                    this.dataIndex = 0;
                    try {
                        if (!this.queue.isEmpty()) {

                            //生产者将数据入队之后，消费者才开始消费，才会走到这里，否则永远等待
                            short[] data = (short[]) this.queue.poll();
                            len = data.length;
                            // Each polled block is smoothed and clipped on its own before it is
                            // appended.
                            ProtocolUtils.smooth(data, 0, len);

                            clips(data);//二值化数据，如果小于阈值置0，大于阈值，大于0置1反之置-1

                            // 拷贝原始数据到缓冲区尾部
                            System.arraycopy(data, 0, this.smoothQueue, this.peekIndex, len);
                            this.peekIndex += len;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the state dispatch is skipped for this pass.
                        continue;
                    }
                    PerfTimer.markReadEnd();
                }

                switch (this.state) {//寻找信号和信号解析
                    // State -1, set by finishFrame after a delivered frame, drops all buffered
                    // samples and starts searching.
                    case -1:
                        Logger.debug(getName(), "解码开始,重置index");
                        this.dataIndex = 0;
                        this.peekIndex = 0;
                        this.dm.decodeIndex = 0;
                        this.setState(REPLY_STATE_SEARCH);//设置解析状态-寻找信号
                        break;
                    case 0:
                        if (this.detectSegment()) {
                            this.setState(REPLY_STATE_WORKING);
                        }
                        break;
                    case 1:
                        this.advanceSegment();//判断波峰时间，开始解析信号与数据
                        break;
                    default:
                        break;
                }
            }
        }
        Logger.info("findThread", "findThread exit!");
    }

    /**
     * 设置解码的状态REPLY_STATE_SEARCH REPLY_STATE_STOP
     *
     * @param state
     */
    synchronized public void setState(int state) {
        this.state = state;
    }

    synchronized public int currentState() {
        return this.state;
    }

    /**
     * 判断信号波峰持续时间 入队列解析信号&数据
     *
     * @return
     */
    public int advanceSegment() {//判断波峰的时间是否在一个eut内
        // Always returns 0; the outcome is the state it leaves behind. Failing to find the next
        // pulse, or a width out of range, sends the decoder back to searching.
        PerfTimer.markAnalyseStart();
        //波峰的时间小于等于2个etu就打印0出来
        //波峰的时间大于等于3个etu就打印 +/-，+/-的两次打出，表示有一段是标准的方波，一个波峰的时间在3-4个etu(信号必须保持到下一个下降沿)

        if (this.dt_retentSignal == null) {
            this.setState(REPLY_STATE_SEARCH);
            return 0;
        }
        if (this.findNextSegment() == -1) {
            Logger.debug("FindThread", "nextPeekIndex is -1!");
            this.setState(REPLY_STATE_SEARCH);
            return 0;
        }

        if (this.emitSegmentBits(this.dt_retentSignal) == 0) {
            this.setState(REPLY_STATE_SEARCH);
            return 0;
        }
        // Marks the new pulse valid and swaps, so right_retentSignal is the newest pulse, which
        // findNextSegment needs as its starting point.
        this.dt_retentSignal.valid = true;
        //交换一下
        PulseFrame tmp = this.right_retentSignal;
        this.right_retentSignal = this.dt_retentSignal;
        this.dt_retentSignal = tmp;

        // dt_retentSignal now holds the previous pulse, so dataIndex moves only to that pulse's
        // end and the newest pulse's samples survive compaction.
        this.dataIndex = this.dt_retentSignal.bitEnd;
        PerfTimer.markAnalyseEnd();
        return 0;
    }

    /**
     * 信号解析+数据解析
     *
     * @param segment
     * @return
     */
    public int emitSegmentBits(PulseFrame segment) {
        // Maps a pulse width in samples to a count of same-level symbols. Example: width 12 gives
        // one symbol, 22 gives two, 35 gives three; below 9 or above 40 a 0 symbol is pushed and 0
        // is returned.
        int width = segment.bitEnd - segment.bitStart;

        if (width < 9) {
            this.pushRawBit(0);//<1etu
            return 0;
        }
        if (width <= 17) {  //>=1etu <1etu*1.5
            int data = segment.positive ? 1 : -1;
            this.pushRawBit(data);
            segment.bitsDecoded = 1;
            return 1;
        }
        if (width < 18) {  //<+2etu
            this.pushRawBit(0);
            segment.bitsDecoded = 0;
            return 0;
        }
        if (width <= 30) { //>=+2etu <1.5etu*2
            int data = segment.positive ? 1 : -1;
            this.pushRawBit(data);
            data = segment.positive ? 1 : -1;
            this.pushRawBit(data);
            segment.bitsDecoded = 2;
            return 2;
        }
        if (width <= 40) {   //>=1.5etu*2 <1.5etu*3
            int data = segment.positive ? 1 : -1;
            this.pushRawBit(data);
            data = segment.positive ? 1 : -1;
            this.pushRawBit(data);
            data = segment.positive ? 1 : -1;
            this.pushRawBit(data);
            segment.bitsDecoded = 3;
            return 3;
        }
        //>=1.5etu*3   //高于3个etu的丢弃
        this.pushRawBit(0);
        segment.bitsDecoded = 0;
        return 0;
    }

    /**
     * Scans at most 45 samples from the previous pulse's end, skipping zeros. It first looks for a
     * sample whose sign matches right_retentSignal.positive, then for the first sample of the
     * other sign, which closes the run. Returns -1 if the previous pulse is missing or invalid or
     * no sign change appears in the window, else the scan start s.
     */
    public int findNextSegment() {//找到一个周期有个rentSignal就可以了
        if (this.right_retentSignal == null) {
            return -1;
        }
        if (!this.right_retentSignal.valid) {
            return -1;
        }

        int s = this.right_retentSignal.bitEnd;
        int e = s + (this.peekUnit + 3) * 3;
        int j = s + 1;
        int found = 1;
        int lastSign = 0;
        int startPos = s;
        int endPos = s;
        for (; j < e; j++) {
            short current = this.smoothQueue[j];
            if (Math.abs(current) != 1) {
                continue;
            }
            if (found != 0) {
                //找到宽脉冲开始位置 S
                if ((current > 0) == this.right_retentSignal.positive) {
                    found = 0;
                    lastSign = current > 0 ? 1 : 0;
                    startPos = j;
                }
            } else if (found == 0) {
                //找到S1, s1=S2
                if ((current > 0 ? 1 : 0) != lastSign) {
                    endPos = j - 1;
                    break;
                }
            }
        }
        if (j >= e) {
            return -1;
        }

        // The run becomes the new pulse with the inverted polarity flag, and emitSegmentBits uses
        // that flag as the symbol level.
        this.dt_retentSignal.bitStart = startPos;
        this.dt_retentSignal.bitEnd = endPos;
        this.dt_retentSignal.startIndex = s;
        this.dt_retentSignal.firstSample = this.smoothQueue[s];
        this.dt_retentSignal.positive = !this.right_retentSignal.positive;
        return s;
    }

    /**
     * Searches 45 samples from dataIndex, stopping 5 short of peekIndex so i + 5 stays inside
     * written data, for two equal nonzero samples followed by the opposite level at offset 3, 4 or
     * 5.
     */
    public boolean detectSegment() {//找一对信号宽，有单独一个周期的信号出现就可以了
        PerfTimer.markFindStart();
        int found = 0;
        int e;
        int i = this.dataIndex;
        for (e = i + (this.peekUnit + 3) * 3;
             (i < e) && (i < this.peekIndex - 5);
             ++i) {

            if (this.smoothQueue[i] == 1 //左边上升缘
                    && this.smoothQueue[i + 1] == 1
                    && (smoothQueue[i + 3] == -1   //在第5格以内有下降
                    || smoothQueue[i + 4] == -1
                    || smoothQueue[i + 5] == -1)
                    ) {
                //rentSignal 正波
                this.right_retentSignal.startIndex = (i + 4);
                this.right_retentSignal.firstSample = this.smoothQueue[i + 4];
                this.right_retentSignal.bitStart = (i + 3);
                this.right_retentSignal.bitEnd = (i + 5);//找到对的宽度
                this.right_retentSignal.bitsDecoded = (1);
                this.right_retentSignal.valid = true;
                this.right_retentSignal.positive = false;
                this.pushRawBit(1);  //插入数据 1
                this.pushRawBit(-1);
                this.dataIndex = i + 5;//对应的时间去修正dataIndex
                found = 1;
                break;
            }
            if (this.smoothQueue[i] == -1
                    && this.smoothQueue[i + 1] == -1
                    && (smoothQueue[i + 3] == 1   //在第5格以内有上升，满足“方波”的判断
                    || smoothQueue[i + 4] == 1
                    || smoothQueue[i + 5] == 1)
                    ) {
                //找到右边的Rentsig
                this.right_retentSignal.startIndex = (i + 4);
                this.right_retentSignal.firstSample = this.smoothQueue[i + 4];
                this.right_retentSignal.bitStart = (i + 3);
                this.right_retentSignal.bitEnd = (i + 5);//找到对的宽度
                this.right_retentSignal.bitsDecoded = (1);
                this.right_retentSignal.valid = true;
                this.right_retentSignal.positive = true;
                this.pushRawBit(-1);
                this.pushRawBit(1);
                this.dataIndex = i + 5;
                found = 1;
                break;
            }

        }
        // No edge was found, so a 0 symbol is queued, which is an error for the parser if it is
        // mid-frame. dataIndex then steps one bit width, capped at peekIndex. Example: dataIndex
        // 100 with peekIndex 300 becomes 112.
        if (found == 0) {
            this.pushRawBit(0);
            this.dataIndex = Math.min(this.dataIndex + this.peekUnit, this.peekIndex);
        }
        PerfTimer.markFindEnd();
        return found != 0;
    }

    /**
     * Every symbol passes through here, so parsing happens in step with pulse detection.
     */
    public void pushRawBit(int bit) {
        this.mBitQueunePolit[this.mCurrentBitQueuePoint++] = bit;
        this.adjustBitQunue();
    }

    /**
     * Logs the partial frame, then discards it: parser counters and the reference level go to zero
     * and the decoder returns to searching. The CRC line covers all 2048 slots of mBuffAPDU, not
     * only the received bytes.
     */
    public void reportError(String msg) {
        Logger.info(this.getName(), msg);
        Logger.info(this.getName(), RecentLog.drainLog());
        Logger.debug("tag", "onPushDataError->>>>>" + (dm.decodeIndex + dataIndex) + "--------->");
        Logger.debug("tag", "has receive " + this.mCurrentAPDUIndex + " byte, "
                + this.mCurrentByte + " bit");
        Logger.debug("tag", "buff " + ProtocolUtils.toHex(mBuffAPDU, this.mCurrentAPDUIndex));
        Logger.debug("tag", "CRC " + ProtocolUtils.verifyCrc16(mBuffAPDU, mBuffAPDU.length));
        Logger.debug("tag", "------------------------------------------------------------->");
        //when error
        this.setState(REPLY_STATE_SEARCH);
        this.mCurrentAPDUIndex = 0;
        this.mCurrentByte = 0;
        this.mNoneBitIndex = 0;
        this.mEtu_CurrentState = 0;
    }
}
