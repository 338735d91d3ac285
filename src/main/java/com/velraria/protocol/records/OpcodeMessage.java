/*
 * Models a command message made of an opcode byte, a parameter byte and optional operand bytes,
 * parsed from a byte array and rebuilt into one. toBytes reverses the constructor and toString
 * prints that array as hex. The nested OperandMessage adds checks for a single opcode.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class OpcodeMessage {
   public final byte opcode;
   public final byte parameter;
   public final byte[] operands;

   public OpcodeMessage(byte[] bytes) {
      // The input needs at least two bytes; a shorter array throws ArrayIndexOutOfBoundsException,
      // not ParseException2.
      this.opcode = bytes[0];
      this.parameter = bytes[1];
      if(bytes.length > 2) {
         this.operands = ByteUtils.copyRange(bytes, 2, bytes.length - 2);
      } else {
         // With exactly two bytes, operands stays null, and toBytes then produces just the opcode
         // and the parameter.
         this.operands = null;
      }

   }

   public byte[] toBytes() {
      int index = 0;
      byte[] result;
      if(this.operands != null) {
         result = new byte[this.operands.length + 2];
      } else {
         result = new byte[2];
      }

      result[0] = this.opcode;
      result[1] = this.parameter;
      if(this.operands != null) {
         for(; index < this.operands.length; ++index) {
            result[index + 2] = this.operands[index];
         }
         return result;
      }

      return result;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      byte[] bytes = this.toBytes();
      int length = bytes.length;

      for(int index = 0; index < length; ++index) {
         // A negative byte such as 0x9a prints as 9a, and every byte, the last included, is
         // followed by a space.
         builder.append(String.format("%02x ", new Object[]{Byte.valueOf(bytes[index])}));
      }

      return builder.toString();
   }

    /**
     * Accepts only opcode 6 with at least two operands, so the input must have four or more bytes.
     */
    public static class OperandMessage extends OpcodeMessage {
       public OperandMessage(byte[] bytes) throws ParseException2 {
          super(bytes);
          if(this.opcode != 6) {
             throw new ParseException2("Expected opcode 6 but got " + this.opcode);
          } else if(this.operands == null || this.operands.length < 2) {
             throw new ParseException2("Operand field too short");
          }
       }

       public byte firstOperand() {
          return this.operands[0];
       }

       public byte secondOperand() {
          return this.operands[1];
       }
    }
}
