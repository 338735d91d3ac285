/*
 * Stand-in for a device: an IEEE 11073-10404 pulse oximeter that reaches the manager as a 20601
 * agent, played like BloodPressureAgent. System id B1 ... B8, configuration 0x4002: handle 1 is a
 * real-time sample array (class 9) of the plethysmogram, ten 8-bit samples every 10 ms scaled from
 * 0..255 to 0..100, and its scan report carries one such array.
 */
package device;

import java.io.IOException;

public class PulseOximeterAgent extends BloodPressureAgent {
    public static final String CONFIG_REPORT =
            "E7000060 005E 0001 0101 0058 0000 FFFFFFFF 0D1C 004E 4002 0001 0048"
            + " 0009 0001 0007 0040"
            + "   092F 0004 0002 4BB4  0A46 0002 F040  0996 0002 0200  098D 0004 00000050"
            + "   096D 0006 000A 0808 0000  0971 000A 00000000 00000064 00 FF"
            + "   0A55 0008 0001 0004 0A48 000C";

    /** Ten samples rising from 0 to 90. */
    public static final String SCAN_REPORT =
            "E700002A 0028 0002 0101 0022 0000 FFFFFFFF 0D1D 0018 F000 0000 0001 0010"
            + " 0001 000C 000A 00 1A 33 4D 66 80 99 B3 CC E6";

    public PulseOximeterAgent(String host, int port) throws IOException {
        super(host, port);
    }

    @Override
    protected String association() {
        return AARQ.replace("1122334455667788 4000", "B1B2B3B4B5B6B7B8 4002");
    }

    @Override
    protected String configuration() {
        return CONFIG_REPORT;
    }

    @Override
    protected String attributes() {
        return MDS_ATTRIBUTES.replace("1122334455667788", "B1B2B3B4B5B6B7B8").replace("1007", "1004")
                .replace("42502D31", "50582D31").replace("0A44 0002 4000", "0A44 0002 4002");
    }

    @Override
    protected String measurement() {
        return SCAN_REPORT;
    }
}
