/*
 * Decodes real-time sample arrays. Attribute specs read scale-and-range pairs at three integer
 * widths, a sample period and an array specification, and one object definition groups them.
 * RtsaSampleArray keeps the raw bytes, picks the scale-range pair that matches the spec's bits per
 * sample (8, 16 or 32), and maps each raw sample linearly onto the real range, turning
 * out-of-range samples into NaN. A missing attribute or an unknown width produces NaN values
 * instead. Runtime decoding failures are rethrown as NamedValue, and encoding writes the raw bytes
 * back unchanged.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.attribute.AttributeEntry;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.attribute.ObjectInstance;
import com.talnoria.ahd.mder.Encodable;
import com.talnoria.ahd.mder.MderReader;
import com.talnoria.ahd.mder.MderWriter;
import com.talnoria.ahd.mder.Sequence;
import java.util.Iterator;

public final class SampleRangeSpecs
{
    /**
     * Each spec reads one value from the MDER reader and tags the entry with the same code it is
     * registered under; the 8-, 16- and 32-bit variants differ in the integer type paired with the
     * real bounds.
     */
    public static final AttributeSpec<AsnTypes.RealPairWithSmallInts> scaleRangeI8Factory =
            new AttributeSpec<AsnTypes.RealPairWithSmallInts>(DeviceUnits.code2417, AttributeSpec.KIND_FIRST) {
                @Override
                public AttributeEntry<AsnTypes.RealPairWithSmallInts, Object> createEntry(
                        ObjectInstance obj, MderReader reader)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating ScaleAndRangeSpecificationI8");
                    return new AttributeEntry<AsnTypes.RealPairWithSmallInts, Object>(
                        new AsnTypes.RealPairWithSmallInts(reader), DeviceUnits.code2417);
                }
            };

    public static final AttributeSpec<AsnTypes.RealPairWithInts> scaleRangeI16Factory =
            new AttributeSpec<AsnTypes.RealPairWithInts>(DeviceUnits.code2415, AttributeSpec.KIND_FIRST) {
                @Override
                public AttributeEntry<AsnTypes.RealPairWithInts, Object> createEntry(
                        ObjectInstance obj, MderReader reader)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating ScaleAndRangeSpecificationI16");
                    return new AttributeEntry<AsnTypes.RealPairWithInts, Object>(
                            new AsnTypes.RealPairWithInts(reader), DeviceUnits.code2415);
                }
            };

    /**
     * Same pattern as the two specs above, without the debug log line.
     */
    public static final AttributeSpec<AsnTypes.RealPairWithLongs> scaleRangeI32Factory =
            new AttributeSpec<AsnTypes.RealPairWithLongs>(DeviceUnits.code2416, AttributeSpec.KIND_FIRST){
                @Override
                public AttributeEntry<AsnTypes.RealPairWithLongs, Object> createEntry(ObjectInstance obj, MderReader context) {
                    return new AttributeEntry<AsnTypes.RealPairWithLongs, Object>(new AsnTypes.RealPairWithLongs(context),DeviceUnits.code2416);
                };
            };

    public static final AttributeSpec<AsnTypes.LongField> samplePeriodFactory =
            new AttributeSpec<AsnTypes.LongField>(DeviceUnits.code2445, AttributeSpec.KIND_FIRST) {
                @Override
                public AttributeEntry<AsnTypes.LongField, Object> createEntry(
                        ObjectInstance obj, MderReader reader)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating AsnTypes.LongField");
                    return new AttributeEntry<AsnTypes.LongField, Object>(
                            new AsnTypes.LongField(reader), DeviceUnits.code2445);
                }
            };

    public static final AttributeSpec<AsnTypes.RangeEntry> saSpecFactory =
            new AttributeSpec<AsnTypes.RangeEntry>(DeviceUnits.code2413, AttributeSpec.KIND_FIRST) {
                @Override
                public AttributeEntry<AsnTypes.RangeEntry, Object> createEntry(
                        ObjectInstance obj, MderReader reader)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "Creating AsnTypes.RangeEntry"
                    );
                    return new AttributeEntry<AsnTypes.RangeEntry, Object>(
                            new AsnTypes.RangeEntry(reader), DeviceUnits.code2413);
                }
            };

    /**
     * Extends the extended-metrics definition under kind9 with the period, observed value, all
     * three scale-range specs and the array specification.
     */
    static final ObjectDefinition specFactories =
            new ObjectDefinition(
                    MetricRouter.extendedMetrics,
                    DeviceUnits.kind9,
                    samplePeriodFactory,
                    AttributeCodecs.simpleSaObservedValueCodec,
                    scaleRangeI8Factory,
                    scaleRangeI16Factory,
                    scaleRangeI32Factory,
                    saSpecFactory

            );

    public static class RtsaSampleArray implements Encodable, Sequence<Double>
    {
        /**
         * Kept exactly as read so encode can write it back; the decoded values are derived from it
         * and never written.
         */
        private final byte[] rawData;
        private double minValue;
        private double maxValue;
        private long minRaw;
        private long maxRaw;
        private int decimals;
        private double[] values;

        public RtsaSampleArray(ObjectInstance obj, MderReader context)
        {
            try {
                // Read before any attribute check, because fillNaN sizes its result from these
                // bytes.
                rawData = context.readSizedBytes();
                AsnTypes.RangeEntry spec = obj.getBody(saSpecFactory);
                if (spec == null) {
                    fillNaN();
                    return;
                }
                else if (spec.range.first.value == 8) {
                    AsnTypes.RealPairWithSmallInts spec2 = obj.getBody(scaleRangeI8Factory);
                    if (spec2 == null) {
                        fillNaN();
                        return;
                    }

                    minValue = spec2.first.toDouble();
                    maxValue = spec2.second.toDouble();
                    minRaw=spec2.firstSmall.longValue();
                    maxRaw = spec2.secondSmall.longValue();
                    decimals = computeDecimals(minValue, maxValue, 256.0);
                }
                else if (spec.range.first.value == 16) {
                    AsnTypes.RealPairWithInts spec2 = obj.getBody(scaleRangeI16Factory);
                    if (spec2 == null) {
                        fillNaN();
                        return;
                    }

                    minValue = spec2.first.toDouble();
                    maxValue = spec2.second.toDouble();
                    minRaw=spec2.firstInt.longValue();
                    maxRaw = spec2.secondInt.longValue();
                    decimals = computeDecimals(minValue, maxValue, 65536.0);
                }
                else if (spec.range.first.value == 32) {
                    AsnTypes.RealPairWithLongs spec2 = obj.getBody(scaleRangeI32Factory);
                    if (spec2 == null) {
                        fillNaN();
                        return;
                    }

                    minValue = spec2.first.toDouble();
                    maxValue = spec2.second.toDouble();
                    minRaw=spec2.firstLong.longValue();
                    maxRaw = spec2.secondLong.longValue();
                    decimals = computeDecimals(minValue, maxValue, 4294967296.0);
                }
                else {
                    fillNaN();
                    return;
                }
                // Reached only when a scale-range pair of the matching width was found.
                values = computeSampleValues(rawData, spec, minValue, maxValue,minRaw,maxRaw);
            }
            catch (RuntimeException rethrow) {
                // Any runtime failure, including the size checks below, is wrapped with a prefix;
                // copying the stack trace keeps the original throw site.
                NamedValue ne = new NamedValue("failed to decode RT-SA: "+rethrow);
                ne.setStackTrace(rethrow.getStackTrace());
                throw ne;
            }
        }

        /**
         * Counts the decimal digits needed to show one raw step. Example: range 0 to 25.5 over 256
         * levels gives v = 0.0996; times 10 is 0.996, still below 1, times 100 is 9.96, so the
         * result is 2. Steps of 1 or more, zero or NaN give 0.
         */
        private int computeDecimals(double minValue, double maxValue, double rawRange) {
            int n = 0;
            double v = (maxValue - minValue) / rawRange;
            if (Math.abs(v) >= 1.0 || v == 0.0 || Double.isNaN(v)) return n;
            do {
                ++n;
                v *= 10.0;
            }
            while (!(Math.abs(v) >= 1.0));
            return n;
        }

        /**
         * Reads each sample big-endian from consecutive bytes, keeps only the masked low bits, and
         * then range-checks against the raw bounds. Example: 16-bit bytes F1 23 with mask FFF give
         * 0x123 = 291.
         */
        private static double[] decodeMasked(byte[] rawData, int bytesPerSample, int sampleMask, long minRaw, long maxRaw,
                                             double[] out, double factor, double offset) {
            int i = 0;
            int end;
            for (int s = 0; s < out.length; ++s) {
                long value = 0;
                end = i + bytesPerSample;
                while (i < end) {
                    // Masking with 255 stops a negative byte from sign-extending into the
                    // accumulated value.
                    value = value << 8 | (255 & rawData[i]);
                    ++i;
                }
                value &= sampleMask;
                // A raw value outside minRaw to maxRaw becomes NaN rather than being scaled.
                if (value < minRaw || value > maxRaw) {
                    out[s] = Double.NaN;
                    continue;
                }
                out[s] = value * factor + offset;
            }
            return out;
        }

        /**
         * Same big-endian read and range check as decodeMasked, with every bit of the sample kept.
         */
        private static double[] decodeUnmasked(byte[] rawData, int bytesPerSample, long minRaw, long maxRaw,
                                               double[] out, double factor, double offset) {
            int i = 0;
            int end;
            for (int s = 0; s < out.length; ++s) {
                long value = 0L;
                end = i + bytesPerSample;
                while (i < end) {
                    value = value << 8 | (255 & (long)rawData[i]);
                    ++i;
                }
                if (value < minRaw || value > maxRaw) {
                    out[s] = Double.NaN;
                    continue;
                }
                out[s] = (double)value * factor + offset;
            }
            return out;
        }

        private static double[] computeSampleValues(
                byte[] rawData,
                AsnTypes.RangeEntry spec,
                double minValue,
                double maxValue,
                long minRaw,
                long maxRaw
                )
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                    "Computing the Sample Array values");
            int bitsPerSample;
            // The sample count comes from the specification rather than from the byte length, so
            // it is checked against the data below.
            int count = spec.intBase2.value;

            long range = maxRaw - minRaw;
            double factor = (maxValue - minValue) / (double)range;
            // Maps maxRaw exactly to maxValue and minRaw to minValue. Example: raw 0 to 255 over 0
            // to 25.5 gives factor 0.1 and offset 0, so raw 100 becomes 10.0. When maxRaw equals
            // minRaw, the double division yields infinity or NaN instead of throwing.
            double offset = maxValue - (double)maxRaw * factor;
            // This holds a count of significant bits, not a mask; it is turned into a mask below.
            int sampleMask = spec.range.second.value;
            int bytesPerSample;
            switch (bitsPerSample = spec.range.first.value) {
                case 8:
                case 16:
                case 32: {
                    bytesPerSample = bitsPerSample >> 3;
                    // A count must fit in the data. Example: 10 bytes at 16 bits allow at most 5
                    // samples; a negative count is also refused.
                    if (count < 0 || count > rawData.length / bytesPerSample)
                        throw new NamedValue("Sa-Specification array size does not match the sample data");
                    double [] out = new double[count];
                    // 255 significant bits means every bit of the sample is used
                    if (sampleMask == 255)
                        return decodeUnmasked(rawData, bytesPerSample, minRaw, maxRaw, out, factor, offset);
                    // (1L << n) - 1 keeps the low n bits, for example 12 gives 0xFFF. It is
                    // computed in long, so 32 gives 0xFFFFFFFF, which the int cast turns into -1,
                    // and -1 keeps every bit of the long.
                    return decodeMasked(rawData, bytesPerSample, (int) ((1L << sampleMask) - 1L), minRaw, maxRaw, out,
                            factor, offset);
                }
            }
            // Thrown for any width other than 8, 16 or 32.
            throw new NamedValue("invalid Sa-Specification sample size");
        }

        /**
         * Produces one NaN per raw byte, not per sample, and resets the scale fields and decimals
         * to zero.
         */
        private void fillNaN() {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.Process20601,
                    "Observational RTSA attribute received during configuration OR mandatory attributes are missing. " +
                            "Values of data are being set to NaN (Not a Number!)");
            minValue = 0.0;
            maxValue = 0.0;
            minRaw = 0;
            maxRaw = 0;
            decimals = 0;
            this.values = new double[this.rawData.length];
            for (int n = 0; n < this.rawData.length; ++n) {
                this.values[n] = Double.NaN;
            }
        }

        @Override
        public int size() {
            return values.length;
        }

        public Double valueAt(int index) {
            return values[index];
        }

        @Override
        public void encode(MderWriter context) {
            context.writeSizedBytes(rawData);
        }

        /**
         * Stays zero unless a scale-range pair was decoded and its raw step is below 1.
         */
        public int getDecimals() {
            return decimals;
        }

        @Override
        public Iterator<Double> iterator() {
            // Read-only view over the decoded values; next reads values directly, so the order
            // matches the raw byte order.
            return new Iterator() {
                int index = 0;

                public Double nextValue() {
                    return values[index++];
                }

                @Override
                public boolean hasNext() {
                    return index < values.length;
                }

                @Override
                public Object next() {
                    return nextValue();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
