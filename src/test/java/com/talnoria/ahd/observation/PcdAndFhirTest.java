/*
 * Feeds recorded agent exchanges through a 20601 manager and checks the PCD-01 messages and FHIR
 * bundles generated from what the observation builders stored. Service stands in for the app's
 * callbacks. Each visitFlags call without items records the connection's session id and passes the
 * connection to ObservationBuilder; calls with items go to ObservationBuilder4 instead. The
 * collected session ids, in connection order, pick each agent's readings when messages and bundles
 * are generated. The hand-entry test builds and registers a measurement set directly, then
 * generates messages from session 0.
 */
package com.talnoria.ahd.observation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.dstu2.resource.Bundle;
import ca.uhn.fhir.model.dstu2.resource.Patient;

import com.talnoria.ahd.Apdus;
import com.talnoria.ahd.asn.ByteTransformer;
import com.talnoria.ahd.asn.ElementSupplier;
import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.asn.NodeVisitor;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.SegmentList;
import com.talnoria.ahd.asn.ValueEncoder;
import com.talnoria.ahd.association.AssociationState;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.transport.Connection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** Readings from the 20601 manager and from hand entry become PCD-01 messages and FHIR bundles. */
public class PcdAndFhirTest {
    /**
     * Ignores both arguments and returns one fixed person, so every generated message and bundle
     * names the same patient.
     */
    static final PersonResolver PATIENT = (pmId, handle) -> new PersonRecord(
            new CompositeIdentifier("PAT-0001", new String[] {"Android-Gateway", "HOSP", "MR"}),
            new DeviceIdentity("Doe", "Jane", "Q", "Dr", "Jr", null));

    /** Joins the manager to the observation builders the way the service's NodeVisitor does. */
    static final class Service implements NodeVisitor, ByteTransformer, ValueEncoder {
        /**
         * The service passes itself for all three callback roles the manager takes.
         */
        NexusAgent<Void> manager = new NexusAgent<>(0xECDE3D, 0x4E58532D31L, "hub", this, this, this);
        final List<Long> agents = new ArrayList<>();

        @Override public int visitFlags(Connection c, ItemList items) {
            if (items.hasItems()) {
                new ObservationBuilder4(items, Calendar.getInstance()).setName(c.getTransport().getDescription()).getRecord();
            } else {
                agents.add(manager.getSessionId(c));
                new ObservationBuilder(c, items, manager.getSessionId(c)).getObservations();
            }
            return 0;
        }
        @Override public int visitElement(Connection c, ElementSupplier e) { return 0; }
        @Override public void visitOrdering(Connection c, AssociationState from, AssociationState to) { }
        @Override public void transformInto(byte[] sysId, int configId, byte[] config) { }
        @Override public byte[] transform(byte[] sysId, int configId) { return null; }
        @Override public int encodeSequence(Connection c, SegmentList<? extends Record<?>> objects) { return 0; }
        @Override public int encodeSeeded(Connection c, int oui, long manufacturer) { return 0; }
    }

    private static void assertObx(String obx, String code, String value, String unit) {
        // (?s) lets the pattern span the joined segments. Each code, value and unit is quoted, so
        // ^ and . match literally. A match needs |code|one field|value|unit| in that order.
        assertTrue(obx, obx.matches("(?s).*\\|" + java.util.regex.Pattern.quote(code) + "\\|[^|]*\\|"
                + java.util.regex.Pattern.quote(value) + "\\|" + java.util.regex.Pattern.quote(unit) + "\\|.*"));
    }

    private static List<String> segments(String message, String type) {
        List<String> found = new ArrayList<>();
        // Segments are split on carriage returns, and only those whose first field equals type are
        // kept.
        for (String segment : message.split("\r")) if (segment.startsWith(type + "|")) found.add(segment);
        return found;
    }

