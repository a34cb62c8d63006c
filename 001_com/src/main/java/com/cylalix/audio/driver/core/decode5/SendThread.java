/*
 * Takes the newest queued sample buffer and writes it to the audio output on a high-priority loop.
 * Producers call replacePending, and the loop polls the buffer, putting it back and retrying every
 * 2 ms while the host's comm status is nonzero or the track is missing or in state -1. Otherwise,
 * under AudioUtils.trackLock, it plays, writes, stops and flushes the track. It then hands control
 * to a waiting thread, so each send alternates with the work that follows it.
 */
package com.cylalix.audio.driver.core.decode5;

import android.os.Process;

import com.cylalix.audio.driver.core.dovila.audio4.AudioOutput;
import com.cylalix.audio.driver.core.dovila.audio4.AudioUtils;
import com.cylalix.audio.driver.core.engine.util.DriverConfig;
import com.cylalix.audio.driver.core.engine.util.Logger;
import com.cylalix.audio.driver.core.engine.util.Timing;

import java.util.LinkedList;

/**
 * 将待发送的音频数据写入播放通道的线程
 * 
 */

public class SendThread extends Thread {
	/**
	 * Holds short[] buffers and is guarded by its own monitor, which also serves for the 2 ms wait
	 * in run.
	 */
	public LinkedList queue = new LinkedList();

	public int writeState = -1;
	public DecodeManager host = null;

	public int loops = 0;

	public SendThread(DecodeManager manage) {
		host = manage;
	}

	// 写完后唤醒等待方，并等待其处理完毕
	private void handOff() {
		AudioUtils.setEnabled(true);
		Timing.markSendEnd();
		Timing.markDecodeStart();

		// This must run while holding trackLock, and run calls it inside that block. The wait
		// releases the lock so the woken thread can take it, and this thread resumes only after
		// another notify.
		AudioUtils.trackLock.notify();
		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public AudioOutput track = AudioUtils.getOutput(); 

	public int getWriteState() {
		return writeState;
	}

	public String tag = "SendThread";

	public void refreshTrack() {
		track = AudioUtils.getOutput();
		if (track == null) {
			Logger.error(getName(), "track is null");
		}
	}

	/**
	 * Drops any unsent buffer so only the newest is sent; for example, two calls before the loop
	 * polls leave just the second array.
	 */
	public synchronized void replacePending(short[] pending) {
		synchronized (queue) {
			queue.clear();
			queue.add(pending);
		}
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (true) {
			loops++;
			// While the host reports a nonzero comm status nothing is sent, and the loop checks
			// again every 2 ms.
			if (host.getCommStatus() != 0) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			short[] pending;
			synchronized (queue) {
				if (queue.size() == 0) {
					try {
						queue.wait(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (track == null) {
					track = AudioUtils.getOutput();
					continue;
				}// 如果没有初始化track则去初始化
				pending = (short[]) queue.poll();
			}
			// A buffer already polled while the track status is -1 is put back unless a newer one
			// has arrived.
			if (track != null && track.getState() == -1 || pending == null || track == null) {
				if (pending != null) {
					synchronized (queue) {
						if (queue.isEmpty())
							queue.addFirst(pending);
					}
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				continue;
			}

			synchronized (AudioUtils.trackLock) {
				Logger.debug(tag, "send");
				Timing.markSingleStart();
				Timing.markSendStart();
				// Both host states are cleared before the write starts.
				host.pendingState = 0;
				host.setDecodeState(0);

				track.play();
				int pos = 0;
				// write may accept only part of the rest, so pos advances by each return until the
				// whole buffer is written, the play state leaves 3, or a -2 or -3 return ends the
				// loop.
				while (pos < pending.length && track != null
						&& track.getPlayState() == 3) {
					int writeRet = track.write(pending, pos,
							pending.length - pos);
					Logger.debug(tag, "writeRet:" + writeRet);
					if (-3 == writeRet || -2 == writeRet) {
						break;
					}
					pos += writeRet;
				}

				track.stop();
				if (DriverConfig.playDelay > 0) {
					try {
						Thread.sleep(DriverConfig.playDelay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Flush comes after stop and the optional DriverConfig.playDelay pause, and the
				// hand-off still runs while holding the lock.
				track.flush();
				handOff();
			}
		}
	}

}
