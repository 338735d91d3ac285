/*
 * Holds six ready-made attribute specifications, each bound to one DeviceUnits code and
 * constructed with AttributeSpec.KIND_SECOND. Each createEntry builds one value of its type from
 * the MderReader and wraps it in an AttributeEntry tagged with the same code the spec was built
 * with. None of them uses the ObjectInstance argument, so the decoded entry depends only on the
 * reader.
 */
package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.mder.MderReader;

public final class ObjectFactories {
    public static final AttributeSpec<AsnTypes.IntBaseList> handleListFactory = new AttributeSpec<AsnTypes.IntBaseList>(DeviceUnits.code2679, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.IntBaseList, Object> createEntry(ObjectInstance object, MderReader reader) {
            // The code handed to the entry repeats the spec's code. Changing one without the other
            // would let an entry carry a tag different from the spec that produced it.
            return new AttributeEntry<>(new AsnTypes.IntBaseList(reader), DeviceUnits.code2679 );
        }
    };

    public static final AttributeSpec<AsnTypes.GroupList> elementListFactory = new AttributeSpec<AsnTypes.GroupList>(DeviceUnits.code2643, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.GroupList, Object> createEntry(ObjectInstance object, MderReader reader) {
            return new AttributeEntry<AsnTypes.GroupList, Object>(new AsnTypes.GroupList(reader), DeviceUnits.code2643);
        }
    };

    public static final AttributeSpec<AsnTypes.IntBase2> integerValueFactory = new AttributeSpec<AsnTypes.IntBase2>(DeviceUnits.code2323, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.IntBase2, Object> createEntry(ObjectInstance object, MderReader reader) {
            return new AttributeEntry<>(new AsnTypes.IntBase2(reader), DeviceUnits.code2323);
        }
    };

    /**
     * Same value type and kind as integerValueFactory; the two differ only in their DeviceUnits
     * code.
     */
    public static final AttributeSpec<AsnTypes.IntBase2> unsigned16Factory = new AttributeSpec<AsnTypes.IntBase2>(DeviceUnits.code2453, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.IntBase2, Object> createEntry(ObjectInstance object, MderReader reader) {
            return new AttributeEntry<>(new AsnTypes.IntBase2(reader), DeviceUnits.code2453);
        }
    };

    public static final AttributeSpec<AsnTypes.LongField> unsigned32Factory = new AttributeSpec<AsnTypes.LongField>(DeviceUnits.code2644, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.LongField, Object> createEntry(ObjectInstance object, MderReader reader) {
            return new AttributeEntry<>(new AsnTypes.LongField(reader), DeviceUnits.code2644);
        }
    };

    /**
     * Same as unsigned32Factory apart from the DeviceUnits code used for spec and entry.
     */
    public static final AttributeSpec<AsnTypes.LongField> unsigned32AltFactory = new AttributeSpec<AsnTypes.LongField>(DeviceUnits.code2421, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.LongField, Object> createEntry(ObjectInstance object, MderReader reader) {
            return new AttributeEntry<>(new AsnTypes.LongField(reader), DeviceUnits.code2421);
        }
    };
}
