/*
 * Sends one command at a time as audio and blocks the caller until a reply is accepted, the
 * retries run out or time expires. transCommand frames the bytes and appends a CRC. It encodes
 * them with PulseEncoder, hands the samples to the SendThread, then spins in waitForResult over
 * two shared fields: commState, written by onReceive, the retry helpers and the timeout check, and
 * transState, whose OK, ERROR or FAIL value ends the wait. start must run first, because the error
 * path uses the transThread it creates. frameId, recvBuffer and recvLength carry the reply from
 * onReceive to the waiting caller.
 */
package com.cylalix.audio.driver.core.decode4;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.file.ReflectFileUtils;
import com.cylalix.audio.driver.core.dovila.util.DriverConfig;
import com.cylalix.audio.driver.core.dovila.util.Log2;
import com.cylalix.audio.driver.core.dovila.util.PacketCodec;

import java.util.LinkedList;

// 过程：1 > 某个事件或指令到来--> 2 > 将指令转换成音频编码--> 3 > 将音频数据(采样点样点)下传给底层驱动
public class DecodeManager {
	public static final String TAG = "DecodeManager";
	public int rate;
	public int errorCount=0;
	public int recvLength;
	public int sampleCount = 0;
	public final static int STATE_ERROR = -1;
	public final static int STATE_IDLE = 0;
	public final static int STATE_OK = 1;
	public final static int STATE_SEND = 2;
	public final static int STATE_RESEND = 4;
	public final static int STATE_FAIL = -3;
	public final static int STATE_TIMEOUT = 3;

	/**
	 * Static, so one counter is shared by every instance. It is incremented after each finished
	 * exchange and, being a byte, wraps from 127 to -128.
	 */
	public static byte frameId = 0;
	public int commState = 0;
	public int transState = 0;
	public int pendingState = 0;
	/**
	 * onReceive copies len bytes here, so an accepted reply must not exceed 2048 bytes.
	 */
	public byte[] recvBuffer = new byte[2048];
	public boolean ready = true;
	public Object lock = new Object();

	public static final int MAX_RETRY_COUNT = 5;
	/**
	 * Reset to MAX_RETRY_COUNT by each transCommand and decremented before every resend, so at
	 * most five resends follow one command.
	 */
	public int retryLeft = 0;

	public short[] pulses = null;// 采样点数据结构，在某些情况下，这个采样点数据可以重复利用
	public byte [] lastCommand = null;
	public LinkedList sampleQueue = new LinkedList();

	public FrameFinderThread transThread = null;
	public SendThread audioWriter = new SendThread(this);
	public ReceiveThread commThread = new ReceiveThread(this);
	public PulseEncoder generator = new PulseEncoder();

	public DecodeManager(int rate) {
		Log2.debug(TAG, "create DM!" + this);

		this.rate = rate;
	}

	private boolean isThreadTerminated() {
		if (transThread != null) {
			return transThread.getState() == Thread.State.TERMINATED;
		}

		return true;
	}

