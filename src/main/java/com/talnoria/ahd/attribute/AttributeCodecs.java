package com.talnoria.ahd.attribute;

import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.association.SampleRangeSpecs;
import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.mder.MderReader;

import java.util.Calendar;

/**
 * Holds one AttributeSpec per attribute id, plus conversions for BCD dates, timestamps and the
 * OUI/manufacturer id byte string. Each createEntry decodes exactly one value from in, which
 * advances the reader. It tags the entry with the same DeviceUnits id its spec was built with.
 * Every codec here keeps those two ids equal, and a new one should too.
 */
public final class AttributeCodecs {

    /**
     * The whole map is decoded from in before any id is checked. So when UnknownAttributeException
     * is thrown, the map's bytes have already been consumed from the reader.
     */
    public static final AttributeSpec<AsnTypes.AttributeValueMap> attributeValueMapCodec =
        new AttributeSpec<AsnTypes.AttributeValueMap>(DeviceUnits.code2645, AttributeSpec.KIND_SECOND) {
            @Override
            public AttributeEntry<AsnTypes.AttributeValueMap, Object> createEntry(ObjectInstance object, MderReader in) {
                AsnTypes.AttributeValueMap value = new AsnTypes.AttributeValueMap(in);
                for(AsnTypes.ElementWithBytes element : value) {
                    if(element.a.a >= DeviceUnits.code61440.a) {
                        // ids in this range are not checked against the object's definitions
                    } else {
                        // Any id below code61440 with no definition on the object rejects the
                        // whole map, not just that element. An empty map passes with no lookups.
                        AttributeDefinition def = object.getDefinition(element.a);
                        if(def == null) {
                            throw new ObjectInstance.UnknownAttributeException(element.a, object);
                        }
                    }
                }
                // This line runs only after every id has passed the check. Like the lookup above,
                // it dereferences object, so object must not be null here.
                NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating Attribute Value Map for object " + object.getFooter().a);
                return new AttributeEntry<AsnTypes.AttributeValueMap, Object>(value, DeviceUnits.code2645);
            }
    };

