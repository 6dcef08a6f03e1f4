/*
 * Checks ReadMsgConvert against packets built the way the console builds them. ReceiveBytes checks
 * and strips the little-endian length at the front, and a reader then takes an unsigned short, two
 * ints and a string in turn.
 */
package com.garsano.linksevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ReadMsgConvertTest {

    @Test
    public void readsACommandPacketAsUsSocketDoes() {
        byte[] text = "{\"ip\":\"教室\"}".getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // The length 13 + text covers the length field 2, the short 2, the two ints 4 and 4, and
        // the trailing byte 1, here 9.
        packet.putShort((short) (13 + text.length)).putShort((short) 7).putInt(303).putInt(-2).put(text).put((byte) 9);
        ReadMsgConvert reader = new ReadMsgConvert(ReadMsgConvert.ReceiveBytes(packet.array()));
        assertEquals(7, reader.ReceiveUShort());
        assertEquals(303, reader.ReceiveInt());
        assertEquals(-2, reader.ReceiveInt());
        assertEquals("{\"ip\":\"教室\"}", reader.ReceiveString());
    }

    @Test
    public void theLengthCountsItselfAndABadOneGivesNull() {
        // Length 5 counts its own two bytes, leaving payload {1, 2, 3} and dropping the trailing
        // 4; length 0, and length 9 past a 3-byte array, give null.
        assertArrayEquals(new byte[]{1, 2, 3}, ReadMsgConvert.ReceiveBytes(new byte[]{5, 0, 1, 2, 3, 4}));
        assertNull(ReadMsgConvert.ReceiveBytes(new byte[]{0, 0, 1}));
        assertNull(ReadMsgConvert.ReceiveBytes(new byte[]{9, 0, 1}));
    }

    @Test
    public void pastTheEndGivesZeroOrNullAndLittleEndianValues() {
        ReadMsgConvert reader = new ReadMsgConvert(new byte[]{0x34, 0x12});
        assertEquals(0x1234, reader.ReceiveUShort());
        assertEquals(0, reader.ReceiveUShort());
        assertEquals(0, reader.ReceiveInt());
        assertNull(reader.ReceiveString());
        // Bytes FF FF FF 7F read little-endian give 0x7FFFFFFF.
        assertEquals(Integer.MAX_VALUE, ReadMsgConvert.ToInt32(new byte[]{-1, -1, -1, 0x7F}, 0));
        assertEquals(-1, ReadMsgConvert.ToInt16(new byte[]{-1, -1}, 0));
    }
}
