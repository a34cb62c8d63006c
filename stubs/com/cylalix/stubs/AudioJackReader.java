/*
 * Stand-in: a card reader on the audio jack, for tests only (no reader device can be had here).
 * Under Robolectric it hears what the SDK plays through AudioTrack (ShadowAudioJackTrack hands
 * each played buffer over), decodes the command frame (differential bi-phase, LSB first, groups
 * of up to 4 bytes behind a start marker, CRC-16 low byte first, optional FF id prefix), answers
 * it (its own device-info query and next-part requests; every other command through ReaderModel),
 * encodes the reply in the reader's direction (stop y,y,y,-y) and feeds it to AudioRecord
 * (ShadowAudioRecord's source). The SDK's timeouts read SystemClock, which Robolectric holds
 * still: call() runs an SDK call on a worker and moves the clock while it waits.
 */
package com.cylalix.stubs;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AudioJackReader implements ShadowAudioRecord.AudioRecordSource {

    /** The reader the shadowed AudioTrack plays to. */
    public static volatile AudioJackReader current;

    public static final byte[] DEVICE_INFO = {(byte) 0xFE, 0x01, 0x01, 0x03, 0x00};
    public static final byte[] NEXT_PART = {(byte) 0xF0, (byte) 0x80, 0x00, 0x00};
    /** Largest part of a reply sent in one frame; longer replies end with remaining-length + 88 81. */
    public static final int PART = 128;
    static final int LEVEL = 16000;

    public final ReaderModel model;
    public final String pn;
    /** Every command frame heard (CRC stripped, FF id prefix kept), in order. */
    public final List<byte[]> heard = new ArrayList<>();
    /** Tails heard: requests to send the last reply again. */
    public int tails;
    /** When false the reader stays silent (no reply to any command). */
    public volatile boolean answering = true;
    /** When false the reader does not hear the 14700 rate (a reader that speaks 3675 only). */
    public volatile boolean hears14700 = true;
    /** When true the next reply goes out once with one bit flipped (its CRC then fails). */
    public volatile boolean corruptNext;

    private short[] pending = new short[0];
    private int pendingPos;
    private short[] lastReply = new short[0];
    private byte[] rest = new byte[0];

    public AudioJackReader(ReaderModel model, String pn) {
        this.model = model;
        this.pn = pn;
    }

    /** Plugs the reader in: it hears the AudioTrack and speaks into the AudioRecord. */
    public AudioJackReader plugIn() {
        current = this;
        ShadowAudioRecord.setSource(this);
        return this;
    }

    /** Runs an SDK call on a worker thread, moving the clock on while it runs. */
    public static <T> T call(Callable<T> job) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<T> f = worker.submit(job);
            while (!f.isDone()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                Thread.sleep(5);
            }
            return f.get();
        } finally {
            worker.shutdown();
        }
    }

    // ---- hearing ----

    /** One buffer played by the SDK: a command frame, or a tail (no whole byte: send the last reply again). */
    public synchronized void onPlayed(short[] samples) {
        byte[] frame = decode(samples);
        if (frame == null || !answering || (!hears14700 && cellOf(samples) < 6)) {
            return;
        }
        if (frame.length == 0) {
            tails++;
            queue(lastReply);
            return;
        }
        if (frame.length < 3 || !Arrays.equals(crc(Arrays.copyOf(frame, frame.length - 2)), frame)) {
            return; // bad CRC: no answer, the SDK times out
        }
        byte[] body = Arrays.copyOf(frame, frame.length - 2);
        heard.add(body);
        byte[] head = new byte[0];
        if ((body[0] & 0xFF) == 0xFF && body.length > 2) {
            head = new byte[]{body[0], body[1]};
            body = Arrays.copyOfRange(body, 2, body.length);
        }
        byte[] reply = crc(concat(head, answer(body)));
        lastReply = encode(reply, cellOf(samples));
        if (corruptNext) {
            corruptNext = false;
            reply[reply.length - 3] ^= 0x01;
            queue(encode(reply, cellOf(samples)));
        } else {
            queue(lastReply);
        }
    }

    private byte[] answer(byte[] cmd) {
        if (Arrays.equals(cmd, DEVICE_INFO)) {
            byte[] id = pn.getBytes();
            return ReaderModel.withStatus(concat(new byte[]{0x01, (byte) id.length}, id), 0x90, 0x00);
        }
        if (cmd.length == 5 && Arrays.equals(Arrays.copyOf(cmd, 4), NEXT_PART)) {
            return nextPart();
        }
        rest = model.answer(cmd);
        return rest.length > PART ? nextPart() : rest;
    }

    /** The next part of a long reply, with the count of bytes still to come (high byte first) and 88 81. */
    private byte[] nextPart() {
        int n = Math.min(PART, rest.length);
        byte[] part = Arrays.copyOf(rest, n);
        rest = Arrays.copyOfRange(rest, n, rest.length);
        return concat(part, new byte[]{(byte) (rest.length >> 8), (byte) rest.length, (byte) 0x88, (byte) 0x81});
    }

    /** Samples per half-bit cell: the frame starts with the preamble, whose first run is one cell. */
    static int cellOf(short[] s) {
        int i = 0;
        while (i < s.length && s[i] == 0) i++;
        int start = i;
        while (i < s.length && Integer.signum(s[i]) == Integer.signum(s[start])) i++;
        return i - start;
    }

    /**
     * Decodes a phone frame: preamble of 0 bits, then per group a start marker (y,y,-y,y) and up to
     * 4 bytes; a bit is 1 when its first cell repeats the cell before it; a flat pair not followed by
     * (-y,y) ends the frame. Returns the bytes, or null when no start marker is found.
     */
    static byte[] decode(short[] s) {
        int cell = cellOf(s);
        if (cell == 0) {
            return null;
        }
        int first = 0;
        while (s[first] == 0) first++;
        List<Integer> c = new ArrayList<>();
        for (int p = first + cell / 2; p < s.length; p += cell) {
            c.add(Integer.signum(s[p]));
        }
        int k = 1;
        while (k + 3 < c.size() && !(c.get(k).equals(c.get(k + 1)) && c.get(k) != 0)) k++;
        if (k + 3 >= c.size() || !isStart(c, k)) {
            return null;
        }
        k += 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value = 0, bits = 0;
        while (k + 1 < c.size() && c.get(k) != 0) {
            if (c.get(k).equals(c.get(k + 1))) {
                if (bits == 0 && isStart(c, k)) {
                    k += 4;
                    continue;
                }
                break;
            }
            if (c.get(k).equals(c.get(k - 1))) value |= 1 << bits;
            k += 2;
            if (++bits == 8) {
                out.write(value);
                value = 0;
                bits = 0;
            }
        }
        return out.toByteArray();
    }

    private static boolean isStart(List<Integer> c, int k) {
        int y = c.get(k);
        return k + 3 < c.size() && c.get(k + 1) == y && c.get(k + 2) == -y && c.get(k + 3) == y;
    }

    // ---- speaking ----

    /**
     * Encodes a reply the reader's way: silence, 40 preamble 0 bits, per group of up to 4 bytes a
     * start marker and the bytes (LSB first), the stop (three cells opposite the last, then a flip),
     * 20 trailing 0 bits, silence.
     */
    static short[] encode(byte[] frame, int cell) {
        Wave w = new Wave(cell);
        w.silence(40);
        for (int i = 0; i < 40; i++) w.bit(0);
        for (int i = 0; i < frame.length; i++) {
            if (i % 4 == 0) {
                int y = -w.last;
                w.cell(y);
                w.cell(y);
                w.cell(-y);
                w.cell(y);
            }
            for (int b = 0; b < 8; b++) w.bit((frame[i] >> b) & 1);
        }
        int y = -w.last;
        w.cell(y);
        w.cell(y);
        w.cell(y);
        w.cell(-y);
        for (int i = 0; i < 20; i++) w.bit(0);
        w.silence(40);
        return w.samples();
    }

    static final class Wave {
        final int cell;
        int last = 1;
        final List<Short> out = new ArrayList<>();

        Wave(int cell) {
            this.cell = cell;
        }

        void cell(int level) {
            for (int i = 0; i < cell; i++) out.add((short) (level * LEVEL));
            last = level;
        }

        void bit(int b) {
            int first = b == 1 ? last : -last;
            cell(first);
            cell(-first);
        }

        void silence(int cells) {
            for (int i = 0; i < cells * cell; i++) out.add((short) 0);
        }

        short[] samples() {
            short[] s = new short[out.size()];
            for (int i = 0; i < s.length; i++) s[i] = out.get(i);
            return s;
        }
    }

    /** Appends the CRC-16 (polynomial 0x8408 reflected, start 0xFFFF), low byte first. */
    static byte[] crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return concat(data, new byte[]{(byte) crc, (byte) (crc >> 8)});
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private synchronized void queue(short[] reply) {
        pending = reply;
        pendingPos = 0;
    }

    // ---- the microphone ----

    @Override
    public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
        synchronized (this) {
            int n = Math.min(size, pending.length - pendingPos);
            System.arraycopy(pending, pendingPos, buf, offset, n);
            pendingPos += n;
            Arrays.fill(buf, offset + n, offset + size, (short) 0);
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
