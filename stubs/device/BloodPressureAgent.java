/*
 * Stand-in for a device: an IEEE 11073-10407 blood pressure monitor that reaches the manager as a
 * 20601 agent over TCP (the hub listens on port 6024). It plays the agent's APDUs: association with
 * an extended configuration, the configuration report, the answer to the manager's MDS GET, one
 * measurement in a scan report, and release. Over USB it plays the same APDUs on the streams of a
 * PHDC link. System id 11 22 33 44 55 66 77 88, configuration
 * 0x4000: handle 1 systolic/diastolic/MAP in mmHg, handle 2 pulse rate.
 */
package device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class BloodPressureAgent {
    public static final String AARQ =
            "E2000032 80000000 0001002A 5079 0026 80000000 A000 80000000 00000000 00800000"
            + " 0008 1122334455667788 4000 0001 0100 00000000";

    public static final String CONFIG_REPORT =
            "E7000084 0082 0001 0101 007C 0000 FFFFFFFF 0D1C 0072 4000 0002 006C"
            + " 0006 0001 0006 0038"
            + "   092F 0004 0002 4A04  0A46 0002 F040  0A73 0002 0303"
            + "   0A76 000A 0003 0006 4A05 4A06 4A07  0996 0002 0F20"
            + "   0A55 000C 0002 0008 0A75 000A 0990 0008"
            + " 0006 0002 0004 0024"
            + "   092F 0004 0002 482A  0A46 0002 F040  0996 0002 0AA0"
            + "   0A55 000C 0002 0008 0A4C 0002 0990 0008";

    /** The agent's answer to the manager's MDS GET; bytes 6-7 take the manager's invoke id. */
    public static final String MDS_ATTRIBUTES =
            "E700003E 003C 0000 0203 0036 0000 0004 0030"
            + " 0984 000A 0008 1122334455667788"
            + " 0A5A 0008 0001 0004 1007 0001"
            + " 0928 000C 0004 41636D65 0004 42502D31"
            + " 0A44 0002 4000";

    /** 120/80 mmHg, MAP 93, pulse 72, at 2025-03-14 10:30:00. */
    public static final String SCAN_REPORT =
            "E700003E 003C 0002 0101 0036 0000 FFFFFFFF 0D1D 002C F000 0000 0002 0024"
            + " 0001 0012 0003 0006 0078 0050 005D 2025031410300000"
            + " 0002 000A 0048 2025031410300000";

    public static final String RELEASE_REQUEST = "E4000002 0000";

    private final DataInputStream in;
    private final OutputStream out;
    private final Socket socket;

    public BloodPressureAgent(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public BloodPressureAgent(InputStream fromManager, OutputStream toManager) {
        socket = null;
        in = new DataInputStream(fromManager);
        out = toManager;
    }

    /** Associates, is configured and sends one measurement. */
    public void measure() throws IOException {
        send(bytes(association()));
        expect(0xE300, -1);
        send(bytes(configuration()));
        boolean answered = false;
        boolean configured = false;
        while (!answered || !configured) {
            byte[] apdu = read();
            int choice = choice(apdu);
            if (choice == 0x0103) {
                byte[] answer = bytes(attributes());
                answer[6] = apdu[6];
                answer[7] = apdu[7];
                send(answer);
                answered = true;
            } else if (choice == 0x0201) {
                configured = true;
            }
        }
        send(bytes(measurement()));
        expect(0xE700, 0x0201);
    }

    protected String association() {
        return AARQ;
    }

    protected String configuration() {
        return CONFIG_REPORT;
    }

    protected String attributes() {
        return MDS_ATTRIBUTES;
    }

    protected String measurement() {
        return SCAN_REPORT;
    }

    /** Releases the association and closes a TCP link. */
    public void release() throws IOException {
        send(bytes(RELEASE_REQUEST));
        expect(0xE500, -1);
        if (socket != null) {
            socket.close();
        }
    }

    private void expect(int type, int choice) throws IOException {
        byte[] apdu;
        do {
            apdu = read();
        } while (((apdu[0] & 0xFF) << 8) != type || (choice >= 0 && choice(apdu) != choice));
    }

    private static int choice(byte[] apdu) {
        return apdu[0] == (byte) 0xE7 && apdu.length > 9 ? ((apdu[8] & 0xFF) << 8) | (apdu[9] & 0xFF) : -1;
    }

    private byte[] read() throws IOException {
        byte[] header = new byte[4];
        in.readFully(header);
        byte[] apdu = new byte[4 + (((header[2] & 0xFF) << 8) | (header[3] & 0xFF))];
        System.arraycopy(header, 0, apdu, 0, 4);
        in.readFully(apdu, 4, apdu.length - 4);
        return apdu;
    }

    private void send(byte[] apdu) throws IOException {
        out.write(apdu);
        out.flush();
    }

    public static byte[] bytes(String hex) {
        String h = hex.replace(" ", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
