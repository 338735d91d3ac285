/*
 * Decodes a record made of a flag byte and a two-byte sequence number, followed by optional groups
 * whose presence comes from the eight flag bits. Unlike the reader-based parsers, it indexes the
 * array directly and keeps a running position that each present group advances. The whole length
 * is checked once, up front, against the sum of the announced group sizes, so the reads below stay
 * inside the array. Absent integer fields are 0 and absent FloatValues are null.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;
import com.velraria.ble.util.FloatValue;

public class ConfigRecord {
    public final boolean hasCarbohydrate;
    public final boolean hasMeal;
    public final boolean hasTester;
    public final boolean hasExercise;
    public final boolean hasMedication;
    public final boolean medicationUnitFlag;
    public final boolean hasHbA1c;
    public final boolean hasBit7;
    public final int sequenceNumber;
    public final int extraByte;
    public final int carbohydrateId;
    public final FloatValue carbohydrateAmount;
    public final int mealType;
    public final int testerCode;
    public final int healthCode;
    public final int exerciseDuration;
    public final int exerciseIntensity;
    public final int medicationId;
    public final FloatValue medicationAmount;
    public final FloatValue hbA1c;

    public ConfigRecord(byte[] bytes) throws ParseException2 {
        // Index of the first optional byte; it becomes 4 when bit 7 adds an extra byte at index 3.
        int position = 3;
        if(bytes.length < 3) {
            throw new ParseException2("Insufficient bytes");
        } else {
            int flags = ByteUtils.unsigned8(bytes[0]);
            this.hasCarbohydrate = ByteUtils.testBit(flags, 0);
            this.hasMeal = ByteUtils.testBit(flags, 1);
            this.hasTester = ByteUtils.testBit(flags, 2);
            this.hasExercise = ByteUtils.testBit(flags, 3);
            this.hasMedication = ByteUtils.testBit(flags, 4);
            // Bit 5 is stored as a flag and adds no bytes to the record.
            this.medicationUnitFlag = ByteUtils.testBit(flags, 5);
            this.hasHbA1c = ByteUtils.testBit(flags, 6);
            this.hasBit7 = ByteUtils.testBit(flags, 7);
            this.sequenceNumber = ByteUtils.unsigned16(bytes[1], bytes[2]);
            // length needed for all optional parts announced in the flags
            int requiredLength = 3 + (this.hasBit7 ? 1 : 0) + (this.hasCarbohydrate ? 3 : 0) + (this.hasMeal ? 1 : 0)
                    + (this.hasTester ? 1 : 0) + (this.hasExercise ? 3 : 0) + (this.hasMedication ? 3 : 0)
                    + (this.hasHbA1c ? 2 : 0);

            // Example: flags 0x03 (bits 0 and 1) need 3 + 3 + 1 = 7 bytes, so a 6-byte array is
            // rejected here.
            if(bytes.length < requiredLength) {
                throw new ParseException2("Insufficient bytes");
            } else {
                // The bit 7 byte comes before every other optional group, even though it is the
                // highest flag bit.
                if(this.hasBit7) {
                    this.extraByte = ByteUtils.unsigned8(bytes[3]);
                    position = 4;
                } else {
                    this.extraByte = 0;
                }

                if(this.hasCarbohydrate) {
                    // Three bytes: an unsigned id, then a two-byte FloatValue.
                    this.carbohydrateId = ByteUtils.unsigned8(bytes[position]);
                    this.carbohydrateAmount = ByteUtils.parseFloat(bytes[position + 1], bytes[position + 2]);
                    position += 3;
                } else {
                    this.carbohydrateId = 0;
                    this.carbohydrateAmount = null;
                }

                if(this.hasMeal) {
                    this.mealType = ByteUtils.unsigned8(bytes[position]);
                    ++position;
                } else {
                    this.mealType = 0;
                }

                if(this.hasTester) {
                    // One byte holds two codes, split into its low and high nibble by ByteUtils.
                    this.testerCode = ByteUtils.lowNibble(bytes[position]);
                    this.healthCode = ByteUtils.highNibble(bytes[position]);
                    ++position;
                } else {
                    this.healthCode = 0;
                    this.testerCode = 0;
                }

                if(this.hasExercise) {
                    // Three bytes: a 16-bit duration followed by a one-byte intensity.
                    this.exerciseDuration = ByteUtils.unsigned16(bytes[position], bytes[position + 1]);
                    this.exerciseIntensity = ByteUtils.unsigned8(bytes[position + 2]);
                    position += 3;
                } else {
                    this.exerciseIntensity = 0;
                    this.exerciseDuration = 0;
                }

                if(this.hasMedication) {
                    this.medicationId = ByteUtils.unsigned8(bytes[position]);
                    this.medicationAmount = ByteUtils.parseFloat(bytes[position + 1], bytes[position + 2]);
                    position += 3;
                } else {
                    this.medicationId = 0;
                    this.medicationAmount = null;
                }

                // This is the last group, so position is not advanced after it, and any further
                // bytes are ignored.
                if(this.hasHbA1c) {
                    this.hbA1c = ByteUtils.parseFloat(bytes[position], bytes[position + 1]);
                } else {
                    this.hbA1c = null;
                }
            }
        }
    }
}
