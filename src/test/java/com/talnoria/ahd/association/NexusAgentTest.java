/*
 * Runs a blood pressure agent against a real NexusAgent manager, with Apdus.Queue collecting what
 * the manager sends back. Each step transmits one agent APDU and then reads the manager's answer,
 * so the order of sends and receives must match the protocol exactly. App acts as the application
 * on all three callback interfaces: it records the item lists and state changes it is given and
 * keeps stored configurations in a map. Later association runs depend on the configuration saved
 * by earlier ones. The second test feeds out-of-order and unknown APDUs and checks the abort or
 * reject that comes back.
 */
package com.talnoria.ahd.association;

import static com.talnoria.ahd.Apdus.bytes;
import static com.talnoria.ahd.Apdus.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoria.ahd.Apdus;
import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.ByteTransformer;
import com.talnoria.ahd.asn.ElementSupplier;
import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.asn.NodeVisitor;
import com.talnoria.ahd.asn.Reading;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.SegmentList;
import com.talnoria.ahd.asn.ValueEncoder;
import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.transport.Connection;
import com.talnoria.ahd.transport.Grade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** A blood pressure agent associates with the manager, is configured and reports a measurement. */
public class NexusAgentTest {
    /** The application side: readings, MDS attributes, state changes and stored configurations. */
    static final class App implements NodeVisitor, ByteTransformer, ValueEncoder {
        /**
         * Item lists in arrival order; the tests only inspect the last one.
         */
        final List<ItemList> received = new ArrayList<>();
        /**
         * Only the target state of each change is kept, so the last entry is the current state.
         */
        final List<AssociationState> states = new ArrayList<>();
        /**
         * Keyed by the system id's hex followed by the config id in decimal. System id
         * 1122334455667788 with id 0x4000 would give "112233445566778816384".
         */
        final Map<String, byte[]> configs = new HashMap<>();

        /**
         * Records the items and returns 0 for every call.
         */
        @Override public int visitFlags(Connection c, ItemList items) { received.add(items); return 0; }
        @Override public int visitElement(Connection c, ElementSupplier e) { return 0; }
        @Override public void visitOrdering(Connection c, AssociationState from, AssociationState to) { states.add(to); }
        @Override public void transformInto(byte[] sysId, int configId, byte[] config) { configs.put(hex(sysId) + configId, config); }
        /**
         * Returns null when nothing was stored under that key, that is, when the configuration is
         * not known yet.
         */
        @Override public byte[] transform(byte[] sysId, int configId) { return configs.get(hex(sysId) + configId); }
        @Override public int encodeSequence(Connection c, SegmentList<? extends Record<?>> objects) { return 0; }
        @Override public int encodeSeeded(Connection c, int oui, long manufacturer) { return 0; }
    }

    /** An agent's side of one link. */
    interface Link {
        void send(String apdu) throws IOException;
        byte[] receive() throws Exception;
    }

    private static String received(Link link) throws Exception {
        return hex(link.receive());
    }

    /** Answers the manager's MDS GET with the agent's attributes under the GET's invoke id. */
    private static void answerMdsGet(Link link) throws Exception {
        // Reads the manager's next APDU and takes it as the MDS GET when bytes 8 and 9 (hex
        // characters 16 to 19) read 0103.
        byte[] get = link.receive();
        assertEquals("0103", hex(get).substring(16, 20));
        byte[] answer = bytes(Apdus.MDS_ATTRIBUTES);
        // Bytes 6 and 7 of the GET are copied into the canned answer so that it answers under the
        // manager's own invoke id.
        answer[6] = get[6];
        answer[7] = get[7];
        link.send(hex(answer));
    }

