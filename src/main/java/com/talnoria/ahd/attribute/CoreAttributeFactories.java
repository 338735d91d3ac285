/*
 * Holds ready-made attribute specs, one per attribute code, each an anonymous AttributeSpec whose
 * createEntry decodes one ASN type from the MDER reader and wraps it in an AttributeEntry.
 * ObjectInstance picks a spec by tag through its definitions converter, calls createEntry, then
 * calls checkEnd on the same reader. Several specs share a value type and differ only in code and
 * kind.
 */
package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.mder.MderReader;

@SuppressWarnings("unchecked")
public final class CoreAttributeFactories
{
    /**
     * Decodes an AsnTypes.SpareValue and stores it under attrIntField4, with kind KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.SpareValue> intField4Factory =
            new AttributeSpec<AsnTypes.SpareValue>(DeviceUnits.code2637, AttributeSpec.KIND_FIRST)
            {
                // The host argument is not used; the entry's id repeats the spec's code2637, which
                // getBody relies on when it looks the entry up by spec id.
                public AttributeEntry<AsnTypes.SpareValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.SpareValue, Object>(new AsnTypes.SpareValue(reader), DeviceUnits.code2637);
                }
            };


    /**
     * Decodes an AsnTypes.SpareCode and stores it under attrExtendedValue, with kind KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.SpareCode> extendedValueFactory =
            new AttributeSpec<AsnTypes.SpareCode>(DeviceUnits.code2371, AttributeSpec.KIND_FIRST)
            {
                // The SpareCode constructor reads from the reader shared with decodeEntry, which
                // calls checkEnd on it once this returns.
                public AttributeEntry<AsnTypes.SpareCode, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.SpareCode, Object>(new AsnTypes.SpareCode(reader), DeviceUnits.code2371);
                }
            };

    /**
     * First of three AsnTypes.LongBase specs; this one uses attrLongBase and KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.LongBase> longBaseFactory =
            new AttributeSpec<AsnTypes.LongBase>(DeviceUnits.code2369, AttributeSpec.KIND_FIRST)
            {
                // Entry id code2369 must stay equal to the code given to the spec above, or
                // getBody(longBaseFactory) would look under a different key and return null.
                public AttributeEntry<AsnTypes.LongBase, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.LongBase, Object>(new AsnTypes.LongBase(reader), DeviceUnits.code2369);
                }
            };

    /**
     * Same LongBase decoding as longBaseFactory, but keyed by code2372 and tagged KIND_SECOND, so
     * the two decode into separate entries of one object.
     */
    public static final AttributeSpec<AsnTypes.LongBase> longBaseSecondFactory =
            new AttributeSpec<AsnTypes.LongBase>(DeviceUnits.code2372, AttributeSpec.KIND_SECOND)
            {
                // Mirrors longBaseFactory's method apart from the code; a decode failure in the
                // LongBase constructor propagates out of decodeEntry.
                public AttributeEntry<AsnTypes.LongBase, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.LongBase, Object>(new AsnTypes.LongBase(reader), DeviceUnits.code2372);
                }
            };

    /**
     * Decodes AsnTypes.OctetString under attrStringBytes with KIND_FIRST; stringBytesSecondFactory uses the
     * same type under another id.
     */
    public static final AttributeSpec<AsnTypes.OctetString> stringBytesFactory =
            new AttributeSpec<AsnTypes.OctetString>(DeviceUnits.code2647, AttributeSpec.KIND_FIRST)
            {
                // Decodes the OctetString from the reader and keys the entry by code2647, matching
                // this spec's id.
                public AttributeEntry<AsnTypes.OctetString, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.OctetString, Object>(new AsnTypes.OctetString(reader), DeviceUnits.code2647);
                }
            };

    /**
     * Decodes an AsnTypes.IntBase2 and stores it under attrIntBase2, with kind KIND_SECOND.
     */
    public static final AttributeSpec<AsnTypes.IntBase2> intBase2Factory =
            new AttributeSpec<AsnTypes.IntBase2>(DeviceUnits.code2387, AttributeSpec.KIND_SECOND)
            {
                // IntBase2 is read and wrapped with code2387; host is ignored, as in every spec in
                // this class.
                public AttributeEntry<AsnTypes.IntBase2, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.IntBase2, Object>(new AsnTypes.IntBase2(reader), DeviceUnits.code2387);
                }
            };

    /**
     * Decodes a AsnTypes.LongField under attrPeriodValue with KIND_SECOND; periodValueSecondFactory reads
     * the same type with KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.LongField> periodValueFactory =
            new AttributeSpec<AsnTypes.LongField>(DeviceUnits.code2660, AttributeSpec.KIND_SECOND)
            {
                // The LongField decoded here is stored under code2660, while
                // periodValueSecondFactory stores the same type under code2659.
                public AttributeEntry<AsnTypes.LongField, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.LongField, Object>(new AsnTypes.LongField(reader), DeviceUnits.code2660);
                }
            };

    /**
     * Decodes a AsnTypes.RefValue and stores it under attrPropertyValue, with kind KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.RefValue> propertyValueFactory =
            new AttributeSpec<AsnTypes.RefValue>(DeviceUnits.code2338, AttributeSpec.KIND_FIRST)
            {
                // Wraps a RefValue read from the reader under code2338;
                // getBody(propertyValueFactory) returns that RefValue, or null if the object lacks
                // the attribute.
                public AttributeEntry<AsnTypes.RefValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.RefValue, Object>(new AsnTypes.RefValue(reader), DeviceUnits.code2338);
                }
            };

    /**
     * Decodes a AsnTypes.ItemKey and stores it under attrSettingValue, with kind KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.ItemKey> settingValueFactory =
            new AttributeSpec<AsnTypes.ItemKey>(DeviceUnits.code2639, AttributeSpec.KIND_FIRST)
            {
                // Reads an ItemKey and pairs it with code2639, the same code the spec was built
                // with.
                public AttributeEntry<AsnTypes.ItemKey, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.ItemKey, Object>(new AsnTypes.ItemKey(reader), DeviceUnits.code2639);
                }
            };

    /**
     * Decodes a AsnTypes.MappingSet and stores it under attrDetailValue, with kind KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.MappingSet> detailValueFactory =
            new AttributeSpec<AsnTypes.MappingSet>(DeviceUnits.code2638, AttributeSpec.KIND_FIRST)
            {
                // Decodes a MappingSet and keys it by code2638; a fresh entry is built on each
                // call, so each object gets its own.
                public AttributeEntry<AsnTypes.MappingSet, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.MappingSet, Object>(new AsnTypes.MappingSet(reader), DeviceUnits.code2638);
                }
            };

    /**
     * Same OctetString decoding as stringBytesFactory, but with code2648, so an object can hold
     * both entries side by side.
     */
    public static final AttributeSpec<AsnTypes.OctetString> stringBytesSecondFactory =
            new AttributeSpec<AsnTypes.OctetString>(DeviceUnits.code2648, AttributeSpec.KIND_FIRST)
            {
                // Only the code differs from stringBytesFactory's method: code2648 here versus
                // code2647 there.
                public AttributeEntry<AsnTypes.OctetString, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.OctetString, Object>(new AsnTypes.OctetString(reader), DeviceUnits.code2648);
                }
            };

    /**
     * Decodes AsnTypes.EightFields under attrEightFields with KIND_FIRST; the second spec uses KIND_SECOND.
     */
    public static final AttributeSpec<AsnTypes.EightFields> eightFieldsFactory =
            new AttributeSpec<AsnTypes.EightFields>(DeviceUnits.code2450, AttributeSpec.KIND_FIRST)
            {
                // Reads EightFields and keys the entry by code2450.
                public AttributeEntry<AsnTypes.EightFields, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.EightFields, Object>(new AsnTypes.EightFields(reader), DeviceUnits.code2450);
                }
            };

    /**
     * Second EightFields spec, with code2442 and KIND_SECOND in place of code2450 and KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.EightFields> eightFieldsSecondFactory =
            new AttributeSpec<AsnTypes.EightFields>(DeviceUnits.code2442, AttributeSpec.KIND_SECOND)
            {
                // Wraps the decoded EightFields under code2442, keeping it apart from an entry
                // made by eightFieldsFactory.
                public AttributeEntry<AsnTypes.EightFields, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.EightFields, Object>(new AsnTypes.EightFields(reader), DeviceUnits.code2442);
                }
            };

    /**
     * Decodes a AsnTypes.ValueTriple under attrTripleValue; tripleValueSecondFactory reads the same type
     * with the same kind.
     */
    public static final AttributeSpec<AsnTypes.ValueTriple> tripleValueFactory =
            new AttributeSpec<AsnTypes.ValueTriple>(DeviceUnits.code2691, AttributeSpec.KIND_FIRST)
            {
                // Reads a ValueTriple and pairs it with code2691.
                public AttributeEntry<AsnTypes.ValueTriple, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.ValueTriple, Object>(new AsnTypes.ValueTriple(reader), DeviceUnits.code2691);
                }
            };

    /**
     * Uses code2692 where tripleValueFactory uses code2691; decoding is otherwise identical.
     */
    public static final AttributeSpec<AsnTypes.ValueTriple> tripleValueSecondFactory =
            new AttributeSpec<AsnTypes.ValueTriple>(DeviceUnits.code2692, AttributeSpec.KIND_FIRST)
            {
                // Entry id code2692 matches this spec's id, so lookups through getBody find it.
                public AttributeEntry<AsnTypes.ValueTriple, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.ValueTriple, Object>(new AsnTypes.ValueTriple(reader), DeviceUnits.code2692);
                }
            };

    /**
     * Third AsnTypes.LongBase spec, stored under attrLongBaseThird with KIND_SECOND, like
     * longBaseSecondFactory.
     */
    public static final AttributeSpec<AsnTypes.LongBase> longBaseThirdFactory =
            new AttributeSpec<AsnTypes.LongBase>(DeviceUnits.code2427, AttributeSpec.KIND_SECOND)
            {
                // Reads a LongBase and keys it by code2427, a third code for that type alongside
                // code2369 and code2372.
                public AttributeEntry<AsnTypes.LongBase, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.LongBase, Object>(new AsnTypes.LongBase(reader), DeviceUnits.code2427);
                }
            };

    /**
     * Decodes a AsnTypes.KeyedTextList and stores it under attrValueList, with kind KIND_FIRST.
     */
    public static final AttributeSpec<AsnTypes.KeyedTextList> valueListFactory =
            new AttributeSpec<AsnTypes.KeyedTextList>(DeviceUnits.code2640, AttributeSpec.KIND_FIRST)
            {
                // Decodes the KeyedTextList from the reader and stores it with code2640.
                public AttributeEntry<AsnTypes.KeyedTextList, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.KeyedTextList, Object>(new AsnTypes.KeyedTextList(reader), DeviceUnits.code2640);
                }
            };

    /**
     * Keyed by code2659, so its entry and periodValueFactory's entry can coexist in one object.
     */
    public static final AttributeSpec<AsnTypes.LongField> periodValueSecondFactory =
            new AttributeSpec<AsnTypes.LongField>(DeviceUnits.code2659, AttributeSpec.KIND_FIRST)
            {
                // Wraps the LongField under code2659 and ignores host, as the other specs do.
                public AttributeEntry<AsnTypes.LongField, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<AsnTypes.LongField, Object>(new AsnTypes.LongField(reader), DeviceUnits.code2659);
                }
            };

}
