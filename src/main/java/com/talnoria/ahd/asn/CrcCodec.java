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
      final Asn1Types.OctetString usedAttrs,
      final Asn1Types.ConfigId acm)
  {
    final MderWriter writer = new MderWriter();

    usedAttrs.encode(writer);
    acm.encode(writer);

    return updateCrc(writer.reader(), 0);
  }

  // Table-driven CRC update, one byte at a time
  public static int updateCrc(
      final ByteSource ba,
      int runningCrc) {
    while (ba.hasMore()) {
      final int val = ba.nextByte();
      runningCrc =
          (runningCrc >>> 8)
          ^ ("")
              .charAt(
                  (val ^ runningCrc) & 0xFF);
    }

    return runningCrc;
  }

  public static Asn1Types.ConfigObjectList decode(
      final Asn1Types.OctetString usedAttrs,
      final Asn1Types.ConfigId acm,
      final byte[] input) {
    final MderReader reader = new MderReader(input);

    final int computedCrc = computeCrc(usedAttrs,acm);

    LookaheadReader la =
        new LookaheadReader(reader.byteSource());
    int crcActual = updateCrc(la, computedCrc);

    if (crcActual != la.peekWord() && acm.value <= 16383) {
      // standard configuration: retry with an empty octet string
      final int secondCrc = computeCrc(new Asn1Types.OctetString(new byte[0]),acm);

      la = new LookaheadReader(reader.byteSource());
      crcActual = updateCrc(la, secondCrc);
    }

    Asn1Types.ConfigObjectList retVal = null;
    if (crcActual == la.peekWord()) {
      try {
        retVal = new Asn1Types.ConfigObjectList(reader);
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
      final Asn1Types.OctetString usedAttrs,
      final Asn1Types.ConfigId acm,
      final Asn1Types.ConfigObjectList sequence) {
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
