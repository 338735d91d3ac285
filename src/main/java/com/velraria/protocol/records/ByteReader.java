/*
 * Reads a byte array front to back for the record parsers, turning groups of bytes into unsigned
 * integers, two-byte FloatValues and BitFields. The stream position is the only state. Each call
 * consumes its bytes, so objects handed the same reader (DateTime, Counter, Header) continue where
 * the previous one stopped.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.BitField;
import com.velraria.ble.util.ByteUtils;
import com.velraria.ble.util.FloatValue;

import java.io.ByteArrayInputStream;

public class ByteReader {
   private ByteArrayInputStream stream;

   public ByteReader(byte[] bytes) {
      this.stream = new ByteArrayInputStream(bytes);
   }

   public byte readByte() throws ParseException2 {
       int val = stream.read();
       // ByteArrayInputStream returns -1 at the end of the data; this becomes ParseException2, so
       // a short record never yields a partial value.
       if (val == -1) {
           throw new ParseException2("Insufficient bytes");
       } else {
           return (byte)val;
       }
   }

   public int readUnsigned8() throws ParseException2 {
       return ByteUtils.unsigned8(this.readByte());
   }

   public int readUnsigned16() throws ParseException2 {
       // Java evaluates arguments left to right, so the earlier stream byte is always the first
       // argument.
       return ByteUtils.unsigned16(this.readByte(), this.readByte());
   }

   public int readUnsigned24() throws ParseException2 {
       return ByteUtils.unsigned24(this.readByte(), this.readByte(), this.readByte());
   }

   public FloatValue readValue() throws ParseException2 {
       return ByteUtils.parseFloat(this.readByte(), this.readByte());
   }

   public BitField readFlags8() throws ParseException2 {
       return new BitField(this.readUnsigned8(), 8);
   }

   public BitField readFlags24() throws ParseException2 {
       return new BitField(this.readUnsigned24(), 24);
   }
}
