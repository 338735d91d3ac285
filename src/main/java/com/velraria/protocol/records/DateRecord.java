package com.velraria.protocol.records;

public class DateRecord {
   public final DateTime date;
   public final Counter details;

   public DateRecord(ByteReader reader) throws ParseException2 {
      this.date = new DateTime(reader);
      this.details = new Counter(reader);
   }
}
