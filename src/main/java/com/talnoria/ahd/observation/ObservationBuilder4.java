/*
 * Converts the first reading of a device item list into a DeviceInfoImpl and publishes it in the
 * shared person map. The constructor runs populate, which rejects null inputs, reads the system
 * Id, and then calls a chain of apply methods. Each apply method decodes one optional MDS
 * attribute through its codec and copies it into the record only when it is present. After all
 * attributes are applied, the time formatter is built and the record is put into the map under the
 * system Id, with the map locked during the change. getRecord and setName work on that same record
 * afterward.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.Reading;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.attribute.AttributeCodecs;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Builds a device record from the MDS attributes of the first reading in an item list
 * and registers it in the person map under the system Id found in those attributes.
 */
public class ObservationBuilder4 {

    private DeviceInfoImpl deviceInfo = null;
    private Long systemId = null;
    boolean evictPrevious = true;

    public ObservationBuilder4(ItemList pList, Calendar startTime) {
        evictPrevious = true;
        populate(pList, startTime);
    }

    /**
     * Load System Id routine. The first 8 bytes form the Id, most significant byte first.
     */
    private void loadSystemId(Record<?> mds) {

        // Requires at least eight bytes in the attribute; any extra bytes are ignored. Bytes 00 00
        // 00 00 00 00 01 02 give 258, and a first byte of 0x80 or more yields a negative Long.
        AsnTypes.OctetString systemIdBody = mds.getBody(AttributeCodecs.attribute2436Codec);
        if (systemIdBody != null) {
            systemId = 0L;
            for (int i = 0; i < 8; i++) {
                systemId = (systemId << 8) + (systemIdBody.bytes[i] & 0xFF);
            }
            deviceInfo.setSystemId(systemId);
        }
    }

    /**
     * Initialization method
     * @param pList - the items received from the device
     * @param startTime - the anchor time for the record
     */
    private void populate(ItemList pList, Calendar startTime) {

        if((pList == null) || (startTime == null)) {
            throw new NullPointerException("One of the input parameters is null");
        }

        // With an empty list deviceInfo stays null, so getRecord returns null and setName would
        // throw NullPointerException.
        if(pList.hasItems()) {

            deviceInfo = new DeviceInfoImpl(startTime);

            Iterator<Reading> iter = pList.iterator();
            if (iter.hasNext()) {
                Reading reading = iter.next();
                Record<?> mds = reading.getValue();

                // Runs first so that systemId is known for the map removal and the registration
                // below.
                loadSystemId(mds);

                //force cleanup of prior objects associated to the system Id of this record

                if (!evictPrevious) {
                    synchronized (PcdMessageGenerator.getPersonMap()) {
                        PcdMessageGenerator.getPersonMap().remove(systemId);
                    }
                }

                applyIdentifiers(mds);

                applyPatientName(mds);

                applyObservations(mds);

                applyUnitCode(mds);

                applyDuration(mds);

                applyHighResTime(mds);

                applyTimeFlags(mds);

                applyPayload(mds);

                applyFloatReading(mds);

                applyPercentage(mds);

                applyUnitReading(mds);

                applyStatus(mds);

                // Called after every apply step, so all time attributes read from the MDS are
                // already on deviceInfo when the formatter is built.
                deviceInfo.buildTimeFormatter(true);

            }

            // When the MDS lacks the system Id attribute, systemId stays null and the record is
            // built but not registered.
            if (systemId != null) {
                synchronized (PcdMessageGenerator.getPersonMap()) {
                    PcdMessageGenerator.getPersonMap().put(systemId, deviceInfo);
                }
            }
        }
    }

    private void applyIdentifiers(Record<?> mds) {

        // The list form takes precedence; the single pair is read only when the list is absent,
        // and then only its second code is used.
        AsnTypes.CodeIntList idListBody = mds.getBody(AttributeCodecs.attribute2650Codec);
        if (idListBody != null) {
            for (AsnTypes.CodeInt mdsIdPair : idListBody) {
                deviceInfo.addSpecProfile(mdsIdPair.code.value);
            }
        } else {
            AsnTypes.CodePair idPairBody =  mds.getBody(AttributeCodecs.attribute2438Codec);
            if (idPairBody != null){
                deviceInfo.addSpecProfile(idPairBody.second.value);
            }
        }
    }