	/**
	 * Each pass acts on transState first, then on commState. Only the IDLE case sleeps, so the
	 * other states loop without pausing. Returns the payload length copied to outBuf, or -3 when
	 * the exchange ends without a reply.
	 */
	private int waitForResult(byte[] outBuf, int offset) { // 等待数据返回结果
		int leng = -3;
		while (true) {
			switch (transState) {
				  case STATE_IDLE:
					  // The timeout counts from AudioUtils.startTime, which every send resets, so
					  // each resend gets a fresh DriverConfig.timeOut window.
					  long time = SystemClock.elapsedRealtime() - AudioUtils.startTime;
					  if(time>DriverConfig.timeOut)
						  this.setCommState(this.STATE_ERROR);
					  try {
						  Thread.sleep(10);
					  }
					  catch (InterruptedException e) {
						  e.printStackTrace();
					  } break;
				  case STATE_OK:
					  // onReceive already dropped the last two bytes, and removing offset as well
					  // leaves the payload. For example, a 10-byte reply with offset 2 gives
					  // 10-2-2 = 6 bytes copied from recvBuffer[2] onward.
					  recvLength -= offset;// 如果是帧模式 偏移帧ID即校验码
					  System.arraycopy(recvBuffer, offset, outBuf, 0, recvLength);
					  leng = recvLength;
					  this.frameId++;
					  return leng;

				  case STATE_ERROR:
					  // Needs transThread to be non-null, which only a successful start or
					  // changeBaudrate provides.
					  transThread.sampleQueue.clear();
					  if(this.isTransWaiting())
					  {
						  transThread.setSyncState(-1);
						  Log2.debug(TAG, "Transcommand TimeOut!\r\n*************************************");
					  }
					  this.frameId++;
					  return leng;
				  case STATE_FAIL:
					  this.frameId++;
					  return leng;
				  // TIMEOUT and RESEND are hand-off states that move on only once commThread is
				  // parked with state code -1. TIMEOUT goes to ERROR, which returns, and RESEND
				  // goes back to IDLE, which waits again.
				  case STATE_TIMEOUT:
					  if(this.isCommWaiting())
						  this.setTransState(this.STATE_ERROR);
					  break;
				  case STATE_RESEND:
					  if(this.isCommWaiting())
						  this.setTransState(this.STATE_IDLE);
					  break;
			  }
			switch (commState) {
				  case STATE_ERROR:
					  // A timeout with retries left replays the cached pulses. Without the command
					  // prefix, or with no retries left, it ends through TIMEOUT. If only this
					  // path runs, the third resend (retryLeft 3) also restarts audio.
					  if(DriverConfig.cmdPrefix && retryLeft > 0){ //重发最多5次
						  restartAudio();
						  //重发
						  Log2.debug(TAG, "通信超时   剩余重发次数:" + retryLeft);
						  retryLeft--;
						  this.sendSamples(pulses);
						  this.setTransState(this.STATE_RESEND);
					  }
					  else {
						  this.setTransState(this.STATE_TIMEOUT);
						  this.setCommState(this.STATE_IDLE);
						  Log2.debug(TAG, "通讯超时");
					  }
					  break;
				  // retryOrFail sets STATE_SEND. The request is answered with sendDefault's short
				  // preamble frame, not the full command, once commThread is parked.
				  case STATE_SEND:
					  if(isCommWaiting())
					  {
						  this.setCommState(this.STATE_IDLE);
						  sendDefault();
					  }
					  break;
			  }
		}
	}

	private boolean isTransWaiting() {
		return commThread.getState() == Thread.State.WAITING;
	}
	private boolean isCommWaiting() {
		return commThread.getStateCode() == -1 && commThread.getState() == Thread.State.WAITING;
	}

	/**
	 * onReceive calls this on a CRC or frame-id mismatch. With retries left it asks waitForResult,
	 * through commState SEND, to send again. Otherwise it ends the exchange through transState
	 * TIMEOUT.
	 */
	private void retryOrFail(){ // 校验失败时重发或结束
		restartAudio();
		if(retryLeft > 0){
			Log2.debug(TAG, " 剩余重发次数:" + retryLeft);
			retryLeft--;
			this.setCommState(STATE_SEND);
		}
		else 
		{
			this.setTransState(STATE_TIMEOUT);
			this.setCommState(STATE_IDLE);
			Log2.debug(TAG, "通讯失败");
		}
		
	}

	private void restartAudio(){
		// Callers run this before they decrement retryLeft, so the restart happens on the retry
		// taken while exactly three remain.
		if(retryLeft==3){
			   synchronized(AudioUtils.trackLock) {
				   Log2.debug(TAG, "重启音频.....");
				   try {
					   AudioUtils.stop();
					   Log2.debug(TAG, "卸载完毕.....");
					   Thread.sleep(10);
					   Log2.debug(TAG, "准备启动.....");
					   AudioUtils.start();
					   Log2.debug(TAG, "启动完毕.....");
					   Thread.sleep(10);
				   } catch (InterruptedException e) {
					   e.printStackTrace();
				   }
			   }
		}
	}

