package com.talnoria.ahd.mder;

import java.io.ByteArrayInputStream;

/**
 * An input buffer that parses the MDER format.  Each "lengthMarker()"
 * method leaves one or more byte positions marked.  When <i>checkMarker()</i>
 * is called, the lengths will be compared to the byte positions in order to
 * determine if the range is correct.  In this way, the caller can ensure
 * that the lengths of nested constructed types are consistent with the 
 * actual number of options/bytes read in the that range. 
 */
public final class MderReader {

    private MarkerInputStream input;
    
    public MderReader(byte[] buffer) {
        input = new MarkerInputStream(buffer);
    }
    
    /**
     * Returns a "new" ByteSource backed by the reader's buffer.
     * The returned source does not affect this reader, and this
     * reader can be used while the returned source is being read.
     * 
     * @return a new source over the reader's buffer
     */
    public ByteSource byteSource() {
        // The source starts at the first byte and runs to the buffer's end, whatever this reader's
        // position.
        return input.new Source();
    }
    
    /**
     * Shared by every reader; while false, checkMarker does no checking at all.
     */
    public static boolean debug = false;

    /**
     * Checks that reading has stopped exactly at the end of the
     * marked range; the check is only made while <i>debug</i> is set.
     */
    public void checkMarker(Marker s) throws UnderflowException, OverflowException {
        if (debug) input.checkMarker(s);
    }

    /**
     * Fetches a fixed number of bytes.
     * 
     * @param len
     *            the number of bytes to fetch
     * @return a byte array containing len bytes, streaming from left to right
     * @throws OverflowException 
     */
    public byte[] readBytes(int len) throws OverflowException {
        // A length of zero returns an empty array without reading; a negative length fails at
        // array creation.
        byte[] buf = new byte[len];
        // a short read means the stream ended early
        if (len > 0 && input.read(buf, 0, len) != len)
            throw new OverflowException();
        return buf;
    }
    
    /**
     * Determines whether all input bytes have been consumed.
     * @throws UnderflowException 
     */
    public void checkEnd() throws UnderflowException {
        // Any unread byte, including a pad byte, counts as underflow.
        if (input.available() != 0)
            throw new UnderflowException();
    }
    
    /**
     * Determines how much input remains.
     * @return true if all bytes have been read
     */
    public boolean atEnd() {
        return input.available() <= 0;    
    }
    
    /**
     * Fetches a byte array.  The first two bytes contain an
     * unsigned length, and the following bytes are the value.
     * 
     * @return a byte array containing len bytes, streaming from left to right
     * @throws OverflowException 
     */
    public byte[] readSizedBytes() throws OverflowException {
        // The length counts every byte that follows, so a pad byte counted by writeSizedBytes
        // comes back in the array.
        return readBytes(readUnsignedShort());
    }
    
    /**
     * Reads a big endian 16 bit signed short int.
     * @return a 32 bit signed int
     * @throws OverflowException 
     */
    public int readSignedShort() throws OverflowException {
        int v0 = input.read();
        int v1 = input.read();
        // Checking only the last byte is enough: once the stream ends, every later read also
        // returns -1.
        if (v1 < 0)
            throw new OverflowException();
        int i32 = (v0 << 8) + (v1 << 0);
        // Sign extension: bytes FF FE give -2.
        if ((i32 & 0x00008000) != 0)
            i32 |= 0xffff0000;
        return i32;
    }

    /**
     * Reads a big endian 32 bit int.
     * @return a 32 bit int
     * @throws OverflowException 
     */
    public int readInt32() throws OverflowException {
        int v0 = input.read();
        int v1 = input.read();
        int v2 = input.read();
        int v3 = input.read();
        if (v3 < 0)
            throw new OverflowException();
        // Bytes 00 00 01 02 give 258; a first byte of 0x80 or more gives a negative int.
        return (v0 << 24) + (v1 << 16) + (v2 << 8) + (v3 << 0);
    }
    
    /**
     * Reads a big endian unsigned byte.
     * @return a value between 0 and 255
     * @throws OverflowException 
     */
    public int readUnsignedByte() throws OverflowException {
        int v0 = input.read();
        if (v0 < 0) throw new OverflowException();
        return v0;
    }
    
    /**
     * Reads a big endian 16 bit unsigned short, which is
     * used as a length prefix. 
     * @return a non-negative number
     * @throws OverflowException 
     */
    public int readUnsignedShort() throws OverflowException {
        int v0 = input.read();
        int v1 = input.read();
        if (v1 < 0) throw new OverflowException();
        // Range 0 to 65535; bytes 01 00 give 256.
        return (v0 << 8) + (v1 << 0);
    }
    
    public long readUint32() throws OverflowException {
        long v0 = input.read();
        long v1 = input.read();
        long v2 = input.read();
        long v3 = input.read();
        if (v3 < 0)
            throw new OverflowException();
        // Done in long so values of 2^31 and above stay positive: FF FF FF FF gives 4294967295.
        return (v1 << 16) + (v0 << 24) + (v2 << 8) + (v3 << 0);
    }

    public long readUint48() throws OverflowException {
        long v0 = input.read();
        long v1 = input.read();
        long v2 = input.read();
        long v3 = input.read();
        long v4 = input.read();
        long v5 = input.read();
        if (v5 < 0)
            throw new OverflowException();
        // Range 0 to 2^48 - 1; the order of the added terms does not change the result.
        return (v1 << 32) + (v0 << 40) + (v2 << 24) + (v3 << 16) + (v4 << 8) + v5;
    }
    
    public Marker readLengthMarker() throws OverflowException {
        // The marker ends that many bytes after the length field just read.
        return input.newMarker(readUnsignedShort());
    }
    
    /**
     * Like ByteArrayInputStream, but creates endpoints for nested constructed types.
     */
    private static class MarkerInputStream extends ByteArrayInputStream {
        MarkerInputStream(byte[] buf) {
            super(buf);
        }
        Marker newMarker(int len) {
            // pos is the next byte to be read, so the range starts right after the length field.
            return new Marker(pos, len);
        }
        void checkMarker(Marker end) throws UnderflowException, OverflowException {
            int consumed = end.end();
            // Having read past the marker's end is underflow; stopping before it is overflow.
            if (consumed == pos)
                return;
            else if (consumed < pos)
                throw new UnderflowException();
            else
                throw new OverflowException();
        }
        class Source implements ByteSource {
            private int ix = 0;
            public boolean hasMore() { return ix < count; }

            public int nextByte() { return buf[ix++] & 0xff; }
        }
    }
}