    private void applyPatientName(Record<?> mds) {

        AsnTypes.TextPair modelBody = mds.getBody(AttributeCodecs.attribute2344Codec);
        if (modelBody != null) {
            // The pair's second text is passed as the first argument and its first text as the
            // second.
            deviceInfo.setModelInfo(MdcCodeUtils.cleanText(modelBody.second).toString(), MdcCodeUtils.cleanText(modelBody.first)
                .toString());
        }
    }

    private void applyObservations(Record<?> mds) {

        AsnTypes.LabelList specListBody = mds.getBody(AttributeCodecs.attribute2349Codec);
        if (specListBody != null) {
            for (AsnTypes.Label specEntry : specListBody) {
                // Each label supplies its integer, cleaned text and key as one product spec entry.
                deviceInfo.setProductSpec(specEntry.intBase2.value, MdcCodeUtils.cleanText(specEntry.text).toString(), specEntry.labelKey.value);
            }
        }
    }

    private void applyUnitCode(Record<?> mds) {

        // An absolute date-time wins; the base tick triple is read only when it is missing.
        AsnTypes.EightFields dateTimeBody = mds.getBody(AttributeCodecs.attribute2439Codec);
        if (dateTimeBody != null) {
            deviceInfo.setAbsoluteTime(AttributeCodecs.toCalendar(dateTimeBody));
        } else {
            AsnTypes.ValueTriple ticksBody = mds.getBody(AttributeCodecs.attribute2689Codec);
            if (ticksBody != null) {
                deviceInfo.setBaseTicks(ticksBody.longBase.value, ticksBody.intBase2.value, ticksBody.longBox.value);
            }
        }
    }

    private void applyDuration(Record<?> mds) {

        AsnTypes.LongField relativeTimeBody = mds.getBody(AttributeCodecs.attribute2447Codec);
        if (relativeTimeBody != null) {
            // The L suffix makes the multiply a long operation; a value of 8 becomes 1000.
            deviceInfo.setRelativeTime(relativeTimeBody.value * 125L);
        }
    }

    private void applyHighResTime(Record<?> mds) {

        AsnTypes.Bytes8 hiResBody = mds.getBody(AttributeCodecs.attribute2536Codec);
        if (hiResBody != null) {
            // The eight bytes are converted by MdcCodeUtils.toLong and logged at debug level
            // before being stored.
            long hiResTime = MdcCodeUtils.toLong(hiResBody.bytes);
            NexusAgent.logger.log(
                Logger.LogLevel.Debug,
                Logger.Component.mOxpInternal,
                "Hi Res time from MDS: " + hiResTime
            );
            deviceInfo.setRelativeHiResTime(hiResTime);
        }
    }

    private void applyTimeFlags(Record<?> mds) {

        AsnTypes.SixFields timeInfoBody = mds.getBody(AttributeCodecs.attribute2629Codec);
        if (timeInfoBody != null) {

            // Time capabilities
            if (timeInfoBody.kind.value != 0) {
                deviceInfo.setTimeCapabilities(timeInfoBody.kind.value);
            }

            // Negative values are skipped; others are scaled by 125 in the same way as the
            // relative time.
            if (timeInfoBody.longField.value >= 0) {
                deviceInfo.setSyncAccuracy(timeInfoBody.longField.value * 125L);
            }

            // TimeSync Protocol
            deviceInfo.setSyncProtocol(timeInfoBody.codeAlias.value);

            // Time Resolution (Absolute)
            if (timeInfoBody.first.value != 0) {
                long timeRes = timeInfoBody.first.value;
                long resUsec = 0;

                // The 0x8000 flag takes priority over 0x100. With 0x100 set, a raw value of 65536
                // gives 1000000 and a value of 1 gives 15, because the division truncates.
                if ((timeInfoBody.kind.value & 0x8000) != 0) {
                    resUsec = timeRes * 10000L;
                } else if ((timeInfoBody.kind.value & 0x100) != 0) {
                    // Divide by 2^16
                    resUsec = timeRes * 1000000L / 65536L;
                }

                // With neither flag set, resUsec stays 0 and no absolute resolution is stored.
                if (resUsec > 0) {
                    deviceInfo.setAbsoluteResolution(resUsec);
                }
            }

            // Relative time resolution
            if (timeInfoBody.second.value != 0) {
                deviceInfo.setRelativeResolution(timeInfoBody.second.value);
            }

            // High res relative time resolution
            if (timeInfoBody.longBase.value != 0) {
                deviceInfo.setRelativeHiResResolution(timeInfoBody.longBase.value);
            }
        }
    }

