/*
 * Reads a seven-byte DateTime and then a one-byte Counter from one reader, eight bytes in total,
 * in that order.
 */
package com.velraria.protocol.records;

public class DateRecord {
   public final DateTime dateTime;
   public final Counter details;

   public DateRecord(ByteReader reader) throws ParseException2 {
      this.dateTime = new DateTime(reader);
      this.details = new Counter(reader);
   }
}
