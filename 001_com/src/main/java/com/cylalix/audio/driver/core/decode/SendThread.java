/*
 * Runs a loop that plays the newest buffer of 16-bit samples through the shared AudioPlayer, then
 * hands control over through AudioUtils.trackLock. Producers call addSamples, which replaces
 * whatever is queued. The loop sends only while control.getDecodeState() returns 0. Each send runs
 * inside synchronized(AudioUtils.trackLock): it zeroes the manager's pendingCount and command
 * state, plays and writes the whole buffer, flushes and pauses, then notifies the lock and waits
 * on it until another thread notifies back.
 */
package com.cylalix.audio.driver.core.decode;

import android.media.AudioTrack;

import com.cylalix.audio.driver.core.dovila.audio.AudioPlayer;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util.Config;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.PerfTimer;

import java.util.LinkedList;

public class SendThread extends Thread {
    public DecodeManager control = null;
    public int loopCount = 0;
    /**
     * Holds at most one buffer after addSamples, since each call clears it first; the run loop
     * takes from the head and may put an unsent buffer back.
     */
    public LinkedList queue = new LinkedList();
    /**
     * May be null; run and getCmdState fetch it again from AudioUtils.
     */
    public AudioPlayer track = AudioUtils.getTrackAccess();
    public int status = -1;
    public String logTag = "SendThread";

    public SendThread(DecodeManager control) {
        this.control = control;
    }

    // Allows recording again, then hands over to the waiting side and blocks until it is done.
    private void sendFollowUp() {
        AudioUtils.setRecordingFlag(true);
        PerfTimer.markSendEnd();

        PerfTimer.markDecodeStart();
        // notify and wait require the caller to hold AudioUtils.trackLock, or they throw
        // IllegalMonitorStateException; wait releases the lock so the other side can take it while
        // this thread blocks.
        AudioUtils.trackLock.notify();
        try {
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    public int getDecodeState() {
        return status;
    }

    /**
     * Only refreshes track from AudioUtils and logs an error if none is available.
     */
    public void getCmdState() {
        track = AudioUtils.getTrackAccess();
        if (track == null) {
            Logger.error(getName(), "track is null");
        }
    }

    /**
     * Replaces any buffer still waiting, so a slow sender plays only the newest one: three calls
     * before the loop polls leave just the third buffer.
     */
    synchronized public void addSamples(short[] samples) {
        synchronized (queue) {
            queue.clear();
            queue.add(samples);
        }
    }

    @Override
    public void run() {

        while (true) {
            loopCount++;

            // Sending is held back, checking every 2 ms, until the manager's decode state is 0.
            if (control.getDecodeState() != 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            short[] samples = null;
            synchronized (queue) {
                // With nothing queued, this waits up to 2 ms on the queue monitor, then polls
                // anyway; poll returns null if the queue is still empty, and the null check below
                // restarts the loop.
                if (queue.size() == 0) {
                    try {
                        queue.wait(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The continue leaves the synchronized block, so the queue lock is released before
                // the next pass.
                if (track == null) {
                    track = AudioUtils.getTrackAccess();
                    continue;
                }

                samples = (short[]) queue.poll();
            }

            // Backs off 20 ms while the track reports state -1. The buffer is put back unless a
            // newer one has arrived.
            if (track != null && track.getState() == -1) {
                synchronized (queue) {
                    if (samples != null && queue.isEmpty())
                        queue.addFirst(samples);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (samples == null) {
                continue;
            }

            if (track == null) {
                continue;
            }

            synchronized (AudioUtils.trackLock) {
                Logger.debug(logTag, "send");

                PerfTimer.markSingleStart();

                PerfTimer.markSendStart();
                control.pendingCount = 0;

                control.setCmdState(0);

                track.play();

                int length = samples.length;
                int offset = 0;
                int sendCount = samples.length;

                // write may accept fewer samples than asked, so the loop advances by the returned
                // count: with 4800 samples and a first return of 2048, offset becomes 2048 and the
                // next call asks for 2752. The loop stops early if the track leaves the playing
                // state or write returns ERROR_INVALID_OPERATION or ERROR_BAD_VALUE.
                while (offset < length && track != null) {
                    if (!(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
                        break;
                    }
                    int writeRet = track.write(samples, offset, sendCount);
                    Logger.debug(logTag, "writeRet:" + writeRet);
                    if (AudioTrack.ERROR_INVALID_OPERATION == writeRet
                            || AudioTrack.ERROR_BAD_VALUE == writeRet)
                        break;
                    offset += writeRet;
                    sendCount = length - offset;
                }

                // flush, the optional delay and pause run even when the write loop stopped early.
                track.flush();


                // Optional pause of Config.playDelay ms before the track is stopped.
                if (Config.playDelay > 0) {
                    try {
                        Thread.sleep(Config.playDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                track.pause();

                // Still inside the trackLock block, as sendFollowUp requires; the loop resumes
                // only after another thread notifies the lock.
                sendFollowUp();
            }
        }
    }
}
