/*
 * Plays submitted sample frames through the shared playback track on a high-priority audio thread
 * and then hands control to whichever thread waits on AudioUtils.trackLock. submitSamples stores
 * the newest frame in pending. run() polls every 2 ms until the DecodeManager command is 0, a
 * frame is pending and the track is usable. It then writes the frame, flushes and stops the track,
 * and blocks in syncWithReader until notified. trackLock is held from play() to the handoff, so
 * the two sides alternate.
 */
package com.cylalix.audio.driver.core.VI.decode;

import android.media.AudioTrack;

import com.cylalix.audio.driver.core.VI.audio.AudioPlayback;
import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.util.Config;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.TimeStats;

import java.util.LinkedList;

public class SendThread extends Thread{
	/**
	 * Holds the frame waiting to be played, normally at most one, because submitSamples clears the
	 * list before adding.
	 */
	public LinkedList pending = new LinkedList();
	public int status = -1;
    public DecodeManager source = null;
    public int loopCount = 0;
	public AudioPlayback track = AudioUtils.getPlayback();
	public String tag = "SendThread";
	
	public SendThread(DecodeManager decoder) {
		this.source = decoder;
	}
	
	public int getStatus() { return this.status; }
	
	public void refreshTrack() {
		this.track = AudioUtils.getPlayback();
		if (null == this.track) {
			Logger.error(getName(), "track is null");
		}
	}
	
	/**
	 * Drops any frame not yet played, so only the newest one is sent. It does not notify, so the
	 * sender's 2 ms wait on pending simply times out.
	 */
	public synchronized void submitSamples(short[] samples) {
		synchronized(this.pending) {
			this.pending.clear();
			this.pending.add(samples);
		}
	}

	// called while holding AudioUtils.trackLock
	private void syncWithReader() {
		AudioUtils.setReady(true);
		TimeStats.markSendEnd();
		TimeStats.markDecodeStart();
		// wake the waiting thread and wait for our next turn
		AudioUtils.trackLock.notify();
        try {
            // wait() releases trackLock so the notified thread can take it. This thread resumes
            // only after another notify on trackLock. Calling this without holding the lock throws
            // IllegalMonitorStateException.
            AudioUtils.trackLock.wait();
        }
        catch(InterruptedException ie) {
            ie.printStackTrace();
        }
	}
	
	// sleep per 2ms
	@Override
	public void run() {
		android.os.Process.setThreadPriority(
				android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		short[] samples = null;
		int startPos = 0;
		int readTotalLen = 0;
		int writeRet = 0;
		while(true) {
			this.loopCount++;
			// wait
			if(this.source.getCommand() != 0) {
				try {
					Thread.sleep(2);
				}
				catch(InterruptedException ie) {
					ie.printStackTrace();
				}
				continue;
			}
			// wait for pcm data
			synchronized(this.pending) {
				if(0 == this.pending.size()) {
					try {
						this.pending.wait(2);
					}
					catch(InterruptedException ie) {
						ie.printStackTrace();						
					}
				}

				// Nothing is polled in this case, so a queued frame stays in pending until a track
				// is obtained.
				if (this.track == null) {
					this.track = AudioUtils.getPlayback();
					continue;
				}
				samples = (short[])this.pending.poll();
			}

			if((null != this.track && this.track.getState() == AudioTrack.ERROR)
					|| null == samples || null == this.track) {
				// A polled frame is put back unless a newer one has arrived.
				if (null != samples) {
					synchronized(this.pending) {
						if (this.pending.isEmpty())
							this.pending.addFirst(samples);
					}
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				continue;
			}
			
			// Every step from play() to stop() runs under trackLock. This keeps the other side out
			// until syncWithReader hands over.
			synchronized(AudioUtils.trackLock) {
				Logger.debug(this.tag, "send");
				TimeStats.markFrameStart();
				TimeStats.markSendStart();
				this.source.decodeIndex = 0;
				this.source.setCommand(0);
				this.track.play();
				startPos = 0;
				readTotalLen = samples.length;
				// write may accept only part of the frame, so startPos advances by each return
				// value. Example: 4096 samples with writes returning 2048 and 2048 end the loop
				// after two calls.
				while(startPos < samples.length
						&& null != this.track 
						&& this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					writeRet = this.track.write(
							samples, startPos, readTotalLen-startPos);
					Logger.debug(this.tag, "writeRet:"+writeRet);
					// -3 and -2 are AudioTrack's invalid-operation and bad-value codes. Adding
					// them to startPos would move it backwards, so the loop stops instead.
					if(-3 == writeRet ||
							-2 == writeRet)
						break;
					startPos += writeRet;
				}
				this.track.flush();
				if(Config.sendDelay > 0) {
					try {
						Thread.sleep(Config.sendDelay); 
					}
					catch(InterruptedException ie) {
						ie.printStackTrace();
					}
				}
				
				this.track.stop();
				syncWithReader();
			}
		}
	}
}
