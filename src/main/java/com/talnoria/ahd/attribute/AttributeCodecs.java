/*
 * Maps attribute codes to decoders, and supplies conversions for timestamps and identifier bytes.
 * Every public field is an anonymous AttributeSpec built from a DeviceUnits code and a kind
 * constant. Its createEntry builds one typed value from the MderReader and wraps it in an
 * AttributeEntry tagged with that same code. Only three decoders use the owning ObjectInstance:
 * the value-map decoder checks element codes against its definitions, the TYPE decoder logs its
 * footer, and the sample-array decoder passes it to the array parser. The static helpers convert a
 * Calendar to and from eight BCD bytes, turn a Calendar into a seconds-since-1900 timestamp with a
 * 16-bit fraction, and pack or unpack a 3-byte OUI followed by a 5-byte manufacturer id.
 */
package com.talnoria.ahd.attribute;

import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.association.SampleRangeSpecs;
import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.mder.MderReader;

import java.util.Calendar;

/**
 * Holds only static members: the decoder fields, the timestamp constant, the identifier masks and
 * the conversion helpers, so it is used without creating an instance.
 */
public final class AttributeCodecs {

    /**
     * Decodes a list of elements, each with a code and raw bytes. It refuses the whole list if any
     * ordinary code is one the owning object does not define.
     */
    public static final AttributeSpec<AsnTypes.ElementList> attributeValueMapCodec =
        new AttributeSpec<AsnTypes.ElementList>(DeviceUnits.code2645, AttributeSpec.KIND_SECOND) {
            @Override
            public AttributeEntry<AsnTypes.ElementList, Object> createEntry(ObjectInstance object, MderReader in) {
                // The whole list is decoded before any code is checked, so a rejected list has
                // still been read from the reader in full.
                AsnTypes.ElementList value = new AsnTypes.ElementList(in);
                // An empty list passes the loop without checks and still yields an entry.
                for(AsnTypes.ElementWithBytes element : value) {
                    // Codes are compared by their numeric value: an element whose code is equal to
                    // or above code61440's value is accepted without a lookup, and anything below
                    // must be known to the object.
                    if(element.code.value >= DeviceUnits.code61440.value) {
                        // ids in this range are not checked against the object's definitions
                    } else {
                        // The lookup is made against the object that owns this attribute, so the
                        // same list can be valid for one object and rejected for another.
                        AttributeSpec<?> def = object.getDefinition(element.code);
                        if(def == null) {
                            // Throwing here means no entry is returned for the map, so the caller
                            // never sees a partly checked list.
                            throw new ObjectInstance.UnknownAttributeException(element.code, object);
                        }
                    }
                }
                // Logging dereferences the object's footer, so this decoder needs a non-null
                // object, unlike most decoders below, which ignore it.
                NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating Attribute Value Map for object " + object.getFooter().value);
                return new AttributeEntry<AsnTypes.ElementList, Object>(value, DeviceUnits.code2645);
            }
    };

