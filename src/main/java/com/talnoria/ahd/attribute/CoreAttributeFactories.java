package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.mder.MderReader;
import com.talnoria.ahd.asn.types.DetailValue;
import com.talnoria.ahd.asn.EightFields;
import com.talnoria.ahd.asn.types.ExtendedValue;
import com.talnoria.ahd.asn.IntBase2;
import com.talnoria.ahd.asn.IntField4;
import com.talnoria.ahd.asn.LongBase;
import com.talnoria.ahd.asn.types.PeriodValue;
import com.talnoria.ahd.asn.types.PropertyValue;
import com.talnoria.ahd.asn.types.SettingValue;
import com.talnoria.ahd.asn.StringBytes;
import com.talnoria.ahd.asn.types.TripleValue;
import com.talnoria.ahd.asn.types.ValueList;

/**
 * One shared spec per attribute id. Each createEntry decodes its value type from reader, ignores
 * host, and tags the entry with the same id the spec was built with. Keep those two ids equal:
 * ObjectInstance stores an entry under its own id, while getBody looks it up under the spec's id,
 * so a mismatch makes getBody return null. Several specs decode the same value type under
 * different ids or kinds, and each pair must stay separate.
 */
@SuppressWarnings("unchecked")
public final class CoreAttributeFactories
{
    /**
     * Decodes an IntField4 and stores it under attrIntField4, with kind KIND_FIRST.
     */
    public static final AttributeSpec<IntField4> intField4Factory =
            new AttributeSpec<IntField4>(DeviceUnits.attrIntField4, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<IntField4, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<IntField4, Object>(new IntField4(reader), DeviceUnits.attrIntField4);
                }
            };


    /**
     * Decodes an ExtendedValue and stores it under attrExtendedValue, with kind KIND_FIRST.
     */
    public static final AttributeSpec<ExtendedValue> extendedValueFactory =
            new AttributeSpec<ExtendedValue>(DeviceUnits.attrExtendedValue, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<ExtendedValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<ExtendedValue, Object>(new ExtendedValue(reader), DeviceUnits.attrExtendedValue);
                }
            };

    /**
     * First of three LongBase specs; this one uses attrLongBase and KIND_FIRST.
     */
    public static final AttributeSpec<LongBase> longBaseFactory =
            new AttributeSpec<LongBase>(DeviceUnits.attrLongBase, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<LongBase, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<LongBase, Object>(new LongBase(reader), DeviceUnits.attrLongBase);
                }
            };

    /**
     * Same decoding as longBaseFactory, but stored under attrLongBaseSecond with KIND_SECOND.
     */
    public static final AttributeSpec<LongBase> longBaseSecondFactory =
            new AttributeSpec<LongBase>(DeviceUnits.attrLongBaseSecond, AttributeSpec.KIND_SECOND)
            {
                public AttributeEntry<LongBase, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<LongBase, Object>(new LongBase(reader), DeviceUnits.attrLongBaseSecond);
                }
            };

    /**
     * Decodes StringBytes under attrStringBytes with KIND_FIRST; stringBytesSecondFactory uses the
     * same type under another id.
     */
    public static final AttributeSpec<StringBytes> stringBytesFactory =
            new AttributeSpec<StringBytes>(DeviceUnits.attrStringBytes, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<StringBytes, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<StringBytes, Object>(new StringBytes(reader), DeviceUnits.attrStringBytes);
                }
            };

    /**
     * Decodes an IntBase2 and stores it under attrIntBase2, with kind KIND_SECOND.
     */
    public static final AttributeSpec<IntBase2> intBase2Factory =
            new AttributeSpec<IntBase2>(DeviceUnits.attrIntBase2, AttributeSpec.KIND_SECOND)
            {
                public AttributeEntry<IntBase2, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<IntBase2, Object>(new IntBase2(reader), DeviceUnits.attrIntBase2);
                }
            };

    /**
     * Decodes a PeriodValue under attrPeriodValue with KIND_SECOND; periodValueSecondFactory reads
     * the same type with KIND_FIRST.
     */
    public static final AttributeSpec<PeriodValue> periodValueFactory =
            new AttributeSpec<PeriodValue>(DeviceUnits.attrPeriodValue, AttributeSpec.KIND_SECOND)
            {
                public AttributeEntry<PeriodValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<PeriodValue, Object>(new PeriodValue(reader), DeviceUnits.attrPeriodValue);
                }
            };

    /**
     * Decodes a PropertyValue and stores it under attrPropertyValue, with kind KIND_FIRST.
     */
    public static final AttributeSpec<PropertyValue> propertyValueFactory =
            new AttributeSpec<PropertyValue>(DeviceUnits.attrPropertyValue, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<PropertyValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<PropertyValue, Object>(new PropertyValue(reader), DeviceUnits.attrPropertyValue);
                }
            };

    /**
     * Decodes a SettingValue and stores it under attrSettingValue, with kind KIND_FIRST.
     */
    public static final AttributeSpec<SettingValue> settingValueFactory =
            new AttributeSpec<SettingValue>(DeviceUnits.attrSettingValue, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<SettingValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<SettingValue, Object>(new SettingValue(reader), DeviceUnits.attrSettingValue);
                }
            };

    /**
     * Decodes a DetailValue and stores it under attrDetailValue, with kind KIND_FIRST.
     */
    public static final AttributeSpec<DetailValue> detailValueFactory =
            new AttributeSpec<DetailValue>(DeviceUnits.attrDetailValue, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<DetailValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<DetailValue, Object>(new DetailValue(reader), DeviceUnits.attrDetailValue);
                }
            };

    /**
     * Same decoding as stringBytesFactory, stored under attrStringBytesSecond; both specs use
     * KIND_FIRST.
     */
    public static final AttributeSpec<StringBytes> stringBytesSecondFactory =
            new AttributeSpec<StringBytes>(DeviceUnits.attrStringBytesSecond, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<StringBytes, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<StringBytes, Object>(new StringBytes(reader), DeviceUnits.attrStringBytesSecond);
                }
            };

    /**
     * Decodes EightFields under attrEightFields with KIND_FIRST; the second spec uses KIND_SECOND.
     */
    public static final AttributeSpec<EightFields> eightFieldsFactory =
            new AttributeSpec<EightFields>(DeviceUnits.attrEightFields, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<EightFields, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<EightFields, Object>(new EightFields(reader), DeviceUnits.attrEightFields);
                }
            };

    /**
     * Same decoding as eightFieldsFactory, stored under attrEightFieldsSecond with KIND_SECOND.
     */
    public static final AttributeSpec<EightFields> eightFieldsSecondFactory =
            new AttributeSpec<EightFields>(DeviceUnits.attrEightFieldsSecond, AttributeSpec.KIND_SECOND)
            {
                public AttributeEntry<EightFields, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<EightFields, Object>(new EightFields(reader), DeviceUnits.attrEightFieldsSecond);
                }
            };

    /**
     * Decodes a TripleValue under attrTripleValue; tripleValueSecondFactory reads the same type
     * with the same kind.
     */
    public static final AttributeSpec<TripleValue> tripleValueFactory =
            new AttributeSpec<TripleValue>(DeviceUnits.attrTripleValue, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<TripleValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<TripleValue, Object>(new TripleValue(reader), DeviceUnits.attrTripleValue);
                }
            };

    /**
     * Same decoding as tripleValueFactory, stored under attrTripleValueSecond with KIND_FIRST.
     */
    public static final AttributeSpec<TripleValue> tripleValueSecondFactory =
            new AttributeSpec<TripleValue>(DeviceUnits.attrTripleValueSecond, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<TripleValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<TripleValue, Object>(new TripleValue(reader), DeviceUnits.attrTripleValueSecond);
                }
            };

    /**
     * Third LongBase spec, stored under attrLongBaseThird with KIND_SECOND, like
     * longBaseSecondFactory.
     */
    public static final AttributeSpec<LongBase> longBaseThirdFactory =
            new AttributeSpec<LongBase>(DeviceUnits.attrLongBaseThird, AttributeSpec.KIND_SECOND)
            {
                public AttributeEntry<LongBase, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<LongBase, Object>(new LongBase(reader), DeviceUnits.attrLongBaseThird);
                }
            };

    /**
     * Decodes a ValueList and stores it under attrValueList, with kind KIND_FIRST.
     */
    public static final AttributeSpec<ValueList> valueListFactory =
            new AttributeSpec<ValueList>(DeviceUnits.attrValueList, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<ValueList, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<ValueList, Object>(new ValueList(reader), DeviceUnits.attrValueList);
                }
            };

    /**
     * Same decoding as periodValueFactory, stored under attrPeriodValueSecond, but with KIND_FIRST
     * rather than KIND_SECOND.
     */
    public static final AttributeSpec<PeriodValue> periodValueSecondFactory =
            new AttributeSpec<PeriodValue>(DeviceUnits.attrPeriodValueSecond, AttributeSpec.KIND_FIRST)
            {
                public AttributeEntry<PeriodValue, Object> createEntry(final ObjectInstance host, final MderReader reader)
                {
                    return new AttributeEntry<PeriodValue, Object>(new PeriodValue(reader), DeviceUnits.attrPeriodValueSecond);
                }
            };

}
