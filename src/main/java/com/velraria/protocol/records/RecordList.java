/*
 * Splits a byte array into consecutive variable-length records and stores each field in parallel
 * lists, so index i of every list belongs to the i-th record. Each record has a tag byte and a
 * flag byte, a two-byte FloatValue and a 16-bit sequence number, then up to three offset bytes,
 * optional groups B and C and an optional 16-bit counter. position holds the index of the last
 * byte consumed, and the next record starts just after it. Absent groups add null to their list,
 * so the lists stay aligned and count equals their size.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;
import com.velraria.ble.util.FloatValue;

import java.util.ArrayList;
import java.util.List;

public class RecordList {
    public final List<Integer> tags;
    public final List<FloatValue> groupA;
    public final List<Integer> sequence;
    public final List<Integer> offsets;
    public final List<FloatValue> groupB;
    public final List<FloatValue> groupC;
    public final List<Integer> counters;
    public final List<Boolean> flagsA;
    public final List<Boolean> flagsB;
    public final List<Boolean> flagsC;
    public final List<Boolean> flagsD;
    public final int count;

    public RecordList(byte[] byteValue) throws ParseException2 {
        this.tags = new ArrayList();
        this.groupA = new ArrayList();
        this.sequence = new ArrayList();
        this.offsets = new ArrayList();
        this.groupB = new ArrayList();
        this.groupC = new ArrayList();
        this.counters = new ArrayList();
        this.flagsA = new ArrayList();
        this.flagsB = new ArrayList();
        this.flagsC = new ArrayList();
        this.flagsD = new ArrayList();
        if (byteValue == null) {
            throw new ParseException2("Value is null");
        }
        int recordCount = 0;
        int position;
        // The loop ends exactly at the end of the array; an empty array yields count 0 and empty
        // lists.
        for (int start = 0; start < byteValue.length; start = position + 1) {
            // Six bytes form the fixed part of every record: tag, flags, two FloatValue bytes and
            // two sequence bytes.
            if (byteValue.length < start + 6) {
                throw new ParseException2("Insufficient bytes");
            }
            int tag = ByteUtils.unsigned8(byteValue[start]);
            this.tags.add(Integer.valueOf(tag));
            int flags = ByteUtils.unsigned8(byteValue[start + 1]);
            this.groupA.add(ByteUtils.parseFloat(byteValue[start + 2], byteValue[start + 3]));
            position = start + 5;
            this.sequence.add(Integer.valueOf(ByteUtils.unsigned16(byteValue[start + 4], byteValue[position])));
            recordCount++;
            boolean hasGroupB = ByteUtils.testBit(flags, 0);
            this.flagsA.add(Boolean.valueOf(hasGroupB));
            boolean hasGroupC = ByteUtils.testBit(flags, 1);
            this.flagsB.add(Boolean.valueOf(hasGroupC));
            // flagsC is true when any of bits 5, 6 or 7 announces an offset byte.
            this.flagsC.add(Boolean.valueOf((ByteUtils.testBit(flags, 7) | ByteUtils.testBit(flags, 6)) | ByteUtils.testBit(flags, 5)));
            // minimum record length for the optional parts announced in the flags
            int minLength = (ByteUtils.testBit(flags, 7) ? 1 : 0) + 5 + (ByteUtils.testBit(flags, 6) ? 1 : 0)
                    + (ByteUtils.testBit(flags, 5) ? 1 : 0) + (hasGroupB ? 2 : 0) + (hasGroupC ? 2 : 0);
            // Example: flags with bits 7 and 0 set give minLength 1 + 5 + 2 = 8, so at least start
            // + 9 bytes must exist: six fixed bytes, one offset byte and two bytes for group B.
            if (byteValue.length <= start + minLength) {
                throw new ParseException2("Insufficient bytes");
            }
            int offset;
            // Bits 7, 6 and 5 each add one byte, and the decoded values are summed into a single
            // offset.
            if (ByteUtils.testBit(flags, 7)) {
                position++;
                offset = ByteUtils.unsigned8(byteValue[position]);
            } else {
                offset = 0;
            }
            if (ByteUtils.testBit(flags, 6)) {
                position++;
                offset += ByteUtils.unsigned16((byte) 0, byteValue[position]);
            }
            if (ByteUtils.testBit(flags, 5)) {
                position++;
                offset += ByteUtils.unsigned24((byte) 0, (byte) 0, byteValue[position]);
            }
            this.offsets.add(Integer.valueOf(offset));
            FloatValue valueB;
            if (hasGroupB) {
                // position still points at the last byte read, hence the + 1 and + 2 indexes.
                valueB = ByteUtils.parseFloat(byteValue[position + 1], byteValue[position + 2]);
                position += 2;
            } else {
                valueB = null;
            }
            this.groupB.add(valueB);
            FloatValue valueC;
            if (hasGroupC) {
                valueC = ByteUtils.parseFloat(byteValue[position + 1], byteValue[position + 2]);
                position += 2;
            } else {
                valueC = null;
            }
            this.groupC.add(valueC);
            // The counter is present when tag exceeds minLength by at least two. Example: tag 9
            // with minLength 7 gives 2, so two more bytes are read.
            boolean hasCounter = tag - minLength >= 2;
            this.flagsD.add(Boolean.valueOf(hasCounter));
            Integer counter;
            if (hasCounter) {
                // The counter's two bytes sit at position + 1 and position + 2, so the array must
                // hold position + 3 bytes.
                if (byteValue.length < position + 3) {
                    throw new ParseException2("Insufficient bytes");
                }
                counter = Integer.valueOf(ByteUtils.unsigned16(byteValue[position + 1], byteValue[position + 2]));
                position += 2;
            } else {
                counter = null;
            }
            this.counters.add(counter);
        }
        this.count = recordCount;
    }
}