    /**
     * Like every decoder that follows, this one creates its value solely from the reader and
     * repeats the spec's own code in the entry. When adding or editing a decoder, keep the two
     * codes in step, or the entry will carry a different code from the spec that produced it.
     */
    public static final AttributeSpec<AsnTypes.IntBase> attribute2337Codec =
        new AttributeSpec<AsnTypes.IntBase>(DeviceUnits.code2337, AttributeSpec.KIND_FIRST) {
            @Override
            public AttributeEntry<AsnTypes.IntBase, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.IntBase, Object>(new AsnTypes.IntBase(in), DeviceUnits.code2337);
            }
    };

    public static final AttributeSpec<AsnTypes.Uint16State> attribute2387Codec =
        new AttributeSpec<AsnTypes.Uint16State>(DeviceUnits.code2387, AttributeSpec.KIND_SECOND) {
            @Override
            public AttributeEntry<AsnTypes.Uint16State, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.Uint16State, Object>(new AsnTypes.Uint16State(in), DeviceUnits.code2387);
            }
    };

    /**
     * LongField is shared by the decoders for codes 2445, 2324, 2447 and 2449. They differ only in
     * code and kind constant, so they read the same bytes.
     */
    public static final AttributeSpec<AsnTypes.LongField> attribute2445Codec =
        new AttributeSpec<AsnTypes.LongField>(DeviceUnits.code2445, AttributeSpec.KIND_FIRST) {
            @Override
            public AttributeEntry<AsnTypes.LongField, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.LongField, Object>(new AsnTypes.LongField(in), DeviceUnits.code2445);
            }
    };

    /**
     * ValueTriple is the same type that fromCalendarTimestamp builds, so a value decoded here has
     * the layout of seconds, 16-bit fraction and a third long field.
     */
    public static final AttributeSpec<AsnTypes.ValueTriple> attribute2689Codec =
        new AttributeSpec<AsnTypes.ValueTriple>(DeviceUnits.code2689, AttributeSpec.KIND_THIRD) {
            @Override
            public AttributeEntry<AsnTypes.ValueTriple, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.ValueTriple, Object>(new AsnTypes.ValueTriple(in), DeviceUnits.code2689) {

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

    public static final AttributeSpec<AsnTypes.LongField> attribute2324Codec =
        new AttributeSpec<AsnTypes.LongField>(DeviceUnits.code2324, AttributeSpec.KIND_SECOND) {
            @Override
            public AttributeEntry<AsnTypes.LongField, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.LongField, Object>(new AsnTypes.LongField(in), DeviceUnits.code2324);
            }
    };

    /**
     * EightFields is the type that fromCalendar produces and toCalendar reads, so a value decoded
     * here can be passed to toCalendar, where each field is read as a two-digit BCD byte.
     */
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

    public static final AttributeSpec<AsnTypes.IntOnly> attribute2628Codec =
        new AttributeSpec<AsnTypes.IntOnly>(DeviceUnits.code2628, AttributeSpec.KIND_FIRST) {
            @Override
            public AttributeEntry<AsnTypes.IntOnly, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.IntOnly, Object>(new AsnTypes.IntOnly(in), DeviceUnits.code2628);
            }
    };

    public static final AttributeSpec<AsnTypes.Bytes8> attribute2536Codec =
        new AttributeSpec<AsnTypes.Bytes8>(DeviceUnits.code2536, AttributeSpec.KIND_THIRD) {
            @Override
            public AttributeEntry<AsnTypes.Bytes8, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.Bytes8, Object>(new AsnTypes.Bytes8(in), DeviceUnits.code2536) {

                };
            }
    };

    public static final AttributeSpec<AsnTypes.Int32Field> attribute2681Codec =
        new AttributeSpec<AsnTypes.Int32Field>(DeviceUnits.code2681, AttributeSpec.KIND_FIRST) {
            @Override
            public AttributeEntry<AsnTypes.Int32Field, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.Int32Field, Object>(new AsnTypes.Int32Field(in), DeviceUnits.code2681);
            }
    };

    public static final AttributeSpec<AsnTypes.SixFields> attribute2629Codec =
        new AttributeSpec<AsnTypes.SixFields>(DeviceUnits.code2629, AttributeSpec.KIND_SECOND) {
            @Override
            public AttributeEntry<AsnTypes.SixFields, Object> createEntry(ObjectInstance object, MderReader in) {
                return new AttributeEntry<AsnTypes.SixFields, Object>(new AsnTypes.SixFields(in), DeviceUnits.code2629) {};
            }
    };

    public static final AttributeSpec<AsnTypes.Uint16Level> attribute2389Codec = new AttributeSpec<AsnTypes.Uint16Level>(DeviceUnits.code2389, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.Uint16Level, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Uint16Level, Object>(new AsnTypes.Uint16Level(in), DeviceUnits.code2389) {};
        }
    };

    public static final AttributeSpec<AsnTypes.LabelList> attribute2349Codec = new AttributeSpec<AsnTypes.LabelList>(DeviceUnits.code2349, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.LabelList, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.LabelList, Object>(new AsnTypes.LabelList(in), DeviceUnits.code2349);
        }
    };

    public static final AttributeSpec<AsnTypes.BlobList> attribute2635Codec = new AttributeSpec<AsnTypes.BlobList>(DeviceUnits.code2635, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.BlobList, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.BlobList, Object>(new AsnTypes.BlobList(in), DeviceUnits.code2635);
        }
    };

    public static final AttributeSpec<AsnTypes.LongField> attribute2447Codec = new AttributeSpec<AsnTypes.LongField>(DeviceUnits.code2447, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.LongField, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.LongField, Object>(new AsnTypes.LongField(in), DeviceUnits.code2447);
        }
    };

    public static final AttributeSpec<AsnTypes.RealWithCode> attribute2440Codec = new AttributeSpec<AsnTypes.RealWithCode>(DeviceUnits.code2440, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.RealWithCode, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.RealWithCode, Object>(new AsnTypes.RealWithCode(in), DeviceUnits.code2440) {};
        }
    };

    public static final AttributeSpec<AsnTypes.OctetString> attribute2436Codec = new AttributeSpec<AsnTypes.OctetString>(DeviceUnits.code2436, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.OctetString, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.OctetString, Object>(new AsnTypes.OctetString(in), DeviceUnits.code2436);
        }
    };

    public static final AttributeSpec<AsnTypes.TextPair> attribute2344Codec = new AttributeSpec<AsnTypes.TextPair>(DeviceUnits.code2344, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.TextPair, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.TextPair, Object>(new AsnTypes.TextPair(in), DeviceUnits.code2344);
        }
    };

    public static final AttributeSpec<AsnTypes.CodePair> attribute2438Codec = new AttributeSpec<AsnTypes.CodePair>(DeviceUnits.code2438, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.CodePair, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.CodePair, Object>(new AsnTypes.CodePair(in), DeviceUnits.code2438);
        }
    };

    public static final AttributeSpec<AsnTypes.CodeIntList> attribute2650Codec = new AttributeSpec<AsnTypes.CodeIntList>(DeviceUnits.code2650, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.CodeIntList, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.CodeIntList, Object>(new AsnTypes.CodeIntList(in), DeviceUnits.code2650);
        }
    };

    public static final AttributeSpec<AsnTypes.Real32Alias> attribute2693Codec = new AttributeSpec<AsnTypes.Real32Alias>(DeviceUnits.code2693, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.Real32Alias, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Real32Alias, Object>(new AsnTypes.Real32Alias(in), DeviceUnits.code2693);
        }
    };

    public static final AttributeSpec<AsnTypes.EightFields> attribute2448Codec = new AttributeSpec<AsnTypes.EightFields>(DeviceUnits.code2448, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.EightFields, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.EightFields, Object>(new AsnTypes.EightFields(in), DeviceUnits.code2448) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Bytes8> attribute2537Codec = new AttributeSpec<AsnTypes.Bytes8>(DeviceUnits.code2537, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Bytes8, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Bytes8, Object>(new AsnTypes.Bytes8(in), DeviceUnits.code2537) {};
        }
    };

    public static final AttributeSpec<AsnTypes.OctetString> attribute2343Codec = new AttributeSpec<AsnTypes.OctetString>(DeviceUnits.code2343, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.OctetString, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.OctetString, Object>(new AsnTypes.OctetString(in), DeviceUnits.code2343) {};
        }
    };

    /**
     * Keeps the value as an undecoded OctetString under code2641, so any structure inside it is
     * left to whoever reads the entry.
     */
    public static final AttributeSpec<AsnTypes.OctetString> fixedDataCodec = new AttributeSpec<AsnTypes.OctetString>(DeviceUnits.code2641, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.OctetString, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.OctetString, Object>(new AsnTypes.OctetString(in), DeviceUnits.code2641) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Real32> attribute2649Codec= new AttributeSpec<AsnTypes.Real32>(DeviceUnits.code2649, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.Real32, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Real32, Object>(new AsnTypes.Real32(in), DeviceUnits.code2649) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Uint16Type> attribute2375Codec = new AttributeSpec<AsnTypes.Uint16Type>(DeviceUnits.code2375, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Uint16Type, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Uint16Type, Object>(new AsnTypes.Uint16Type(in), DeviceUnits.code2375) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Code> attribute2347Codec = new AttributeSpec<AsnTypes.Code>(DeviceUnits.code2347, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.Code, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Code, Object>(new AsnTypes.Code(in), DeviceUnits.code2347) {};
        }
    };

    public static final AttributeSpec<AsnTypes.CodeValueArray> attribute2678Codec = new AttributeSpec<AsnTypes.CodeValueArray>(DeviceUnits.code2678, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.CodeValueArray, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.CodeValueArray, Object>(new AsnTypes.CodeValueArray(in), DeviceUnits.code2678) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Code> attribute2655Codec = new AttributeSpec<AsnTypes.Code>(DeviceUnits.code2655, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.Code, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Code, Object>(new AsnTypes.Code(in), DeviceUnits.code2655) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Uint16Count> attribute2630Codec = new AttributeSpec<AsnTypes.Uint16Count>(DeviceUnits.code2630, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.Uint16Count, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Uint16Count, Object>(new AsnTypes.Uint16Count(in), DeviceUnits.code2630);
        }
    };

    public static final AttributeSpec<AsnTypes.IntBase3Pair> attribute2675Codec = new AttributeSpec<AsnTypes.IntBase3Pair>(DeviceUnits.code2675, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.IntBase3Pair, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.IntBase3Pair, Object>(new AsnTypes.IntBase3Pair(in), DeviceUnits.code2675);
        }
    };

    public static final AttributeSpec<AsnTypes.IntBase> attribute2631Codec = new AttributeSpec<AsnTypes.IntBase>(DeviceUnits.code2631, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.IntBase, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.IntBase, Object>(new AsnTypes.IntBase(in), DeviceUnits.code2631) {};
        }
    };

    public static final AttributeSpec<AsnTypes.CodePairList> attribute2657Codec = new AttributeSpec<AsnTypes.CodePairList>(DeviceUnits.code2657, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.CodePairList, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.CodePairList, Object>(new AsnTypes.CodePairList(in), DeviceUnits.code2657);
        }
    };

    /**
     * Besides decoding a CodePair, logs the owning object's footer, so like the value-map decoder
     * it needs a non-null object.
     */
    public static final AttributeSpec<AsnTypes.CodePair> typeCodec = new AttributeSpec<AsnTypes.CodePair>(DeviceUnits.code2351, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.CodePair, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating TYPE attribute for object " + object.getFooter().value);
            return new AttributeEntry<AsnTypes.CodePair, Object>(new AsnTypes.CodePair(in), DeviceUnits.code2351);
        }
    };

    public static final AttributeSpec<AsnTypes.Code> attribute2454Codec = new AttributeSpec<AsnTypes.Code>(DeviceUnits.code2454, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.Code, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Code, Object>(new AsnTypes.Code(in), DeviceUnits.code2454) {};
        }
    };

    public static final AttributeSpec<AsnTypes.OctetString> attribute2457Codec = new AttributeSpec<AsnTypes.OctetString>(DeviceUnits.code2457, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.OctetString, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.OctetString, Object>(new AsnTypes.OctetString(in), DeviceUnits.code2457) {};
        }
    };

    public static final AttributeSpec<AsnTypes.ValueTriple> attribute2690Codec = new AttributeSpec<AsnTypes.ValueTriple>(DeviceUnits.code2690, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.ValueTriple, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.ValueTriple, Object>(new AsnTypes.ValueTriple(in), DeviceUnits.code2690){};
        }
    };

    public static final AttributeSpec<AsnTypes.OctetString> attribute2680Codec = new AttributeSpec<AsnTypes.OctetString>(DeviceUnits.code2680, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.OctetString, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.OctetString, Object>(new AsnTypes.OctetString(in), DeviceUnits.code2680);
        }
    };

    public static final AttributeSpec<AsnTypes.Real32> attribute2378Codec = new AttributeSpec<AsnTypes.Real32>(DeviceUnits.code2378, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.Real32, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Real32, Object>(new AsnTypes.Real32(in), DeviceUnits.code2378);
        }
    };

    /**
     * Logs before decoding, so the debug line appears even when constructing the Real16Item from
     * the reader fails.
     */
    public static final AttributeSpec<AsnTypes.Real16Item> basicNuObsValueCodec = new AttributeSpec<AsnTypes.Real16Item>(DeviceUnits.code2636, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Real16Item, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating BasicNuObsValue");
            return new AttributeEntry<AsnTypes.Real16Item, Object>(new AsnTypes.Real16Item(in), DeviceUnits.code2636) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Real16List> attribute2677Codec = new AttributeSpec<AsnTypes.Real16List>(DeviceUnits.code2677, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Real16List, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Real16List, Object>(new AsnTypes.Real16List(in), DeviceUnits.code2677) {};
        }
    };

    public static final AttributeSpec<AsnTypes.QuadList> attribute2379Codec = new AttributeSpec<AsnTypes.QuadList>(DeviceUnits.code2379, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.QuadList, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.QuadList, Object>(new AsnTypes.QuadList(in), DeviceUnits.code2379) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Real32List> attribute2676Codec = new AttributeSpec<AsnTypes.Real32List>(DeviceUnits.code2676, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Real32List, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Real32List, Object>(new AsnTypes.Real32List(in), DeviceUnits.code2676) {};
        }
    };

    public static final AttributeSpec<AsnTypes.QuadEntry> attribute2384Codec = new AttributeSpec<AsnTypes.QuadEntry>(DeviceUnits.code2384, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.QuadEntry, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.QuadEntry, Object>(new AsnTypes.QuadEntry(in), DeviceUnits.code2384) {};
        }
    };


    public static final AttributeSpec<AsnTypes.LongField> attribute2449Codec = new AttributeSpec<AsnTypes.LongField>(DeviceUnits.code2449, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.LongField, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.LongField, Object>(new AsnTypes.LongField(in), DeviceUnits.code2449) {};
        }
    };

    /**
     * Logs before decoding a Real32Item under code2646. The object is not used.
     */
    public static final AttributeSpec<AsnTypes.Real32Item> simpleNuObsValueCodec = new AttributeSpec<AsnTypes.Real32Item>(DeviceUnits.code2646, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Real32Item, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating SimpleNuObsValue");
            return new AttributeEntry<AsnTypes.Real32Item, Object>(new AsnTypes.Real32Item(in), DeviceUnits.code2646) {};
        }
    };

    /**
     * Registered under code2632, the same code as simpleSaObservationValueCodec. This one parses
     * the bytes into a sample array and hands the owning object to the parser, so the array can
     * depend on that object's other attributes.
     */
    public static final AttributeSpec<SampleRangeSpecs.RtsaSampleArray> simpleSaObservedValueCodec = new AttributeSpec<SampleRangeSpecs.RtsaSampleArray>(DeviceUnits.code2632, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<SampleRangeSpecs.RtsaSampleArray, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating SimpleSaObservedValue");
            return new AttributeEntry<SampleRangeSpecs.RtsaSampleArray, Object>(new SampleRangeSpecs.RtsaSampleArray(object, in), DeviceUnits.code2632) {};
        }
    };

    /**
     * Shares code2632 with simpleSaObservedValueCodec but keeps the bytes as a plain OctetString
     * without consulting the object. It also returns a plain AttributeEntry rather than an
     * anonymous subclass.
     */
    public static final AttributeSpec<AsnTypes.OctetString> simpleSaObservationValueCodec = new AttributeSpec<AsnTypes.OctetString>(DeviceUnits.code2632, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.OctetString, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating SimpleSaObservationValue in RTSAAttributes");
            return new AttributeEntry<AsnTypes.OctetString, Object>(new AsnTypes.OctetString(in), DeviceUnits.code2632);
        }
    };

    /**
     * Code2417 decodes a real pair with small ints, code2415 one with ints, and code2416 one with
     * longs. Pick the decoder whose value type matches the width the device sends.
     */
    public static final AttributeSpec<AsnTypes.RealPairWithSmallInts> scaleAndRangeSpecificationI8Codec = new AttributeSpec<AsnTypes.RealPairWithSmallInts>(DeviceUnits.code2417, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.RealPairWithSmallInts, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating ScaleAndRangeSpecificationI8");
            return new AttributeEntry<AsnTypes.RealPairWithSmallInts, Object>(new AsnTypes.RealPairWithSmallInts(in), DeviceUnits.code2417);
        }
    };

    /**
     * Same pattern as the code2417 decoder, with a RealPairWithInts value and its own log line.
     */
    public static final AttributeSpec<AsnTypes.RealPairWithInts> scaleAndRangeSpecificationI16Codec = new AttributeSpec<AsnTypes.RealPairWithInts>(DeviceUnits.code2415, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.RealPairWithInts, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating ScaleAndRangeSpecificationI16");
            return new AttributeEntry<AsnTypes.RealPairWithInts, Object>(new AsnTypes.RealPairWithInts(in), DeviceUnits.code2415);
        }
    };

    /**
     * The long-width member of the scale-and-range group. Unlike the two above, it writes no log
     * line.
     */
    public static final AttributeSpec<AsnTypes.RealPairWithLongs> attribute2416Codec = new AttributeSpec<AsnTypes.RealPairWithLongs>(DeviceUnits.code2416, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.RealPairWithLongs, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.RealPairWithLongs, Object>(new AsnTypes.RealPairWithLongs(in), DeviceUnits.code2416);
        }
    };

    /**
     * Decodes a RangeEntry under code2413 and logs before reading. The object is not used.
     */
    public static final AttributeSpec<AsnTypes.RangeEntry> saSpecificationCodec = new AttributeSpec<AsnTypes.RangeEntry>(DeviceUnits.code2413, AttributeSpec.KIND_FIRST) {
        @Override
        public AttributeEntry<AsnTypes.RangeEntry, Object> createEntry(ObjectInstance object, MderReader in) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Creating SaSpecification in RTSAAttributes");
            return new AttributeEntry<AsnTypes.RangeEntry, Object>(new AsnTypes.RangeEntry(in), DeviceUnits.code2413);
        }
    };

    /**
     * Decodes a CodedChoiceEntry; the reading of its choice is left entirely to the AsnTypes
     * constructor.
     */
    public static final AttributeSpec<AsnTypes.CodedChoiceEntry> attribute2462Codec = new AttributeSpec<AsnTypes.CodedChoiceEntry>(DeviceUnits.code2462, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.CodedChoiceEntry, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.CodedChoiceEntry, Object>(new AsnTypes.CodedChoiceEntry(in), DeviceUnits.code2462) {};
        }
    };

    public static final AttributeSpec<AsnTypes.IntTagged> attribute2662Codec = new AttributeSpec<AsnTypes.IntTagged>(DeviceUnits.code2662, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.IntTagged, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.IntTagged, Object>(new AsnTypes.IntTagged(in), DeviceUnits.code2662) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Code> attribute2656Codec = new AttributeSpec<AsnTypes.Code>(DeviceUnits.code2656, AttributeSpec.KIND_SECOND) {
        @Override
        public AttributeEntry<AsnTypes.Code, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Code, Object>(new AsnTypes.Code(in), DeviceUnits.code2656);
        }
    };

    public static final AttributeSpec<AsnTypes.Int32Field> attribute2661Codec = new AttributeSpec<AsnTypes.Int32Field>(DeviceUnits.code2661, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Int32Field, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Int32Field, Object>(new AsnTypes.Int32Field(in), DeviceUnits.code2661) {};
        }
    };

    public static final AttributeSpec<AsnTypes.Code> attribute2633Codec = new AttributeSpec<AsnTypes.Code>(DeviceUnits.code2633, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.Code, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.Code, Object>(new AsnTypes.Code(in), DeviceUnits.code2633) {};
        }
    };

    public static final AttributeSpec<AsnTypes.OctetString> attribute2634Codec = new AttributeSpec<AsnTypes.OctetString>(DeviceUnits.code2634, AttributeSpec.KIND_THIRD) {
        @Override
        public AttributeEntry<AsnTypes.OctetString, Object> createEntry(ObjectInstance object, MderReader in) {
            return new AttributeEntry<AsnTypes.OctetString, Object>(new AsnTypes.OctetString(in), DeviceUnits.code2634) {};
        }
    };

    /**
     * Reads the low byte as two decimal digits, high nibble as tens and low nibble as ones, e.g.
     * 0x59 becomes 5*10+9 = 59. Bits above the low byte are ignored, and nibbles above 9 are not
     * rejected: 0x1A gives 10+10 = 20.
     */
    private static int fromBcd(int i) {
        int tens = (i >> 4) & 0xF;
        int ones = i & 0xF;
        return tens * 10 + ones;
    }

    /**
     * Inverse of fromBcd for 0 to 99, e.g. 59 gives tens 5 and (5<<4)+9 = 0x59. For 100 or more
     * the tens no longer fit a nibble: 123 gives (12<<4)+3 = 0xC3, which fromBcd reads back as
     * 12*10+3 = 123 only because 12 happens to carry into the tens.
     */
    private static AsnTypes.IntBase3 toBcd(int i) {
        int tens = i / 10;
        return new AsnTypes.IntBase3((tens << 4) + (i % 10));
    }

    /**
     * Builds the eight BCD fields in order: century, year within century, month, day, hour,
     * minute, second and hundredths. For example, the year 2024 becomes 0x20 and 0x24.
     */
    public static AsnTypes.EightFields fromCalendar(Calendar c) {
        // The year is split into century and remainder because each field holds only two decimal
        // digits.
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
     * Rebuilds a Calendar from the eight BCD fields, reversing fromCalendar: month is stored
     * 1-based and converted back to Calendar's 0-based month, and hundredths become whole
     * milliseconds.
     */
    public static Calendar toCalendar(AsnTypes.EightFields g) {
        // Starts from the current time in the default zone and locale. Every field from year down
        // to millisecond is then overwritten, so only the zone and calendar system carry over.
        Calendar c = Calendar.getInstance();
        // The century and year fields recombine as century*100 + year, e.g. 0x20 and 0x24 give
        // 20*100+24 = 2024.
        c.set(Calendar.YEAR,
            fromBcd(g.item1.value) * 100 +
            fromBcd(g.item2.value));
        // Calendar.MONTH is zero-based, so BCD 0x01 (January) becomes 0. The default Calendar is
        // lenient, so an out-of-range month such as 0x13 rolls over into the next year instead of
        // failing.
        c.set(Calendar.MONTH, fromBcd(g.item3.value) - 1);
        c.set(Calendar.DAY_OF_MONTH, fromBcd(g.item4.value));
        c.set(Calendar.HOUR_OF_DAY, fromBcd(g.item5.value));
        c.set(Calendar.MINUTE, fromBcd(g.item6.value));
        c.set(Calendar.SECOND, fromBcd(g.item7.value));
        // Hundredths times ten restores milliseconds only to 10 ms: 987 ms was stored as 0x98 and
        // comes back as 980.
        c.set(Calendar.MILLISECOND, fromBcd(g.item8.value) * 10);
        return c;
    }

    // milliseconds from 1900-01-01 to 1970-01-01
    private static final long NTP_EPOCH_OFFSET_MS; static {
        Calendar.getInstance().set(1900, Calendar.JANUARY, 1, 0, 0);
        Calendar.getInstance().set(1970, Calendar.JANUARY, 1, 0, 0);
        // 70 years from 1900 to 1970, including 17 leap days, are 25567 days; 25567 * 86400 s =
        // 2208988800 s, which times 1000 gives this value in milliseconds.
        NTP_EPOCH_OFFSET_MS = 2208988800000L;
    }

    /**
     * Produces seconds since 1900 plus a 16-bit binary fraction of a second, with the third field
     * fixed at zero.
     */
    public static AsnTypes.ValueTriple fromCalendarTimestamp(Calendar c) {
        // Calendar millis count from 1970, so NTP_EPOCH_OFFSET_MS is added before dividing to get
        // seconds counted from 1900.
        long millisSinceUnixEpoch = c.getTimeInMillis();
        // The fraction scales the leftover milliseconds to 1/65536 units, e.g. 500 ms gives
        // 500*65536/1000 = 32768, and 999 ms gives 65470. The multiplication is done in long
        // arithmetic before the cast to int.
        return new AsnTypes.ValueTriple(
            new AsnTypes.LongBase((millisSinceUnixEpoch + NTP_EPOCH_OFFSET_MS)/1000),
            new AsnTypes.IntBase2((int)((millisSinceUnixEpoch % 1000) * 65536 / 1000)),
            new AsnTypes.LongBox(0));
    }

    /**
     * Has every bit set above the low 40, so a manufacturer id passes only if it fits in 40 bits,
     * the five bytes written by createOuiAndManufacturerId.
     */
    private final static long MANUFACTURER_ID_MASK = ~0xFFFFFFFFFFL;
    /**
     * Has every bit set above the low 24, so an OUI passes only if it fits three bytes. Any
     * negative int fails, because its sign bit lies inside the mask.
     */
    private final static int OUI_MASK = ~0xFFFFFF;

    /**
     * Reads the first three bytes as a big-endian unsigned number, the layout that
     * createOuiAndManufacturerId writes.
     */
    public static int getOuiAsInt(AsnTypes.OctetString str) {
        // Fewer than three bytes cannot hold an OUI, so shorter input is refused rather than read
        // partly.
        if (str.bytes.length < 3)
            throw new IllegalArgumentException();

        // Masking each byte with 0xFF stops sign extension, e.g. bytes 0x00, 0x1B, 0xA5 give
        // 27*256 + 165 = 7077 instead of a negative sum.
        return ((str.bytes[0] & 0xFF) << 16) + ((str.bytes[1] & 0xFF) << 8) + (str.bytes[2] & 0xFF);
    }

    /**
     * Reads every byte after the first three as one big-endian unsigned number, so it works for
     * the five-byte id written by createOuiAndManufacturerId and for other lengths.
     */
    public static long getManufacturerId(AsnTypes.OctetString str) {
        if (str.bytes.length < 3)
            throw new IllegalArgumentException();

        // With exactly three bytes the loop does not run and the id is 0.
        long result = 0;
        // Each pass shifts in one more byte. With more than eight bytes after the OUI, the
        // earliest ones are shifted out of the 64-bit long.
        for (int i = 3; i < str.bytes.length; i++) {
            result <<= 8;
            result += str.bytes[i] & 0xFF;
        }
        return result;
    }

    /**
     * Writes eight bytes: the OUI in three big-endian bytes, then the manufacturer id in five. For
     * example, oui 0x001BA5 with id 258 gives 00 1B A5 00 00 00 01 02, which getOuiAsInt and
     * getManufacturerId read back as 7077 and 258.
     */
    public static AsnTypes.OctetString createOuiAndManufacturerId(int oui, long manufacturerId) {
        // Both values are checked before any byte is written, so an out-of-range argument never
        // yields a truncated identifier.
        if ((oui & OUI_MASK) != 0 || (manufacturerId & MANUFACTURER_ID_MASK) != 0)
            throw new IllegalArgumentException("The oui or manufacturer id is invalid");

        // Casting to byte keeps only the low eight bits of each shift. The range check above is
        // what makes these eight bytes hold the full values.
        byte[] value = { (byte) (oui >> 16), (byte) (oui >> 8), (byte) oui,
        (byte) (manufacturerId >> 32), (byte) (manufacturerId >> 24), (byte) (manufacturerId >> 16),
        (byte) (manufacturerId >> 8), (byte) manufacturerId };

        return new AsnTypes.OctetString(value);
    }
}
