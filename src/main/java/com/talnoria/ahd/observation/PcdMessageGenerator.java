package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.observation.HL7DataTypes.ValueType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the current person table and provides interfaces to access
 * observations for a logged person.
 */
public class PcdMessageGenerator {

    /**
     * Shared by every generator instance; configure replaces it, and each new message's MSH and
     * OBR segments use the value current at build time.
     */
    private static String sender = "";

    /**
     * Rebuilt by configure and emitted first in every message, ahead of the generated and
     * per-person OBX segments. Its order is the order of the adds in configure.
     */
    private static ArrayList<ObxSegment> staticObservations =
            new ArrayList<ObxSegment>();

    /**
     * Keyed by device address. Callers synchronize on this map itself before reading or changing
     * it.
     */
    private static HashMap<Long, DeviceInfo> personsById =
            new HashMap<Long, DeviceInfo>();

    /**
     * Keyed by device address. Callers synchronize on this map itself; while an entry exists,
     * evictPerson keeps the person.
     */
    private static HashMap<Long, ArrayList<Observation2>> pendingByPerson =
            new HashMap<Long, ArrayList<Observation2>>();


    /**
     * Replaced by each generateMessages call and emitted after the static segments in every
     * message of that call.
     */
    protected List<ObxSegment> extraObservations;
    /**
     * Keyed by person id. populateObservations clears it first, so it only ever holds the last
     * device's observations.
     */
    protected HashMap<Integer, ArrayList<ObxSegment>> observationsByPerson =
            new HashMap<Integer, ArrayList<ObxSegment>>();

    /**
     * Substituted for person id 0xFF, so those observations share one container.
     */
    private int unknownPersonId = 65535;

    private String authHeader = "";

    public Object syncLock = new Object();
    /**
     * Used as the MSH control id, then incremented once per built message.
     */
    private int messageCounter;

    //join a list of integers into a tilde separated string.
    private static String joinIntegers(List<Integer> integers) {
        String retVal = "";
        if (!integers.isEmpty()) {
            String buffer = "";
            for (int i = 0; i < integers.size(); i++) {
            buffer += Integer.toString(integers.get(i));
            buffer += "~";
            }
            // Drops the trailing separator left by the loop.
            retVal = buffer.substring(0, buffer.length() - 1);
        }
        return retVal;
    }