    public static final AttributeSpec<AsnTypes.IntBase> attribute2337Codec =
        new AttributeSpec<AsnTypes.IntBase>(DeviceUnits.code2337, AttributeSpec.KIND_FIRST) {
            @Override
            public AttributeEntry<AsnTypes.IntBase, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.IntBase, Object>(new AsnTypes.IntBase(in), DeviceUnits.code2337);
            }
    };

    public static final AttributeSpec<AsnTypes.Attribute2387Value> attribute2387Codec =
        new AttributeSpec<AsnTypes.Attribute2387Value>(DeviceUnits.code2387, AttributeSpec.KIND_SECOND) {
            @Override
            public AttributeEntry<AsnTypes.Attribute2387Value, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.Attribute2387Value, Object>(new AsnTypes.Attribute2387Value(in), DeviceUnits.code2387);
            }
    };

    public static final AttributeSpec<AsnTypes.LongNumber> attribute2445Codec =
        new AttributeSpec<AsnTypes.LongNumber>(DeviceUnits.code2445, AttributeSpec.KIND_FIRST) {
            @Override
            public AttributeEntry<AsnTypes.LongNumber, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.LongNumber, Object>(new AsnTypes.LongNumber(in), DeviceUnits.code2445);
            }
    };

    public static final AttributeSpec<AsnTypes.Timestamp> attribute2689Codec =
        new AttributeSpec<AsnTypes.Timestamp>(DeviceUnits.code2689, AttributeSpec.KIND_THIRD) {
            @Override
            public AttributeEntry<AsnTypes.Timestamp, Object> createEntry(ObjectInstance object, MderReader in) {
                // The empty braces create an anonymous subclass of AttributeEntry, so getClass()
                // on this entry is not AttributeEntry.class. About half the codecs here do this
                // and the rest return a plain AttributeEntry.
                return new AttributeEntry<AsnTypes.Timestamp, Object>(new AsnTypes.Timestamp(in), DeviceUnits.code2689) {

                };
            }
    };

    public static final AttributeSpec<AsnTypes.IntBase2> attribute2460Codec =
        new AttributeSpec<AsnTypes.IntBase2>(DeviceUnits.code2460, AttributeSpec.KIND_THIRD) {
            @Override
            public AttributeEntry<AsnTypes.IntBase2, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.IntBase2, Object>(new AsnTypes.IntBase2(in), DeviceUnits.code2460) {

                };
            }
    };

    public static final AttributeSpec<AsnTypes.LongNumber> attribute2324Codec =
        new AttributeSpec<AsnTypes.LongNumber>(DeviceUnits.code2324, AttributeSpec.KIND_SECOND) {
            @Override
            public AttributeEntry<AsnTypes.LongNumber, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.LongNumber, Object>(new AsnTypes.LongNumber(in), DeviceUnits.code2324);
            }
    };

    public static final AttributeSpec<AsnTypes.EightFields> attribute2439Codec =
        new AttributeSpec<AsnTypes.EightFields>(DeviceUnits.code2439, AttributeSpec.KIND_THIRD) {
            @Override
            public AttributeEntry<AsnTypes.EightFields, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.EightFields, Object>(new AsnTypes.EightFields(in), DeviceUnits.code2439) {

                };
            }
    };

    public static final AttributeSpec<AsnTypes.LongValue> attribute2658Codec =
        new AttributeSpec<AsnTypes.LongValue>(DeviceUnits.code2658, AttributeSpec.KIND_THIRD) {
            @Override
            public AttributeEntry<AsnTypes.LongValue, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.LongValue, Object>(new AsnTypes.LongValue(in), DeviceUnits.code2658) {

                };
            }
    };

    public static final AttributeSpec<AsnTypes.Attribute2628Value> attribute2628Codec =
        new AttributeSpec<AsnTypes.Attribute2628Value>(DeviceUnits.code2628, AttributeSpec.KIND_FIRST) {
            @Override
            public AttributeEntry<AsnTypes.Attribute2628Value, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.Attribute2628Value, Object>(new AsnTypes.Attribute2628Value(in), DeviceUnits.code2628);
            }
    };

    public static final AttributeSpec<AsnTypes.ByteWrap> attribute2536Codec =
        new AttributeSpec<AsnTypes.ByteWrap>(DeviceUnits.code2536, AttributeSpec.KIND_THIRD) {
            @Override
            public AttributeEntry<AsnTypes.ByteWrap, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.ByteWrap, Object>(new AsnTypes.ByteWrap(in), DeviceUnits.code2536) {

                };
            }
    };

    public static final AttributeSpec<AsnTypes.BitField> attribute2681Codec =
        new AttributeSpec<AsnTypes.BitField>(DeviceUnits.code2681, AttributeSpec.KIND_FIRST) {
            @Override
            public AttributeEntry<AsnTypes.BitField, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.BitField, Object>(new AsnTypes.BitField(in), DeviceUnits.code2681);
            }
    };

    public static final AttributeSpec<AsnTypes.Attribute2629Value> attribute2629Codec =
        new AttributeSpec<AsnTypes.Attribute2629Value>(DeviceUnits.code2629, AttributeSpec.KIND_SECOND) {
            @Override
            public AttributeEntry<AsnTypes.Attribute2629Value, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.Attribute2629Value, Object>(new AsnTypes.Attribute2629Value(in), DeviceUnits.code2629) {};
            }
    };

    public static final AttributeSpec<AsnTypes.IntField5> attribute2389Codec = new AttributeSpec<AsnTypes.IntField5>(DeviceUnits.code2389, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.IntField5, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.IntField5, Object>(new AsnTypes.IntField5(in), DeviceUnits.code2389) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2349Value> attribute2349Codec = new AttributeSpec<AsnTypes.Attribute2349Value>(DeviceUnits.code2349, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2349Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2349Value, Object>(new AsnTypes.Attribute2349Value(in), DeviceUnits.code2349);
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2635Value> attribute2635Codec = new AttributeSpec<AsnTypes.Attribute2635Value>(DeviceUnits.code2635, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2635Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2635Value, Object>(new AsnTypes.Attribute2635Value(in), DeviceUnits.code2635);
        }
    };

    public static final AttributeSpec<AsnTypes.LongNumber> attribute2447Codec = new AttributeSpec<AsnTypes.LongNumber>(DeviceUnits.code2447, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.LongNumber, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.LongNumber, Object>(new AsnTypes.LongNumber(in), DeviceUnits.code2447);
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2440Value> attribute2440Codec = new AttributeSpec<AsnTypes.Attribute2440Value>(DeviceUnits.code2440, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2440Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2440Value, Object>(new AsnTypes.Attribute2440Value(in), DeviceUnits.code2440) {};
        }
    };

    public static final AttributeSpec<AsnTypes.StringBytes> attribute2436Codec = new AttributeSpec<AsnTypes.StringBytes>(DeviceUnits.code2436, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.StringBytes, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.StringBytes, Object>(new AsnTypes.StringBytes(in), DeviceUnits.code2436);
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2344Value> attribute2344Codec = new AttributeSpec<AsnTypes.Attribute2344Value>(DeviceUnits.code2344, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2344Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2344Value, Object>(new AsnTypes.Attribute2344Value(in), DeviceUnits.code2344);
        }
    };

    public static final AttributeSpec<AsnTypes.TypeValue> attribute2438Codec = new AttributeSpec<AsnTypes.TypeValue>(DeviceUnits.code2438, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.TypeValue, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.TypeValue, Object>(new AsnTypes.TypeValue(in), DeviceUnits.code2438);
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2650Value> attribute2650Codec = new AttributeSpec<AsnTypes.Attribute2650Value>(DeviceUnits.code2650, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2650Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2650Value, Object>(new AsnTypes.Attribute2650Value(in), DeviceUnits.code2650);
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2693Value> attribute2693Codec = new AttributeSpec<AsnTypes.Attribute2693Value>(DeviceUnits.code2693, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2693Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2693Value, Object>(new AsnTypes.Attribute2693Value(in), DeviceUnits.code2693);
        }
    };

    public static final AttributeSpec<AsnTypes.EightFields> attribute2448Codec = new AttributeSpec<AsnTypes.EightFields>(DeviceUnits.code2448, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.EightFields, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.EightFields, Object>(new AsnTypes.EightFields(in), DeviceUnits.code2448) {};
        }
    };

    public static final AttributeSpec<AsnTypes.ByteWrap> attribute2537Codec = new AttributeSpec<AsnTypes.ByteWrap>(DeviceUnits.code2537, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.ByteWrap, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.ByteWrap, Object>(new AsnTypes.ByteWrap(in), DeviceUnits.code2537) {};
        }
    };

    public static final AttributeSpec<AsnTypes.StringBytes> attribute2343Codec = new AttributeSpec<AsnTypes.StringBytes>(DeviceUnits.code2343, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.StringBytes, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.StringBytes, Object>(new AsnTypes.StringBytes(in), DeviceUnits.code2343) {};
        }
    };

    public static final AttributeSpec<AsnTypes.ByteValue> attribute2649Codec= new AttributeSpec<AsnTypes.ByteValue>(DeviceUnits.code2649, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.ByteValue, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.ByteValue, Object>(new AsnTypes.ByteValue(in), DeviceUnits.code2649) {};
        }
    };

    public static final AttributeSpec<AsnTypes.IntField2> attribute2375Codec = new AttributeSpec<AsnTypes.IntField2>(DeviceUnits.code2375, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.IntField2, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.IntField2, Object>(new AsnTypes.IntField2(in), DeviceUnits.code2375) {};
        }
    };

    public static final AttributeSpec<AsnTypes.ExtendedIntBase2> attribute2347Codec = new AttributeSpec<AsnTypes.ExtendedIntBase2>(DeviceUnits.code2347, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.ExtendedIntBase2, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.ExtendedIntBase2, Object>(new AsnTypes.ExtendedIntBase2(in), DeviceUnits.code2347) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2678Value> attribute2678Codec = new AttributeSpec<AsnTypes.Attribute2678Value>(DeviceUnits.code2678, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2678Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2678Value, Object>(new AsnTypes.Attribute2678Value(in), DeviceUnits.code2678) {};
        }
    };

    public static final AttributeSpec<AsnTypes.ExtendedIntBase2> attribute2655Codec = new AttributeSpec<AsnTypes.ExtendedIntBase2>(DeviceUnits.code2655, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.ExtendedIntBase2, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.ExtendedIntBase2, Object>(new AsnTypes.ExtendedIntBase2(in), DeviceUnits.code2655) {};
        }
    };

    public static final AttributeSpec<AsnTypes.IntField3> attribute2630Codec = new AttributeSpec<AsnTypes.IntField3>(DeviceUnits.code2630, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.IntField3, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.IntField3, Object>(new AsnTypes.IntField3(in), DeviceUnits.code2630);
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2675Value> attribute2675Codec = new AttributeSpec<AsnTypes.Attribute2675Value>(DeviceUnits.code2675, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2675Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2675Value, Object>(new AsnTypes.Attribute2675Value(in), DeviceUnits.code2675);
        }
    };

    public static final AttributeSpec<AsnTypes.IntBase> attribute2631Codec = new AttributeSpec<AsnTypes.IntBase>(DeviceUnits.code2631, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.IntBase, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.IntBase, Object>(new AsnTypes.IntBase(in), DeviceUnits.code2631) {};
        }
    };

    public static final AttributeSpec<AsnTypes.TypeValueList> attribute2657Codec = new AttributeSpec<AsnTypes.TypeValueList>(DeviceUnits.code2657, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.TypeValueList, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.TypeValueList, Object>(new AsnTypes.TypeValueList(in), DeviceUnits.code2657);
        }
    };

    /**
     * Unlike most codecs here, this one dereferences object for its log line, so object must not
     * be null.
     */
    public static final AttributeSpec<AsnTypes.TypeValue> typeCodec = new AttributeSpec<AsnTypes.TypeValue>(DeviceUnits.code2351, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.TypeValue, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating TYPE attribute for object " + object.getFooter().a);
            return new AttributeEntry<AsnTypes.TypeValue, Object>(new AsnTypes.TypeValue(in), DeviceUnits.code2351);
        }
    };

    public static final AttributeSpec<AsnTypes.ExtendedIntBase2> attribute2454Codec = new AttributeSpec<AsnTypes.ExtendedIntBase2>(DeviceUnits.code2454, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.ExtendedIntBase2, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.ExtendedIntBase2, Object>(new AsnTypes.ExtendedIntBase2(in), DeviceUnits.code2454) {};
        }
    };

    public static final AttributeSpec<AsnTypes.StringBytes> attribute2457Codec = new AttributeSpec<AsnTypes.StringBytes>(DeviceUnits.code2457, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.StringBytes, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.StringBytes, Object>(new AsnTypes.StringBytes(in), DeviceUnits.code2457) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Timestamp> attribute2690Codec = new AttributeSpec<AsnTypes.Timestamp>(DeviceUnits.code2690, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Timestamp, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Timestamp, Object>(new AsnTypes.Timestamp(in), DeviceUnits.code2690){};
        }
    };

    public static final AttributeSpec<AsnTypes.StringBytes> attribute2680Codec = new AttributeSpec<AsnTypes.StringBytes>(DeviceUnits.code2680, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.StringBytes, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.StringBytes, Object>(new AsnTypes.StringBytes(in), DeviceUnits.code2680);
        }
    };

    public static final AttributeSpec<AsnTypes.ByteValue> attribute2378Codec = new AttributeSpec<AsnTypes.ByteValue>(DeviceUnits.code2378, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.ByteValue, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.ByteValue, Object>(new AsnTypes.ByteValue(in), DeviceUnits.code2378);
        }
    };

    public static final AttributeSpec<AsnTypes.BasicNuObsValue> basicNuObsValueCodec = new AttributeSpec<AsnTypes.BasicNuObsValue>(DeviceUnits.code2636, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.BasicNuObsValue, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating BasicNuObsValue");
            return new AttributeEntry<AsnTypes.BasicNuObsValue, Object>(new AsnTypes.BasicNuObsValue(in), DeviceUnits.code2636) {};
        }
    };

    public static final AttributeSpec<AsnTypes.BasicNuObsValueList> attribute2677Codec = new AttributeSpec<AsnTypes.BasicNuObsValueList>(DeviceUnits.code2677, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.BasicNuObsValueList, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.BasicNuObsValueList, Object>(new AsnTypes.BasicNuObsValueList(in), DeviceUnits.code2677) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2384ValueList> attribute2379Codec = new AttributeSpec<AsnTypes.Attribute2384ValueList>(DeviceUnits.code2379, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2384ValueList, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2384ValueList, Object>(new AsnTypes.Attribute2384ValueList(in), DeviceUnits.code2379) {};
        }
    };

    public static final AttributeSpec<AsnTypes.SimpleNuObsValueList> attribute2676Codec = new AttributeSpec<AsnTypes.SimpleNuObsValueList>(DeviceUnits.code2676, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.SimpleNuObsValueList, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.SimpleNuObsValueList, Object>(new AsnTypes.SimpleNuObsValueList(in), DeviceUnits.code2676) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2384Value> attribute2384Codec = new AttributeSpec<AsnTypes.Attribute2384Value>(DeviceUnits.code2384, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2384Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2384Value, Object>(new AsnTypes.Attribute2384Value(in), DeviceUnits.code2384) {};
        }
    };


    public static final AttributeSpec<AsnTypes.LongNumber> attribute2449Codec = new AttributeSpec<AsnTypes.LongNumber>(DeviceUnits.code2449, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.LongNumber, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.LongNumber, Object>(new AsnTypes.LongNumber(in), DeviceUnits.code2449) {};
        }
    };

    public static final AttributeSpec<AsnTypes.SimpleNuObsValue> simpleNuObsValueCodec = new AttributeSpec<AsnTypes.SimpleNuObsValue>(DeviceUnits.code2646, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.SimpleNuObsValue, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating SimpleNuObsValue");
            return new AttributeEntry<AsnTypes.SimpleNuObsValue, Object>(new AsnTypes.SimpleNuObsValue(in), DeviceUnits.code2646) {};
        }
    };

    /**
     * Shares code2632 with simpleSaObservationValueCodec. Whichever of the two is used for an
     * object decides whether the value becomes an RtsaSampleArray or stays as raw StringBytes.
     */
    public static final AttributeSpec<SampleRangeSpecs.RtsaSampleArray> simpleSaObservedValueCodec = new AttributeSpec<SampleRangeSpecs.RtsaSampleArray>(DeviceUnits.code2632, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<SampleRangeSpecs.RtsaSampleArray, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating SimpleSaObservedValue");
            // The only codec here that passes object to the value decoder along with in, so this
            // decoding may depend on the object.
            return new AttributeEntry<SampleRangeSpecs.RtsaSampleArray, Object>(new SampleRangeSpecs.RtsaSampleArray(object, in), DeviceUnits.code2632) {};
        }
    };

    /**
     * Same id as simpleSaObservedValueCodec, but it keeps the bytes undecoded and never reads
     * object.
     */
    public static final AttributeSpec<AsnTypes.StringBytes> simpleSaObservationValueCodec = new AttributeSpec<AsnTypes.StringBytes>(DeviceUnits.code2632, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.StringBytes, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating SimpleSaObservationValue in RTSAAttributes");
            return new AttributeEntry<AsnTypes.StringBytes, Object>(new AsnTypes.StringBytes(in), DeviceUnits.code2632);
        }
    };

    public static final AttributeSpec<AsnTypes.ScaleAndRangeSpecificationI8> scaleAndRangeSpecificationI8Codec = new AttributeSpec<AsnTypes.ScaleAndRangeSpecificationI8>(DeviceUnits.code2417, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.ScaleAndRangeSpecificationI8, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating ScaleAndRangeSpecificationI8");
            return new AttributeEntry<AsnTypes.ScaleAndRangeSpecificationI8, Object>(new AsnTypes.ScaleAndRangeSpecificationI8(in), DeviceUnits.code2417);
        }
    };

    public static final AttributeSpec<AsnTypes.ScaleAndRangeSpecificationI16> scaleAndRangeSpecificationI16Codec = new AttributeSpec<AsnTypes.ScaleAndRangeSpecificationI16>(DeviceUnits.code2415, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.ScaleAndRangeSpecificationI16, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating ScaleAndRangeSpecificationI16");
            return new AttributeEntry<AsnTypes.ScaleAndRangeSpecificationI16, Object>(new AsnTypes.ScaleAndRangeSpecificationI16(in), DeviceUnits.code2415);
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2416Value> attribute2416Codec = new AttributeSpec<AsnTypes.Attribute2416Value>(DeviceUnits.code2416, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2416Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2416Value, Object>(new AsnTypes.Attribute2416Value(in), DeviceUnits.code2416);
        }
    };

    public static final AttributeSpec<AsnTypes.SaSpecification> saSpecificationCodec = new AttributeSpec<AsnTypes.SaSpecification>(DeviceUnits.code2413, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.SaSpecification, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.Logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating SaSpecification in RTSAAttributes");
            return new AttributeEntry<AsnTypes.SaSpecification, Object>(new AsnTypes.SaSpecification(in), DeviceUnits.code2413);
        }
    };

    public static final AttributeSpec<AsnTypes.Attribute2462Value> attribute2462Codec = new AttributeSpec<AsnTypes.Attribute2462Value>(DeviceUnits.code2462, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Attribute2462Value, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Attribute2462Value, Object>(new AsnTypes.Attribute2462Value(in), DeviceUnits.code2462) {};
        }
    };

    public static final AttributeSpec<AsnTypes.IntTagged> attribute2662Codec = new AttributeSpec<AsnTypes.IntTagged>(DeviceUnits.code2662, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.IntTagged, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.IntTagged, Object>(new AsnTypes.IntTagged(in), DeviceUnits.code2662) {};
        }
    };

    public static final AttributeSpec<AsnTypes.ExtendedIntBase2> attribute2656Codec = new AttributeSpec<AsnTypes.ExtendedIntBase2>(DeviceUnits.code2656, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.ExtendedIntBase2, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.ExtendedIntBase2, Object>(new AsnTypes.ExtendedIntBase2(in), DeviceUnits.code2656);
        }
    };

    public static final AttributeSpec<AsnTypes.IntOnly> attribute2661Codec = new AttributeSpec<AsnTypes.IntOnly>(DeviceUnits.code2661, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.IntOnly, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.IntOnly, Object>(new AsnTypes.IntOnly(in), DeviceUnits.code2661) {};
        }
    };

    public static final AttributeSpec<AsnTypes.ExtendedIntBase2> attribute2633Codec = new AttributeSpec<AsnTypes.ExtendedIntBase2>(DeviceUnits.code2633, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.ExtendedIntBase2, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.ExtendedIntBase2, Object>(new AsnTypes.ExtendedIntBase2(in), DeviceUnits.code2633) {};
        }
    };

    public static final AttributeSpec<AsnTypes.StringBytes> attribute2634Codec = new AttributeSpec<AsnTypes.StringBytes>(DeviceUnits.code2634, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.StringBytes, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.StringBytes, Object>(new AsnTypes.StringBytes(in), DeviceUnits.code2634) {};
        }
    };

    /**
     * Decodes one packed BCD byte. The high nibble is tens and the low nibble is ones, so 0x47
     * gives 47. Bits above the low byte are ignored.
     */
    private static int fromBcd(int i) {
        int tens = (i >> 4) & 0xF;
        int ones = i & 0xF;
        return tens * 10 + ones;
    }

    /**
     * This is the inverse of fromBcd for input in 0..99, where 47 becomes (4 << 4) + 7 = 0x47.
     * Input must stay in that range for both nibbles to be decimal digits.
     */
    private static AsnTypes.IntBase3 toBcd(int i) {
        int tens = i / 10;
        return new AsnTypes.IntBase3((tens << 4) + (i % 10));
    }

    /**
     * Packs the calendar's fields, read in its own time zone, into eight BCD bytes. The order is
     * century, year in century, month, day, hour, minute, second and hundredths of a second. No
     * zone is stored. Calendar.MONTH is zero-based, hence the +1. Milliseconds are divided by 10
     * to fit two digits, which drops the last digit. For example, 2024-03-05 14:07:09.456 gives
     * 0x20 0x24 0x03 0x05 0x14 0x07 0x09 0x45. Years past 9999 would push the century past two
     * digits.
     */
    public static AsnTypes.EightFields fromCalendar(Calendar c) {
        int year = c.get(Calendar.YEAR);
        return new AsnTypes.EightFields(
            toBcd(year/100),
            toBcd(year%100),
            toBcd(c.get(Calendar.MONTH)+1),
            toBcd(c.get(Calendar.DAY_OF_MONTH)),
            toBcd(c.get(Calendar.HOUR_OF_DAY)),
            toBcd(c.get(Calendar.MINUTE)),
            toBcd(c.get(Calendar.SECOND)),
            toBcd(c.get(Calendar.MILLISECOND)/10));
    }

    /**
     * Reverses fromCalendar into a calendar in the default time zone. The round trip loses the
     * last millisecond digit, so 456 ms comes back as 450.
     */
    public static Calendar toCalendar(AsnTypes.EightFields g) {
        // getInstance starts from the current time. Every field from year down to millisecond is
        // overwritten below, so none of that time reaches the result. The calendar is lenient by
        // default, so out-of-range values such as month 13 roll over into the next year instead of
        // throwing.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR,
            fromBcd(g.a.a) * 100 +
            fromBcd(g.b.a));
        // The BCD month is 1-based, while Calendar.MONTH is 0-based.
        c.set(Calendar.MONTH, fromBcd(g.c.a) - 1);
        c.set(Calendar.DAY_OF_MONTH, fromBcd(g.d.a));
        c.set(Calendar.HOUR_OF_DAY, fromBcd(g.e.a));
        c.set(Calendar.MINUTE, fromBcd(g.f.a));
        c.set(Calendar.SECOND, fromBcd(g.g.a));
        c.set(Calendar.MILLISECOND, fromBcd(g.h.a) * 10);
        return c;
    }

    // milliseconds from 1900-01-01 to 1970-01-01
    private static final long NTP_EPOCH_OFFSET_MS; static {
        Calendar.getInstance().set(1900, Calendar.JANUARY, 1, 0, 0);
        Calendar.getInstance().set(1970, Calendar.JANUARY, 1, 0, 0);
        // The value is 25567 days (70 years of 365 days plus 17 leap days) times 86,400,000 ms.
        // Adding it turns a millisecond count from 1970 into one counted from 1900.
        NTP_EPOCH_OFFSET_MS = 2208988800000L;
    }

    /**
     * Uses the calendar's absolute instant, so the calendar's time zone does not change the
     * result. The third field is always 0.
     */
    public static AsnTypes.Timestamp fromCalendarTimestamp(Calendar c) {
        long millisSinceUnixEpoch = c.getTimeInMillis();
        // Integer division truncates, so 1500 ms after 1970 gives 2208988801 seconds in the first
        // field.
        return new AsnTypes.Timestamp(
            new AsnTypes.LongBase((millisSinceUnixEpoch + NTP_EPOCH_OFFSET_MS)/1000),
            new AsnTypes.IntBase2((int)(millisSinceUnixEpoch % 1000) * 1000 / 65536),
            new AsnTypes.LongBox(0));
    }

    /**
     * These are all bits above the low 40, so a manufacturer id must fit in the five bytes written
     * after the OUI.
     */
    private final static long MANUFACTURER_ID_MASK = ~0xFFFFFFFFFFL;
    /**
     * These are all bits above the low 24, so the OUI must fit in three bytes. A negative oui
     * always fails this check.
     */
    private final static int OUI_MASK = ~0xFFFFFF;

    /**
     * Reads the first three bytes as a big-endian unsigned 24-bit value, so 0x12 0x34 0x56 gives
     * 0x123456. Bytes after the third are ignored.
     */
    public static int getOuiAsInt(AsnTypes.StringBytes str) {
        // Fewer than three bytes cannot hold an OUI. The exception carries no message.
        if (str.a.length < 3)
            throw new IllegalArgumentException();

        // The & 0xFF keeps Java's signed bytes from sign-extending. Without it, 0x80 would read as
        // -128 and corrupt the higher bytes.
        return ((str.a[0] & 0xFF) << 16) + ((str.a[1] & 0xFF) << 8) + (str.a[2] & 0xFF);
    }

    /**
     * Reads every byte after the first three as one big-endian unsigned number. Exactly three
     * bytes gives 0. If more than eight bytes follow the OUI, the earlier ones are shifted out of
     * the long and only the last eight count. With the layout from createOuiAndManufacturerId,
     * this reads back the five-byte id.
     */
    public static long getManufacturerId(AsnTypes.StringBytes str) {
        if (str.a.length < 3)
            throw new IllegalArgumentException();

        long result = 0;
        for (int i = 3; i < str.a.length; i++) {
            result <<= 8;
            result += str.a[i] & 0xFF;
        }
        return result;
    }

    /**
     * Builds the eight-byte form read by getOuiAsInt and getManufacturerId: three OUI bytes, then
     * five id bytes, both big-endian. For example, oui 0x123456 with id 0x0102030405 gives 12 34
     * 56 01 02 03 04 05.
     */
    public static AsnTypes.StringBytes createOuiAndManufacturerId(int oui, long manufacturerId) {
        // Checking the ranges first keeps the round trip exact. The byte casts below would
        // otherwise drop the excess high bits without any error.
        if ((oui & OUI_MASK) != 0 || (manufacturerId & MANUFACTURER_ID_MASK) != 0)
            throw new IllegalArgumentException("The oui or manufacturer id is invalid");

        byte[] value = { (byte) (oui >> 16), (byte) (oui >> 8), (byte) oui,
        (byte) (manufacturerId >> 32), (byte) (manufacturerId >> 24), (byte) (manufacturerId >> 16),
        (byte) (manufacturerId >> 8), (byte) manufacturerId };

        return new AsnTypes.StringBytes(value);
    }
}
