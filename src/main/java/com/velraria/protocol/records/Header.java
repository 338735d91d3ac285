package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class Header {
   public final DateRecord record;
   public final int length;

   public Header(ByteReader reader) throws ParseException2 {
      this.record = new DateRecord(reader);
      this.length = ByteUtils.unsigned8(reader.readByte());
   }
}
