/*
 * Runs one request and reply exchange over audio. sendCommand frames the bytes (with an optional
 * ProtocolUtils header and always a CRC16), encodes them with SignalEncoder, hands the samples to
 * the SendThread, then blocks in waitForResponse. That loop polls the command and state fields,
 * which receiveData and the retry helpers also set, and resends the cached samples on timeout
 * while retries remain. open must run first because it starts the sender, receiver and decoder
 * threads. The static sequenceId is shared by every instance.
 */
package com.cylalix.audio.driver.core.decode2;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio2.AudioUtils;
import com.cylalix.audio.driver.core.reflect2.FileUtilsBridge;
import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.ProtocolUtils;

import java.util.LinkedList;

/**
 * 音频传输管理器
 */
public class DecodeManager{

  public static final String TAG = "DecodeManager";
  public int sampleRate;
  public static final int STATE_IDLE     = 0;
  public static final int STATE_READY     = 1;
  public static final int STATE_SENDING   = 2;
  
  public static final int STATE_RETRY    = 3;
  public static final int STATE_RESEND = 4;
  public static final int STATE_DONE     = 5;
  
  public static final int STATE_TIMEOUT = -1;
  public static final int STATE_ERROR   = -3;
  
  /**
   * As a byte it wraps from 127 to -128; it is passed both to buildPacket and to checkHeader, and
   * each exit of waitForResponse advances it.
   */
  public static byte sequenceId = 0;


  public int pendingAck = 0;

  /**
   * sendCommand sets it to 5; each resend or error retry takes one, and resetAudioDevice acts only
   * when it equals 3.
   */
  public int retryCount = 0;

  public int  state = STATE_IDLE;
  /**
   * waitForResponse reads 0 as waiting, 4 as resent, 3 as failed pending receiver timeout, and 1,
   * -3 and -1 as final.
   */
  public int  command = 0;
  public int  reserved = 0;

  /**
   * Holds the last accepted reply including its last two bytes; waitForResponse copies out of it
   * from the header offset.
   */
  public byte[] receiveBuffer = new byte[2048];

  /**
   * changeBaudrate clears it and sets it again once the old decoder has terminated; it stays false
   * if that wait runs out.
   */
  public boolean      ready = true;
  public Object       lock  = new Object();
  
  public LinkedList<short[]> frameQueue = new LinkedList<short[]>();
  public FrameFinder         decodeThread = null;
  public SendThread     transmitter = new SendThread(this);
  public ReceiveWorker         receiver = new ReceiveWorker(this);
  public SignalEncoder         encoder = new SignalEncoder();

  public int payloadLength; // 数据有效内容区的长度
  public int decodeIndex = 0; // samples dropped off the decoder buffer, for logs


  public DecodeManager(int rate) {
    super();
    Logger.debug(TAG, "create DM!"+this);
    this.sampleRate = rate;
  }

  /**
   * A missing decoder counts as terminated, so changeBaudrate can create one when none exists.
   */
  private boolean isThreadTerminated() {
    return decodeThread != null ? (decodeThread.getState() == Thread.State.TERMINATED) : true;
  }
  
  /**
   * 等待响应
   */
  private int waitForResponse(byte[] outBuf, int offset) {
    // The abnormal (-1) branch never changes ret, so it also returns -3.
    int ret = -3;
    
    // Only commands 1, -3 and -1 leave the loop; among the command cases only the idle one sleeps.
    while(true){
     switch(this.command){
     case 0: // idle
      // Measured from AudioUtils.lastTime, which sendCommand, sendSamples and sendAckFrame reset
      // whenever samples are submitted.
      if (SystemClock.elapsedRealtime() - AudioUtils.lastTime > Config.timeout){
       this.setState(STATE_TIMEOUT);
      }
      try {
       Thread.sleep(10);
      } catch (InterruptedException e) {
       e.printStackTrace();
      }
      break;
     case 4: // resend requested
      if(this.isReceiveTimeout()){
       this.setCommand(0);
      }
      break;
     case 1: // success
      // Strips the header: for a 10-byte reply payloadLength is 8, and with offset 2 the 6 bytes
      // from receiveBuffer[2] onward reach outBuf.
      payloadLength -= offset;
      System.arraycopy(receiveBuffer, offset, outBuf, 0, payloadLength);
      ret = payloadLength;
      sequenceId ++;
      return ret;
     case -3: // failed
      ret = -3;
      sequenceId ++;
      return ret;
     case -1: // abnormal
      // Clears pending frames while holding the queue's monitor, the same lock changeBaudrate
      // takes when it adds frames.
      synchronized(decodeThread.queue){
       decodeThread.queue.clear();
      }
      if(this.isReceiverWaiting()){
       decodeThread.setState(-1);
       Logger.debug(TAG, "Transcommand TimeOut!\r\n*************************************");
      }
      sequenceId ++;
      return ret;
     // After a final failure, waits for the receiver to time out, then ends as abnormal (-1),
     // which returns -3.
     case 3: // send failed
      if(this.isReceiveTimeout()){
       this.setCommand(-1);
      }
     }

     switch(this.state){
     case STATE_TIMEOUT:
      // A resend needs the header prefix and a remaining retry. sendSamples restarts the timeout
      // clock and sets state idle, and command 4 waits for the receiver timeout before going back
      // to 0.
      if (Config.cmdPrefix && retryCount > 0) {
        resetAudioDevice();
        Logger.debug(TAG, "通信超时   剩余重发次数:" + retryCount);
        retryCount--;
        sendSamples(encodedSamples);
        setCommand(4);
      } else {
        // With no retry left, command 3 leads through the receiver timeout to -1 and a -3 result.
        setCommand(3);
        setState(STATE_IDLE);
        Logger.debug(TAG, "通讯超时");
      }
      break;
     case STATE_SENDING:
      // retryOnError sets STATE_SENDING after a bad reply; once the receiver times out, an ack
      // frame is sent rather than the full command.
      if (this.isReceiveTimeout()) {
        setState(STATE_IDLE);
        sendAckFrame(); // 发送应答包
      }
      break;

     }
    }
  }
  
