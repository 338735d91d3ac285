/*
 * Reads a DateRecord (eight bytes) and then one unsigned byte: nine bytes from the shared reader,
 * in that order.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class Header {
   public final DateRecord time;
   public final int fraction;

   public Header(ByteReader reader) throws ParseException2 {
      this.time = new DateRecord(reader);
      this.fraction = ByteUtils.unsigned8(reader.readByte());
   }
}