    /**
     * Creates a new PCD-01 message
     * @param obxSegments the individual observation OBX segments
     * @param person information about the person being referenced
     */
    private String buildMessage(List<ObxSegment> obxSegments,
            PersonRecord person) {
        NexusAgent.logger.log(Logger.LogLevel.Info,
            Logger.Component.Pcd_01Conversion,
            "Creating a PCD-01 message for person " +
            person.getPersonName().toString() + " " +
            "PCD-01 messages.");

        Hl7MessageBuilder builder = new Hl7MessageBuilder(sender);
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(new Date());
        // The message time is stamped half a second after the current time.
        currentTime.setTimeInMillis(currentTime.getTimeInMillis() + 500);
        TimeConverter timeHelper = new TimeConverter(currentTime,
                currentTime);
        timeHelper.setIsoFormat(false);
        builder.setMessageTime(timeHelper.formatCorrected(currentTime, false,
                    0, true));
        // The first message uses the count passed to the constructor; later messages count up from
        // it.
        builder.setMessageControlId(Integer.toString(this.messageCounter));
        this.messageCounter++;
        String message = builder.build();

        // The auth header already ends in a carriage return, so it sits as its own segment between
        // the MSH and PID segments.
        if (this.authHeader != null && !this.authHeader.isEmpty()) {
            message += this.authHeader;
        }

        //construct a PID segment
        PidSegment pid = new PidSegment(person.getPersonName().toString(),
               person.getIdentifier().toString());
        pid.setPatientFlag(person.isFlagged());
        pid.setAlternateId(person.getExtraData());
        message += pid.toSegment();

        ObrSegment obr = new ObrSegment(new Eui64Identifier("ACME_AHD",
                    "ACME MOXP AHD", sender).encode());
        // The OBR time comes only from the first OBX's condition code, and only when that code is
        // non-empty. The extra time field is set only when more than one OBX follows.
        if (obxSegments.size() > 0) {
            if (!obxSegments.get(0).getConditionCode().isEmpty()) {
                obr.setObservationTime(obxSegments.get(0).getConditionCode());
            }
            if (obxSegments.size() > 1) {
                currentTime.setTime(new Date());
                obr.setExtraField(timeHelper.formatCorrected(currentTime,
                            false, 0, true));
            }
        }
        message += obr.buildObrSegment(1);

        TransferStats stats = new TransferStats();
        // Static segments are built with count -1, and generated and per-person segments with
        // count 1. Both loops share this one stats object.
        stats.count = -1;
        stats.retries = -1;
        // Set IDs run continuously across all three groups, starting at 1. For example, 6 static
        // and 3 generated segments make the first per-person OBX number 10.
        long observationIndex = 1;
        //construct observation segments for all static data
        for (ObxSegment obx : staticObservations) {
            message += obx.buildObxSegment(stats, observationIndex);
            observationIndex++;
        }
        stats.count = 1;
        stats.retries = -1;
        //construct observation segments for generated observations
        for (ObxSegment obx : extraObservations) {
            message += obx.buildObxSegment(stats, observationIndex);
            observationIndex++;
        }

        //pass through the Observation segments, resolving references to
        //earlier segments
        ArrayList<Integer> observeIndex = new ArrayList<Integer>();
        for (ObxSegment obx : obxSegments) {
            observeIndex.add(obx.getIndex());
            if (obx.getReportedIndex() != null) {
                // lastIndexOf picks the most recent segment with that index. Because the current
                // index is added first, a segment that reports its own index resolves to itself.
                int index = observeIndex.lastIndexOf(obx.getReportedIndex());
                if (index != -1) {
                    // This changes the segment in the caller's list, not a copy.
                    obx.setValue(obxSegments.get(index).getResultSubId());
                }
            }
            message += obx.buildObxSegment(stats, observationIndex);
            observationIndex++;
        }

        return message;
    }

    /**
     * Returns the OBX container for a person id, creating it when it
     * does not exist yet. The id 0xFF maps to the unknown person id.
     * @param i the MDC person table index
     * @return a container for obx segments to add to.
     */
    private ArrayList<ObxSegment> getObservationContainer(int i) {
        // 0xFF and unknownPersonId end up in the same container.
        if (i == 0xFF) {
            i = unknownPersonId;
        }
        if (!this.observationsByPerson.containsKey(i)) {
            NexusAgent.logger.log(Logger.LogLevel.Info,
                    Logger.Component.PcdGatt,
                    "Generating a new OBX container for new person id " + i);
            observationsByPerson.put(i, new ArrayList<ObxSegment>());
        }
        NexusAgent.logger.log(Logger.LogLevel.Debug,
                Logger.Component.PcdGatt,
                    "Returning the OBX container for person id " + i);
        return observationsByPerson.get(i);
    }


    /**
     * Gets the global collection of persons.
     * @return a hashmap linking device addresses to persons
     */
    protected static Map<Long,DeviceInfo> getPersonMap() {
        // This is the live map, not a copy; callers must synchronize on it.
        return personsById;
    }

    /**
     * Sorts the observations of a device into OBX containers by person id.
     * Missing observations or device information are taken from the
     * pending and person maps.
     */
    private void populateObservations(long deviceAddress, DeviceInfo person,
            List<Observation2> observations) {

        //Start clean
        this.observationsByPerson.clear();

        // A null argument means the pending list for the address is used. If there is none, no
        // segments are produced.
        if (observations == null) {
            synchronized(pendingByPerson) {
                if (getPendingMap().get(deviceAddress) != null) {
                    observations = new ArrayList<Observation2>(getPending(deviceAddress));
                }
            }
        }

        // Precondition: either a person is passed, or one is registered for the address.
        // getTimeFormatter is called without a null check.
        if (person == null) {
            synchronized(personsById) {
                if (getPersonMap().get(deviceAddress) != null) {
                    person = getPersonMap().get(deviceAddress);
                }
            }
        }

        TimeConverter formatter = person.getTimeFormatter();
        // With no observations or no formatter, the containers stay empty after the clear above.
        if (observations == null || formatter == null) {
            return;
        }

        for (Observation2 obs : observations) {
            List<ObxSegment> observationList =
                this.getObservationContainer(obs.getVersion());
            ObservationMessageBuilder messageBuilder =
                    new ObservationMessageBuilder(obs, formatter);
            observationList.addAll(messageBuilder.toSegments());
        }
        return;
    }

