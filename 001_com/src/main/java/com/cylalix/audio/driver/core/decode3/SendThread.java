/*
 * Runs a loop that plays the most recent queued sample buffer through the shared audio output,
 * then hands control to another thread. enqueueSamples replaces whatever is pending, so the queue
 * holds at most one buffer and only the newest is played. The loop idles while the DecodeManager's
 * state is not 0 and waits for an initialised track. Then, holding AudioUtils.trackLock, it writes
 * the buffer, stops the track and waits on the lock until it is notified back.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.dovila.audio3.AudioOutput;
import com.cylalix.audio.driver.core.dovila.audio3.AudioUtils;
import com.cylalix.audio.driver.core.II.util.Config;
import com.cylalix.audio.driver.core.II.util.Log2;
import com.cylalix.audio.driver.core.II.util.PerfTimer;

import java.util.LinkedList;

public class SendThread extends Thread {
    public LinkedList queue = new LinkedList();

    public int state = -1;
    public DecodeManager transmitter = null;
    public int loopCount = 0;
    public AudioOutput track = AudioUtils.getTrackWrapper();

    public String threadName = "SendThread";

    public int getSendState() {
        return state;
    }

    public SendThread(DecodeManager transmitter) {
        this.transmitter = transmitter;
    }

    public void refreshTrack() {
        this.track = AudioUtils.getTrackWrapper();
        if (this.track == null)
            Log2.error(this.getName(), "track is null");
    }

    public synchronized void enqueueSamples(short[] samples) {
        synchronized (queue) {
            // Clearing first drops any buffer not yet sent, so a burst of calls plays only the
            // last one.
            queue.clear();
            queue.add(samples);
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (true) {
            short[] samples = null;
            loopCount++;

            if (this.transmitter.getState() != 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            synchronized (queue) {
                if (queue.size() == 0) {
                    try {
                        // enqueueSamples sends no notify, so this wait ends after at most 2 ms and
                        // the loop polls again.
                        queue.wait(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (track == null) {
                    track = AudioUtils.getTrackWrapper();
                    // Restarting the loop before the poll leaves the pending buffer in the queue
                    // for the next pass.
                    continue;
                }

                samples = (short[]) queue.poll();
            }

            // -1: the output is not initialised
            if (track != null && track.getState() == -1) {
                // The buffer is put back unless a newer one has arrived, and is sent once the
                // output is initialised.
                synchronized (queue) {
                    if (samples != null && queue.isEmpty())
                        queue.addFirst(samples);
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (samples == null || track == null)
                continue;

            synchronized (AudioUtils.trackLock) {
                Log2.debug(threadName, "send");
                PerfTimer.beginSingle();
                PerfTimer.beginSend();
                // The transmitter's pending count and command are reset before play starts, inside
                // the same lock that pauseSender later waits on.
                this.transmitter.pendingBytes = 0;
                this.transmitter.setCommand(0);
                track.play();

                int off = 0;
                int num = samples.length;
                int numElements = samples.length;
                // 3: playing
                while (off < numElements && track != null && track.getPlayState() == 3) {
                    int writeRet = track.write(samples, off, numElements - off);
                    off += writeRet;
                    Log2.debug(threadName, "writeRet:" + writeRet);
                    // -3: invalid operation, -2: bad value
                    if (writeRet == -3
                            || writeRet == -2) {
                        break;
                    }
                }

                track.flush();

                // Config.playDelay is in milliseconds and keeps the track playing after the flush,
                // before stop.
                if (Config.playDelay > 0) {
                    try {
                        Thread.sleep(Config.playDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                track.stop();

                pauseSender();
            }
        }
    }

    // Wakes the side waiting on the track lock and waits until it hands the lock back.
    private void pauseSender() {
        // Must be called while holding AudioUtils.trackLock, as run does, because notify and wait
        // need its monitor. The wait releases the lock so the woken side can use the track.
        AudioUtils.setRunning(true);
        PerfTimer.endSend();
        PerfTimer.beginDecode();
        AudioUtils.trackLock.notify();
        try {
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