	private void sendSamples(short[] samples){
		// Restarting the clock gives this resend its own timeout window. Clearing commState keeps
		// the old ERROR from being acted on again.
		AudioUtils.startTime = SystemClock.elapsedRealtime();
		this.setCommState(STATE_IDLE);
		this.audioWriter.submitData(samples);
	}
	public void setCommState(int state) { // 同步数据状态
		this.commState = state;
	}

	public int getCommState() { // 获取响应接口数据状态
		return this.commState;
	}

	public synchronized int getTransState() { // 获取指令传输的状态
		return this.transState;
	}

	public void setTransState(int state) { // 设置指令的传输状态量
		this.transState = state;
	}

	/**
	 * Returns AudioUtils.prepare's result, -4 if interrupted while waiting, or STATE_ERROR when no
	 * decoder matches. In that last case the audio and receive threads have already been started.
	 */
	public int start(int baudRate, int sampleRate) { //启动线程

		int retval = AudioUtils.prepare(sampleRate);
		audioWriter.start();// 先启动声音播放线程，这个线程跟其他线程没关系
		audioWriter.resetTrack();
		commThread.start();
		transThread = DecodeFactory.create(sampleRate, baudRate, sampleQueue,
				this);
		if (transThread == null) {
			Log2.info(TAG, "不支持当前波特率和采样率组合!");
			return STATE_ERROR;
		}

		transThread.start();
		// Each wait happens only if that thread is not yet in the expected state, so this pauses
		// for 0 to 30 ms.
		synchronized (this) {

			try {
				//尽量等它们就绪
				if (audioWriter.getState() != Thread.State.TIMED_WAITING)
					wait(10); // 设置等待时间

				if (commThread.getState() != Thread.State.BLOCKED)
					wait(10); // 设置等待时间

				if (commThread.getState() != Thread.State.BLOCKED)
					wait(10); // 设置等待时间
			} catch (InterruptedException e) {
				retval = -4;
				e.printStackTrace();
			}

		}

		return retval;

	}