    private void applyPayload(Record<?> mds) {

        AsnTypes.BlobList certListBody = mds.getBody(AttributeCodecs.attribute2635Codec);
        if (certListBody != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] lengthBuffer = new byte[4];
            int entryCount = 0;
            try {
                // placeholder for entry count and payload length, filled in below
                bos.write(lengthBuffer);
                // Each entry is written as the low byte of each pair value, then a two-byte
                // big-endian length, then the raw bytes; only the low 16 bits of the length are
                // kept.
                for (AsnTypes.PairBlob entry : certListBody) {

                    bos.write((byte) entry.pair.first.value);
                    bos.write((byte) entry.pair.second.value);
                    int length = entry.bytes.length;
                    bos.write((byte) ((length & 0xFF00) >> 8));
                    bos.write((byte) (length & 0x00FF));
                    bos.write(entry.bytes);
                    entryCount++;
                }
                // The header is patched in place: entry count, then payload length, both as
                // big-endian 16-bit values, with the length excluding the four header bytes. One
                // entry of three bytes gives 7 payload bytes and the header 00 01 00 07.
                byte[] val = bos.toByteArray();
                val[0] = (byte) ((entryCount & 0xFF00) >> 8);
                val[1] = (byte) (entryCount & 0x00FF);
                val[2] = (byte) (((val.length - 4) & 0xFF00) >> 8);
                val[3] = (byte) ((val.length - 4) & 0x00FF);

                deviceInfo.setCertData(val);

            } catch (IOException e) {
                // On an IOException the stack trace is printed and no cert data is set.
                e.printStackTrace();
            }
        }
    }

    private void applyFloatReading(Record<?> mds) {

        AsnTypes.Real32 floatBody = mds.getBody(AttributeCodecs.attribute2693Codec);
        if (floatBody != null) {
            // Same-package access lets this use the protected IeeeFloat constructor; the value is
            // always tagged FLOAT.
            deviceInfo.setTickResolution(new IeeeFloat(floatBody.exponent(), floatBody.significand(), IeeeFloat.Format.FLOAT));
        }
    }

    private void applyPercentage(Record<?> mds) {

        AsnTypes.IntBase2 batteryBody = mds.getBody(AttributeCodecs.attribute2460Codec);
        // Values above 100 are ignored and leave the battery percent unset.
        if ((batteryBody != null) && (batteryBody.value <= 100)) {
            deviceInfo.setBatteryPercent(batteryBody.value);
        }
    }

    private void applyUnitReading(Record<?> mds) {

        AsnTypes.RealWithCode remainingBody = mds.getBody(AttributeCodecs.attribute2440Codec);
        if (remainingBody != null) {
            // The remaining value is wrapped as a FLOAT and stored together with its code.
            deviceInfo.setBatteryRemaining(
                new IeeeFloat(remainingBody.real.exponent(), remainingBody.real.significand(), IeeeFloat.Format.FLOAT),
                remainingBody.code.value
            );
        }
    }

    private void applyStatus(Record<?> mds) {

        AsnTypes.Uint16Level powerBody = mds.getBody(AttributeCodecs.attribute2389Codec);
        if (powerBody != null) {
            deviceInfo.setPowerStatus(powerBody.value);
        }
    }

    public DeviceInfo getRecord() {
        return deviceInfo;
    }

    /**
     * Returns this for chaining. It needs a record, so the item list must have been non-empty at
     * construction.
     */
    public ObservationBuilder4 setName(String deviceName) {
        deviceInfo.setDeviceId(deviceName);

        return this;
    }
}
