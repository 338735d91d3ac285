package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.mder.MderReader;
import com.talnoria.ahd.asn.types.PeriodValue;
import com.talnoria.ahd.asn.types.SaSpecification;
import com.talnoria.ahd.asn.types.ScaleAndRangeSpecificationI16;
import com.talnoria.ahd.asn.types.ScaleAndRangeSpecificationI32;
import com.talnoria.ahd.asn.types.ScaleAndRangeSpecificationI8;
import com.talnoria.ahd.asn.StringBytes;

/**
 * Specs for the sample array attributes. Each createEntry logs a Debug message and then decodes
 * from reader. The log comes first, so the message appears even when decoding throws. Like the
 * core specs, each entry is tagged with the spec's own id so that getBody can find it, and host is
 * not used.
 */
@SuppressWarnings("unchecked")
public final class RtsaAttributeFactories
{
    /**
     * The only spec here built with KIND_THIRD; the observed value is read as raw StringBytes
     * under attrSimpleSaObservationValue.
     */
    public static final AttributeSpec<StringBytes> simpleSaObservationValueFactory =
            new AttributeSpec<StringBytes>(
                    DeviceUnits.attrSimpleSaObservationValue, AttributeSpec.KIND_THIRD)
            {
                public AttributeEntry<StringBytes, Object> createEntry(final ObjectInstance host,
                                                                       final MderReader reader)
                {

                    // Logged before decoding, so a failed read still leaves this message.
                    NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating SimpleSaObservationValue in RTSAAttributes");

                    return new AttributeEntry<StringBytes, Object>(
                            new StringBytes(reader),
                            DeviceUnits.attrSimpleSaObservationValue);
                }
            };

    /**
     * Decodes a ScaleAndRangeSpecificationI8 under its own id with KIND_FIRST; the I16 and I32
     * specs follow the same pattern.
     */
    public static final AttributeSpec<ScaleAndRangeSpecificationI8> scaleAndRangeSpecificationI8Factory =
            new AttributeSpec<ScaleAndRangeSpecificationI8>(
                    DeviceUnits.attrScaleAndRangeSpecificationI8, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<ScaleAndRangeSpecificationI8, Object> createEntry(final ObjectInstance host,
                                                                                        final MderReader reader)
                {

                    NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating ScaleAndRangeSpecificationI8 in RTSAAttributes");

                    return new AttributeEntry<ScaleAndRangeSpecificationI8, Object>(
                            new ScaleAndRangeSpecificationI8(reader),
                            DeviceUnits.attrScaleAndRangeSpecificationI8);
                }
            };

    /**
     * Same pattern as the I8 spec, but decodes ScaleAndRangeSpecificationI16 under
     * attrScaleAndRangeSpecificationI16.
     */
    public static final AttributeSpec<ScaleAndRangeSpecificationI16> scaleAndRangeSpecificationI16Factory =
            new AttributeSpec<ScaleAndRangeSpecificationI16>(
                    DeviceUnits.attrScaleAndRangeSpecificationI16, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<ScaleAndRangeSpecificationI16, Object> createEntry(final ObjectInstance host,
                                                                                         final MderReader reader)
                {

                    NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating ScaleAndRangeSpecificationI16 in RTSAAttributes");

                    return new AttributeEntry<ScaleAndRangeSpecificationI16, Object>(
                            new ScaleAndRangeSpecificationI16(reader),
                            DeviceUnits.attrScaleAndRangeSpecificationI16);
                }
            };

    /**
     * Same pattern as the I8 spec, but decodes ScaleAndRangeSpecificationI32 under
     * attrScaleAndRangeSpecificationI32.
     */
    public static final AttributeSpec<ScaleAndRangeSpecificationI32> scaleAndRangeSpecificationI32Factory =
            new AttributeSpec<ScaleAndRangeSpecificationI32>(
                    DeviceUnits.attrScaleAndRangeSpecificationI32, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<ScaleAndRangeSpecificationI32, Object> createEntry(final ObjectInstance host,
                                                                                         final MderReader reader)
                {

                    NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating ScaleAndRangeSpecificationI32 in RTSAAttributes");

                    return new AttributeEntry<ScaleAndRangeSpecificationI32, Object>(
                            new ScaleAndRangeSpecificationI32(reader),
                            DeviceUnits.attrScaleAndRangeSpecificationI32);
                }
            };

    /**
     * Decodes a SaSpecification and stores it under attrSaSpecification, with kind KIND_FIRST.
     */
    public static final AttributeSpec<SaSpecification> saSpecificationFactory =
            new AttributeSpec<SaSpecification>(
                    DeviceUnits.attrSaSpecification, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<SaSpecification, Object> createEntry(final ObjectInstance host,
                                                                           final MderReader reader)
                {

                    NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating SaSpecification in RTSAAttributes");

                    return new AttributeEntry<SaSpecification, Object>(
                            new SaSpecification(reader),
                            DeviceUnits.attrSaSpecification);
                }
            };

    /**
     * Reads the same PeriodValue type as the core period specs, but under attrSamplePeriod, so it
     * is a separate entry.
     */
    public static final AttributeSpec<PeriodValue> samplePeriodFactory =
            new AttributeSpec<PeriodValue>(
                    DeviceUnits.attrSamplePeriod, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<PeriodValue, Object> createEntry(final ObjectInstance host,
                                                                       final MderReader reader)
                {

                    NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating SamplePeriod in RTSAAttributes");

                    return new AttributeEntry<PeriodValue, Object>(
                            new PeriodValue(reader),
                            DeviceUnits.attrSamplePeriod);
                }
            };

}
