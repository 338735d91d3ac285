/*
 * Checks the 20601 type model against fixed APDUs in both directions. Agent APDUs are parsed from
 * hex through MderReader into nested TagChoice types and read field by field. Manager answers are
 * built by hand, written through MderWriter and compared with the exact hex. The last test stores
 * a configuration report with CrcCodec, reads it back and expects null once a byte or the system
 * id changes.
 */
package com.talnoria.ahd.asn;

import static com.talnoria.ahd.Apdus.bytes;
import static com.talnoria.ahd.Apdus.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talnoria.ahd.Apdus;
import com.talnoria.ahd.mder.MderReader;
import com.talnoria.ahd.mder.MderWriter;

import java.util.Iterator;

import org.junit.Test;

/** The 20601 type model: agent APDUs decode, the manager's answers encode to the standard bytes. */
public class AsnTypesTest {
    /**
     * Parses a whole APDU and returns its outer TagChoice, which the tests cast to the type they
     * expect. checkEnd is called only after the full parse, so it sees where the reader stopped.
     */
    private static AsnTypes.TagChoice decode(String apdu) {
        MderReader reader = new MderReader(bytes(apdu));
        AsnTypes.TagChoice choice = new AsnTypes.TagChoice(reader);
        reader.checkEnd();
        return choice;
    }

    /**
     * Builds the outer TagChoice around the given choice, writes it and returns the bytes as hex,
     * so they can be compared with the expected strings.
     */
    private static String encode(AsnTypes.TagChoice.Acceptor apdu) {
        MderWriter writer = new MderWriter();
        new AsnTypes.TagChoice(apdu).encode(writer);
        return hex(writer.toByteArray());
    }

    /**
     * Unwraps an OptionWrap, asserts that its tag is 0x0101, and hands back the body. The caller
     * then checks the body's own tag, such as 0x0D1C for the configuration report or 0x0D1D for
     * the scan report.
     */
    private static AsnTypes.StampedChoice eventReport(String apdu) {
        AsnTypes.Option option = ((AsnTypes.OptionWrap) decode(apdu).choice).option;
        assertEquals(0x0101, option.tag);
        return (AsnTypes.StampedChoice) option.body;
    }

    @Test
    public void associationRequestDecodes() {
        AsnTypes.IndexedPair aarq = (AsnTypes.IndexedPair) decode(Apdus.AARQ).choice;
        assertEquals(0x80000000, aarq.intField.value);
        AsnTypes.InfoRecord info = (AsnTypes.InfoRecord) aarq.choices.iterator().next().choice;
        assertEquals(0x00800000, info.code32.value);
        assertEquals("1122334455667788", hex(info.text.bytes));
        assertEquals(0x4000, info.intOnly.value);
        assertEquals(1, info.modeTriple.first.value);
    }

    @Test
    public void configurationAndScanReportsDecode() {
        AsnTypes.StampedChoice config = eventReport(Apdus.CONFIG_REPORT);
        assertEquals(0x0D1C, config.tag);
        AsnTypes.EntryGroup report = (AsnTypes.EntryGroup) config.body;
        assertEquals(0x4000, report.intOnly.value);
        Iterator<AsnTypes.CodedEntry> objects = report.entries.iterator();
        AsnTypes.CodedEntry pressure = objects.next();
        assertEquals(6, pressure.code.value);
        assertEquals(1, pressure.intBase.value);
        assertEquals(6, pressure.taggedList.size());
        assertEquals(2, objects.next().intBase.value);

        AsnTypes.StampedChoice scan = eventReport(Apdus.SCAN_REPORT);
        assertEquals(0x0D1D, scan.tag);
        AsnTypes.KeyedBytesGroup fixed = (AsnTypes.KeyedBytesGroup) scan.body;
        assertEquals(0xF000, fixed.groupValue.value);
        assertEquals(2, fixed.size());
        // The first element of the fixed group has two 9-byte halves, joined here only to keep
        // them readable.
        assertEquals("000300060078005000" + "5D2025031410300000", hex(fixed.iterator().next().bytes));
    }

