/*
 * Owns one RFCOMM socket to a reader. open takes a connected socket and starts a daemon thread
 * that pulls frames from the input with readFrame, handing each to the listener as REPLY. send
 * writes whole frames, and close shuts the socket. The listener is called on the reader thread for
 * frames and read errors, and on the caller's thread for CONNECTED and send errors.
 */
package com.dranefen.readcardbt.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dranefen.readcardbt.HexUtils;
import com.dranefen.readcardbt.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One RFCOMM link to a reader: a reader thread cuts whole frames (55 55 55 96 69, two-byte length
 * big-endian, that many bytes) from the stream and reports each to the listener.
 */
public class BtBase {

    /** Link events: state, then the frame (REPLY) or the device. */
    public interface StateListener {
        void onEvent(int state, Object obj);
    }

    public static final int REPLY = 2;
    public static final int CONNECT_FAILED = 3;
    public static final int READ_FAILED = 4;
    public static final int CONNECTED = 5;

    public static final byte[] FRAME_HEADER = {0x55, 0x55, 0x55, (byte) 0x96, 0x69};

    public final StateListener listener;
    /**
     * Volatile because the reader thread, senders and close all read them without locks; only open
     * writes them.
     */
    public volatile BluetoothSocket socket;
    public volatile BluetoothDevice device;
    public OutputStream out;
    /**
     * Set by close so the IOException that the close causes in the reader is not reported as
     * READ_FAILED.
     */
    public volatile boolean closing;

    public BtBase(StateListener listener) {
        this.listener = listener;
    }

    /** Takes over a connected socket, starts reading it and reports CONNECTED. */
    protected void open(BluetoothDevice dev, BluetoothSocket s) throws IOException {
        final InputStream in = s.getInputStream();
        out = s.getOutputStream();
        device = dev;
        socket = s;
        closing = false;
        // Captured so a reader whose socket a later open has already replaced stays silent when
        // that old socket fails.
        final BluetoothSocket reading = s;
        Thread reader = new Thread("BtBase-read") {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[] frame = readFrame(in);
                        Log2.log("frame in: " + HexUtils.bytesToHex(frame));
                        // Runs on the reader thread, so a slow listener delays reading of the next
                        // frame.
                        listener.onEvent(REPLY, frame);
                    }
                } catch (IOException e) {
                    if (!closing && socket == reading) {
                        Log2.log("read failed: " + e.getMessage());
                        listener.onEvent(READ_FAILED, e);
                    }
                }
            }
        };
        // A daemon, so a reader blocked in read does not keep the process alive; it ends when the
        // socket closes and read throws.
        reader.setDaemon(true);
        reader.start();
        // Reported after the reader starts, so a REPLY can arrive before CONNECTED.
        listener.onEvent(CONNECTED, dev);
    }

    /** Skips to the next frame header, then reads the length field and that many bytes. */
    static byte[] readFrame(InputStream in) throws IOException {
        byte[] window = new byte[FRAME_HEADER.length];
        int seen = 0;
        // Reads into a five-byte ring until the last five bytes are the header, dropping any noise
        // before it. For example, 00 55 55 55 96 69 stops after six bytes.
        while (seen < FRAME_HEADER.length || !matches(window, seen)) {
            window[seen % window.length] = (byte) next(in);
            seen++;
        }
        int hi = next(in);
        int lo = next(in);
        // The length is big-endian, 0..65535: 01 00 gives 256.
        int len = (hi << 8) | lo;
        // The returned frame keeps the header and length, so a length of 3 gives 10 bytes: 5 + 2 +
        // 3.
        byte[] frame = new byte[FRAME_HEADER.length + 2 + len];
        System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
        frame[5] = (byte) hi;
        frame[6] = (byte) lo;
        for (int i = 7; i < frame.length; i++) {
            frame[i] = (byte) next(in);
        }
        return frame;
    }

    /** Whether the last five bytes written to the ring window are the frame header. */
    private static boolean matches(byte[] window, int seen) {
        for (int i = 0; i < FRAME_HEADER.length; i++) {
            // After the write and increment, seen % 5 is the slot of the oldest byte, so i = 0
            // compares the oldest byte with the first header byte.
            if (window[(seen + i) % window.length] != FRAME_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        // End of stream becomes an IOException, so readFrame and the reader loop end the same way
        // as on a socket error.
        if (b < 0) {
            throw new IOException("end of stream");
        }
        return b;
    }

    public void send(byte[] frame) {
        try {
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            Log2.log("send failed: " + e.getMessage());
            // A write failure is reported with the same READ_FAILED code as a read failure.
            listener.onEvent(READ_FAILED, e);
        }
    }

    /** Whether a link is up, to the given device or (null) to any. */
    public boolean isConnectedTo(BluetoothDevice dev) {
        BluetoothSocket s = socket;
        // Reads socket once into s, so a concurrent open or close cannot change it between the
        // checks.
        return s != null && s.isConnected() && (dev == null || isSocketFor(dev));
    }

    /** Whether the socket (connected or not) belongs to the given device. */
    public boolean isSocketFor(BluetoothDevice dev) {
        return socket != null && device != null && dev != null && device.getAddress().equals(dev.getAddress());
    }

    public void close() {
        // Raised before the close so the reader's resulting exception counts as intended. The
        // socket field is kept, so isSocketFor still matches afterwards.
        closing = true;
        BluetoothSocket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log2.log("close failed: " + e.getMessage());
            }
        }
    }
}
