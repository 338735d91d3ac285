package com.talnoria.ahd.mder;

import java.io.ByteArrayOutputStream;

/**
 * An output buffer that generates the MDER format.  {@link #openMarker()}
 * reserves a two byte length field, which
 * {@link #closeMarker(com.talnoria.ahd.mder.Marker) closeMarker}
 * fills in with the number of bytes written after it.
 */
public final class MderWriter {
    
    private MarkerOutputStream buffer;
    
    public MderWriter() {
        // Starts with room for 512 bytes and grows as needed.
        buffer = new MarkerOutputStream(512);
    }
    
    /**
     * Returns a "new" {@link com.talnoria.ahd.mder.ByteSource ByteSource},
     * that can be used to read the bytes in the writer.  The returned source keeps
     * its own position and can be used while the writer is being appended to.
     * 
     * @return a reader over this writer's bytes
     *
     */
    public ByteSource reader() {
        return buffer.new Reader(); 
    }

    /**
     * Writes an unsigned byte.  This method does not check bounds;
     * only the low eight bits are written.
     * 
     * @param i an unsigned byte in the range 0-255 inclusive
     */
   public void writeUint8(int i) { buffer.write(i&0xff); }  

   public void writeUint32(long l) {
       // write(int) keeps only the low eight bits, so no masks are needed; 0x01020304 gives 01 02
       // 03 04.
       buffer.write((int) (l >>> 24));
       buffer.write((int) (l >>> 16));
       buffer.write((int) (l >>> 8));
       buffer.write((int) (l >>> 0));
   }
  
    /**
     * Writes the number of bytes written after a marker's length field
     * into that field.
     */
    public void closeMarker(Marker m) {
        // Call only after all of the marker's content is written; bytes written later are not
        // counted.
        buffer.closeMarker(m);
    }

    /**
     * Writes a byte buffer with the length and with null padding
     * to an even number of bytes; the length includes the pad.
     * @param blob the value to write
     */
    public void writeSizedBytes(byte[] blob) {
        // A 3-byte blob is written as length 4, the three bytes, then 00.
        int pad = blob.length % 2;
        writeUint16(blob.length + pad);
        buffer.write(blob, 0, blob.length);
        if (pad==1)
            buffer.write(0);
    }
    
    /**
     * Writes a big endian unsigned short.  This method does not check bounds.
     * 
     * @param num an unsigned short in the range 0-65535 inclusive
     */
    public void writeUint16(int num) {
        buffer.write((num >>> 8) & 0xff);
        buffer.write((num >>> 0) & 0xff);
    }
    
    public void writeUint48(long lng) {
        buffer.write((int) (lng >>> 40) & 0xff);
        buffer.write((int) (lng >>> 32) & 0xff);
        buffer.write((int) (lng >>> 24) & 0xff);
        buffer.write((int) (lng >>> 16) & 0xff);
        buffer.write((int) (lng >>> 8) & 0xff);
        buffer.write((int) (lng >>> 0) & 0xff);
    }

    /**
     * Unlike writeSizedBytes, no length prefix is written, only the pad.
     */
    public void writeBytesPadded(byte[] v) {
        buffer.write(v, 0, v.length);
        if (v.length%2==1)
            buffer.write(0);
    }


    /**
     * Returns a contiguous byte array with a copy of the contents of this buffer.
     * 
     * @return a byte array with this writer's contents
     */
    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    /**
     * Opens a length field in this buffer, to be filled in by closeMarker().
     * 
     * @return a marker for the length field
     */
    public Marker openMarker() { return buffer.openMarker(); }

    
    
    public void writeInt16(int i) {
        // Only the low eight bits of each shift are written; -2 gives FF FE.
        buffer.write(i>>8);
        buffer.write(i>>>0);
    }    

    public void writeInt32(int i) {
        buffer.write(i>>24);
        buffer.write(i>>>16);
        buffer.write(i>>>8);
        buffer.write(i>>>0);
    }

    /**
     * Like ByteArrayOutputStream, but reserves length fields.
     */
    private static class MarkerOutputStream extends ByteArrayOutputStream {
        /**
         * Shared by every stream and only ever read from, so it stays all zeros.
         */
        private static final byte[] lengthBuffer = new byte[2];
        MarkerOutputStream(int size) { super(size); }
        
        /**
         * Writes a zeroed two byte length field and returns a marker
         * at its position.
         */
        Marker openMarker() {
            // A zero length makes end() the position of the length field itself.
            Marker mark = new Marker(count, 0);
            write(lengthBuffer, 0, 2);
            return mark;
        }
        
        /**
         * Writes the number of bytes after the marker's length field
         * into that field, big endian.
         */
        public void closeMarker(Marker m) {
            int start = m.end();
            // Excludes the two-byte field: a marker opened at 10 and closed at count 18 stores 6.
            int len = count - start - 2;
            buf[start+1] = (byte) (len >>> 0);
            buf[start+0] = (byte) (len >>> 8);
        }
        
        class Reader implements ByteSource {
            private int ix = 0;
            /**
             * count is read on each call, so bytes appended after the reader was made are visible.
             */
            public boolean hasMore() { return ix < count; }

            public int nextByte() { return buf[ix++] & 0xff; }
        }

    }
    
}
