/*
 * Decodes a time-zone header: a seven-byte DateTime, a signed offset byte counted in 15-minute
 * steps, a daylight-saving code and an optional 16-bit extra value. formatOffset turns the offset
 * into text, and the constructor turns the code into a DST flag, a validity flag and a factor.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class ZoneHeader {
    public final DateTime timestamp;
    public final int offset;
    public final String zoneName;
    public final boolean dstEnabled;
    public final boolean validFlag;
    public final int factor;
    public final int extra;
    public final boolean hasExtra;

    // the offset is counted in steps of 15 minutes
    public String formatOffset(int value) {
       String result;
       if(value == -128) {
          result = "Unknown";
       } else {
          // Example: offset -6 gives -90 minutes, hours -1 and minutes 90 - 60 = 30, producing
          // "-130"; offset -2 gives hours 0, so the sign is added by hand, producing "-030".
          value *= 15;
          int hours = value / 60;
          // A negative hour carries its own minus sign, so the separate sign is needed only when
          // hours truncates to 0.
          String sign = value < 0 && hours == 0 ? "-" : "";
          if(value < 0) {
             value = -value + hours * 60;
          } else {
             value -= hours * 60;
          }

          result = sign + String.valueOf(Integer.toString(hours)) + Integer.toString(value);
       }

       return result;
    }

    public ZoneHeader(byte[] bytes) throws ParseException2 {
       if(bytes == null) {
          throw new ParseException2("Input value null");
       } else if(bytes.length < 9) {
          throw new ParseException2("Not enough bytes");
       } else {
          // Reads the date and time from indexes 0 to 6.
          this.timestamp = new DateTime(bytes);
          // Read as a signed byte, so the range is -128 to 127, and -128 formats as "Unknown".
          this.offset = bytes[7];
          this.zoneName = this.formatOffset(this.offset);
          int dstCode = ByteUtils.unsigned8(bytes[8]);
          // Code 0 is valid without DST; codes 2, 4 and 8 enable DST with factor = code * 15 (4
          // gives 60); any other code is invalid.
          if(dstCode == 0) {
             this.dstEnabled = false;
             this.validFlag = true;
             this.factor = 0;
          } else if(dstCode != 2 && dstCode != 4 && dstCode != 8) {
             this.dstEnabled = false;
             this.validFlag = false;
             this.factor = 0;
          } else {
             this.dstEnabled = true;
             this.validFlag = true;
             this.factor = dstCode * 15;
          }

          // The extra value needs two bytes after the first nine, so only arrays of 11 bytes or
          // more set hasExtra.
          if(bytes.length - 9 >= 2) {
             this.extra = ByteUtils.unsigned16(bytes[9], bytes[10]);
             this.hasExtra = true;
          } else {
             this.extra = 0;
             this.hasExtra = false;
          }

       }
    }
 }
