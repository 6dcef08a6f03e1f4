/*
 * Reads little-endian 16- and 32-bit integers and a trailing UTF-8 string from a byte array
 * through a moving cursor. When too few bytes remain, it returns 0 or null instead of throwing.
 * Static helpers decode integers at fixed positions and strip a length prefix from an array.
 */
package com.garsano.linksevice;

import java.nio.charset.StandardCharsets;

public class ReadMsgConvert {
    private byte[] byteArr;

    /**
     * Position of the next read; because it is a short, it can only reach the first 32767 bytes.
     */
    private short index = 0;

    public void setIndex(short n) {
        index = n;
    }

    public ReadMsgConvert(byte[] proto) {
        byteArr = proto;
    }

    public short ReceiveUShort() {
        // With fewer than two bytes left this returns 0 and leaves index unchanged.
        if (index > byteArr.length - 2) {
            return 0;
        }
        short n = ToInt16(byteArr, index);
        index += 2;
        return n;
    }

    public int ReceiveInt() {
        // Needs four bytes from index: with a 6-byte array, index 2 reads bytes 2 to 5 and moves
        // index to 6, while index 3 returns 0.
        if (index > byteArr.length - 4) {
            return 0;
        }
        int n = ToInt32(byteArr, index);
        index += 4;
        return n;
    }

    public String ReceiveString() {
        if (index > byteArr.length - 1) {
            return null;
        }

        String content = "";
        try {
            // Decodes from index up to, but not including, the final byte, and does not move
            // index: with 5 bytes at index 1, bytes 1 to 3 are decoded.
            content = new String(byteArr, index, byteArr.length - index - 1, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
        return content;

    }

    public static byte[] ReceiveBytes(byte[] bytArr) {
        byte[] key;
        try {
            // The prefix counts its own two bytes, so a prefix of 5 copies the 3 bytes at offsets
            // 2 to 4; a prefix below 2, or one that runs past the array, throws inside the try and
            // gives null.
            short iLen = ToInt16(bytArr, 0);
            if (iLen == 0) {
                return null;
            }
            key = new byte[iLen - 2];
            System.arraycopy(bytArr, 2, key, 0, iLen - 2);
        } catch (Exception e) {
            return null;
        }
        return key;
    }

    /**
     * 两个字节转成short小端
     */
    public static short ToInt16(byte[] buffer, int pos) {
        // Bytes 0x34, 0x12 give 0x1234 (4660); a second byte of 0x80 or more makes the cast result
        // negative.
        int iOutcome = buffer[pos] & 0xFF;
        iOutcome |= (buffer[pos + 1] & 0xFF) << 8;
        return (short) iOutcome;
    }

    /**
     * 四个字节转成int小端
     */
    public static int ToInt32(byte[] buffer, int pos) {
        // Masking with 0xFF stops sign extension; bytes 01 00 00 00 give 1, and buffer[pos+3]
        // supplies the sign bit.
        int iOutcome = buffer[pos] & 0xFF;
        iOutcome |= (buffer[pos + 1] & 0xFF) << 8;
        iOutcome |= (buffer[pos + 2] & 0xFF) << 16;
        iOutcome |= (buffer[pos + 3] & 0xFF) << 24;
        return iOutcome;
    }
}