    private static void associateReportAndRelease(Link link, App app, boolean known) throws Exception {
        link.send(Apdus.AARQ);
        // Only the fifth hex digit changes: 0 when the configuration is already known, 3 when it
        // is not. In the second case the agent sends its configuration report next.
        assertTrue(received(link).startsWith("E300002C000" + (known ? "0" : "3") + "5079"));
        if (!known) {
            link.send(Apdus.CONFIG_REPORT);
            answerMdsGet(link);
            // The manager answers the configuration report only after the MDS GET has been
            // answered, so the reads must come in this order.
            assertEquals("E7000016001400010201000E0000FFFFFFFF0D1C000440000000", received(link));
        } else {
            answerMdsGet(link);
        }
        // After the MDS answer, the last item list must hold the agent's attributes, and its first
        // reading carries the system id.
        assertTrue(app.received.get(app.received.size() - 1).hasItems());
        Reading mds = app.received.get(app.received.size() - 1).iterator().next();
        assertEquals("1122334455667788", hex(mds.getValue().getBody(AttributeCodecs.attribute2436Codec).bytes));

        link.send(Apdus.SCAN_REPORT);
        assertEquals("E700001200100002020100" + "0A0000FFFFFFFF0D1D0000", received(link));
        // Gathers compound values and single pulse values from every reading of the scan report,
        // in reading order, and expects 120, 80, 93 and 72.
        List<Double> values = new ArrayList<>();
        for (Reading reading : app.received.get(app.received.size() - 1)) {
            AsnTypes.Real16List compound = reading.getValue().getBody(AttributeCodecs.attribute2677Codec);
            if (compound != null) for (AsnTypes.Real16Item v : compound) values.add(v.toDouble());
            AsnTypes.Real16Item pulse = reading.getValue().getBody(AttributeCodecs.basicNuObsValueCodec);
            if (pulse != null) values.add(pulse.toDouble());
        }
        assertEquals(List.of(120.0, 80.0, 93.0, 72.0), values);

        link.send(Apdus.RELEASE_REQUEST);
        assertEquals(Apdus.RELEASE_RESPONSE.replace(" ", ""), received(link));
    }

    @Test
    public void unknownConfigurationIsStoredAndKnownTheSecondTime() throws Exception {
        App app = new App();
        // 0xECDE3D and 0x4E58532D31 are the same 3 and 5 bytes that AsnTypesTest encodes as the
        // manager's system id ECDE3D4E58532D31. App serves all three callback roles.
        NexusAgent<Void> manager = new NexusAgent<>(0xECDE3D, 0x4E58532D31L, "test", app, app, app);
        Apdus.Queue transport = new Apdus.Queue();
        Connection connection = manager.newConnection(transport);
        // Agent-side view of the connection: send hands bytes to the manager, and receive takes
        // the next APDU the manager wrote to the queue.
        Link link = new Link() {
            @Override public void send(String apdu) { connection.transmit(bytes(apdu), Grade.mediumBest); }
            @Override public byte[] receive() throws InterruptedException { return transport.next(); }
        };

        associateReportAndRelease(link, app, false);
        // The first run stored exactly one configuration. The second run passes known = true and
        // must therefore skip the configuration report.
        assertEquals(1, app.configs.size());
        associateReportAndRelease(link, app, true);
        assertTrue(app.states.contains(AssociationState.OPERATING));
        // The last state reported after the release must be UNASSOCIATED.
        assertEquals(AssociationState.UNASSOCIATED, app.states.get(app.states.size() - 1));
    }


    @Test
    public void protocolViolationsGetTheAnswerTheManagerBuilds() throws Exception {
        App app = new App();
        NexusAgent<Void> manager = new NexusAgent<>(0xECDE3D, 0x4E58532D31L, "test", app, app, app);
        Apdus.Queue transport = new Apdus.Queue();
        Connection connection = manager.newConnection(transport);

        // a measurement before any association is aborted
        connection.transmit(bytes(Apdus.SCAN_REPORT), Grade.mediumBest);
        // Before any AARQ, a scan report gets the abort APDU back.
        assertEquals("E60000020000", hex(transport.next()));

        // while the configuration is awaited, a measurement is rejected (ROER) and the link stays
        connection.transmit(bytes(Apdus.AARQ), Grade.mediumBest);
        // Discards the association response. The manager is now waiting for the configuration
        // report.
        transport.next();
        connection.transmit(bytes(Apdus.SCAN_REPORT), Grade.mediumBest);
        String roer = hex(transport.next());
        assertEquals("E7", roer.substring(0, 2));
        // Checks bytes 6 to 9 of the reject. The next step then shows that the same connection
        // still answers the configuration report with its MDS GET.
        assertEquals("00020300", roer.substring(12, 20));
        connection.transmit(bytes(Apdus.CONFIG_REPORT), Grade.mediumBest);
        assertEquals("0103", hex(transport.next()).substring(16, 20));

        // an APDU of an unknown type is aborted
        connection.transmit(bytes("E8000002 0000"), Grade.mediumBest);
        // An APDU whose first byte is E8 also gets the abort APDU back.
        assertEquals("E60000020000", hex(transport.next()));
    }
}
