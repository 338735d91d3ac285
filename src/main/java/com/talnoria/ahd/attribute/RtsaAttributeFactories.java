/*
 * Holds further ready-made attribute specs, each decoding one ASN type from the MDER reader into
 * an AttributeEntry keyed by the spec's own code. Unlike the core specs, every createEntry here
 * first writes a Debug message to the shared NexusAgent logger under the Process20601 component,
 * then decodes. Host is never used, and the reader is left at whatever position the value
 * constructor reaches, for the caller's checkEnd.
 */
package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.mder.MderReader;

@SuppressWarnings("unchecked")
public final class RtsaAttributeFactories
{
    /**
     * The only spec here built with KIND_THIRD; the observed value is read as raw AsnTypes.OctetString
     * under attrSimpleSaObservationValue.
     */
    public static final AttributeSpec<AsnTypes.OctetString> simpleSaObservationValueFactory =
            new AttributeSpec<AsnTypes.OctetString>(
                    DeviceUnits.code2632, AttributeSpec.KIND_THIRD)
            {
                // The host argument is not read here.
                public AttributeEntry<AsnTypes.OctetString, Object> createEntry(final ObjectInstance host,
                                                                       final MderReader reader)
                {

                    // The message is logged before decoding, so it appears even when the
                    // OctetString constructor then throws.
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating SimpleSaObservationValue in RTSAAttributes");

                    // Entry id code2632 equals the spec id, which getBody needs to find this entry
                    // again.
                    return new AttributeEntry<AsnTypes.OctetString, Object>(
                            new AsnTypes.OctetString(reader),
                            DeviceUnits.code2632);
                }
            };

    /**
     * Decodes a AsnTypes.RealPairWithSmallInts under its own id with KIND_FIRST; the I16 and I32
     * specs follow the same pattern.
     */
    public static final AttributeSpec<AsnTypes.RealPairWithSmallInts> scaleAndRangeSpecificationI8Factory =
            new AttributeSpec<AsnTypes.RealPairWithSmallInts>(
                    DeviceUnits.code2417, AttributeSpec.KIND_FIRST)
            {
                // Logs, then reads the RealPairWithSmallInts and wraps it under code2417; a decode
                // exception leaves only the log line behind.
                public AttributeEntry<AsnTypes.RealPairWithSmallInts, Object> createEntry(final ObjectInstance host,
                                                                                        final MderReader reader)
                {

                    // Logging goes through NexusAgent's static logger field, so that field must be
                    // non-null before any of these attributes is decoded.
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating AsnTypes.RealPairWithSmallInts in RTSAAttributes");

                    return new AttributeEntry<AsnTypes.RealPairWithSmallInts, Object>(
                            new AsnTypes.RealPairWithSmallInts(reader),
                            DeviceUnits.code2417);
                }
            };

    /**
     * Same pattern as the I8 spec, but decodes AsnTypes.RealPairWithInts under
     * attrScaleAndRangeSpecificationI16.
     */
    public static final AttributeSpec<AsnTypes.RealPairWithInts> scaleAndRangeSpecificationI16Factory =
            new AttributeSpec<AsnTypes.RealPairWithInts>(
                    DeviceUnits.code2415, AttributeSpec.KIND_FIRST)
            {
                // Same steps as the I8 method, with RealPairWithInts and code2415; the log text
                // names the type, so each spec's debug line can be told apart.
                public AttributeEntry<AsnTypes.RealPairWithInts, Object> createEntry(final ObjectInstance host,
                                                                                         final MderReader reader)
                {

                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating AsnTypes.RealPairWithInts in RTSAAttributes");

                    return new AttributeEntry<AsnTypes.RealPairWithInts, Object>(
                            new AsnTypes.RealPairWithInts(reader),
                            DeviceUnits.code2415);
                }
            };

    /**
     * Same pattern as the I8 spec, but decodes AsnTypes.RealPairWithLongs under
     * attrScaleAndRangeSpecificationI32.
     */
    public static final AttributeSpec<AsnTypes.RealPairWithLongs> scaleAndRangeSpecificationI32Factory =
            new AttributeSpec<AsnTypes.RealPairWithLongs>(
                    DeviceUnits.code2416, AttributeSpec.KIND_FIRST)
            {
                // Reads RealPairWithLongs under code2416 after logging; code2416 must match the
                // spec constructor's code for getBody to find the entry.
                public AttributeEntry<AsnTypes.RealPairWithLongs, Object> createEntry(final ObjectInstance host,
                                                                                         final MderReader reader)
                {

                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating AsnTypes.RealPairWithLongs in RTSAAttributes");

                    return new AttributeEntry<AsnTypes.RealPairWithLongs, Object>(
                            new AsnTypes.RealPairWithLongs(reader),
                            DeviceUnits.code2416);
                }
            };

    /**
     * Decodes a AsnTypes.RangeEntry and stores it under attrSaSpecification, with kind KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.RangeEntry> saSpecificationFactory =
            new AttributeSpec<AsnTypes.RangeEntry>(
                    DeviceUnits.code2413, AttributeSpec.KIND_FIRST)
            {
                // Logs, then decodes a RangeEntry and keys it by code2413.
                public AttributeEntry<AsnTypes.RangeEntry, Object> createEntry(final ObjectInstance host,
                                                                           final MderReader reader)
                {

                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating AsnTypes.RangeEntry in RTSAAttributes");

                    return new AttributeEntry<AsnTypes.RangeEntry, Object>(
                            new AsnTypes.RangeEntry(reader),
                            DeviceUnits.code2413);
                }
            };

    /**
     * Reads the same AsnTypes.LongField type as the core period specs, but under attrSamplePeriod, so it
     * is a separate entry.
     */
    public static final AttributeSpec<AsnTypes.LongField> samplePeriodFactory =
            new AttributeSpec<AsnTypes.LongField>(
                    DeviceUnits.code2445, AttributeSpec.KIND_FIRST)
            {
                // Logs "Creating SamplePeriod", reads the LongField and stores it with code2445,
                // apart from any period entries made by the core specs.
                public AttributeEntry<AsnTypes.LongField, Object> createEntry(final ObjectInstance host,
                                                                       final MderReader reader)
                {

                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating SamplePeriod in RTSAAttributes");

                    return new AttributeEntry<AsnTypes.LongField, Object>(
                            new AsnTypes.LongField(reader),
                            DeviceUnits.code2445);
                }
            };

}
