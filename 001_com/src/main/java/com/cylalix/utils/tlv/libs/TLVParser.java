package com.cylalix.utils.tlv.libs;

import java.util.ArrayList;
import java.util.List;

public class TLVParser {
    public byte[] tags;

    public TLVParser(byte[] tags) {
        this.tags = tags;
    }

    /**
     * Reads single-byte tags with single-byte lengths; bytes not listed in tags are skipped one at
     * a time.
     */
    public TLV[] getTLVs(byte[] apdu) {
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
                    // The length byte is signed, so 0x80 to 0xFF read as negative and stop
                    // parsing, as does a length past the buffer end; only complete TLVs already
                    // parsed are returned.
                    if (length < 0 || length > apdu.length - index - 1) {
                        return tlvList.toArray(new TLV[] {});
                    }
                    byte[] responseValue = new byte[length];// 依据获取到的长度生成相应长度的数组
                    System.arraycopy(apdu, ++index, responseValue, 0, length);// 长度指针前进1位
                    TLV e = new TLV();
                    e.setData(responseValue);
                    // The tag is kept as signed decimal text, so 0x9F becomes "-97".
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
}
