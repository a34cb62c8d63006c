/*
 * connect resets the retry state and starts a thread that loops: one socket attempt, then open on
 * success, otherwise stop or sleep RETRY_DELAY and try again. cancelRetry and the counters are
 * volatile fields shared with that thread.
 */
package com.dranefen.readcardbt.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cylalix.bluetoothsdk.connect.ConnectCallable;
import com.dranefen.readcardbt.Log2;

/**
 * Client side of the link: connects on its own thread through the SPP socket ways of
 * ConnectCallable and retries a failed connect up to MAX_RETRY times before reporting
 * CONNECT_FAILED.
 */
public class BtClient extends BtBase {

    /**
     * Static, so every client shares it; with 3, a connect makes up to four attempts before
     * CONNECT_FAILED.
     */
    public static int MAX_RETRY = 3;
    public static long RETRY_DELAY = 1000;

    public volatile int retryCount = 0;
    public volatile boolean retryCancelled;

    public BtClient(StateListener listener) {
        super(listener);
    }

    public void connect(final BluetoothDevice dev) {
        retryCancelled = false;
        retryCount = 0;
        new Thread("BtClient-connect") {
            @Override
            public void run() {
                while (true) {
                    try {
                        BluetoothSocket s = new ConnectCallable(dev).call();
                        // A null socket counts as a failed attempt, just like an exception.
                        if (s != null) {
                            open(dev, s);
                            return;
                        }
                    } catch (Exception e) {
                        // ConnectCallable rethrows a failure to create a socket unchecked
                        Log2.log("connect failed: " + e);
                    }
                    // Checked only after an attempt, so cancelRetry ends the loop once the running
                    // attempt returns, and CONNECT_FAILED is still reported.
                    if (retryCancelled || retryCount >= MAX_RETRY) {
                        listener.onEvent(CONNECT_FAILED, dev);
                        return;
                    }
                    retryCount++;
                    Log2.log("connect retry " + retryCount);
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause ends the thread with no event.
                        return;
                    }
                }
            }
        }.start();
    }

    /** Stops the retries of a connect in progress. */
    public void cancelRetry() {
        retryCancelled = true;
    }
}
