/*
 * Stand-in: the ID-card reader that com.dranefen.readcardbt.BtCardReader drives over Bluetooth SPP,
 * for tests only (no such reader can be had here). An SppReader.Protocol: frames
 * 55 55 55 96 69, length (2 bytes big-endian: body + 1), body, XOR of length and body. A body is
 * command, parameter and APDU; the reply body is the status 00 00 90 and the ReaderModel's answer
 * to that APDU. A frame whose XOR is wrong gets no reply.
 */
package com.cylalix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ReadCardBtReader implements SppReader.Protocol {

    public static final byte[] HEADER = {0x55, 0x55, 0x55, (byte) 0x96, 0x69};

    public final ReaderModel model;

    public ReadCardBtReader(ReaderModel model) {
        this.model = model;
    }

    public byte[] read(DataInputStream in) throws IOException {
        byte[] head = new byte[HEADER.length + 2];
        in.readFully(head);
        byte[] frame = Arrays.copyOf(head, head.length + ((head[5] & 0xff) << 8 | (head[6] & 0xff)));
        in.readFully(frame, head.length, frame.length - head.length);
        return frame;
    }

    public byte[] answer(byte[] frame) {
        if (!Arrays.equals(HEADER, Arrays.copyOf(frame, HEADER.length)) || frame.length < 8
                || xor(frame, 5, frame.length - 1) != frame[frame.length - 1]) {
            return null;
        }
        byte[] apdu = frame.length > 10 ? Arrays.copyOfRange(frame, 9, frame.length - 1) : new byte[0];
        byte[] answer = model.answer(apdu);
        byte[] body = new byte[3 + answer.length];
        body[2] = (byte) 0x90;
        System.arraycopy(answer, 0, body, 3, answer.length);
        return frame(body);
    }

    /** A whole frame around the body. */
    public static byte[] frame(byte[] body) {
        byte[] out = Arrays.copyOf(HEADER, HEADER.length + 2 + body.length + 1);
        out[5] = (byte) ((body.length + 1) >> 8);
        out[6] = (byte) (body.length + 1);
        System.arraycopy(body, 0, out, 7, body.length);
        out[out.length - 1] = xor(out, 5, out.length - 1);
        return out;
    }

    static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }
}
