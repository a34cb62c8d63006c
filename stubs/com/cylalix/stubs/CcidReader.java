/*
 * Stand-in: the CCID side of a card reader, for tests only (no reader device can be had here).
 * Takes one whole PC-to-reader frame (10-byte header, length in bytes 1..4 little-endian, body)
 * and answers it the way a CCID reader does; the APDU of an XfrBlock is answered by ReaderModel.
 * The Bluetooth, BLE and USB stand-ins carry these frames over their own links.
 */
package com.cylalix.stubs;

import java.util.Arrays;

public class CcidReader {

    public static final int HEADER = 10;
    public static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};

    public final ReaderModel model;

    /** The card's state as a bare XfrBlock poll reports it (bmICCStatus): 0 active, 1 present, 2 absent. */
    public volatile int iccStatus = 0;

    public CcidReader(ReaderModel model) {
        this.model = model;
    }

    /** Length of the body announced in a frame's header. */
    public static int bodyLength(byte[] frame) {
        return (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF) << 16 | (frame[4] & 0xFF) << 24;
    }

    /** The reply frame to one whole command frame, or null when the frame asks for no answer. */
    public byte[] answer(byte[] frame) {
        byte seq = frame[6];
        byte[] body = Arrays.copyOfRange(frame, HEADER, HEADER + bodyLength(frame));
        switch (frame[0] & 0xFF) {
            case 0x6F:
                if (body.length == 0) {
                    return slotStatus(seq, iccStatus); // a bare XfrBlock polls the card state
                }
                return frame(0x80, seq, model.answer(body));
            case 0x62:
                if (iccStatus == 1) {
                    iccStatus = 0;
                }
                return frame(0x80, seq, ATR);
            case 0x61:
                return frame(0x82, seq, body);
            case 0x63:
                if (iccStatus == 0) {
                    iccStatus = 1;
                }
                return slotStatus(seq, iccStatus);
            case 0x72:
                return slotStatus(seq, 0);
            default:
                return null;
        }
    }

    /** A slot-status frame (81 ...), bStatus in byte 7. */
    public static byte[] slotStatus(byte seq, int status) {
        byte[] out = frame(0x81, seq, new byte[0]);
        out[7] = (byte) status;
        return out;
    }

    public static byte[] frame(int type, byte seq, byte[] payload) {
        byte[] out = new byte[HEADER + payload.length];
        out[0] = (byte) type;
        out[1] = (byte) payload.length;
        out[2] = (byte) (payload.length >> 8);
        out[3] = (byte) (payload.length >> 16);
        out[4] = (byte) (payload.length >> 24);
        out[6] = seq;
        System.arraycopy(payload, 0, out, HEADER, payload.length);
        return out;
    }
}
