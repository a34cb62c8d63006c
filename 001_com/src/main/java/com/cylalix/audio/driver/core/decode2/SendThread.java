/*
 * Plays decoded sample buffers on the audio output, one buffer at a time, from a thread run at
 * urgent-audio priority and kept in step with another thread through AudioUtils.trackLock.
 * Producers hand buffers in through submitSamples, which keeps only the newest. run idles while
 * the DecodeManager's state is non-zero, then polls the queue and writes the buffer to the track
 * until all of it is written or the play state is no longer 3. It then stops and flushes the
 * track, notifies trackLock and blocks until woken again.
 */
package com.cylalix.audio.driver.core.decode2;

import android.os.Process;

import com.cylalix.audio.driver.core.dovila.audio2.AudioOutput;
import com.cylalix.audio.driver.core.dovila.audio2.AudioUtils;
import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.PerfTimer;

import java.util.LinkedList;

public class SendThread extends Thread {
	public int loopCount;
	public AudioOutput track;
	public DecodeManager source = null;
	public LinkedList queue = null;
	public int status = -1;
	public String logTag = "SendThread";

	public SendThread(DecodeManager source) {
		queue = new LinkedList();
		loopCount = 0;
		track = AudioUtils.getOutput();
		status = -1;
		this.source = null;
		this.source = source;
	}

	public int getStatus() {
		return status;
	}

	public void reloadTrack() {
		track = AudioUtils.getOutput();
		if (track == null)
			Logger.logError(this.getName(), "track is null");
	}

	/**
	 * Clears the queue before adding, so at most one buffer is pending and an unsent older buffer
	 * is dropped for the newer one.
	 */
	public synchronized void submitSamples(short samples[]) {
		synchronized (queue) {
			queue.clear();
			queue.add(samples);
		}
	}

	// Wakes the side waiting on trackLock, then waits until it hands the lock back.
	private void signalAndWait() {
		// Must run while holding AudioUtils.trackLock, as run does; notify and wait throw
		// IllegalMonitorStateException otherwise.
		AudioUtils.setReady(true);
		PerfTimer.markSendEnd();
		PerfTimer.markDecodeStart();
		AudioUtils.trackLock.notify();
		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (true) {
			loopCount++;
			if (source.getState() != 0) {
				try {
					Thread.sleep(2L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			short samples[];
			synchronized (queue) {
				if (queue.size() == 0) {
					try {
						// Waits at most 2 ms; submitSamples does not notify, so this is a bounded
						// pause before polling.
						queue.wait(2L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// With no track the queue is left untouched and the loop retries, so the pending
				// buffer is still there once an output is obtained.
				if (track == null) {
					track = AudioUtils.getOutput();
					continue;
				}
				samples = (short[]) queue.poll();
			}
			// A buffer polled while the track status is -1 is put back unless a newer one has
			// arrived.
			if (track != null && track.getState() == -1 && samples != null) {
				synchronized (queue) {
					if (queue.isEmpty())
						queue.addFirst(samples);
				}
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if ((track == null || track.getState() != -1)
					&& samples != null && track != null)
				synchronized (AudioUtils.trackLock) {
					Logger.log(logTag, "send");
					PerfTimer.markSingleStart();
					PerfTimer.markSendStart();
					source.reserved = 0;
					source.setCommand(0);
					track.play();
					int sampleLength = samples.length;
					int position = 0;
					int writeRet = sampleLength;
					// Each write may take only part of the buffer, and position advances by the
					// count returned; e.g. 4096 samples written as 2048 + 2048 end the loop at
					// 4096. A return of -3 or -2 ends the loop early and the rest is not played.
					while (position < sampleLength && track != null
							&& track.getPlayState() == 3) {
						writeRet = track.write(samples, position, sampleLength
								- position);
						Logger.log(logTag, "writeRet:" + writeRet);
						if (-3 == writeRet || -2 == writeRet)
							break;
						position += writeRet;
					}
					track.stop();
					if (Config.playDelay > 0) {
						try {
							Thread.sleep(Config.playDelay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					track.flush();
					signalAndWait();
				}
		}
	}
}
