/*
 * Checked exception, with a message, that the record parsers throw when input cannot be decoded,
 * such as null or too-short arrays.
 */
package com.velraria.protocol.records;

public class ParseException2 extends Exception {
   public ParseException2(String message) {
      super(message);
   }
}