    /**
     * Removes the person for a particular peripheral, unless observations
     * are still pending for it.
     * @param deviceAddress The address of the device to clear the data for.
     */
    public static void evictPerson(Long deviceAddress) {
        if (deviceAddress == null) {
            return;
        }
        // The pending lock is held through the removal, so no observation can be added between
        // the check and the removal. No code takes the two locks in the other order.
        synchronized(pendingByPerson) {
            if (pendingByPerson.containsKey(deviceAddress)) {
                return;
            }
            synchronized(personsById) {
                personsById.remove(deviceAddress);
            }
        }
    }

    /**
     * Stores a parameter controlling the value used for the sending device.
     * The HL7 sender is persistently stored in the static sender field.
     * @param senderAddress the HL7 address of the sending device (e.g PCD)
     */
    public static void configure(String senderAddress, boolean skipCerts) {
        // With skipCerts true, only the sender segment is kept.
        sender = senderAddress;
        staticObservations.clear();

        ObxSegment secName = new ObxSegment(false, false, ValueType.None);
        secName.setIdentifier("531981^MDC_MOC_VMS_MDS_AHD^MDC");
        secName.setResultStatus("X");
        secName.setMethodCode(secName.encodeEui64(senderAddress));
        staticObservations.add(secName);

        if (!skipCerts) {
            // An auth body segment is added before the version, the reg status and the cert list
            // segments, so three copies appear in the static list.
            addAuthBodyObservation(true);
            ObxSegment version = new ObxSegment(false, true, ValueType.ST);
            version.setIdentifier("532352^MDC_REG_CERT_DATA_CONTINUA_VERSION^MDC");
            version.setValue(com.talnoria.ahd.observation.
                    ServiceConfig.version);
            staticObservations.add(version);

            ObxSegment devList = new ObxSegment(false, true, ValueType.NM);
            devList.setIdentifier("532353^MDC_REG_CERT_DATA_CONTINUA_CERT_DEV_LIST^MDC");
            devList.setValue(joinIntegers(ServiceConfig.getHandles()));
            staticObservations.add(devList);

            addAuthBodyObservation(true);
            ObxSegment regStatus = new ObxSegment(false, true, ValueType.CWE);
            regStatus.setIdentifier("532354^MDC_REG_CERT_DATA_CONTINUA_REG_STATUS^MDC");
            // The status value is "1" only when the maximum payload size is exactly 32768; any
            // other size gives "0".
            if (ServiceConfig.getMaxPayloadSize() == 32768) {
                regStatus.setValue("1^unregulated(0)");
            } else {
                regStatus.setValue("0^unregulated(0)");
            }
            staticObservations.add(regStatus);

            addAuthBodyObservation(true);
            ObxSegment certList = new ObxSegment(false, true, ValueType.CWE);
            certList.setIdentifier("532355^MDC_REG_CERT_DATA_CONTINUA_AHD_CERT_LIST^MDC");
            String certLine = buildCertList();
            certList.setValue(certLine);
            staticObservations.add(certList);

            ObxSegment syncProtocol = new ObxSegment(false, false, ValueType.CWE);
            syncProtocol.setIdentifier("68220^MDC_TIME_SYNC_PROTOCOL^MDC");
            com.talnoria.ahd.asn.MdcCodeFormatter.getCodeName(
                        com.talnoria.ahd.asn.DeviceUnits.kind8,
                        com.talnoria.ahd.observation.
                        ServiceConfig.getDevice());
            // The value is partition shifted left 16 bits plus the device code. For example, 8 and
            // 3 give 524291, followed by the code name and "^MDC".
            syncProtocol.setValue(Long.toString(
                        ((long) com.talnoria.ahd.asn.
                        DeviceUnits.kind8.value << 16) +
                        com.talnoria.ahd.observation.
                        ServiceConfig.getDevice().value) + "^" +
                        com.talnoria.ahd.asn.MdcCodeFormatter.getCodeName(
                        com.talnoria.ahd.asn.
                        DeviceUnits.kind8,
                        com.talnoria.ahd.observation.
                        ServiceConfig.getDevice()) + "^MDC");
            staticObservations.add(syncProtocol);

            // The accuracy segment is emitted only when the mode is non-zero and a sync device is
            // configured. The mode value is reported in microseconds.
            if (com.talnoria.ahd.observation.
                        ServiceConfig.getMode() != 0 &&
                    com.talnoria.ahd.observation.
                        ServiceConfig.getDevice() !=
                        com.talnoria.ahd.asn.
                        DeviceUnits.code7936) {
                ObxSegment syncAccuracy = new ObxSegment(false, false, ValueType.NM);
                syncAccuracy.setIdentifier("68221^MDC_TIME_SYNC_ACCURACY^MDC");
                syncAccuracy.setValue(Integer.toString(
                    com.talnoria.ahd.observation.ServiceConfig.getMode()));
                syncAccuracy.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
                staticObservations.add(syncAccuracy);
            }
        }
    }

