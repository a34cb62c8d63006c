/*
 * Runs a high-priority loop that plays the newest buffer of 16-bit samples handed in through
 * setPendingData, one buffer per turn. It goes ahead only while the DecodeManager reports state 0
 * and the track does not report state -1. Otherwise it polls every 2 ms. Each send happens while
 * holding AudioUtils.trackLock: the track is played, written to the end, stopped and flushed. The
 * thread then marks the link ready, notifies a waiter on that lock and blocks until it is notified
 * back, so sending and the thread on the other side of the lock take turns.
 */
package com.cylalix.audio.driver.core.IV.decode;

import android.media.AudioTrack;

import com.cylalix.audio.driver.core.IV.session.AudioSink;
import com.cylalix.audio.driver.core.IV.session.AudioUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Logger;
import com.cylalix.audio.driver.core.IV.util.Timing;

import java.util.LinkedList;

/**
 *
 * 声音发送线程
 */
public class SendThread extends Thread {
    /**
     * Holds at most one buffer at a time. It is guarded by its own monitor, which the caller of
     * setPendingData and run share.
     */
    public LinkedList pending = new LinkedList();
    public int status = -1;
    public DecodeManager sender = null;
    /**
     * Counts every pass of the run loop, including passes that only sleep or wait.
     */
    public int loopCount = 0;
    public String logTag;
    public AudioSink track;

    public int getStatus() {
        return status;
    }

    public void refreshTrack() {
        this.track = AudioUtils.getTrackControl();
        if (track == null) {
            Logger.error(getName(), "track is null");
        }
    }

    public SendThread(DecodeManager sender) {
        super();
        this.sender = sender;
        track = AudioUtils.getTrackControl();

        logTag = "SendThread";
    }

    /**
     * Replaces any buffer not yet sent, so only the newest data is played and the earlier buffer
     * is dropped without being written.
     */
    public synchronized void setPendingData(short[] data) {
        synchronized (pending) {
            pending.clear();
            pending.add(data);
        }
    }

    @Override
    public void run() {
        // Audio priority keeps the 2 ms polling and the track writes from being delayed by
        // ordinary threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] data = null;
        while(true) {
            loopCount ++;
            // only send while the manager reports state 0
            if(sender.getState() != 0){
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }

            synchronized (pending) {
                if(pending.size() == 0) {
                    try {
                        // Waits at most 2 ms and then carries on; when nothing arrived, poll below
                        // returns null and the pass ends without sending.
                        pending.wait(2);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                // Without a track the buffer stays queued, and the next pass retries after
                // fetching the track again.
                if(track == null) {
                    track = AudioUtils.getTrackControl();
                    continue;
                }
                data = (short[]) pending.poll();
            }

            // Track state -1 makes the thread wait 2 ms and retry with the same buffer.
            if(this.track != null  && this.track.getState() == -1) {
                // The buffer is put back unless a newer one has arrived.
                synchronized (pending) {
                    if (data != null && pending.isEmpty())
                        pending.addFirst(data);
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (data != null && track != null) {
                // The lock is held for the whole send and through signalAndWait, whose notify and
                // wait require owning it.
                synchronized (AudioUtils.trackLock) {
                	  Logger.log(logTag, "send");
                    //设置时间戳
                    Timing.markSingleStart();
                    Timing.markSendStart();
                    sender.pendingCount = 0;
                    sender.setStatus(0);
                    int size = data.length;
                    track.play();
                    
                    // Writes the remainder from index i and advances by what write reports; for
                    // example, 4800 samples with a first write of 3000 leave 1800 for the next
                    // pass. The loop also ends as soon as the track leaves PLAYSTATE_PLAYING.
                    for (int sz = data.length,i=0,ret=0; i < sz && track != null && this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;i +=ret) {
                        ret = track.write(data, i + 0, sz - i);
                        Logger.log(logTag, "writeRet:"+ret);
                        if (AudioTrack.ERROR_INVALID_OPERATION == ret
                                || AudioTrack.ERROR_BAD_VALUE == ret) {
                            break;
                        }
                    }
                    
                    track.stop();
                    
                    // An optional pause in milliseconds between stop and flush, taken only when
                    // Config.writeDelay is positive.
                    if(Config.writeDelay > 0) {
                        try {
                            Thread.sleep(Config.writeDelay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    track.flush();
                    //发送完毕，切换模式到接收
                    signalAndWait();
                }
            }
        }
    }

    /**
     * Must run inside synchronized(AudioUtils.trackLock). The wait releases the lock until another
     * thread notifies it, and an interrupt only prints and returns to the loop.
     */
    private void signalAndWait() {
        AudioUtils.setReady(true);
        Timing.markSendEnd();
        Timing.markDecodeStart();
        AudioUtils.trackLock.notify();
        try {
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }
}