  private boolean isReceiverWaiting() {
    return receiver.getState() == Thread.State.WAITING;
  }

  /**
   * 接收器是否已经超时
   */
  private boolean isReceiveTimeout() {
    // Both must hold: the receiver's own state is -1 and its thread is in Thread.State.WAITING.
    return receiver.currentState() == -1
           && receiver.getState() == Thread.State.WAITING;
  }

  /**
   * Called by receiveData on a CRC or header mismatch. With retries left it sets STATE_SENDING, so
   * waitForResponse sends an ack frame; otherwise it sets command 3, which marks the exchange
   * failed.
   */
  private void retryOnError() {
    resetAudioDevice();
    if (retryCount > 0) {
      Logger.debug(TAG, " 剩余重发次数:" + retryCount);
      retryCount--;
      setState(STATE_SENDING);
    } else {
      setCommand(3);
      setState(STATE_IDLE);
      Logger.debug(TAG, "通讯失败");
    }
  }
  
  private void resetAudioDevice(){
    // Starting from 5, the checks before each decrement see 5, 4 and 3, so only the third retry
    // restarts the device.
    if(retryCount == 3){
     // Holds AudioUtils.recordLock across the stop and start with 10 ms pauses, so any code
     // locking the same object waits for the restart.
     synchronized(AudioUtils.recordLock){
      Logger.debug(TAG,"重启音频.....");
     try{
      AudioUtils.stopPlayback();
      Logger.debug(TAG,"卸载完毕.....");
      Thread.sleep(10);
      Logger.debug(TAG,"准备启动.....");
      AudioUtils.startPlayback();
      Logger.debug(TAG,"启动完毕.....");
      Thread.sleep(10);
     }catch(InterruptedException e){
      e.printStackTrace();
     }
    }
   }
  }
  
  private void sendSamples(short[] samples){
    // Resetting lastTime and state before submitting gives the resend a fresh timeout window.
    AudioUtils.lastTime = android.os.SystemClock.elapsedRealtime();
    this.setState(STATE_IDLE);
    transmitter.submitSamples(samples);
  }

  public void setState(int state){
    this.state = state;
  }

  public int getState() {
    return state;
  }

  public synchronized int getCommand() {
    return command;
   }

  public void setCommand(int cmd){
    this.command = cmd;
  }
  