    /**
     * Adds the Continua auth body observation to the static observations.
     * @param unregulated not used
     */
    private static void addAuthBodyObservation(boolean unregulated) {
        // Each call appends another segment; the parameter does not affect the result.
        ObxSegment authBody = new ObxSegment(false, false, ValueType.CWE);
        authBody.setIdentifier("68218^MDC_REG_CERT_DATA_AUTH_BODY^MDC");
        authBody.setValue("2^auth-body-continua");
        staticObservations.add(authBody);
    }

    /**
     * Gets the data for a person based on a device address.
     * @param deviceAddress the address of the device of interest.
     * @returns device information about the requested device
     */
    public static DeviceInfo getPerson(Long deviceAddress) {
        // Callers synchronize on the person map around this call.
        return deviceAddress == null ? null :
            personsById.get(deviceAddress);
    }

    /**
     * Gets the pending observation lists, keyed by device address.
     */
    protected static Map<Long, ArrayList<Observation2>> getPendingMap() {
        return pendingByPerson;
    }

    /**
     * Builds a tilde separated list of MOC codes 
     * @return the payload for the cert list segment
     */
    private static String buildCertList() {
        // For example, codes [1, 9, 3] give "1^<name 1>~3^<name 3>". Codes outside 0..6 are
        // skipped, so serviceNames needs at least 7 entries.
        String listLine = "";
        List<Integer> preferredCodes = ServiceConfig.getCodes();
        for (int i = 0; i < preferredCodes.size(); i++) {
            int code = preferredCodes.get(i);
            if (code <= 6 && code >= 0) {
                listLine += Integer.toString(preferredCodes.get(i));
                listLine += "^";
                listLine += ServiceConfig.serviceNames[code];
                listLine += "~";
            }
        }
        if (!listLine.isEmpty()) {
            // Drops the trailing separator; with no valid codes the result is "".
            listLine = listLine.substring(0, listLine.length() -1);
        }
        return listLine;
    }

    /**
     * Removes the pending observations for a person.
     * @param deviceAddress the address for the device to cleanup
     */
    public static void removePending(Long deviceAddress) {
        if (deviceAddress != null) {
            synchronized(pendingByPerson) {
                pendingByPerson.remove(deviceAddress);
            }
        }
    }

    /**
     * Appends observations to a person's pending list, creating the list on first use. The map's
     * lock is held for the check and the append.
     */
    protected static void addPending(Long deviceAddress, List<? extends Observation2> observations) {
        synchronized(pendingByPerson) {
            if (!pendingByPerson.containsKey(deviceAddress)) {
                pendingByPerson.put(deviceAddress, new ArrayList<Observation2>());
            }
            pendingByPerson.get(deviceAddress).addAll(observations);
        }
    }

    /**
     * Gets the pending measurement list for a person.
     * @param deviceAddress the address of the device to look up pending data for.
     */
    public static List<Observation2> getPending(Long deviceAddress) {
        if (deviceAddress == null) {
            return null;
        }
        synchronized(pendingByPerson) {
            // Returns the stored list itself; an address with nothing pending gives null.
            return pendingByPerson.get(deviceAddress);
        }
    }