    @Test
    public void measurementsFromAgentsBecomePcd01AndFhir() throws Exception {
        PcdMessageGenerator.configure("ECDE3D4E58532D31", true);
        Service service = new Service();
        Apdus.Queue bp = new Apdus.Queue();
        Apdus.associateAndReport(service.manager.newConnection(bp), bp,
                Apdus.AARQ, Apdus.CONFIG_REPORT, Apdus.MDS_ATTRIBUTES, Apdus.SCAN_REPORT);
        Apdus.Queue scale = new Apdus.Queue();
        Apdus.associateAndReport(service.manager.newConnection(scale), scale,
                Apdus.SCALE_AARQ, Apdus.SCALE_CONFIG_REPORT, Apdus.SCALE_MDS_ATTRIBUTES, Apdus.SCALE_SCAN_REPORT);
        // One session id per connection: the blood-pressure agent first and the scale second, in
        // the order associateAndReport ran them.
        assertEquals(List.of(0x1122334455667788L, 0xA1A2A3A4A5A6A7A8L), service.agents);

        List<String> bundles = new FhirBundleExporter().exportBundles(PATIENT, service.agents.get(0), "http://localhost/fhir/");
        assertEquals(1, bundles.size());
        Bundle bundle = FhirContext.forDstu2().newJsonParser().parseResource(Bundle.class, bundles.get(0));
        List<String> types = new ArrayList<>();
        for (Bundle.Entry entry : bundle.getEntry()) types.add(entry.getResource().getResourceName());
        // containsAll still passes if the bundle holds other resource types or repeats of these.
        assertTrue(types.containsAll(List.of("Patient", "Device", "DeviceComponent", "Observation")));
        // The resources that are PUT are addressed by their own id, so repeat exports update them.
        for (Bundle.Entry entry : bundle.getEntry()) {
            String name = entry.getResource().getResourceName();
            if (!name.equals("Observation")) {
                // Example: a Device entry whose id part is X must carry the request URL Device/X.
                assertEquals(name + "/" + entry.getResource().getId().getIdPart(), entry.getRequest().getUrl());
            }
        }
        Patient patient = (Patient) bundle.getEntry().get(types.indexOf("Patient")).getResource();
        assertEquals("Doe", patient.getNameFirstRep().getFamilyAsSingleString());
        // The given name and the middle initial come back joined by a space.
        assertEquals("Jane Q", patient.getNameFirstRep().getGivenAsSingleString());
        assertTrue(bundles.get(0).contains("MDC_PRESS_BLD_NONINV_SYS"));

        String bpMessage = new PcdMessageGenerator(1).generateMessages(PATIENT, service.agents.get(0), true).get(0);
        assertTrue(bpMessage.startsWith("MSH|^~\\&|"));
        assertTrue(segments(bpMessage, "MSH").get(0).contains("ORU^R01"));
        // The PID name runs family, given and middle, then places the fifth DeviceIdentity
        // argument before the fourth.
        assertTrue(segments(bpMessage, "PID").get(0).contains("Doe^Jane^Q^Jr^Dr"));
        String obx = String.join("\n", segments(bpMessage, "OBX"));
        assertObx(obx, "150021^MDC_PRESS_BLD_NONINV_SYS^MDC", "120", "266016^MDC_DIM_MMHG^MDC");
        assertObx(obx, "150022^MDC_PRESS_BLD_NONINV_DIA^MDC", "80", "266016^MDC_DIM_MMHG^MDC");
        assertObx(obx, "150023^MDC_PRESS_BLD_NONINV_MEAN^MDC", "93", "266016^MDC_DIM_MMHG^MDC");
        assertObx(obx, "149546^MDC_PULS_RATE_NON_INV^MDC", "72", "264864^MDC_DIM_BEAT_PER_MIN^MDC");

        // The scale's readings are generated from the second session id.
        String scaleObx = String.join("\n", segments(
                new PcdMessageGenerator(2).generateMessages(PATIENT, service.agents.get(1), true).get(0), "OBX"));
        assertObx(scaleObx, "188736^MDC_MASS_BODY_ACTUAL^MDC", "75.5", "263875^MDC_DIM_KILO_G^MDC");
        // The accuracy and the active period of a reading each keep their own segment
        assertTrue(scaleObx, scaleObx.contains("67914^MDC_ATTR_NU_ACCUR_MSMT^MDC") && scaleObx.contains("68185^MDC_ATTR_TIME_PD_MSMT_ACTIVE^MDC"));
    }

    @Test
    public void handEnteredReadingGivesItsOwnMessage() {
        SecureEnvelope envelope = new SecureEnvelope();
        envelope.setIds(List.of(4111));
        // Both this object and the RecordRegistrar below are built only for their constructors'
        // effects. Neither one is kept.
        new SystemIdRecordBuilder(envelope, Calendar.getInstance());
        MeasurementSet weight = new MeasurementSet();
        weight.setRange(2, 57664);
        // -1 and 812 in SFLOAT form give 812 × 10^-1 = 81.2, the value the OBX below must show.
        weight.addValue(-1, 812, IeeeFloat.Format.SFLOAT);
        weight.setSequenceNumber(1731);
        weight.setTimestamp(Calendar.getInstance());
        new RecordRegistrar(weight);

        // Session 0 yields exactly one message, built from the registered weight.
        List<String> messages = new PcdMessageGenerator(3).generateMessages(PATIENT, 0L, true);
        assertEquals(1, messages.size());
        assertObx(messages.get(0), "188736^MDC_MASS_BODY_ACTUAL^MDC", "81.2", "263875^MDC_DIM_KILO_G^MDC");
    }
}
