/*
 * Checks that MderWriter produces an exact byte layout and that MderReader reads the same values
 * back. A second test checks that reading past the buffer's end fails with OverflowException.
 */
package com.talnoria.ahd.mder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** MDER: what MderWriter writes, MderReader reads back, length markers included. */
public class MderCodecTest {
    private static byte[] sample() {
        MderWriter w = new MderWriter();
        w.writeUint16(0xE300);
        Marker m = w.openMarker();
        w.writeUint16(3);
        w.writeUint32(0x80000000L);
        w.writeSizedBytes(new byte[] {1, 2, 3});
        w.writeInt16(-2);
        // Closing the marker fills its two bytes with the count of bytes written since it opened:
        // 2 + 4 + 2 + 4 + 2 = 14, where the sized value takes 2 for its length and 4 for three
        // bytes plus one pad byte.
        w.closeMarker(m);
        return w.toByteArray();
    }

    @Test
    public void writtenApduHasExactBytesAndReadsBack() throws Exception {
        byte[] apdu = sample();
        assertArrayEquals(new byte[] {(byte) 0xE3, 0x00, 0x00, 0x0E, 0x00, 0x03, (byte) 0x80, 0, 0, 0,
                0x00, 0x04, 1, 2, 3, 0, (byte) 0xFF, (byte) 0xFE}, apdu);

        MderReader r = new MderReader(apdu);
        assertEquals(0xE300, r.readUnsignedShort());
        Marker m = r.readLengthMarker();
        assertEquals(14, m.length());
        assertEquals(3, r.readUnsignedShort());
        assertEquals(0x80000000L, r.readUint32());
        // The three bytes come back padded to four, matching the length 4 that was written.
        assertArrayEquals(new byte[] {1, 2, 3, 0}, r.readSizedBytes());
        assertEquals(-2, r.readSignedShort());
        assertTrue(r.atEnd());
        r.checkEnd();
    }

    @Test
    public void readingPastTheEndIsRefused() throws Exception {
        byte[] apdu = sample();
        // Dropping the last three bytes leaves the sized value's length of 4 with only its first
        // three data bytes present.
        byte[] cut = new byte[apdu.length - 3];
        System.arraycopy(apdu, 0, cut, 0, cut.length);
        MderReader r = new MderReader(cut);
        r.readUnsignedShort();
        r.readLengthMarker();
        r.readUnsignedShort();
        r.readUint32();
        try {
            r.readSizedBytes();
            fail("a sized value longer than the buffer must be refused");
        } catch (OverflowException expected) {
            assertTrue(true);
        }
    }
}
