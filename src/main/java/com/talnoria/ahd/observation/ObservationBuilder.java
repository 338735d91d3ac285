/*
 * Turns each decoded reading of an ItemList into an ObservationRecord, all inside the constructor,
 * and queues every finished record in the generator's pending map under the system id. For each
 * reading that carries a type code, buildObservations creates the record and then runs a fixed
 * sequence of apply and try methods. They all write to the shared observation field and coordinate
 * through the valueFound and timeStampSet flags, so their order decides which value and which time
 * stamp win. Numeric attributes are searched first, then enumerations, then a sample array. Time
 * stamps follow a first-one-wins rule, with system time as the fallback.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.AsnTypes.CodePair;
import com.talnoria.ahd.asn.AsnTypes.CodePairList;
import com.talnoria.ahd.asn.AsnTypes.EightFields;
import com.talnoria.ahd.asn.AsnTypes.IntBase;
import com.talnoria.ahd.asn.AsnTypes.IntBase2;
import com.talnoria.ahd.asn.AsnTypes.IntOnly;
import com.talnoria.ahd.asn.AsnTypes.IntTagged;
import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.Reading;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.association.SampleRangeSpecs.RtsaSampleArray;
import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.attribute.CoreAttributeFactories;
import com.talnoria.ahd.attribute.RtsaAttributeFactories;
import com.talnoria.ahd.transport.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ObservationBuilder
{
    /**
     * Record for the reading being processed; every apply and try method writes to it, so they may
     * only run after buildObservations has created it.
     */
    ObservationRecord observation = null;
    boolean timeStampSet = false;
    /**
     * Reset for each reading and set by whichever try method first finds its attribute; the
     * enumeration and sample-array searches run only while it is still false.
     */
    boolean valueFound = false;
    Long systemId = null;
    /**
     * Starts at 1 for each reading and grows with each accepted stamp. For example, a base stamp
     * followed by an absolute stamp makes the warning read "Agent has 2 time stamps".
     */
    int timeStampCount = 0;
    private TimeConverter mdsContext = null;
    /**
     * Holds only the records that were also handed to the pending map; getObservations returns it.
     */
    private ArrayList<Observation2> observations = new ArrayList<>();

    public ObservationBuilder(Connection sink, ItemList items, Long systemId)
    {
        // Both objects are required, so a null sink or item list fails before any record is built.
        if ((sink == null) || (items == null))
        {
            throw new NullPointerException("One of ApduSink or MetricData objects is null");
        }

        this.systemId = systemId;
        // The device entry supplies the time formatter that every record receives. With no entry
        // for this system id the constructor throws instead of building.
        DeviceInfo deviceInfo = (DeviceInfo) PcdMessageGenerator.getPersonMap().get(systemId);
        if (deviceInfo == null)
        {
            throw new NullPointerException("There is no MDSIntermediary for the provided systemId");
        }
        mdsContext = deviceInfo.getTimeFormatter();
        // All records are built here, so getObservations has its full result as soon as
        // construction returns. mdsContext must already be set because each new record is given
        // it.
        buildObservations(sink, items);
    }

    private void applyReservedA(Record<?> rec)
    {
    }

    private void applyReservedB(Record<?> rec)
    {
    }

    private void applyReservedC(Record<?> rec)
    {
    }

    private void applySystemIdentifier(Record<?> rec)
    {
        AsnTypes.OctetString result = rec.getBody(AttributeCodecs.attribute2436Codec);
        if (result != null)
        {
            // first 8 bytes, big-endian
            long value = 0;
            // Folds the first 8 bytes into a long, most significant byte first; the 0x00FF mask
            // stops negative bytes from sign-extending. Bytes 00 00 00 00 00 00 01 02 give 258.
            // The octet string needs at least 8 bytes.
            for (int ii = 0; ii < 8; ii++)
            {
                value = value << 8;
                value += (0x00FF & (int) result.bytes[ii]);
            }
            observation.setContextKey(value);
        }
    }

    private void buildObservations(Connection sink, ItemList items)
    {
        // A reading whose record has no type code is skipped entirely, so it yields no record.
        for (Reading reading : items)
        {
            // start a record
            valueFound = false;
            // Per-reading state must be reset here because the flags are fields shared across
            // readings.
            timeStampSet = false;
            timeStampCount = 1;

            Record<?> rec = reading.getValue();
            CodePair refCode = rec.getBody(AttributeCodecs.typeCodec);
            if (refCode != null)
            {
                observation = new ObservationRecord(refCode.first.value, refCode.second.value, mdsContext);
                observation.setFlags(reading.getFlags().value);
                // Marks the record according to whether the connection is still open at the moment
                // it is built.
                observation.setFlagged(!sink.isClosed());
                observation.setCount(reading.getValue().getHeader().value);

                // Followed by optional things
                applyTextAttribute(rec);
                applyInstanceNumber(rec);
                applyAttributeIds(rec);
                applyUnitCode(rec);
                applyCodeString(rec);
                applyStatus(rec);
                applyTimeStamps(rec);

                NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Checking for Numeric observational attributes");
                // Each try method returns the shared valueFound flag, not just its own result. So
                // the chain stops at the first attribute kind present. Its order sets precedence:
                // basic, simple, compound basic, compound simple, AsnTypes.QuadEntry, compound AsnTypes.QuadEntry.
                if (!tryBasicNumeric(rec))
                    if (!trySimpleNumeric(rec))
                        if (!tryCompoundBasicNumeric(rec))
                            if (!tryCompoundSimpleNumeric(rec))
                                if (!tryNuObsValNumeric(rec))
                                    if (!tryCompoundNuObsNumeric(rec))
                                    {
                                    }

                // Enumeration attributes are consulted only when none of the numeric attributes
                // matched.
                if (!valueFound)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Checking for Enumeration observational attributes");
                    applyEnumTypeId(rec);
                    //noinspection StatementWithEmptyBody
                    if (!tryBits16Enum(rec))
                        if (!tryBits32Enum(rec))
                            if (!tryOidEnum(rec))
                                if (!tryStringEnum(rec))
                                    if (!tryEnumObsVal(rec))
                                    {
                                    }
                }
                // RTSA only when no other value was found
                if (!valueFound)
                {
                    tryRtsa(rec);
                }

                // Limits, relationships, relative and hi-res time and the source id are applied
                // whatever kind of value was found, or even if none was.
                applyLowLimit(rec);
                applyHighLimit(rec);
                applyRelationships(rec);
                applyRelativeTime(rec);
                applyHiResTime(rec);
                applyUnitText(rec);

                // Finally, reserved attributes
                applyReservedB(rec);
                applyReservedA(rec);
                applyReservedC(rec);
                applySystemIdentifier(rec);

                // default to system time for start
                if (!timeStampSet)
                {
                    // Fallback when the record had no usable stamp. It passes true, where
                    // applyTimeStamps passes false for an absolute stamp supplied by the agent.
                    Calendar ref = Calendar.getInstance();
                    ref.setTimeInMillis(System.currentTimeMillis());
                    observation.setStartTime(ref, true);
                }

                // and then add the completed record to the set
                if (systemId != null && systemId != 0)
                {
                    // addPending locks the pending map for this append-or-create.
                    PcdMessageGenerator.addPending(systemId, Collections.singletonList(observation));
                    observations.add(observation);
                }
            }
        }

    }

    private void applyTextAttribute(Record<?> record)
    {
        // Attr: text
        AsnTypes.OctetString result = record.getBody(AttributeCodecs.attribute2343Codec);
        if (result != null)
        {
            // The text is passed through cleanText before it becomes the record's label.
            observation.setLabel(MdcCodeUtils.cleanText(result).toString());
        }
    }

    private void applyInstanceNumber(Record<?> record)
    {
        // Attr - Instance Number
        IntBase2 result = record.getBody(CoreAttributeFactories.propertyValueFactory);
        if (result != null)
        {
            // Sets the sub id; applyEnumTypeId calls the same setter later for readings with no
            // numeric value.
            observation.setSubId(result.value);
        }
    }

    private void applyAttributeIds(Record<?> record)
    {
        SeqOrSingle:
        {
            // A list of ids takes precedence, and the single id is read only when the list is
            // absent. An empty list adds nothing and still blocks the single id.
            AsnTypes.CodeValueArray valueList = record.getBody(AttributeCodecs.attribute2678Codec);
            if (valueList != null)
            {
                for (final AsnTypes.Code value : valueList)
                {
                    observation.addValue(value.value);
                }
            }
            // otherwise a single identifier
            else
            {
                AsnTypes.Code referenceId = record.getBody(AttributeCodecs.attribute2347Codec);
                if (referenceId != null)
                {
                    observation.addValue(referenceId.value);
                }
            }
        }
    }

    private void applyUnitCode(Record<?> record)
    {
        // Attr: Unit Code
        AsnTypes.Code unitsCode = record.getBody(AttributeCodecs.attribute2454Codec);
        if (unitsCode != null)
        {
            observation.addSubId(unitsCode.value);
        }
    }

    private void applyCodeString(Record<?> record)
    {
        // Attr: Code String
        AsnTypes.OctetString result = record.getBody(AttributeCodecs.attribute2457Codec);
        if (result != null)
        {
            observation.setStatus(MdcCodeUtils.cleanText(result).toString());
        }
    }

    private void applyStatus(Record<?> record)
    {
        // Attr; Status
        AsnTypes.Uint16Type status = record.getBody(AttributeCodecs.attribute2375Codec);
        if (status != null)
        {
            observation.addRelated(status.value);
        }
    }

    private void applyTimeStamps(Record<?> record)
    {
        // Attr; Base time stamp -> Primary time stamp
        AsnTypes.ValueTriple valOff = record.getBody(AttributeCodecs.attribute2690Codec);
        // The base stamp is checked first and sets timeStampSet unconditionally. Any absolute,
        // relative or hi-res stamp in the same record is therefore rejected.
        if (valOff != null)
        {
            timeStampSet = true;
            observation.setTimeOffset(valOff.longBase.value, valOff.intBase2.value, valOff.longBox.value);
            timeStampCount++;
        }

        // Attr; Absolute Time Stamp
        EightFields timeStamp = record.getBody(AttributeCodecs.attribute2448Codec);
        if (timeStamp != null)
        {
            // Only the first stamp found is applied; a later one is logged as an error and the
            // warning goes into the label through setLabel, after applyTextAttribute has already
            // set it.
            if (!timeStampSet)
            {
                timeStampSet = true;
                // The eight-field absolute stamp is converted to a Calendar and used as the start
                // time.
                Calendar ref = AttributeCodecs.toCalendar(timeStamp);
                observation.setStartTime(ref, false);
                timeStampCount++;

            } else
            {
                observation.setLabel("Agent has " + timeStampCount + " time stamps! Skipping Absolute time stamp.");
                NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.mOxpInternal, "Agent has " + timeStampCount + " time stamps! Skipping Absolute time stamp.");
            }
        }
    }

    private boolean tryBasicNumeric(Record<?> record)
    {
        // Attr: Basic Numeric -> Observed value Sfloat
        AsnTypes.Real16 result = record.getBody(AttributeCodecs.basicNuObsValueCodec);
        if (result != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found Basic Numerical observational attribute");
            valueFound = true;
            observation.addItemOnly(new IeeeFloat(result.exponent(), result.significand(), IeeeFloat.Format.SFLOAT));
        }
        return valueFound;
    }

    private boolean trySimpleNumeric(Record<?> record)
    {
        // Attr: Simple Numeric -> Observed value float
        AsnTypes.Real32 result = record.getBody(AttributeCodecs.simpleNuObsValueCodec);
        if (result != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found Simple Numerical observational attribute");
            valueFound = true;
            observation.addItemOnly(new IeeeFloat(result.exponent(), result.significand(), IeeeFloat.Format.FLOAT));
        }
        return valueFound;
    }

    private boolean tryCompoundBasicNumeric(Record<?> record)
    {
        // Attr: Compound Basic Numeric -> Observed values Sfloat
        AsnTypes.Real16List resultV = record.getBody(AttributeCodecs.attribute2677Codec);
        if (resultV != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found Compound Basic Numerical observational attribute");
            valueFound = true;
            // Marks the record as repeating and adds each element in list order. An empty list
            // still counts as found.
            observation.setRepeating(true);
            for (AsnTypes.Real16 result : resultV)
            {
                observation.addItemOnly(new IeeeFloat(result.exponent(), result.significand(), IeeeFloat.Format.SFLOAT));
            }
        }
        return valueFound;
    }

    private boolean tryCompoundSimpleNumeric(Record<?> record)
    {
        // Attr: Compound Simple Numeric -> Observed values float
        AsnTypes.Real32List resultMV = record.getBody(AttributeCodecs.attribute2676Codec);
        if (resultMV != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found Compound Simple Numerical observational attribute");
            valueFound = true;
            observation.setRepeating(true);
            for (AsnTypes.Real32 result : resultMV)
            {
                observation.addItemOnly(new IeeeFloat(result.exponent(), result.significand(), IeeeFloat.Format.FLOAT));
            }
        }
        return valueFound;
    }

    private boolean tryNuObsValNumeric(Record<?> record)
    {
        // Attr: Basic Numeric AsnTypes.QuadEntry Attribute List
        AsnTypes.QuadEntry result1 = record.getBody(AttributeCodecs.attribute2384Codec);
        if (result1 != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found NuObsVal Numerical observational attribute");
            // This must run after applyAttributeIds, applyUnitCode and applyStatus. It clears the
            // ids, unit codes and status those steps added, then replaces them with the ones
            // carried inside the AsnTypes.QuadEntry.
            observation.clearRelated();
            observation.clearValues();
            observation.clearSubIds();
            // Unlike the two basic numeric paths, the QuadEntry paths take their unit, id and
            // status from the entry and flag the record as multi-valued.
            observation.setMultiValueX(true);
            valueFound = true;
            observation.addItemOnly(new IeeeFloat(result1.real.exponent(), result1.real.significand(), IeeeFloat.Format.FLOAT));
            observation.addSubId(result1.secondCode.value);
            observation.addValue(result1.code.value);
            observation.addRelated(result1.type.value);
        }
        return valueFound;
    }

    private boolean tryCompoundNuObsNumeric(Record<?> record)
    {
        // Attr: Compound Numeric -> AsnTypes.QuadEntry Attribute List
        AsnTypes.QuadList result2 = record.getBody(AttributeCodecs.attribute2379Codec);
        // With an empty list the ids, units and status are still cleared and the record is marked
        // repeating, but valueFound is only set inside the loop. It therefore stays false, and the
        // enumeration search runs next.
        if (result2 != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found Compound NuObsVal Numerical observational attribute");
            observation.setRepeating(true);
            observation.clearRelated();
            observation.clearValues();
            observation.clearSubIds();
            observation.setMultiValueX(true);
            // Each entry adds one value together with its own unit code, id and type, in list
            // order.
            for (AsnTypes.QuadEntry result1 : result2)
            {
                valueFound = true;
                observation.addItemOnly(new IeeeFloat(result1.real.exponent(), result1.real.significand(), IeeeFloat.Format.FLOAT));
                observation.addSubId(result1.secondCode.value);
                observation.addValue(result1.code.value);
                observation.addRelated(result1.type.value);
            }
        }
        return valueFound;
    }

    private void applyEnumTypeId(Record<?> record)
    {
        // Attr: Type Id
        AsnTypes.Code result3 = record.getBody(AttributeCodecs.attribute2656Codec);
        if (result3 != null)
        {
            // Runs only when no numeric value was found and uses the same setter as
            // applyInstanceNumber. When this attribute is present, this call comes later.
            observation.setSubId(result3.value);
        }
    }

    private boolean tryBits16Enum(Record<?> record)
    {
        // Attr: BITS-16 enumeration
        IntTagged result = record.getBody(AttributeCodecs.attribute2662Codec);
        if (result != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found BITS16 Enumeration observational attribute");
            valueFound = true;
            // The second argument separates the 16-bit form (false) from the 32-bit form (true) in
            // tryBits32Enum.
            observation.setAbsoluteTime(result.value, false);
        }

        return valueFound;
    }

    private boolean tryBits32Enum(Record<?> record)
    {
        // Attr: BITS-32 enumeration
        AsnTypes.Int32Field result = record.getBody(AttributeCodecs.attribute2661Codec);
        if (result != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found BITS32 Enumeration observational attribute");
            valueFound = true;
            observation.setAbsoluteTime(result.value, true);
        }
        return valueFound;
    }

    private boolean tryOidEnum(Record<?> record)
    {
        // Attr: OID_Type Enum
        AsnTypes.Code resultB = record.getBody(AttributeCodecs.attribute2633Codec);
        if (resultB != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found OID Enumeration observational attribute");
            valueFound = true;
            // The code is stored as the physiological id rather than as a numeric item.
            observation.setPhysioId(resultB.value);
        }
        return valueFound;
    }


    private boolean tryStringEnum(Record<?> record)
    {
        // Attr: Text String Enum
        AsnTypes.OctetString resultB = record.getBody(AttributeCodecs.attribute2634Codec);
        if (resultB != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found String Enumeration observational attribute");
            valueFound = true;
            observation.setTextValue(MdcCodeUtils.cleanText(resultB).toString());
        }
        return valueFound;
    }

    private boolean tryEnumObsVal(Record<?> record)
    {
        // Attr :enumeration - value list of EnumObsValues
        AsnTypes.CodedChoiceEntry resultC = record.getBody(AttributeCodecs.attribute2462Codec);
        if (resultC != null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found EnumObsVal Enumeration observational attribute");
            valueFound = true;
            // This clears metric ids and status but not unit codes, unlike the AsnTypes.QuadEntry paths.
            observation.clearRelated();
            observation.clearValues();

            observation.addValue(resultC.code.value);
            observation.addRelated(resultC.type.value);
            observation.setMultiValueX(true);
            // Tag 1 holds an AsnTypes.Code, 2 a AsnTypes.OctetString and 16 an IntTagged. Any other tag still
            // counts as found but sets no enum value.
            switch (resultC.choice.tag)
            {
                case 1:
                    // OID_Type
                    observation.setPhysioId(((AsnTypes.Code) resultC.choice.body).value);
                    break;
                case 2:
                    observation.setTextValue(MdcCodeUtils.cleanText((AsnTypes.OctetString) resultC.choice.body).toString());
                    break;
                case 16:
                    observation.setAbsoluteTime(((IntTagged) resultC.choice.body).value, false);
                    break;
                default:
                    break;
            }
        }
        return valueFound;
    }

    private boolean tryRtsa(Record<?> record)
    {
        AsnTypes.LongField phaseTime = record.getBody(AttributeCodecs.attribute2445Codec);
        if (phaseTime != null)
        {
            // The raw value is scaled by 125, so a value of 8 becomes 1000.
            observation.setElapsedTime(phaseTime.value * 125L);

            AsnTypes.RangeEntry samplePeriod = record.getBody(RtsaAttributeFactories.saSpecificationFactory);
            if (samplePeriod != null)
            {
                // The elapsed time and accuracy stay on the record even when the observed sample
                // array turns out to be absent.
                observation.setAccuracy(samplePeriod.status.value);

                RtsaSampleArray saObserved = record.getBody(AttributeCodecs.simpleSaObservedValueCodec);
                if (saObserved != null)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Found RTSA observational attribute");
                    // Samples are appended in array order as doubles, and the decimals come from
                    // the same array.
                    for (int jj = 0; jj < saObserved.size(); jj++)
                    {
                        observation.addSample(saObserved.valueAt(jj).doubleValue());
                    }
                    observation.setDecimals(saObserved.getDecimals());
                    // A value counts as found only when the time, the specification and the sample
                    // array are all present.
                    valueFound = true;
                }
            }
        }
        return valueFound;
    }

    private void applyLowLimit(Record<?> record)
    {
        AsnTypes.Real32 result = record.getBody(AttributeCodecs.attribute2649Codec);
        if (result != null)
        {
            // The low limit goes into the primary item and the high limit into the secondary item,
            // both in FLOAT format.
            observation.setPrimaryItem(new IeeeFloat(result.exponent(), result.significand(),
                    IeeeFloat.Format.FLOAT));
        }
    }

    private void applyHighLimit(Record<?> record)
    {
        AsnTypes.Real32 result = record.getBody(AttributeCodecs.attribute2378Codec);
        if (result != null)
        {
            observation.setSecondaryItem(new IeeeFloat(result.exponent(), result.significand(),
                    IeeeFloat.Format.FLOAT));
        }
    }

    private void applyRelationships(Record<?> record)
    {
        CodePairList relations = record.getBody(AttributeCodecs.attribute2657Codec);
        if (relations != null)
        {
            for (int jj = 0; jj < relations.size(); jj++)
            {
                // Each pair is added in list order; an empty list adds nothing.
                observation.addSubIdPair(relations.get(jj).first.value,
                        relations.get(jj).second.value);
            }
        }
    }

    private void applyRelativeTime(Record<?> record)
    {
        AsnTypes.LongField relativeTime = record.getBody(AttributeCodecs.attribute2449Codec);
        if (relativeTime != null)
        {
            if (!timeStampSet)
            {
                timeStampSet = true;
                // Same scaling by 125 as the elapsed time, so 4 becomes 500. This runs after the
                // base and absolute stamps, so it applies only when neither was present.
                observation.setStartTimeMillis(relativeTime.value * 125L);
                timeStampCount++;

            } else
            {
                observation.setLabel("Agent has " + timeStampCount + " time stamps! Skipping relative time stamp.");
                NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.mOxpInternal, "Agent has " + timeStampCount + " time stamps! Skipping relative time stamp.");
            }
        }
    }

    private void applyHiResTime(Record<?> record)
    {
        AsnTypes.Bytes8 hiResTime = record.getBody(AttributeCodecs.attribute2537Codec);
        if (hiResTime != null)
        {
            if (!timeStampSet)
            {
                timeStampSet = true;
                // Checked last of the four stamps. Unlike the others it sets the end time, and
                // because it sets timeStampSet the system-time fallback for the start is skipped.
                Long time = MdcCodeUtils.toLong(hiResTime.bytes);
                System.out.println("Hi Res time from MetricS: " + time);
                observation.setEndTimeMillis(time);

            } else
            {
                observation.setLabel("Agent has " + timeStampCount + " time stamps! Skipping Hi Res time stamp.");
                NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.mOxpInternal, "Agent has " + timeStampCount + " time stamps! Skipping Hi Res time stamp.");
            }
        }
    }

    private void applyUnitText(Record<?> record)
    {
        IntBase result = record.getBody(AttributeCodecs.attribute2631Codec);
        if (result != null)
        {
            // The value is stored as the record's source id.
            observation.setSourceId(result.value);
        }
    }

    public ArrayList<Observation2> getObservations()
    {
        // Returns the internal list itself rather than a copy, so changes made by a caller show up
        // here.
        return observations;
    }

}
