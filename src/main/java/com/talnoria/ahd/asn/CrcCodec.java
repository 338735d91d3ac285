/*
 * Frames a CodedEntryList with a trailing 16-bit CRC that is seeded by the MderWriter encoding of
 * an OctetString and an IntOnly, so a frame only checks out against the same pair. encode appends
 * that CRC. decode recomputes it over all bytes but the last two and retries with an empty
 * OctetString when acm is at most 16383. It returns null on a mismatch or a DeviceException.
 */
package com.talnoria.ahd.asn;

import com.talnoria.ahd.mder.ByteSource;
import com.talnoria.ahd.mder.MderReader;
import com.talnoria.ahd.mder.MderWriter;

public final class CrcCodec {

  static {
    new CrcCodec().getClass();
  }

  private CrcCodec () {
    // no-op
  }

  private static int computeCrc(
      final AsnTypes.OctetString usedAttrs,
      final AsnTypes.IntOnly acm)
  {
    final MderWriter writer = new MderWriter();

    usedAttrs.encode(writer);
    acm.encode(writer);

    // Starting from 0, this result seeds the payload CRC in both encode and decode.
    return updateCrc(writer.reader(), 0);
  }

  // CRC-16 (polynomial 0x8005, bit-reflected as 0xA001) of each byte value
  private static final char[] CRC_TABLE = new char[256];
  static {
    // Each entry runs the byte value through eight reflected shift steps; entry 1 becomes 0xC0C1
    // and entry 0 stays 0.
    for (int i = 0; i < 256; i++) {
      int crc = i;
      for (int bit = 0; bit < 8; bit++)
        crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
      CRC_TABLE[i] = (char) crc;
    }
  }

  // Table-driven CRC update, one byte at a time
  public static int updateCrc(
      final ByteSource ba,
      int runningCrc) {
    // Shifts the low byte out of the state and xors in the table entry indexed by the input byte
    // xor the state; the 0xFF mask keeps the index in 0..255.
    while (ba.hasMore()) {
      final int val = ba.nextByte();
      runningCrc =
          (runningCrc >>> 8)
          ^ CRC_TABLE[
                  (val ^ runningCrc) & 0xFF];
    }

    return runningCrc;
  }

  public static AsnTypes.CodedEntryList decode(
      final AsnTypes.OctetString usedAttrs,
      final AsnTypes.IntOnly acm,
      final byte[] input) {
    final MderReader reader = new MderReader(input);

    final int computedCrc = computeCrc(usedAttrs,acm);

    // The lookahead stays two bytes ahead of its source, so the CRC loop stops before the last two
    // bytes, which peekWord returns high byte first as the stored CRC.
    LookaheadReader la =
        new LookaheadReader(reader.byteSource());
    int crcActual = updateCrc(la, computedCrc);

    if (crcActual != la.peekWord() && acm.value <= 16383) {
      // standard configuration: retry with an empty octet string
      final int secondCrc = computeCrc(new AsnTypes.OctetString(new byte[0]),acm);

      // A fresh lookahead is needed because the first one has consumed its source.
      la = new LookaheadReader(reader.byteSource());
      crcActual = updateCrc(la, secondCrc);
    }

    AsnTypes.CodedEntryList retVal = null;
    if (crcActual == la.peekWord()) {
      try {
        retVal = new AsnTypes.CodedEntryList(reader);
        // Skips the CRC word so that checkEnd can confirm no bytes follow.
        reader.readUnsignedShort();

        reader.checkEnd();
      } catch (DeviceException e) {
        // Bad data
        retVal = null;
      }
    }

    return retVal;
  }

  public static byte[] encode(
      final AsnTypes.OctetString usedAttrs,
      final AsnTypes.IntOnly acm,
      final AsnTypes.CodedEntryList sequence) {
    final int computedCrc = computeCrc(usedAttrs,acm);
    final MderWriter writer = new MderWriter();
    sequence.encode(writer);
    writer.writeUint16(updateCrc(writer.reader(), computedCrc));
    return writer.toByteArray();
  }

  private static class LookaheadReader implements ByteSource {
    final ByteSource source;

    int current;
    int next;

    LookaheadReader(ByteSource source) {
      this.source = source;
      current = source.nextByte();
      next = source.nextByte();
    }

    @Override
    public boolean hasMore() {
      return source.hasMore();
    }

    @Override
    public int nextByte() {
      final int theByte = current;
      current = next;
      next = source.nextByte();
      return theByte;
    }

    int peekWord() {
      return (current << 8) + next;
    }
  }
}
