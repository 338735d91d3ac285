/*
 * Reads a nine-byte Header and then one flag byte, ten bytes in all, and exposes the flag byte's
 * bits 0 to 3 as booleans; bits 4 to 7 remain only in flagBits. Shorter input raises
 * ParseException2 from the reader.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class StatusPacket {
   public final Header header;
   public final int flagBits;
   public final boolean flagOne;
   public final boolean flagTwo;
   public final boolean flagThree;
   public final boolean flagFour;

   public StatusPacket(byte[] bytes) throws ParseException2 {
      ByteReader reader = new ByteReader(bytes);
      this.header = new Header(reader);
      this.flagBits = ByteUtils.unsigned8(reader.readByte());
      this.flagOne = ByteUtils.testBit(this.flagBits, 0);
      this.flagTwo = ByteUtils.testBit(this.flagBits, 1);
      this.flagThree = ByteUtils.testBit(this.flagBits, 2);
      this.flagFour = ByteUtils.testBit(this.flagBits, 3);
   }
}
