package com.velraria.protocol.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** GATT characteristic values, as devices send them, decoded by the record classes. */
public class GattRecordsTest {
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void bloodPressureMeasurementWithTimeAndPulse() throws Exception {
        // flags: mmHg, time stamp, pulse rate; 120/80 mmHg, MAP 93, 2025-03-14 10:30:05, pulse 72
        SensorRecord bp = new SensorRecord(bytes(0x06, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00,
                0xE9, 0x07, 3, 14, 10, 30, 5, 0x48, 0x00));
        assertFalse(bp.isKpa);
        assertEquals(120, bp.systolic.significand());
        assertEquals(80, bp.diastolic.significand());
        assertEquals(93, bp.meanPressure.significand());
        assertEquals(2025, bp.dateTime.year);
        assertEquals(5, bp.dateTime.second);
        assertEquals(72, bp.pulseRate.significand());
        assertEquals("72", bp.pulseRate.toString());
    }

    @Test
    public void glucoseMeasurementInKgPerLitre() throws Exception {
        // flags: time offset and concentration present; sequence 7; offset -60 min;
        // 95 x 10^-5 kg/L; capillary whole blood (1) from a finger (1)
        StatusRecord g = new StatusRecord(bytes(0x03, 0x07, 0x00, 0xE9, 0x07, 3, 14, 10, 30, 0,
                0xC4, 0xFF, 0x5F, 0xB0, 0x11));
        assertEquals(7, g.sequenceNumber);
        assertEquals(-60, g.timeOffset);
        assertEquals(95, g.concentration.significand());
        assertEquals(-5, g.concentration.exponent());
        assertEquals("0.00095", g.concentration.toString());
        assertEquals(1, g.typeCode);
        assertEquals(1, g.unitCode);
        assertFalse(g.isMmolUnit);
    }

    @Test
    public void noninAndCgmValuesDecodeAsTheirSpecsSay() throws Exception {
        // Nonin oximetry: PAI 1.50, SpO2 97 %, pulse 140 bpm; every byte is unsigned
        FixedHeader nonin = new FixedHeader(bytes(10, 0x80, 0x32, 0x00, 150, 0x00, 0x01, 97, 0x00, 140));
        assertEquals(150, nonin.plethValue);
        assertEquals(97, nonin.spo2Value);
        assertEquals(140, nonin.pulseRateValue);
        // CGM: 110 mg/dL at 15 min with a warning octet (flag bit 5), then 112 mg/dL at 20 min
        // with a trend (flag bit 0)
        RecordList cgm = new RecordList(bytes(7, 0x20, 0x6E, 0x00, 0x0F, 0x00, 0x01,
                8, 0x01, 0x70, 0x00, 0x14, 0x00, 0x02, 0x00));
        assertEquals(2, cgm.count);
        assertEquals(Integer.valueOf(0x010000), cgm.offsets.get(0));
        assertTrue(cgm.flagsC.get(0));
        assertEquals(Integer.valueOf(20), cgm.sequence.get(1));
        assertEquals(2, cgm.groupB.get(1).significand());
    }

    @Test
    public void truncatedValueIsRefused() {
        try {
            new SensorRecord(bytes(0x00, 0x78, 0x00, 0x50));
            fail("a value shorter than its flags demand must be refused");
        } catch (ParseException2 expected) {
            assertTrue(true);
        }
    }

    @Test
    public void glucoseWithoutConcentrationHasNoValue() throws Exception {
        StatusRecord g = new StatusRecord(bytes(0x00, 0x01, 0x00, 0xE9, 0x07, 1, 2, 3, 4, 5));
        assertNull(g.concentration);
        assertEquals(0, g.typeCode);
    }
}
