package com.talnoria.ahd;

import com.talnoria.ahd.transport.Connection;
import device.BloodPressureAgent;
import com.talnoria.ahd.transport.Grade;
import com.talnoria.ahd.transport.Transport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * APDUs of an IEEE 11073-10407 blood pressure monitor (system id 11 22 33 44 55 66 77 88,
 * extended configuration 0x4000: handle 1 systolic/diastolic/MAP in mmHg, handle 2 pulse rate)
 * and of an IEEE 11073-10415 weighing scale (system id A1 ... A8, configuration 0x4001: handle 1
 * body mass in kg, its accuracy and its active period), laid out as IEEE 11073-20601 encodes
 * them.
 */
public final class Apdus {
    private Apdus() {}

    public static final String AARQ = BloodPressureAgent.AARQ;

    public static final String CONFIG_REPORT = BloodPressureAgent.CONFIG_REPORT;

    /** The agent's answer to the manager's MDS GET; bytes 6-7 take the manager's invoke id. */
    public static final String MDS_ATTRIBUTES = BloodPressureAgent.MDS_ATTRIBUTES;

    /** 120/80 mmHg, MAP 93, pulse 72, at 2025-03-14 10:30:00. */
    public static final String SCAN_REPORT = BloodPressureAgent.SCAN_REPORT;

    public static final String SCALE_AARQ = AARQ.replace("1122334455667788 4000", "A1A2A3A4A5A6A7A8 4001");

    public static final String SCALE_CONFIG_REPORT =
            "E7000054 0052 0001 0101 004C 0000 FFFFFFFF 0D1C 0042 4001 0001 003C"
            + " 0006 0001 0006 0034"
            + "   092F 0004 0002 E140  0A46 0002 F040  0996 0002 06C3"
            + "   0A55 000C 0002 0008 0A56 0004 0990 0008  0A59 0004 00000005  094A 0004 FF000005";

    public static final String SCALE_MDS_ATTRIBUTES = MDS_ATTRIBUTES.replace("1122334455667788", "A1A2A3A4A5A6A7A8")
            .replace("1007", "100F").replace("42502D31", "57532D31").replace("0A44 0002 4000", "0A44 0002 4001");

    /** 75.5 kg at 2025-03-14 10:30:00. */
    public static final String SCALE_SCAN_REPORT =
            "E700002A 0028 0003 0101 0022 0000 FFFFFFFF 0D1D 0018 F000 0000 0001 0010"
            + " 0001 000C FF0002F3 2025031410300000";

    public static final String RELEASE_REQUEST = BloodPressureAgent.RELEASE_REQUEST;
    public static final String RELEASE_RESPONSE = "E5000002 0000";

    /** The manager's side of a link: every APDU it sends, in order. */
    public static final class Queue implements Transport {
        public final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        @Override public void send(byte[] apdu, Grade g, long timeout) { sent.add(apdu); }
        @Override public void flush() { }
        @Override public String getDescription() { return "127.0.0.1"; }

        public byte[] next() throws InterruptedException {
            return sent.poll(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Plays an agent with an unknown configuration up to its first measurement: AARQ, the
     * configuration report, the answer to the manager's MDS GET (under the GET's invoke id), and
     * the scan report.
     */
    public static void associateAndReport(Connection link, Queue manager, String aarq, String config,
            String mds, String scan) throws InterruptedException {
        link.transmit(bytes(aarq), Grade.mediumBest);
        manager.next();
        link.transmit(bytes(config), Grade.mediumBest);
        byte[] get = manager.next();
        byte[] answer = bytes(mds);
        answer[6] = get[6];
        answer[7] = get[7];
        link.transmit(answer, Grade.mediumBest);
        manager.next();
        link.transmit(bytes(scan), Grade.mediumBest);
        manager.next();
    }

    public static byte[] bytes(String hex) {
        return BloodPressureAgent.bytes(hex);
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
