/*
 * Extracts tag-length-value records from a response byte buffer by scanning for known tags and
 * skipping any other byte. The constructor used picks the mode: single-byte tags, or multi-byte
 * hex tag patterns, because getTLVs switches to pattern matching whenever tags is null. A
 * truncated or overlong record ends the scan, and the records found so far are returned.
 */
package com.cylalix.utils.tlv.libs;

import com.cylalix.tyblelib.utils.HexBytesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLVParser {
    /**
     * Set only by the byte constructor; null here selects pattern mode.
     */
    public byte[] tags;

    /**
     * Filled only by the hex constructor; stays null in byte mode.
     */
    public byte[][] tagPatterns;

    public TLVParser(byte[] tags) {
        this.tags = tags;
    }

    /**
     * Multi-byte tags given as hex text, e.g. "9f10"; a found TLV's tag is its pattern's text.
     */
    public TLVParser(String[] hexTags) {
        tagPatterns = new byte[hexTags.length][];
        for (int i = 0; i < hexTags.length; i++) {
            tagPatterns[i] = HexBytesUtils.str2bytes(hexTags[i]);
        }
    }

    /**
     * Example with tags {0x50} and apdu 50 02 AA BB: the length byte 2 fits the two remaining
     * bytes, so one TLV with data AA BB results and index ends at 4.
     */
    public TLV[] getTLVs(byte[] apdu) {
        if (tags == null) {
            return getTLVsByPatterns(apdu);
        }
        List<TLV> tlvList = new ArrayList<>();
        int index = 0;
        while (index < apdu.length) {
            byte currentTag = apdu[index];
            boolean matched = false;
            for (int i = 0; i < tags.length; i++) {
                if (currentTag == tags[i]) {
                    matched = true;
                    if (index + 1 >= apdu.length) {
                        return tlvList.toArray(new TLV[] {});
                    }
                    byte length = apdu[++index];// 长度指针前进1位
                    // The length byte is signed, so any value from 0x80 up reads as negative and
                    // stops parsing.
                    if (length < 0 || length > apdu.length - index - 1) {
                        return tlvList.toArray(new TLV[] {});
                    }
                    byte[] responseValue = new byte[length];// 依据获取到的长度生成相应长度的数组
                    System.arraycopy(apdu, ++index, responseValue, 0, length);// 长度指针前进1位
                    TLV e = new TLV();
                    e.setData(responseValue);
                    // The tag text is the signed decimal byte value, so 0x9F becomes "-97".
                    e.setTag(String.valueOf(currentTag));
                    e.setLen(length);
                    tlvList.add(e);
                    index = index + length;
                }
            }
            // Skip bytes that are not a known tag
            if (!matched) {
                index++;
            }
        }
        return tlvList.toArray(new TLV[] {});
    }

    /**
     * Pattern mode: the first pattern found at a position wins; the length byte is unsigned, and a
     * length past the buffer end stops parsing.
     */
    private TLV[] getTLVsByPatterns(byte[] apdu) {
        List<TLV> tlvList = new ArrayList<>();
        int index = 0;
        while (index < apdu.length) {
            boolean matched = false;
            for (int i = 0; i < tagPatterns.length; i++) {
                byte[] pattern = tagPatterns[i];
                int lenIndex = index + pattern.length;
                // A pattern must be followed by at least one byte to hold the length; otherwise
                // the next pattern is tried.
                if (lenIndex >= apdu.length || !Arrays.equals(pattern, Arrays.copyOfRange(apdu, index, lenIndex))) {
                    continue;
                }
                int length = apdu[lenIndex] & 0xFF;
                if (length > apdu.length - lenIndex - 1) {
                    return tlvList.toArray(new TLV[] {});
                }
                TLV e = new TLV();
                e.setTag(HexBytesUtils.bytesToHexString(pattern));
                e.setLen(length);
                e.setData(Arrays.copyOfRange(apdu, lenIndex + 1, lenIndex + 1 + length));
                tlvList.add(e);
                // For pattern 9F 10 and apdu 9F 10 01 AB, lenIndex is 2, length 1, data AB, and
                // index moves to 4.
                index = lenIndex + 1 + length;
                matched = true;
                break;
            }
            if (!matched) {
                index++;
            }
        }
        return tlvList.toArray(new TLV[] {});
    }
}
