/*
 * Converts between text and hex: text is encoded as GBK bytes before hex output, and hex strings
 * are parsed back two digits per byte.
 */
package com.cylalix.huaxinsmart.utils;

import com.cylalix.bluetoothsdk.util.Utils;

import java.io.UnsupportedEncodingException;

public class HexUtils {
    public static  String stringToHex(String s){
        byte[] b = null;
        try {
            b = s.getBytes ("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return  Utils.bytesToHexString(b,b.length);

    }

    public  static byte[] hexToBytes(String string){
        // Returns null for null, empty or odd-length input. Each digit pair is parsed in base 16,
        // so "0AFF" gives {10, -1}, and a non-hex pair makes parseInt throw NumberFormatException.
        if (string == null || string.length() == 0
                || (string.length() % 2) != 0) {
            return null;
        }
        else {
            byte[] xdata = new byte[string.length() / 2];
            StringBuffer sb = new StringBuffer(string);
            for (int i = 0; i < sb.length(); i+=2) {
                // 逐字节解析，并还原
                String value = string.substring(i, i
                        + 2);
                int c = Integer.parseInt(value, 16);
                xdata[i / 2] = (byte) c;
            }
            return xdata;
        }

    }


}
