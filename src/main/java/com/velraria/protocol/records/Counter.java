/*
 * Reads a single unsigned byte (0 to 255) from a shared reader, advancing it by one.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class Counter {
   public final int value;

   public Counter(ByteReader reader) throws ParseException2 {
      this.value = ByteUtils.unsigned8(reader.readByte());
   }
}