    @Test
    public void managerAnswersEncodeToTheStandardBytes() {
        AsnTypes.InfoRecord manager = new AsnTypes.InfoRecord(new AsnTypes.Int32Bits(0x80000000),
                new AsnTypes.Uint16Flags(0x8000), new AsnTypes.Int32Mask(0x80000000), new AsnTypes.Int32Word(0),
                new AsnTypes.Int32Code(0x80000000), new AsnTypes.OctetString(bytes("ECDE3D4E58532D31")),
                new AsnTypes.IntOnly(0),
                new AsnTypes.ModeTriple(new AsnTypes.Uint16Mode(0), new AsnTypes.IntBase3(0), new AsnTypes.IntBase3(0)),
                new AsnTypes.SeqOfTagged());
        // Each length counts only the bytes after it. 0x26 = 4+2+4+4+4+10+2+2+2+4 = 38, and 0x2C =
        // 2+2+2+38 = 44. The octet string is written as a 2-byte length (0008) followed by its 8
        // bytes, and the empty SeqOfTagged as four zero bytes.
        assertEquals("E300002C" + "0003" + "5079" + "0026" + "80000000" + "8000" + "80000000" + "00000000"
                + "80000000" + "0008ECDE3D4E58532D31" + "0000" + "0000" + "0000" + "00000000",
                encode(new AsnTypes.PairSeq(new AsnTypes.IntAlias(3), new AsnTypes.TagIntChoice(manager))));

        AsnTypes.Option confirm = new AsnTypes.Option(new AsnTypes.IntBase2(2), 0x0201,
                new AsnTypes.StampedCodedBlob(new AsnTypes.IntBase(0), new AsnTypes.LongField(0xFFFFFFFFL),
                        new AsnTypes.Code(0x0D1D), new AsnTypes.EmptyValue()));
        // The lengths nest: 0x12 = 18 bytes after the header, 0x10 = 16 after 0010, and 0x0A = 10
        // for 0000, FFFFFFFF, 0D1D and the empty value's 0000.
        assertEquals("E7000012" + "0010" + "0002" + "0201" + "000A" + "0000" + "FFFFFFFF" + "0D1D" + "0000",
                encode(new AsnTypes.OptionWrap(confirm)));
        assertEquals(Apdus.RELEASE_RESPONSE.replace(" ", ""),
                encode(new AsnTypes.SecondCodeWrap(new AsnTypes.SecondCode(0))));
    }

    @Test
    public void storedConfigurationReadsBackAndRefusesAChangedByte() {
        AsnTypes.EntryGroup report = (AsnTypes.EntryGroup) eventReport(Apdus.CONFIG_REPORT).body;
        AsnTypes.OctetString systemId = new AsnTypes.OctetString(bytes("1122334455667788"));
        byte[] stored = CrcCodec.encode(systemId, report.intOnly, report.entries);

        AsnTypes.CodedEntryList back = CrcCodec.decode(systemId, report.intOnly, stored);
        // Decoding the stored bytes and encoding the result again must give the same bytes, so
        // nothing is lost in the round trip.
        assertArrayEquals(stored, CrcCodec.encode(systemId, report.intOnly, back));

        // XOR with 0x01 flips only the lowest bit of byte 10. The test requires that even this
        // one-bit change makes decode return null.
        stored[10] ^= 0x01;
        assertNull(CrcCodec.decode(systemId, report.intOnly, stored));
        // Bytes encoded under one system id must not decode under another id that differs only in
        // its last byte (88 against 89).
        assertNull(CrcCodec.decode(new AsnTypes.OctetString(bytes("1122334455667789")), report.intOnly,
                CrcCodec.encode(systemId, report.intOnly, report.entries)));
    }
}
