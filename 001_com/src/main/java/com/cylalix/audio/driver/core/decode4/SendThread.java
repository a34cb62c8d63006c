/*
 * Plays the newest submitted PCM buffer through the shared player, then hands control to the
 * recording side. submitData replaces anything waiting, so only the latest buffer is sent. run
 * polls that one-slot queue and idles in 2 ms steps while source reports a comm state other than 0
 * or no player is available. Each send runs while holding AudioUtils.recordLock and ends in
 * pauseSend, which notifies the other waiter on that lock and blocks until notified back, so
 * playback and recording take turns.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.dovila.device.AudioPlayer;
import com.cylalix.audio.driver.core.dovila.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.util.DriverConfig;
import com.cylalix.audio.driver.core.dovila.util.Log2;
import com.cylalix.audio.driver.core.dovila.util.Profiler;

import java.util.LinkedList;

public class SendThread extends Thread {
	/**
	 * submitData and run keep this to at most one short[] buffer; it is guarded by its own
	 * monitor.
	 */
	public LinkedList queue = new LinkedList();
	public int status = -1;
	/**
	 * Owner whose comm state gates sending and whose pending and trans states are reset to 0 at
	 * each send.
	 */
	public DecodeManager source = null;
	/**
	 * Counts every pass of run, idle passes included.
	 */
	public int loopCount = 0;
	/**
	 * Taken once at construction and may be null; run keeps retrying AudioUtils.getPlayer() until
	 * it gets one.
	 */
	public AudioPlayer track = AudioUtils.getPlayer();
	public String tag = "SendThread";

	public SendThread(DecodeManager source){
		this.source = source;
	}

	//发送完成后通知录音线程，并等待下一次唤醒
	private void pauseSend(){
		// Must run while holding recordLock, because wait and notify need that monitor. wait
		// releases the lock so the woken thread can proceed, and the send loop resumes only after
		// a later notify.
		AudioUtils.setInitialized(true);
		Profiler.markSendEnd();
		Profiler.markDecodeStart();
		AudioUtils.recordLock.notify();
		try {
			AudioUtils.recordLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public int getStatus(){
		return this.status;
	}
	
	public void resetTrack(){
		this.track = AudioUtils.getPlayer();
		if (track== null) {
			Log2.logError(this.getName(), "track is null");
		}
	}

	//只保留最新的一份待发送数据
	public synchronized void submitData(short data[]){
		// No notify is issued, so run picks the buffer up through its 2 ms timed wait.
		synchronized (queue) {
			queue.clear();
			queue.add(data);
		}
	}

	public void run(){
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (true) {
			loopCount ++;
			if (source.getCommState() != 0 ) {
				try {
					Thread.sleep(2L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			LinkedList myQueue = queue;
			short[] data = null;
			synchronized (myQueue) {
				if (queue.size() == 0) {
					try {
						queue.wait(2L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// The buffer stays queued while no player is available, and the next pass retries.
				if (track == null) {
					track = AudioUtils.getPlayer();
					continue;
				}
				
				data = (short[]) queue.poll();
			}

			if ((track != null && track.getState() == -1) || data == null || track == null) {
				// A buffer polled while the track status is -1 is put back unless a newer one has
				// arrived.
				if (data != null) {
					synchronized (queue) {
						if (queue.isEmpty())
							queue.addFirst(data);
					}
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				continue;
			}

			// Holding recordLock for the whole send keeps any thread waiting on that lock from
			// running until pauseSend releases it.
			synchronized (AudioUtils.recordLock) {
				Log2.log(tag, "send");
				Profiler.markSingleStart();
				Profiler.markSendStart();
				// Both source states are set to 0 before playback starts.
				source.pendingState = 0;
				source.setTransState(0);
				track.play();
				int total = data.length;
				int size = data.length;
				int ret = 0;
				// i advances by each write's return: after 1000 of 4000 samples, the next write
				// starts at offset 1000 with 3000 left. The loop also ends once the play state is
				// not 3, or when write returns -3 or -2.
				for (int i=0;i<total;i+=ret) {
					if (track == null) {
						break;
					}
					if (track.getPlayState() == 3) {
						ret = track.write(data, 0+i, total - i);
					} else {
						break;
					}
					Log2.log(tag, "writeRet:" + ret);
					
					if (-3 == ret) {
						break;
					}
					if (-2 == ret) {
						break;
					}
				}
				// Stop, the optional DriverConfig.playDelay sleep and flush all finish before
				// control is handed over.
				track.stop();

				if (DriverConfig.playDelay > 0) {
					try {
						Thread.sleep(DriverConfig.playDelay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				track.flush();

				pauseSend();
			}
		}
	}
}
