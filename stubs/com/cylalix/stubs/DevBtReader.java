/*
 * Stand-in: the card reader that com.tallavo.devbt.DevBTV2 drives over Bluetooth SPP, for tests
 * only (no such reader can be had here). An SppReader.Protocol: frames A2, cmd, len, data, XOR of
 * all previous bytes, both ways. 00 handshake: 00, SN (14 ASCII), DES-ECB of the host's 8 random
 * bytes under the shared key, version. 01 activate card: 00 and the CRC-16/CCITT (0x1021, initial
 * FFFF, low byte first) of the host's 4 bytes and 00 00 00 00. 02 APDU: the ReaderModel's answer.
 * 04 battery: the level it is given. F0 heartbeat and frames with a wrong XOR: no reply.
 */
package com.cylalix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DevBtReader implements SppReader.Protocol {

    public final ReaderModel model;
    public volatile String sn = "SN000000000001";
    public volatile int battery = 87;
    public volatile int version = 0x12;
    public volatile byte[] key = new byte[8];

    public DevBtReader(ReaderModel model) {
        this.model = model;
    }

    public byte[] read(DataInputStream in) throws IOException {
        while (in.readUnsignedByte() != 0xA2) {
            // skip to the next frame start
        }
        int cmd = in.readUnsignedByte();
        int len = in.readUnsignedByte();
        byte[] frame = new byte[3 + len + 1];
        frame[0] = (byte) 0xA2;
        frame[1] = (byte) cmd;
        frame[2] = (byte) len;
        in.readFully(frame, 3, len + 1);
        return frame;
    }

    public byte[] answer(byte[] frame) {
        if (xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
        switch (frame[1] & 0xff) {
            case 0x00: {
                byte[] out = new byte[24];
                System.arraycopy(sn.getBytes(), 0, out, 1, 14);
                System.arraycopy(des(Arrays.copyOfRange(data, 2, 10)), 0, out, 15, 8);
                out[23] = (byte) version;
                return frame(0x00, out);
            }
            case 0x01: {
                int crc = crc16(Arrays.copyOf(data, 8));
                return frame(0x01, new byte[] {0, (byte) crc, (byte) (crc >> 8)});
            }
            case 0x02:
                return frame(0x02, model.answer(data));
            case 0x04:
                return frame(0x04, new byte[] {(byte) battery});
            default:
                return null;
        }
    }

    public static byte[] frame(int cmd, byte[] data) {
        byte[] out = new byte[3 + data.length + 1];
        out[0] = (byte) 0xA2;
        out[1] = (byte) cmd;
        out[2] = (byte) data.length;
        System.arraycopy(data, 0, out, 3, data.length);
        out[out.length - 1] = xor(out, out.length - 1);
        return out;
    }

    static byte xor(byte[] b, int to) {
        byte x = 0;
        for (int i = 0; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }

    byte[] des(byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            for (int i = 7; i >= 0; i--) {
                boolean bit = ((b >> i) & 1) != (crc >> 15);
                crc = (crc << 1) & 0xFFFF;
                if (bit) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc;
    }
}