	/**
	 * Swaps the decode thread for a new mode. Every 100 ms it puts a 300-sample all-zero buffer on
	 * sampleQueue and notifies, so a thread waiting on the queue is woken. It starts a new thread
	 * on the same queue once the old one has terminated. After about 3 seconds it gives up and
	 * returns false, leaving ready false.
	 */
	public boolean changeBaudrate(int baudrate, int samplerate) {
		ready = false;//停止transthread
		long startEnsure = SystemClock.elapsedRealtime();
		final short[] test = new short[300];
		while (true) { //先发空采样数据再探测
			synchronized (sampleQueue) {

				sampleQueue.add(test);// 构建测试数据(无效数据)
				sampleQueue.notify();

			}

			// make sure the previous thread is disposed. If not disposed with
			// the data WILL go to the new thread through the calls of notify()
			if (isThreadTerminated()) {
				ready = true;

				FrameFinderThread thread = DecodeFactory.create(samplerate, baudrate,
						sampleQueue, this);

				if (thread != null) {
					this.transThread = thread;
					this.transThread.start();
					return true;
				} else {
					Log2.info(TAG, "不支持当前波特率和采样率组合!");
					return false;
				}

			}
			if (SystemClock.elapsedRealtime() - startEnsure > 3000) {
				Log2.info(TAG, "waiting to long to changeBaudrate!");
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
	 * Continues only when prepare returns 1: it resets playback and recording, stores the new rate
	 * and swaps the decoder. Returns 1 on full success, STATE_ERROR if the decoder swap fails
	 * (rate already updated), otherwise prepare's own result.
	 */
	public int changeSampleRate(int baudrate, int samplerate) {
        /*
        释放资源，然后按照规定的采样率重新初始化音频播放线程
         */
		int retval = AudioUtils.prepare(samplerate);

		if (retval == 1) {
			// try to ensure all previous audio is fully rendered.
			if(audioWriter!=null)
				audioWriter.resetTrack();
			if(commThread!=null&&commThread.getAudioReader()!=null)
				commThread.getAudioReader().initRecorder();

			this.rate = samplerate;

			try {
				Thread.sleep(100);// wait for the complete stopping
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			if (this.changeBaudrate(baudrate, samplerate)) {
				Log2.info(TAG, "切换采样率成功!");
				return retval;
			}
			retval = STATE_ERROR;
		}

		Log2.info(TAG, "切换采样率失败!");
		return retval;
	}

	/**
	 * retryT goes to encode as its mode argument. Only MODE_0 and MODE_3 produce samples; any
	 * other value gives null pulses.
	 */
	public int transCommand(byte[] inBuf, int inLen, byte[] outBuf, int retryT, int outLen) {
		// 构建单次指令
		byte [] command = null;
		int offset = 0;
		errorCount = 0;
		this.setTransState(STATE_IDLE); //初始化为空闲状态，没有命令在执行
		this.setCommState(STATE_IDLE);
		this.retryLeft = MAX_RETRY_COUNT;
		// With cmdPrefix the packet carries frameId, and the first two reply bytes (the frame id)
		// are skipped as offset 2. Without it the first inLen bytes of inBuf are sent unchanged.
		if(DriverConfig.cmdPrefix) {
			command = PacketCodec.buildPacket(inBuf, inLen, frameId);
			offset = 2; //去除返回值帧ID
		}
		else{
			command = new byte[inLen];
			System.arraycopy(inBuf, 0, command, 0, inLen);
		}
		command = PacketCodec.appendCrc(command, command.length);
		Log2.info(TAG, "sendCommand:" + PacketCodec.toHex(command,command.length));
		lastCommand = command;
		pulses = generator.encode(command, this.rate, retryT);
		Log2.info(TAG, " transcommand : resetTime");
		// The timeout clock starts just before submission, so encoding time does not count against
		// DriverConfig.timeOut.
		AudioUtils.startTime = SystemClock.elapsedRealtime();
		ReflectFileUtils.createInstance(inLen,retryT);
		this.audioWriter.submitData(pulses);
		//命令已被分解成符号，并转成音频数据发送到线程队列中，等待指令返回或超时

		return waitForResult(outBuf, offset);
	}

	/**
	 * A CRC failure, or a frame id that does not match frameId, triggers retryOrFail. Null or
	 * empty input sets commState FAIL. Being synchronized, replies are handled one at a time.
	 * Always returns 0.
	 */
	public synchronized int onReceive(byte[] data, int len) {
		if(data!=null&&len>0){
			StringBuffer s = new StringBuffer();
			s.append(data);
			Log2.info(TAG, "接收到数据: length = "+len+",data = "+ PacketCodec.toHex(data, len));
				if(!PacketCodec.verifyCrc(data, len)){
					Log2.info(TAG,"crc check false");
					retryOrFail();
					return 0;
				}
				if(DriverConfig.cmdPrefix&& !PacketCodec.matchesCommand(this.frameId, data)){
					Log2.info(TAG,"sendId check false");
					retryOrFail();
					return 0;
				}

				this.setCommState(STATE_OK);
				System.arraycopy(data, 0, recvBuffer, 0, len);
				// The last two bytes are left out of recvLength, so a 10-byte reply records 8.
				recvLength = len - 2;

		}
		else {
			Log2.info(TAG,"outBuf is null");
			this.setCommState(STATE_FAIL);
		}

		return 0;
	}

	/**
	 * sampleCount is passed as the mode argument, so with its initial 0 this builds a MODE_0 frame
	 * at the current rate. A mode that unitsPerBit rejects gives null.
	 */
	public void sendDefault() {
		if (generator != null) {//恒定编码
			final short[] test = generator.createPreambleFrameAlt(
					sampleCount, rate);
			AudioUtils.startTime = SystemClock.elapsedRealtime();
			this.audioWriter.submitData(test); // push it into the thread
		}
	}

	/**
	 * Acts only when no pulses are cached but a command exists, for example after encode returned
	 * null. It re-encodes with sampleCount as the mode and sends through sendSamples.
	 */
	public void prepareFrame(){
		if(pulses == null&&generator != null&&lastCommand!=null) {
			pulses = generator.encode(lastCommand, this.rate, sampleCount);
			sendSamples(pulses);
		}
	}
}