  /**
   * frequency is the sample rate handed to create and phase its mode. A Thread can be started only
   * once, so a second open on the same instance throws IllegalThreadStateException.
   */
  public int open(int phase, int frequency){
    int ret = AudioUtils.prepare(frequency);
    transmitter.start();
    transmitter.reloadTrack();
    receiver.start();
    decodeThread = DecodeFactory.create(frequency, phase, this.frameQueue, this);
    if (decodeThread != null) {
     decodeThread.start();
    } else {
     Logger.info(TAG, "不支持当前波特率和采样率组合!");
    }
    
    // Waits up to 10 ms per check, at most three times, for the sender to reach TIMED_WAITING and
    // the receiver BLOCKED. The result is prepare's value, or -4 if interrupted.
    synchronized(this){
     try {
       if(transmitter.getState() != Thread.State.TIMED_WAITING){
          this.wait(10);
       }
       if(receiver.getState() != Thread.State.BLOCKED){
        this.wait(10);
       }
       if(receiver.getState() != Thread.State.BLOCKED){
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
   * Queues the same 300-sample silent frame every 100 ms and notifies, so the old decoder keeps
   * getting input until it ends. Then it builds a new decoder with speed as the sample rate, and
   * gives up after 3 seconds.
   */
  public boolean changeBaudrate(int phase, int speed){
   this.ready = false;
   
   long start = SystemClock.elapsedRealtime();
   short[] silence = new short[300];
   for(;;){
    FrameFinder newone = null;
    synchronized(frameQueue){
     frameQueue.add(silence);
     frameQueue.notify();
    }
    if(this.isThreadTerminated()){
     this.ready = true;
     if ((newone = DecodeFactory.create(speed, phase, frameQueue, this)) != null) {
      decodeThread = newone;
      decodeThread.start();
      return true;
     } else {
      Logger.info(TAG, "不支持当前波特率和采样率组合!");
      return false;
     }
    }else if(SystemClock.elapsedRealtime() - start > 3000L){
     Logger.info(TAG, "waiting to long to changeBaudrate!");
     return false;
    }else{
     try {
      Thread.sleep(100);
     } catch (InterruptedException e) {
      e.printStackTrace();
     }
    }
   }
  }


  /**
   * Goes on only when prepare returns 1 and otherwise returns prepare's value. After reloading
   * playback and resetting the recorder it rebuilds the decoder, and returns STATE_ERROR (-3) if
   * that fails.
   */
  public int changeSampleRate(int phase, int rate){
   int ret = AudioUtils.prepare(rate);
   if (ret == 1) {
    if(transmitter!=null){
    transmitter.reloadTrack();
    }
    if(receiver!=null && receiver.getSource()!=null){
    receiver.getSource().resetRecorder();
    }
    sampleRate = rate;
    
    try {
     Thread.sleep(100);
    }catch (InterruptedException e) {
     e.printStackTrace();
    }
    
    if(this.changeBaudrate(phase, rate)){
     Logger.info(TAG, "切换采样率成功!");
     return ret;
    }
    ret = STATE_ERROR;
   }
   Logger.info(TAG, "切换采样率失败!");
   return ret;
  }
  
  public int sendCommand(byte[] cmd, int cmdLen, byte[] outBuf, int phase, int pBaudRate){
    this.pendingAck = 0;
    this.setCommand(0);
    this.setState(STATE_IDLE);
    // Five retries per command; with the prefix, offset 2 is later passed to waitForResponse to
    // skip that many leading reply bytes.
    retryCount = 5;
   int offset = 0;
    byte[] command = null;
    if(Config.cmdPrefix){
      command = ProtocolUtils.buildPacket(cmd, cmdLen, sequenceId);
      offset = 2;
    }else{
      command = new byte[cmdLen];
      System.arraycopy(cmd, 0, command, 0, cmdLen);
    }
    // lastPacket and encodedSamples keep this frame, so a timeout can resend it without encoding
    // again.
    byte[] sendLastPacket = ProtocolUtils.appendCrc16(command, command.length);
    Logger.info(TAG, "sendCommand:" + ProtocolUtils.toHex(sendLastPacket, sendLastPacket.length));
    lastPacket = sendLastPacket;
    encodedSamples = this.encoder.encodeBytes(sendLastPacket, sampleRate, phase);
    Logger.info(TAG, " transcommand : resetTime");
    AudioUtils.lastTime = android.os.SystemClock.elapsedRealtime();
    FileUtilsBridge.createUtilsInstance(cmdLen, phase);
    transmitter.submitSamples(encodedSamples);
    return waitForResponse(outBuf, offset);
  }
  

   /**
    * Synchronized on this instance, the monitor getCommand and open also use. It always returns 0
    * and leaves the outcome in state, or in state and command through retryOnError.
    */
   public synchronized int receiveData(byte[] outBuf, int inBufLen){//解码接收到的数据帧

    if (outBuf!=null && inBufLen > 0) {
     StringBuffer dataStr = new StringBuffer();
     dataStr.append(outBuf);
     Logger.info(TAG, "接收到数据: length = " + inBufLen + ",data = " + ProtocolUtils.toHex(outBuf, inBufLen));

     if(!ProtocolUtils.verifyCrc16(outBuf,inBufLen)){ // 验证校验
      Logger.info(TAG, "crc check false");
      retryOnError();
      return 0;
     }
     // The header is checked only with the prefix enabled; without it, any reply that passes the
     // CRC is accepted.
     if(Config.cmdPrefix && !ProtocolUtils.checkHeader(sequenceId, outBuf)){//检测信包号
      Logger.info(TAG, "sendId check false");
      retryOnError();
     }else{

      setState(STATE_READY);
      System.arraycopy(outBuf, 0, receiveBuffer, 0, inBufLen);
      // Leaves the last two bytes out of the payload length; waitForResponse later subtracts the
      // header offset.
      payloadLength = (inBufLen-2);
     }
    } else {
     Logger.info(TAG, "outBuf is null");
     setState(STATE_ERROR);
    }
    
    return 0;
   }

  /**
   * encodeOffset is passed as the encoder's phase, so it must be a mode bitCyclesFor accepts, or
   * encodeAck gives null.
   */
  public void sendAckFrame(){
    if (encoder != null) {
      short[] ack = encoder.encodeAck(encodeOffset, sampleRate);
      AudioUtils.lastTime = android.os.SystemClock.elapsedRealtime();
      transmitter.submitSamples(ack);
    }
  }

  public int encodeOffset = 0;

  public short[] encodedSamples = null;
  public byte[]  lastPacket = null;

 /**
  * Encodes only when no samples are cached, so it does nothing while encodedSamples from
  * sendCommand is still set.
  */
 public void encodeCommand() {
  if(encodedSamples == null && encoder!=null && lastPacket != null) {
      encodedSamples = encoder.encodeBytes(lastPacket, sampleRate, encodeOffset);
      sendSamples(encodedSamples);
   }
  }

 }