    /**
     * generates a set of person records, then returns the messages generated
     * for all of those persons.
     * @param personResolver object which resolves the records
     * @param deviceAddress the address of the device to generate messages for
     * @param clearData if the data should be erased after building
     */
    public List <String> generateMessages(PersonResolver personResolver,
            long deviceAddress, boolean clearData) {
        return generateMessages(personResolver,
                deviceAddress, clearData, false);
    }

    /**
     * generates a set of person records, then returns the messages generated
     * for all of those persons.
     * @param personResolver object which resolves the records
     * @param deviceAddress the address of the device to generate messages for
     * @param clearData if the data should be erased after building
     * @param excludeUnits if the basic observations should be used instead
     *        of the full ones
     */
    public List <String> generateMessages(PersonResolver personResolver,
            long deviceAddress, boolean clearData, boolean excludeUnits) {
        ArrayList<String> returnList = new ArrayList<String>();

        ObservationBuilder3 builder;
        boolean personKnown = false;
        DeviceInfo device;
        // The person found here is used for the rest of the call, even if it is evicted meanwhile.
        synchronized(personsById) {
            device = getPerson(deviceAddress);
            personKnown = device != null;
        }
    
        if (personKnown) {
            synchronized(personsById) {
                builder = new ObservationBuilder3(device);
            }

            if (builder != null) {
                if (!excludeUnits) {
                    // Replaces any generated segments left from the previous call.
                    extraObservations = builder.buildFullObservations();
                }
                else {
                    extraObservations = builder.buildBasicObservations();
                }
            }
            if (extraObservations != null) {
                // The observations are a copy of the pending list taken now; only these are
                // removed from it below.
                List<Observation2> pending;
                List<Observation2> taken = new ArrayList<Observation2>();
                synchronized(pendingByPerson) {
                    pending = getPending(deviceAddress);
                    if (pending != null) {
                        taken.addAll(pending);
                    }
                }
                populateObservations(deviceAddress, device, taken);

                Set<Integer> keys = observationsByPerson.keySet();
                NexusAgent.logger.log(Logger.LogLevel.Info,
                        Logger.Component.PcdGatt,
                        "There are " + keys.size() + " PCD-01 messages.");
                Iterator<Integer> pcdAddresses = keys.iterator();
                AsnTypes.ItemKey data;
                PersonRecord person;
                while(pcdAddresses.hasNext()) {
                    Integer i = pcdAddresses.next();
                    data = new com.talnoria.ahd.asn.AsnTypes.ItemKey(i);
                    // Persons the resolver cannot resolve get no message. Their observations are
                    // still dropped with the pending list below.
                    person = personResolver.lookupPerson(deviceAddress, data);
                    if (person == null) {
                        continue;
                    }
                    returnList.add(
                       buildMessage(observationsByPerson.get(i), person));
                }
                // The pending data used here is removed once messages have been built, whether or
                // not every person was resolved.
                synchronized(pendingByPerson) {
                    if (pending != null && getPending(deviceAddress) == pending) {
                        pending.subList(0, taken.size()).clear();
                        if (pending.isEmpty()) {
                            removePending(deviceAddress);
                        }
                    }
                }
            }
            // Eviction must come after removePending, because evictPerson leaves the person in
            // place while anything is pending.
            if (clearData) {
                evictPerson(deviceAddress);
            }
        }

        return returnList;
    }

    public void setAuthHeader(BiometricEnvelope.MediaType authHeaderFormat,
                BiometricEnvelope.BiometricKind biometric,
                BiometricEnvelope.Encoding modality,
                boolean verified, int confidence) {
        BiometricEnvelope envelope = new BiometricEnvelope(authHeaderFormat,
                    biometric, modality, verified, confidence);
        String headerText = envelope.encode();
        // Produces "UAC|ACME_AUTH|<encoded envelope>\r", which buildMessage inserts after the MSH
        // segment.
        this.authHeader = new StringBuilder().append("UAC|")
                .append("ACME_AUTH").append("|").append(headerText)
                .append("\r").toString();
    }

    /**
     * Creates a new PcdMessageGenerator
     */
    public PcdMessageGenerator(int messageCount) {
        // This count becomes the control id of the first message.
        this.messageCounter = messageCount;
    }
}
