/*
 * Models a tree of binary message structures. Each nested type reads its fields from an MderReader
 * in its constructor, and encode writes the same fields in the same order to an MderWriter, so a
 * parsed value can be written back. Fixed-width wrappers form the leaves that the records combine:
 * IntBase3 (unsigned 8-bit), IntBase2 (unsigned 16-bit), LongBox (signed 16-bit), LongBase
 * (unsigned 32-bit), LongBase2 (unsigned 48-bit), and Real16 and Real32 (packed reals). Lists read
 * a uint16 count, then a length marker, then that many items. Choices read a uint16 tag, then a
 * length marker, then the body class that a switch assigns to that tag, and they throw
 * ErrorMessage for any other tag; TagChoice, TagIntChoice and ValueChoice can also derive the tag
 * from a body through a visitor. Each readLengthMarker is paired with a later checkMarker on the
 * same marker, and each openMarker with a closeMarker, around the nested body.
 */
package com.talnoria.ahd.asn;

import com.talnoria.ahd.mder.ArrayIterator;
import com.talnoria.ahd.mder.Encodable;
import com.talnoria.ahd.mder.ErrorMessage;
import com.talnoria.ahd.mder.IntegerValue;
import com.talnoria.ahd.mder.Marker;
import com.talnoria.ahd.mder.MderReader;
import com.talnoria.ahd.mder.MderWriter;
import com.talnoria.ahd.mder.OverflowException;
import com.talnoria.ahd.mder.Real;
import com.talnoria.ahd.mder.Sequence;
import java.util.Iterator;

public class AsnTypes {

    /**
     * Pairs a Code tag with an opaque byte block. The block is kept already encoded and is never
     * parsed here, so encode only writes the tag and then the same sized block it holds.
     */
    public static final class TaggedBytes implements Encodable {
        public final Code tag;
        public final byte[] bytes;

        /**
         * The MderWriter is local to this constructor, and contents is encoded once, at
         * construction. Later changes to contents therefore do not reach the stored bytes. The
         * constructor declares no checked exception, so an OverflowException from contents.encode
         * must be unchecked and simply propagates to the caller.
         */
        public TaggedBytes(Code tag, Encodable contents) {
            this.tag = tag;
            MderWriter writer = new MderWriter();
            contents.encode(writer);
            this.bytes = writer.toByteArray();
        }
        /**
         * Keeps the caller's array itself rather than a copy, so later writes to that array show
         * up in what encode produces.
         */
        public TaggedBytes(Code tag, byte[] bytes) {
            this.tag = tag;
            this.bytes = bytes;
        }
        /**
         * Reads in wire order: the uint16 Code comes first, then the sized block. This matches
         * encode, and swapping the two steps on either side would misread every later field.
         */
        public TaggedBytes(MderReader reader) throws DeviceException {
            this.tag = new Code(reader);
            this.bytes = reader.readSizedBytes();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            tag.encode(writer);
            writer.writeSizedBytes(bytes);
        }
    }

    /**
     * Body of TagChoice tag 58112. It holds an IntAlias (uint16) followed by a nested
     * TagIntChoice, which brings its own tag and length marker. Reading and encoding walk the two
     * fields in the same order.
     */
    public static final class PairSeq implements TagChoice.Acceptor, Encodable {
        public final IntAlias intAlias;
        public final TagIntChoice tagIntChoice;

        /**
         * The value constructor lets a caller build a PairSeq without a reader. TagChoice's value
         * constructor then derives tag 58112 for it.
         */
        public PairSeq(IntAlias intAlias, TagIntChoice tagIntChoice) {
            this.intAlias = intAlias;
            this.tagIntChoice = tagIntChoice;
        }
        public PairSeq(MderReader reader) throws DeviceException {
            this.intAlias = new IntAlias(reader);
            this.tagIntChoice = new TagIntChoice(reader);
        }

        /**
         * Double dispatch: visitor.visit(this) from this final method selects the visit(PairSeq)
         * overload. This is how TagChoice.TagOf finds the tag for this body without any instanceof
         * test.
         */
        @Override
        public final <O> O accept(TagChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intAlias.encode(writer);
            tagIntChoice.encode(writer);
        }
    }

    /**
     * Body of TagChoice tag 57856. It holds a signed 32-bit IntField followed by a counted list of
     * TagIntChoice entries. It has no value constructor, so instances come only from a reader.
     */
    public static final class IndexedPair implements TagChoice.Acceptor, Encodable {
        public final IntField intField;
        public final TagIntChoiceList choices;

        /**
         * The IntField is read before the list, so the list's count and marker start right after
         * the four-byte integer.
         */
        public IndexedPair(MderReader reader) throws DeviceException {
            this.intField = new IntField(reader);
            this.choices = new TagIntChoiceList(reader);
        }

        @Override
        public final <O> O accept(TagChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intField.encode(writer);
            choices.encode(writer);
        }
    }

    /**
     * Unsigned 16-bit value whose behaviour is all inherited from IntBase2; it is the single field
     * of SingleRef. As an IntBase2 it is also a ValueChoice.Acceptor.
     */
    public static final class NumberValue extends IntBase2 implements Encodable {

        public NumberValue(int value) {
            super(value);
        }

        public NumberValue(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Body of TagChoice tag 58880. It holds only a NumberValue, so its encoded body is a single
     * uint16 inside the TagChoice marker.
     */
    public static final class SingleRef implements TagChoice.Acceptor, Encodable {
        public final NumberValue numberValue;

        public SingleRef(NumberValue numberValue) {
            this.numberValue = numberValue;
        }
        public SingleRef(MderReader reader) throws DeviceException {
            this.numberValue = new NumberValue(reader);
        }

        @Override
        public final <O> O accept(TagChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            numberValue.encode(writer);
        }
    }

    /**
     * Body of ValueChoice tag 3. It holds two EightFields blocks, sixteen unsigned 8-bit fields in
     * all, read and written first block then second.
     */
    public static final class DualSeq implements ValueChoice.Acceptor, Encodable {
        public final EightFields first;
        public final EightFields second;

        public DualSeq(MderReader reader) throws DeviceException {
            this.first = new EightFields(reader);
            this.second = new EightFields(reader);
        }

        @Override
        public final <O> O accept(ValueChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
        }
    }

    /**
     * Eight unsigned 8-bit fields in fixed order, item1 to item8. The reader constructor and
     * encode visit them in that same order, so reordering either side would shift every later
     * field.
     */
    public static final class EightFields implements Encodable {
        public final IntBase3 item1;
        public final IntBase3 item2;
        public final IntBase3 item3;
        public final IntBase3 item4;
        public final IntBase3 item5;
        public final IntBase3 item6;
        public final IntBase3 item7;
        public final IntBase3 item8;

        /**
         * Takes the eight fields in wire order. Nothing checks their range here, so any range
         * handling for a value outside 0 to 255 is left to writeUint8.
         */
        public EightFields(
            IntBase3 item1,
            IntBase3 item2,
            IntBase3 item3,
            IntBase3 item4,
            IntBase3 item5,
            IntBase3 item6,
            IntBase3 item7,
            IntBase3 item8
        ) {
            this.item1 = item1;
            this.item2 = item2;
            this.item3 = item3;
            this.item4 = item4;
            this.item5 = item5;
            this.item6 = item6;
            this.item7 = item7;
            this.item8 = item8;
        }
        /**
         * Each IntBase3 constructor consumes one unsigned byte, so the eight calls must stay in
         * this order to match encode.
         */
        public EightFields(MderReader reader) throws DeviceException {
            this.item1 = new IntBase3(reader);
            this.item2 = new IntBase3(reader);
            this.item3 = new IntBase3(reader);
            this.item4 = new IntBase3(reader);
            this.item5 = new IntBase3(reader);
            this.item6 = new IntBase3(reader);
            this.item7 = new IntBase3(reader);
            this.item8 = new IntBase3(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            item1.encode(writer);
            item2.encode(writer);
            item3.encode(writer);
            item4.encode(writer);
            item5.encode(writer);
            item6.encode(writer);
            item7.encode(writer);
            item8.encode(writer);
        }
    }

    /**
     * Unsigned 48-bit value that is taken over whole from LongBase2. It has only a reader
     * constructor, so it can only be read from a stream.
     */
    public static final class LongValue extends LongBase2 implements Encodable {

        public LongValue(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Tagged body behind Option tags 262 and 263: an IntBase, then a uint16 tag, then a
     * length-marked body whose class the tag selects. Tags 3084 and 3085 both read a ValueChoice,
     * so the body class alone cannot give back the tag. The tag is therefore kept as its own field
     * and written exactly as stored.
     */
    public static final class ChoiceBody implements Option.Acceptor, Encodable {
        /**
         * Marks the classes allowed as a ChoiceBody body. In this file ValueChoice,
         * EightFieldsReal, DetailBody, RefBody and TripleBody implement it.
         */
        public interface Body extends Encodable {}

        public final IntBase intBase;
        public final int tag;
        public final Body body;

        /**
         * Accepts the same six tags as the reader switch and rejects any other with ErrorMessage.
         * The body is stored as given and is not matched against the tag, so a caller must pair
         * them the way the reader switch does, for example 3095 with an EightFieldsReal. Otherwise
         * a reader of the output parses the body bytes as a different class.
         */
        public ChoiceBody(IntBase intBase, int tag, Body body) {
            this.intBase = intBase;
            //Validate tag value
            switch (tag) {
                case 3084:
                case 3085:
                case 3095:
                case 3099:
                case 3100:
                case 3101:
                    break;
                default:
                    // ErrorMessage must be unchecked, since this constructor declares no throws
                    // clause.
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            this.tag = tag;
            this.body = body;
        }
        /**
         * Reads in wire order: intBase, then the uint16 tag, then the length marker that covers
         * only the body. The marker is read before the switch so that checkMarker can run once the
         * chosen body is parsed. An unknown tag throws before any body byte is consumed.
         */
        public ChoiceBody(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.tag = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            switch (tag) {
                case 3084:
                    // Tags 3084 and 3085 take the same path here; only the stored tag tells them
                    // apart later.
                    this.body = new ValueChoice(reader);
                    break;
                case 3085:
                    this.body = new ValueChoice(reader);
                    break;
                case 3095:
                    this.body = new EightFieldsReal(reader);
                    break;
                case 3099:
                    this.body = new DetailBody(reader);
                    break;
                case 3100:
                    this.body = new RefBody(reader);
                    break;
                case 3101:
                    this.body = new TripleBody(reader);
                    break;
                default:
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            reader.checkMarker(marker);
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        /**
         * Mirrors the reader: intBase and tag go outside the marker, and only body.encode runs
         * between openMarker and closeMarker.
         */
        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            writer.writeUint16(tag);
            Marker marker = writer.openMarker();
            body.encode(writer);
            writer.closeMarker(marker);
        }
    }

    /**
     * Second tagged body under Option tag 519. It uses the same six tag numbers as ChoiceBody but
     * maps them to other classes: 3085 to RefTaggedLists, 3099 to StampedBlob, 3100 to RefSubCode,
     * and 3084, 3095 and 3101 to an EmptyValue. It has no value constructor, so instances come
     * only from a reader.
     */
    public static final class ChoiceTwo implements Option.Acceptor, Encodable {
        /**
         * Implemented by StampedBlob, EmptyValue, RefTaggedLists and RefSubCode. Each accept calls
         * back the matching Visitor overload, so callers can branch on the body class without
         * instanceof.
         */
        public interface Acceptor extends Encodable {
            public <O> O accept(Visitor<O> visitor);
        }
        public interface Visitor<O> {
            public O visit(StampedBlob stampedBlob);
            public O visit(EmptyValue emptyValue);
            public O visit(RefTaggedLists refTaggedLists);
            public O visit(RefSubCode refSubCode);
        }

        public final IntBase intBase;
        public final int tag;
        public final Acceptor body;

        public ChoiceTwo(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            // The tag is read after intBase and before the marker, the same position encode writes
            // it in.
            this.tag = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            switch (tag) {
                case 3084:
                    // An empty body may still carry a two-byte value; skip it
                    if (marker.length() == 2) {
                        reader.readUnsignedShort();
                    }
                    // The skipped value is not kept, and EmptyValue.encode writes nothing.
                    // Re-encoding this choice therefore gives a body with no bytes, where the body
                    // that was read may have had two.
                    this.body = new EmptyValue();
                    break;
                case 3085:
                    this.body = new RefTaggedLists(reader);
                    break;
                case 3095:
                    // Same handling as tag 3084: a marker length of 2 has its two bytes read and
                    // discarded before checkMarker. Any other length reads nothing in this branch.
                    if (marker.length() == 2) {
                        reader.readUnsignedShort();
                    }
                    this.body = new EmptyValue();
                    break;
                case 3099:
                    this.body = new StampedBlob(reader);
                    break;
                case 3100:
                    this.body = new RefSubCode(reader);
                    break;
                case 3101:
                    // Tag 3101 is the third tag handled this way, each ending in a fresh
                    // EmptyValue with no stored contents.
                    if (marker.length() == 2) {
                        reader.readUnsignedShort();
                    }
                    this.body = new EmptyValue();
                    break;
                default:
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            reader.checkMarker(marker);
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            writer.writeUint16(tag);
            Marker marker = writer.openMarker();
            body.encode(writer);
            writer.closeMarker(marker);
        }
    }

    /**
     * Choice with six alternatives keyed by a uint16 tag: 57856 IndexedPair, 58112 PairSeq, 58368
     * FirstCodeWrap, 58624 SecondCodeWrap, 58880 SingleRef and 59136 OptionWrap. Each alternative
     * has its own tag, so the value constructor can derive the tag from the body through TagOf
     * instead of taking it as a parameter.
     */
    public static final class TagChoice implements Encodable {
        public interface Acceptor extends Encodable {
            public <O> O accept(Visitor<O> visitor);
        }
        /**
         * Adding an alternative means adding an overload here, a visit method in TagOf, a case in
         * the reader switch and an accept method in the new class. TagOf implements this
         * interface, so it will not compile without the new visit method.
         */
        public interface Visitor<O> {
            public O visit(PairSeq pairSeq);
            public O visit(IndexedPair indexedPair);
            public O visit(OptionWrap optionWrap);
            public O visit(SecondCodeWrap secondCodeWrap);
            public O visit(FirstCodeWrap firstCodeWrap);
            public O visit(SingleRef singleRef);
        }
        /**
         * Implements Visitor as a raw type, so every visit returns Object. Each visit forwards to
         * a tagOf that returns the Integer tag the reader switch maps back to the same class. For
         * example, a PairSeq reaches visit(PairSeq), which returns 58112, and reading 58112 builds
         * a PairSeq.
         */
        private static final class TagOf implements Visitor {
            public Integer tagOf(PairSeq pairSeq) { return new Integer(58112); }
            public Integer tagOf(IndexedPair indexedPair) { return new Integer(57856); }
            public Integer tagOf(OptionWrap optionWrap) { return new Integer(59136); }
            public Integer tagOf(SecondCodeWrap secondCodeWrap) { return new Integer(58624); }
            public Integer tagOf(FirstCodeWrap firstCodeWrap) { return new Integer(58368); }
            public Integer tagOf(SingleRef singleRef) { return new Integer(58880); }

            @Override
            public Object visit(PairSeq pairSeq) { return tagOf(pairSeq); }
            @Override
            public Object visit(IndexedPair indexedPair) { return tagOf(indexedPair); }
            @Override
            public Object visit(OptionWrap optionWrap) { return tagOf(optionWrap); }
            @Override
            public Object visit(SecondCodeWrap secondCodeWrap) { return tagOf(secondCodeWrap); }
            @Override
            public Object visit(FirstCodeWrap firstCodeWrap) { return tagOf(firstCodeWrap); }
            @Override
            public Object visit(SingleRef singleRef) { return tagOf(singleRef); }
        }

        public final int tag;
        public final Acceptor choice;

        public TagChoice(Acceptor choice) {
            // choice.accept(new TagOf()) dispatches on the body's runtime class, and the result is
            // cast back to Integer. The stored tag therefore matches the reader switch for every
            // body class it names. A null choice throws NullPointerException here.
            this.tag = ((Integer) choice.accept(new TagOf())).intValue();
            this.choice = choice;
        }
        public TagChoice(MderReader reader) throws DeviceException {
            // Reads the tag, then the marker that covers the chosen body, then the body. An
            // unknown tag throws ErrorMessage before the body is touched.
            this.tag = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            switch (tag) {
                case 57856:
                    this.choice = new IndexedPair(reader);
                    break;
                case 58112:
                    this.choice = new PairSeq(reader);
                    break;
                case 58368:
                    this.choice = new FirstCodeWrap(reader);
                    break;
                case 58624:
                    this.choice = new SecondCodeWrap(reader);
                    break;
                case 58880:
                    this.choice = new SingleRef(reader);
                    break;
                case 59136:
                    this.choice = new OptionWrap(reader);
                    break;
                default:
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            reader.checkMarker(marker);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            // Writes the tag outside the marker and the body inside it, the same split the reader
            // constructor expects.
            writer.writeUint16(tag);
            Marker marker = writer.openMarker();
            choice.encode(writer);
            writer.closeMarker(marker);
        }
    }

    /**
     * Unsigned 16-bit value, the first field of PairSeq; all its behaviour comes from IntBase2.
     */
    public static final class IntAlias extends IntBase2 implements Encodable {

        public IntAlias(int value) {
            super(value);
        }

        public IntAlias(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Signed 32-bit value read with readInt32. It has no value constructor, so it appears only in
     * IndexedPair bodies that were read from a stream.
     */
    public static final class IntField implements Encodable {
        public final int value;

        public IntField(MderReader reader) throws DeviceException {
            this.value = reader.readInt32();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeInt32(value);
        }
    }

    /**
     * Counted list of ElementWithBytes. The uint16 count is read before the length marker and
     * sizes the array, so the marker covers only the items. A count of 0 gives an empty array, and
     * no item is read.
     */
    public static final class ElementList implements Encodable, Sequence<ElementWithBytes> {
        private final ElementWithBytes[] items;

        public ElementList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new ElementWithBytes[count];
            // Items are read one after another inside the marker. An exception from any item
            // leaves the constructor before checkMarker runs.
            for (int i = 0; i < count; ++i) {
                items[i] = new ElementWithBytes(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            // Writes items.length as the count, outside the marker, in the same place the reader
            // took it from. The count always agrees with the number of items written because both
            // come from the same array.
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<ElementWithBytes> iterator() {
            // Builds a new ArrayIterator over the backing array on each call, walking the items in
            // read order.
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Two uint16 values, a Code and then an IntBase2, read and written in that order; it is the
     * item type of ElementList.
     */
    public static final class ElementWithBytes implements Encodable {
        public final Code code;
        public final IntBase2 intBase2;

        public ElementWithBytes(MderReader reader) throws DeviceException {
            this.code = new Code(reader);
            this.intBase2 = new IntBase2(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            code.encode(writer);
            intBase2.encode(writer);
        }
    }

    /**
     * Counted list of Code values, each a single uint16. A list of n codes writes the count n,
     * then n uint16 values inside the marker.
     */
    public static final class CodeValueList implements Encodable, Sequence<Code> {
        private final Code[] items;

        public CodeValueList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new Code[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new Code(reader);
            }
            reader.checkMarker(marker);
        }
        /**
         * Stores the varargs array itself. When a caller passes an existing array, later changes
         * to it change what size, iterator and encode see. A call with no arguments gives an empty
         * list that encodes as count 0 and an empty marked body.
         */
        public CodeValueList(Code... items) {
            this.items = items;
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<Code> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Counted list of TaggedBytes. It is used inside CodedEntry, TaggedListEntry,
     * TaggedListOption, KeyedTaggedList, RefTaggedList and InfoRecord as a list of tag-plus-block
     * items.
     */
    public static final class SeqOfTagged implements Encodable, Sequence<TaggedBytes> {
        private final TaggedBytes[] items;

        public SeqOfTagged(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new TaggedBytes[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new TaggedBytes(reader);
            }
            reader.checkMarker(marker);
        }
        /**
         * As with CodeValueList, the varargs array is kept without copying; new SeqOfTagged(a, b)
         * encodes count 2, then a and b inside the marker.
         */
        public SeqOfTagged(TaggedBytes... items) {
            this.items = items;
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<TaggedBytes> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * An EntryId (uint16) followed by a TaggedBytes, so the wire order is id, tag, then the sized
     * block; it is the item type of TaggedEntryList.
     */
    public static final class TaggedEntry implements Encodable {
        public final EntryId entryId;
        public final TaggedBytes taggedBytes;

        public TaggedEntry(EntryId entryId, TaggedBytes taggedBytes) {
            this.entryId = entryId;
            this.taggedBytes = taggedBytes;
        }
        public TaggedEntry(MderReader reader) throws DeviceException {
            this.entryId = new EntryId(reader);
            this.taggedBytes = new TaggedBytes(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            entryId.encode(writer);
            taggedBytes.encode(writer);
        }
    }

    /**
     * Unsigned 8-bit value, the first half of FieldPair, read with IntBase3's single-byte reader.
     */
    public static final class FirstField extends IntBase3 implements Encodable {
        public FirstField(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Two unsigned 8-bit fields, read FirstField first and then SecondField. PairBlob places a
     * sized block after them.
     */
    public static final class FieldPair implements Encodable {
        public final FirstField first;
        public final SecondField second;

        public FieldPair(MderReader reader) throws DeviceException {
            this.first = new FirstField(reader);
            this.second = new SecondField(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
        }
    }

    /**
     * Unsigned 8-bit value, the second half of FieldPair.
     */
    public static final class SecondField extends IntBase3 implements Encodable {
        public SecondField(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Body of ValueChoice tag 4. It holds two ValueTriple records, read and written first and then
     * second.
     */
    public static final class DualTriple implements ValueChoice.Acceptor, Encodable {
        public final ValueTriple first;
        public final ValueTriple second;

        public DualTriple(MderReader reader) throws DeviceException {
            this.first = new ValueTriple(reader);
            this.second = new ValueTriple(reader);
        }

        @Override
        public final <O> O accept(ValueChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
        }
    }

    /**
     * An unsigned 32-bit LongBase, an unsigned 16-bit IntBase2 and a signed 16-bit LongBox, in
     * that order. It is both a field of DualTriple and the content of TripleBody under ChoiceBody
     * tag 3101.
     */
    public static final class ValueTriple implements Encodable {
        public final LongBase longBase;
        public final IntBase2 intBase2;
        public final LongBox longBox;

        /**
         * Stores the three parts as given; encode then writes them with no further checks in this
         * class.
         */
        public ValueTriple(LongBase longBase, IntBase2 intBase2, LongBox longBox) {
            this.longBase = longBase;
            this.intBase2 = intBase2;
            this.longBox = longBox;
        }
        public ValueTriple(MderReader reader) throws DeviceException {
            this.longBase = new LongBase(reader);
            this.intBase2 = new IntBase2(reader);
            this.longBox = new LongBox(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            longBase.encode(writer);
            intBase2.encode(writer);
            longBox.encode(writer);
        }
    }

    /**
     * Real16 under its own class name so that Real16List can be a Sequence<Real16Item>; it adds no
     * behaviour.
     */
    public static final class Real16Item extends Real16 {
        public Real16Item(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Counted list of packed 16-bit reals, one uint16 word per item inside the marker.
     */
    public static final class Real16List implements Encodable, Sequence<Real16Item> {
        private final Real16Item[] items;

        public Real16List(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new Real16Item[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new Real16Item(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<Real16Item> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * A packed 32-bit real followed by a uint16 Code, read and written in that order.
     */
    public static final class RealWithCode implements Encodable {
        public final Real32 real;
        public final Code code;

        public RealWithCode(MderReader reader) throws DeviceException {
            this.real = new Real32(reader);
            this.code = new Code(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            real.encode(writer);
            code.encode(writer);
        }
    }

    /**
     * Body of SmallChoice tag 16: a single uint16, read unsigned and written back unchanged.
     */
    public static final class IntTagged implements SmallChoice.Body, Encodable {
        public final int value;

        public IntTagged(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Signed 32-bit value read with readInt32 and written with writeInt32; it has only a reader
     * constructor.
     */
    public static final class Int32Field implements Encodable {
        public final int value;

        public Int32Field(MderReader reader) throws DeviceException {
            this.value = reader.readInt32();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeInt32(value);
        }
    }

    /**
     * Uint16 field shared by EntryGroup, IntPair and InfoRecord; the int constructor lets IntPair
     * be built without a reader.
     */
    public static final class IntOnly extends IntBase2 implements Encodable {

        public IntOnly(int value) {
            super(value);
        }

        public IntOnly(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * A Code, then an IntBase, then a counted SeqOfTagged. The list brings its own count and
     * marker after the two fixed uint16 fields.
     */
    public static final class CodedEntry implements Encodable {
        public final Code code;
        public final IntBase intBase;
        public final SeqOfTagged taggedList;

        public CodedEntry(MderReader reader) throws DeviceException {
            this.code = new Code(reader);
            this.intBase = new IntBase(reader);
            this.taggedList = new SeqOfTagged(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            code.encode(writer);
            intBase.encode(writer);
            taggedList.encode(writer);
        }
    }

    /**
     * Counted list of CodedEntry items. Each item itself contains a counted list, so markers nest
     * one level deeper inside this one.
     */
    public static final class CodedEntryList implements Encodable, Sequence<CodedEntry> {
        private final CodedEntry[] items;

        public CodedEntryList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new CodedEntry[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new CodedEntry(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<CodedEntry> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Body of StampedChoice tag 3356, the only tag that reads it: an IntOnly followed by a counted
     * CodedEntryList.
     */
    public static final class EntryGroup implements StampedChoice.Acceptor, Encodable {
        public final IntOnly intOnly;
        public final CodedEntryList entries;

        public EntryGroup(MderReader reader) throws DeviceException {
            this.intOnly = new IntOnly(reader);
            this.entries = new CodedEntryList(reader);
        }

        @Override
        public final <O> O accept(StampedChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intOnly.encode(writer);
            entries.encode(writer);
        }
    }

    /**
     * Write-only pair: it has a value constructor and encode but no reader constructor. encode
     * writes intOnly and then pairedValue as two uint16 values.
     */
    public static final class IntPair implements Encodable {
        public final IntOnly intOnly;
        public final PairedValue pairedValue;

        public IntPair(IntOnly intOnly, PairedValue pairedValue) {
            this.intOnly = intOnly;
            this.pairedValue = pairedValue;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intOnly.encode(writer);
            pairedValue.encode(writer);
        }
    }

    /**
     * Uint16 that can only be built from a value; it has no reader constructor.
     */
    public static final class PairedValue extends IntBase2 implements Encodable {
        public PairedValue(int value) {
            super(value);
        }
    }

    /**
     * Uint16 that can only be read from a stream; it behaves exactly like IntBase2.
     */
    public static final class SpareValue extends IntBase2 implements Encodable {
        public SpareValue(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Top-level tagged alternative: an IntBase2 value, a uint16 tag, then a length-marked body
     * whose class the tag chooses from thirteen allowed tags. Several tags share a class: 256 and
     * 257 read StampedChoice, 260 and 261 EntryListHolder, 262 and 263 ChoiceBody. This is why the
     * tag is stored and passed to the value constructor rather than derived from the body.
     */
    public static final class Option implements Encodable {
        /**
         * Implemented by the ten body classes the Visitor lists; accept lets a caller branch on
         * the body class without instanceof.
         */
        public interface Acceptor extends Encodable {
            public <O> O accept(Visitor<O> visitor);
        }
        public interface Visitor<O> {
            public O visit(KindBlob kindBlob);
            public O visit(StampedChoice stampedChoice);
            public O visit(StampedCodedBlob stampedCodedBlob);
            public O visit(CodeListEntry codeListEntry);
            public O visit(TaggedListEntry taggedListEntry);
            public O visit(DataRefHolder dataRefHolder);
            public O visit(EntryListHolder entryListHolder);
            public O visit(TaggedListOption taggedListOption);
            public O visit(ChoiceBody choiceBody);
            public O visit(ChoiceTwo choiceTwo);
        }

        public final IntBase2 value;
        public final int tag;
        public final Acceptor body;

        /**
         * Checks the tag against the same thirteen numbers the reader switch accepts and throws
         * ErrorMessage for any other, such as 258 or 512. The body is not checked against the tag.
         * new Option(v, 768, kindBlob) encodes so that a reader rebuilds a KindBlob, but tag 259
         * with the same body would make a reader parse the KindBlob bytes as a CodeListEntry.
         */
        public Option(IntBase2 value, int tag, Acceptor body) {
            this.value = value;
            //Validate tag value
            switch (tag) {
                case 256:
                case 257:
                case 259:
                case 260:
                case 261:
                case 262:
                case 263:
                case 513:
                case 515:
                case 517:
                case 519:
                case 768:
                case 1024:
                    break;
                default:
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            this.tag = tag;
            this.body = body;
        }
        /**
         * Reads value, tag and marker in the order encode writes them. This switch is the only
         * place that maps a tag to a body class, so a new tag needs a case here and a matching
         * entry in the value constructor's check.
         */
        public Option(MderReader reader) throws DeviceException {
            this.value = new IntBase2(reader);
            this.tag = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            switch (tag) {
                case 256:
                    this.body = new StampedChoice(reader);
                    break;
                case 257:
                    this.body = new StampedChoice(reader);
                    break;
                case 259:
                    this.body = new CodeListEntry(reader);
                    break;
                case 260:
                    this.body = new EntryListHolder(reader);
                    break;
                case 261:
                    this.body = new EntryListHolder(reader);
                    break;
                case 262:
                    this.body = new ChoiceBody(reader);
                    break;
                case 263:
                    this.body = new ChoiceBody(reader);
                    break;
                case 513:
                    this.body = new StampedCodedBlob(reader);
                    break;
                case 515:
                    this.body = new TaggedListEntry(reader);
                    break;
                case 517:
                    this.body = new TaggedListOption(reader);
                    break;
                case 519:
                    this.body = new ChoiceTwo(reader);
                    break;
                case 768:
                    this.body = new KindBlob(reader);
                    break;
                case 1024:
                    this.body = new DataRefHolder(reader);
                    break;
                default:
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            reader.checkMarker(marker);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            // value and tag are written outside the marker; only the body goes between openMarker
            // and closeMarker.
            value.encode(writer);
            writer.writeUint16(tag);
            Marker marker = writer.openMarker();
            body.encode(writer);
            writer.closeMarker(marker);
        }
    }

    /**
     * Choice found after an IntAlias in PairSeq and as each entry of TagIntChoiceList. Tag 0
     * carries no body (EmptyValue), 20601 an InfoRecord and 65535 a Bytes16Blob. Each class has
     * one tag, so the value constructor derives the tag with TagOf.
     */
    public static final class TagIntChoice implements Encodable {
        public interface Acceptor extends Encodable {
            public <O> O accept(Visitor<O> visitor);
        }
        public interface Visitor<O> {
            public O visit(EmptyValue emptyValue);
            public O visit(Bytes16Blob bytes16Blob);
            public O visit(InfoRecord infoRecord);
        }
        /**
         * Raw Visitor whose visit methods return the boxed tag for each body class. An EmptyValue
         * yields 0, which the reader switch turns back into an EmptyValue.
         */
        private static final class TagOf implements Visitor {
            public Integer tagOf(EmptyValue emptyValue) { return new Integer(0); }
            public Integer tagOf(Bytes16Blob bytes16Blob) { return new Integer(65535); }
            public Integer tagOf(InfoRecord infoRecord) { return new Integer(20601); }

            @Override
            public Object visit(EmptyValue emptyValue) { return tagOf(emptyValue); }
            @Override
            public Object visit(Bytes16Blob bytes16Blob) { return tagOf(bytes16Blob); }
            @Override
            public Object visit(InfoRecord infoRecord) { return tagOf(infoRecord); }
        }

        public final int tag;
        public final Acceptor choice;

        public TagIntChoice(Acceptor choice) {
            // The tag comes from the body's runtime class, so new TagIntChoice(new EmptyValue())
            // stores 0 and encodes as tag 0 with an empty marked body.
            this.tag = ((Integer) choice.accept(new TagOf())).intValue();
            this.choice = choice;
        }
        public TagIntChoice(MderReader reader) throws DeviceException {
            this.tag = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            switch (tag) {
                case 0:
                    // An empty body may still carry a two-byte value; skip it
                    if (marker.length() == 2) {
                        reader.readUnsignedShort();
                    }
                    // As in ChoiceTwo, a skipped two-byte value is discarded, so re-encoding
                    // writes tag 0 with an empty body.
                    this.choice = new EmptyValue();
                    break;
                case 20601:
                    // InfoRecord reads all nine of its fields inside this marker, including its
                    // own nested counted list.
                    this.choice = new InfoRecord(reader);
                    break;
                case 65535:
                    this.choice = new Bytes16Blob(reader);
                    break;
                default:
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            reader.checkMarker(marker);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            // The tag goes outside the marker and the chosen body inside it, matching the reader.
            writer.writeUint16(tag);
            Marker marker = writer.openMarker();
            choice.encode(writer);
            writer.closeMarker(marker);
        }
    }

    /**
     * Counted list of TagIntChoice entries, each with its own tag and marker nested inside this
     * list's marker; it is the second field of IndexedPair.
     */
    public static final class TagIntChoiceList implements Encodable, Sequence<TagIntChoice> {
        private final TagIntChoice[] items;

        public TagIntChoiceList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new TagIntChoice[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new TagIntChoice(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<TagIntChoice> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Uint16 that opens DetailBody and the KeyedBytesGroup, TextGroup, ItemBytesGroup,
     * ItemTextGroup, ItemListGroup and KeyedListGroup bodies.
     */
    public static final class GroupValue extends IntBase2 implements Encodable {
        public GroupValue(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Plain uint16 holder that does not extend IntegerValue, so it offers no longValue. Callers
     * read the value field directly.
     */
    public static final class Uint16Code implements Encodable {
        public final int value;

        public Uint16Code(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * A Uint16Mode followed by two unsigned 8-bit fields; it is the eighth field of InfoRecord.
     */
    public static final class ModeTriple implements Encodable {
        public final Uint16Mode mode;
        public final IntBase3 first;
        public final IntBase3 second;

        /**
         * Takes the three parts in wire order; encode writes them in the same order.
         */
        public ModeTriple(Uint16Mode mode, IntBase3 first, IntBase3 second) {
            this.mode = mode;
            this.first = first;
            this.second = second;
        }
        public ModeTriple(MderReader reader) throws DeviceException {
            this.mode = new Uint16Mode(reader);
            this.first = new IntBase3(reader);
            this.second = new IntBase3(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            mode.encode(writer);
            first.encode(writer);
            second.encode(writer);
        }
    }

    /**
     * Uint16 holder with both value and reader constructors, used as the first field of
     * ModeTriple.
     */
    public static final class Uint16Mode implements Encodable {
        public final int value;

        public Uint16Mode(int value) {
            this.value = value;
        }
        public Uint16Mode(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Uint16 second field of StampedBlob, read through IntBase2.
     */
    public static final class FlagValue extends IntBase2 implements Encodable {
        public FlagValue(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Body of ChoiceBody tag 3099: GroupValue, Uint16Code, an unsigned 32-bit LongField, an
     * IntBase2, a Code, then a counted IntBaseList. The five fixed fields come first, so the
     * list's count and marker follow them directly.
     */
    public static final class DetailBody implements ChoiceBody.Body, Encodable {
        public final GroupValue groupValue;
        public final Uint16Code uint16Code;
        public final LongField longField;
        public final IntBase2 intBase2;
        public final Code code;
        public final IntBaseList intBaseList;

        public DetailBody(MderReader reader) throws DeviceException {
            this.groupValue = new GroupValue(reader);
            this.uint16Code = new Uint16Code(reader);
            this.longField = new LongField(reader);
            this.intBase2 = new IntBase2(reader);
            this.code = new Code(reader);
            this.intBaseList = new IntBaseList(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            groupValue.encode(writer);
            uint16Code.encode(writer);
            longField.encode(writer);
            intBase2.encode(writer);
            code.encode(writer);
            intBaseList.encode(writer);
        }
    }

    /**
     * Body of ChoiceTwo tag 3099: an unsigned 32-bit LongField, a FlagValue and a Code, then a
     * sized byte block kept unparsed.
     */
    public static final class StampedBlob implements ChoiceTwo.Acceptor, Encodable {
        public final LongField longField;
        public final FlagValue flagValue;
        public final Code code;
        public final byte[] bytes;

        public StampedBlob(MderReader reader) throws DeviceException {
            this.longField = new LongField(reader);
            this.flagValue = new FlagValue(reader);
            this.code = new Code(reader);
            this.bytes = reader.readSizedBytes();
        }

        @Override
        public final <O> O accept(ChoiceTwo.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            longField.encode(writer);
            flagValue.encode(writer);
            code.encode(writer);
            writer.writeSizedBytes(bytes);
        }
    }

    /**
     * Bodiless alternative shared by TagIntChoice (tag 0) and ChoiceTwo (tags 3084, 3095 and
     * 3101). It implements both Acceptor interfaces, and each accept calls the matching visitor,
     * so one class serves both choices.
     */
    public static final class EmptyValue implements TagIntChoice.Acceptor, ChoiceTwo.Acceptor, Encodable {
        @Override
        public final <O> O accept(TagIntChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final <O> O accept(ChoiceTwo.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        // Nothing to write for an empty value
        @Override
        public final void encode(MderWriter writer) throws OverflowException {}
    }

    /**
     * Uint16 holder that is the second field of InfoRecord; it has both value and reader
     * constructors.
     */
    public static final class Uint16Flags implements Encodable {
        public final int value;

        public Uint16Flags(int value) {
            this.value = value;
        }
        public Uint16Flags(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * A Code and a Uint16Type as two fixed uint16 fields, then a SmallChoice with its own tag and
     * marker.
     */
    public static final class CodedChoiceEntry implements Encodable {
        public final Code code;
        public final Uint16Type type;
        public final SmallChoice choice;

        public CodedChoiceEntry(MderReader reader) throws DeviceException {
            this.code = new Code(reader);
            this.type = new Uint16Type(reader);
            this.choice = new SmallChoice(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            code.encode(writer);
            type.encode(writer);
            choice.encode(writer);
        }
    }

    /**
     * Small tagged union whose bodies are Code, OctetString and IntTagged, all of which implement
     * Body. No visitor maps a body to its tag, so the tag is kept as a field and encode writes it
     * back as read.
     */
    public static final class SmallChoice implements Encodable {
        public interface Body extends Encodable {}

        public final int tag;
        public final Body body;

        /**
         * Tag 1 gives a Code, 2 an OctetString and 16 an IntTagged; any other tag throws
         * ErrorMessage. There is no value constructor.
         */
        public SmallChoice(MderReader reader) throws DeviceException {
            this.tag = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            switch (tag) {
                case 1:
                    this.body = new Code(reader);
                    break;
                case 2:
                    this.body = new OctetString(reader);
                    break;
                case 16:
                    this.body = new IntTagged(reader);
                    break;
                default:
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            reader.checkMarker(marker);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            // Tag first, then the body inside a fresh marker, mirroring the reader constructor.
            writer.writeUint16(tag);
            Marker marker = writer.openMarker();
            body.encode(writer);
            writer.closeMarker(marker);
        }
    }

    /**
     * Body of Option tag 768: a DataKind (uint16) and an opaque sized block. Like TaggedBytes, the
     * Encodable constructor encodes contents into a private writer once, at construction, and
     * keeps only the bytes.
     */
    public static final class KindBlob implements Option.Acceptor, Encodable {
        public final DataKind kind;
        public final byte[] bytes;

        public KindBlob(DataKind kind, Encodable contents) {
            this.kind = kind;
            MderWriter writer = new MderWriter();
            contents.encode(writer);
            this.bytes = writer.toByteArray();
        }
        public KindBlob(MderReader reader) throws DeviceException {
            this.kind = new DataKind(reader);
            this.bytes = reader.readSizedBytes();
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            kind.encode(writer);
            writer.writeSizedBytes(bytes);
        }
    }

    /**
     * Body of Option tags 256 and 257: an IntBase and an unsigned 32-bit LongField, then a uint16
     * tag and a length-marked body. The eighteen tags 3356 to 3373 map onto eight body classes,
     * and six of those classes are reached by two or three tags; for example, 3358, 3362 and 3368
     * all read a KeyedListGroup. The tag is therefore stored and written back as read.
     */
    public static final class StampedChoice implements Option.Acceptor, Encodable {
        /**
         * Implemented by EntryGroup, the six Group classes and RefSpanText; accept dispatches to
         * the matching Visitor overload.
         */
        public interface Acceptor extends Encodable {
            public <O> O accept(Visitor<O> visitor);
        }
        public interface Visitor<O> {
            public O visit(EntryGroup entryGroup);
            public O visit(KeyedBytesGroup keyedBytesGroup);
            public O visit(TextGroup textGroup);
            public O visit(ItemBytesGroup itemBytesGroup);
            public O visit(ItemTextGroup itemTextGroup);
            public O visit(ItemListGroup itemListGroup);
            public O visit(KeyedListGroup keyedListGroup);
            public O visit(RefSpanText refSpanText);
        }

        public final IntBase intBase;
        public final LongField longField;
        public final int tag;
        public final Acceptor body;

        /**
         * No value constructor exists, so an Option carrying a StampedChoice must come from a
         * reader. The two fixed fields are read before the tag, outside the marker, and encode
         * writes them in the same place.
         */
        public StampedChoice(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.longField = new LongField(reader);
            this.tag = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            switch (tag) {
                case 3356:
                    this.body = new EntryGroup(reader);
                    break;
                case 3357:
                    this.body = new KeyedBytesGroup(reader);
                    break;
                case 3358:
                    this.body = new KeyedListGroup(reader);
                    break;
                case 3359:
                    this.body = new ItemBytesGroup(reader);
                    break;
                case 3360:
                    this.body = new ItemListGroup(reader);
                    break;
                case 3361:
                    this.body = new RefSpanText(reader);
                    break;
                case 3362:
                    this.body = new KeyedListGroup(reader);
                    break;
                case 3363:
                    this.body = new KeyedBytesGroup(reader);
                    break;
                case 3364:
                    this.body = new TextGroup(reader);
                    break;
                case 3365:
                    this.body = new ItemListGroup(reader);
                    break;
                case 3366:
                    this.body = new ItemBytesGroup(reader);
                    break;
                case 3367:
                    this.body = new ItemTextGroup(reader);
                    break;
                case 3368:
                    this.body = new KeyedListGroup(reader);
                    break;
                case 3369:
                    this.body = new KeyedBytesGroup(reader);
                    break;
                case 3370:
                    this.body = new TextGroup(reader);
                    break;
                case 3371:
                    this.body = new ItemListGroup(reader);
                    break;
                case 3372:
                    this.body = new ItemBytesGroup(reader);
                    break;
                case 3373:
                    this.body = new ItemTextGroup(reader);
                    break;
                default:
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            reader.checkMarker(marker);
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            longField.encode(writer);
            writer.writeUint16(tag);
            Marker marker = writer.openMarker();
            body.encode(writer);
            writer.closeMarker(marker);
        }
    }

    /**
     * Body of Option tag 513: IntBase, an unsigned 32-bit LongField and a Code, then an opaque
     * sized block.
     */
    public static final class StampedCodedBlob implements Option.Acceptor, Encodable {
        public final IntBase intBase;
        public final LongField longField;
        public final Code code;
        public final byte[] bytes;

        /**
         * contents is encoded once into a private MderWriter, and only the resulting bytes are
         * kept. Later changes to contents are not reflected, and any OverflowException escapes
         * unchecked.
         */
        public StampedCodedBlob(IntBase intBase, LongField longField, Code code, Encodable contents) {
            this.intBase = intBase;
            this.longField = longField;
            this.code = code;
            MderWriter writer = new MderWriter();
            contents.encode(writer);
            this.bytes = writer.toByteArray();
        }
        public StampedCodedBlob(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.longField = new LongField(reader);
            this.code = new Code(reader);
            this.bytes = reader.readSizedBytes();
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            longField.encode(writer);
            code.encode(writer);
            writer.writeSizedBytes(bytes);
        }
    }

    /**
     * Byte run whose length is not read from the stream: the caller supplies it (Bytes8 passes 8,
     * Bytes16 passes 16), and readBytes takes that many. Nothing in this class records the length,
     * so the reading side must already know it.
     */
    public static final class FixedBytes implements Encodable {
        public final byte[] bytes;

        /**
         * Unlike the other reader constructors, this one declares no DeviceException.
         */
        public FixedBytes(int length, MderReader reader) {
            this.bytes = reader.readBytes(length);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            // encode hands the stored array to writeBytesPadded as it is, with no count written by
            // this class.
            writer.writeBytesPadded(bytes);
        }
    }

    // 32-bit packed real: 8-bit signed exponent above a 24-bit signed mantissa
    public static class Real32 extends Real {
        /**
         * Holds the raw packed word as read; no field is split or checked until exponent,
         * significand or specialCode is called.
         */
        public final int value;

        public Real32(int value) {
            this.value = value;
        }
        public Real32(MderReader reader) throws DeviceException {
            this.value = reader.readInt32();
        }

        @Override
        public final int significand() {
            // Shifting left by 8 drops the exponent byte, and the arithmetic shift right by 8
            // sign-extends bit 23. The result is the low 24 bits as a signed number: 0xFE0004D2
            // gives 1234, and 0x00FFFFFF gives -1.
            return value << 8 >> 8;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeInt32(value);
        }

        @Override
        public final int exponent() {
            // The arithmetic shift keeps the sign of the top byte: 0xFE0004D2 >> 24 is -2, while
            // 0x7F000000 >> 24 is 127.
            return value >> 24;
        }

        @Override
        protected final int specialCode() {
            // Masks the 24 mantissa bits as unsigned, then subtracts 8388606. Mantissa bits
            // 0x7FFFFE give 0, 0x7FFFFF gives 1 and 0x800000 gives 2, while smaller mantissa bits
            // give negative results.
            return (value & 0xffffff) - 8388606;
        }
    }

    /**
     * Signed 32-bit holder with both constructors; it is the fourth field of InfoRecord.
     */
    public static final class Int32Word implements Encodable {
        public final int value;

        public Int32Word(int value) {
            this.value = value;
        }
        public Int32Word(MderReader reader) throws DeviceException {
            this.value = reader.readInt32();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeInt32(value);
        }
    }

    /**
     * Body of Option tag 259: an IntBase followed by a counted CodeValueList. With the varargs
     * CodeValueList constructor it can be built entirely without a reader.
     */
    public static final class CodeListEntry implements Option.Acceptor, Encodable {
        public final IntBase intBase;
        public final CodeValueList codes;

        public CodeListEntry(IntBase intBase, CodeValueList codes) {
            this.intBase = intBase;
            this.codes = codes;
        }
        public CodeListEntry(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.codes = new CodeValueList(reader);
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            codes.encode(writer);
        }
    }

    /**
     * Body of Option tag 515: an IntBase, then a counted SeqOfTagged. TaggedListOption under tag
     * 517 has the same layout but is a separate class, so visitors can tell the two tags apart.
     */
    public static final class TaggedListEntry implements Option.Acceptor, Encodable {
        public final IntBase intBase;
        public final SeqOfTagged taggedList;

        public TaggedListEntry(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.taggedList = new SeqOfTagged(reader);
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            taggedList.encode(writer);
        }
    }

    /**
     * Uint16 field used as the leading key of many records, such as ChoiceBody, StampedChoice,
     * Group and CodeListEntry.
     */
    public static final class IntBase extends IntBase2 implements Encodable {
        public IntBase(int value) {
            super(value);
        }

        public IntBase(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Counted list of Group items, each of which holds its own counted ElementList, so markers
     * nest two deep.
     */
    public static final class GroupList implements Encodable, Sequence<Group> {
        private final Group[] items;

        public GroupList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new Group[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new Group(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<Group> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * An IntBase followed by a counted ElementList; the key is written outside the inner list's
     * marker.
     */
    public static final class Group implements Encodable {
        public final IntBase intBase;
        public final ElementList elements;

        public Group(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.elements = new ElementList(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            elements.encode(writer);
        }
    }

    /**
     * Counted list of IntBase values; it is the last field of DetailBody.
     */
    public static final class IntBaseList implements Encodable, Sequence<IntBase> {
        private final IntBase[] items;

        public IntBaseList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new IntBase[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new IntBase(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<IntBase> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Eight raw bytes read through FixedBytes with no length taken from the stream.
     */
    public static final class Bytes8 implements Encodable {
        public final FixedBytes bytes;

        public Bytes8(MderReader reader) throws DeviceException {
            this.bytes = new FixedBytes(8, reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            bytes.encode(writer);
        }
    }

    /**
     * Uint16 used by RefList, RefSpan, RefBody, RefSubCode and RefTaggedList; it has only a reader
     * constructor.
     */
    public static final class RefValue extends IntBase2 implements Encodable {
        public RefValue(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Signed 16-bit value read with readSignedShort, so read values range from -32768 to 32767.
     * longValue widens it with its sign, so a stored -5 gives -5L.
     */
    public static class LongBox extends IntegerValue implements Encodable {
        public final int value;

        public LongBox(int value) {
            this.value = value;
        }
        public LongBox(MderReader reader) throws DeviceException {
            this.value = reader.readSignedShort();
        }

        @Override
        public long longValue() {
            return value;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeInt16(value);
        }
    }

    /**
     * Base of most 16-bit fields here. The reader constructor uses readUnsignedShort, so read
     * values lie in 0 to 65535, while the int constructor stores any int and leaves range handling
     * to writeUint16. It implements ValueChoice.Acceptor, so any subclass can be placed in a
     * ValueChoice.
     */
    public static class IntBase2 extends IntegerValue implements ValueChoice.Acceptor, Encodable {
        public final int value;

        public IntBase2(int value) {
            this.value = value;
        }
        public IntBase2(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public long longValue() {
            return value;
        }

        /**
         * Final, so subclasses such as Code or RefValue cannot route themselves to a different
         * visit overload.
         */
        @Override
        public final <O> O accept(ValueChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Unsigned 32-bit value kept in a long, so values above 2147483647 stay positive: 0xFFFFFFFF
     * reads as 4294967295.
     */
    public static class LongBase extends IntegerValue implements Encodable {
        public final long value;

        /**
         * Any long is accepted; range handling for values outside 0 to 4294967295 is left to
         * writeUint32.
         */
        public LongBase(long value) {
            this.value = value;
        }
        public LongBase(MderReader reader) throws DeviceException {
            this.value = reader.readUint32();
        }

        @Override
        public long longValue() {
            return value;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint32(value);
        }
    }

    /**
     * Unsigned 48-bit (the date-and-time adjustment); longValue returns it unchanged and encode
     * writes all six bytes.
     */
    public static class LongBase2 extends IntegerValue implements Encodable {
        /**
         * Read by readUint48. There is no value constructor, so only read instances exist, and
         * encode writes back the value exactly as it was read.
         */
        public final long value;

        public LongBase2(MderReader reader) throws DeviceException {
            this.value = reader.readUint48();
        }

        @Override
        public long longValue() {
            return value;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint48(value);
        }
    }

    /**
     * Unsigned 8-bit field read with readUnsignedByte, so read values are 0 to 255. It backs
     * EightFields, ModeTriple, FieldPair, BytePair, IntBase3Pair and RealPairWithSmallInts.
     */
    public static class IntBase3 extends IntegerValue implements Encodable {
        public final int value;

        public IntBase3(int value) {
            this.value = value;
        }
        public IntBase3(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedByte();
        }

        @Override
        public long longValue() {
            return value;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint8(value);
        }
    }

    /**
     * Body of TagIntChoice tag 65535: sixteen fixed bytes with no length, then a sized byte block.
     */
    public static final class Bytes16Blob implements TagIntChoice.Acceptor, Encodable {
        public final Bytes16 bytes16;
        public final byte[] bytes;

        public Bytes16Blob(MderReader reader) throws DeviceException {
            this.bytes16 = new Bytes16(reader);
            this.bytes = reader.readSizedBytes();
        }

        @Override
        public final <O> O accept(TagIntChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            bytes16.encode(writer);
            writer.writeSizedBytes(bytes);
        }
    }

    /**
     * Uint16 holder that is the first field of SixFields.
     */
    public static final class Uint16Kind implements Encodable {
        public final int value;

        public Uint16Kind(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Fixed record of a Uint16Kind, a CodeAlias, an unsigned 32-bit LongField, two IntBase2 values
     * and an unsigned 32-bit LongBase. It has no list or choice, so its encoded size never varies.
     */
    public static final class SixFields implements Encodable {
        public final Uint16Kind kind;
        public final CodeAlias codeAlias;
        public final LongField longField;
        public final IntBase2 first;
        public final IntBase2 second;
        public final LongBase longBase;

        public SixFields(MderReader reader) throws DeviceException {
            this.kind = new Uint16Kind(reader);
            this.codeAlias = new CodeAlias(reader);
            this.longField = new LongField(reader);
            this.first = new IntBase2(reader);
            this.second = new IntBase2(reader);
            this.longBase = new LongBase(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            kind.encode(writer);
            codeAlias.encode(writer);
            longField.encode(writer);
            first.encode(writer);
            second.encode(writer);
            longBase.encode(writer);
        }
    }

    /**
     * Uint16 holder that follows a Code in CodedChoiceEntry and QuadEntry.
     */
    public static final class Uint16Type implements Encodable {
        public final int value;

        public Uint16Type(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Same layout as CodeValueList but read-only, since it has no varargs constructor.
     */
    public static final class CodeValueArray implements Encodable, Sequence<Code> {
        private final Code[] items;

        public CodeValueArray(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new Code[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new Code(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<Code> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Uint16 holder with only a reader constructor.
     */
    public static final class Uint16Count implements Encodable {
        public final int value;

        public Uint16Count(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Two unsigned 8-bit values, read and written first then second.
     */
    public static final class IntBase3Pair implements Encodable {
        public final IntBase3 first;
        public final IntBase3 second;

        public IntBase3Pair(MderReader reader) throws DeviceException {
            this.first = new IntBase3(reader);
            this.second = new IntBase3(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
        }
    }

    /**
     * Counted list of TaggedEntry; it is the list inside EntryListHolder.
     */
    public static final class TaggedEntryList implements Encodable, Sequence<TaggedEntry> {
        private final TaggedEntry[] items;

        public TaggedEntryList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new TaggedEntry[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new TaggedEntry(reader);
            }
            reader.checkMarker(marker);
        }
        /**
         * The varargs array is kept without copying; new TaggedEntryList(a, b) encodes count 2,
         * then a and b inside the marker.
         */
        public TaggedEntryList(TaggedEntry... items) {
            this.items = items;
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<TaggedEntry> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Uint16 id that opens each TaggedEntry; it can be built from a value or read.
     */
    public static final class EntryId extends IntBase2 implements Encodable {
        public EntryId(int value) {
            super(value);
        }

        public EntryId(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Signed 32-bit holder that is the third field of InfoRecord.
     */
    public static final class Int32Mask implements Encodable {
        public final int value;

        public Int32Mask(int value) {
            this.value = value;
        }
        public Int32Mask(MderReader reader) throws DeviceException {
            this.value = reader.readInt32();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeInt32(value);
        }
    }

    /**
     * A Code, a Uint16Type, a second Code and a packed 32-bit real, read and written in that
     * order.
     */
    public static final class QuadEntry implements Encodable {
        public final Code code;
        public final Uint16Type type;
        public final Code secondCode;
        public final Real32 real;

        public QuadEntry(MderReader reader) throws DeviceException {
            this.code = new Code(reader);
            this.type = new Uint16Type(reader);
            this.secondCode = new Code(reader);
            this.real = new Real32(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            code.encode(writer);
            type.encode(writer);
            secondCode.encode(writer);
            real.encode(writer);
        }
    }

    /**
     * Counted list of QuadEntry records.
     */
    public static final class QuadList implements Encodable, Sequence<QuadEntry> {
        private final QuadEntry[] items;

        public QuadList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new QuadEntry[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new QuadEntry(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<QuadEntry> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Uint16 code value. It is not final, so CodeAlias can extend it. It implements
     * SmallChoice.Body, which makes it the body of SmallChoice tag 1.
     */
    public static class Code extends IntBase2 implements SmallChoice.Body, Encodable {
        public Code(int value) {
            super(value);
        }

        public Code(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * An IntBase followed by a counted SeqOfTagged; it is the item type of KeyedListGroup and
     * ItemLists.
     */
    public static final class KeyedTaggedList implements Encodable {
        public final IntBase intBase;
        public final SeqOfTagged taggedList;

        public KeyedTaggedList(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.taggedList = new SeqOfTagged(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            taggedList.encode(writer);
        }
    }

    /**
     * An IntBase followed by an opaque sized block; it is the item type of KeyedBytesGroup and
     * ItemBytes.
     */
    public static final class KeyedBytes implements Encodable {
        public final IntBase intBase;
        public final byte[] bytes;

        public KeyedBytes(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.bytes = reader.readSizedBytes();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            writer.writeSizedBytes(bytes);
        }
    }

    /**
     * Wraps one OctetString; TextGroup and ItemText hold their text through it.
     */
    public static final class TextHolder implements Encodable {
        public final OctetString text;

        public TextHolder(MderReader reader) throws DeviceException {
            this.text = new OctetString(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            text.encode(writer);
        }
    }

    /**
     * Sized byte block that can be read as text. Label, KeyedText, TextPair, InfoRecord and
     * RefSpanText carry one, and it is the body of SmallChoice tag 2.
     */
    public static final class OctetString implements SmallChoice.Body, Encodable {
        public final byte[] bytes;

        public OctetString(MderReader reader) throws DeviceException {
            this.bytes = reader.readSizedBytes();
        }
        /**
         * Keeps the caller's array itself, so later changes to it reach encode and toString.
         */
        public OctetString(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeSizedBytes(bytes);
        }

        // A trailing zero byte is not part of the text
        @Override
        public final String toString() {
            int length = bytes.length;
            String text;
            // An empty block has no last byte to test, so it returns the empty string before
            // length - 1 is used as an index.
            if (length == 0) {
                text = new String();
            } else {
                byte[] data = bytes;
                int last = length - 1;
                // Only one zero byte is dropped: {0x41, 0x42, 0} gives "AB", and {0x41, 0, 0}
                // gives "A" followed by one NUL character. new String(byte[]) decodes with the
                // platform default charset.
                text = data[last] == 0 ? new String(bytes, 0, last) : new String(bytes);
            }
            return text;
        }
    }

    /**
     * Uint16 holder with both constructors; all its behaviour comes from IntBase2.
     */
    public static final class ExtraValue extends IntBase2 implements Encodable {
        public ExtraValue(int value) {
            super(value);
        }

        public ExtraValue(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Uint16 key that opens ItemBytes, ItemText and ItemLists.
     */
    public static final class ItemKey extends IntBase2 implements Encodable {
        public ItemKey(int value) {
            super(value);
        }

        public ItemKey(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Body of TagIntChoice tag 20601: nine fields in fixed order, from Int32Bits through
     * ModeTriple, ending in a counted SeqOfTagged. The OctetString varies in size, so the
     * positions of the three fields after it depend on its length.
     */
    public static final class InfoRecord implements TagIntChoice.Acceptor, Encodable {
        public final Int32Bits bits;
        public final Uint16Flags flags;
        public final Int32Mask mask;
        public final Int32Word word;
        public final Int32Code code32;
        public final OctetString text;
        public final IntOnly intOnly;
        public final ModeTriple modeTriple;
        public final SeqOfTagged taggedList;

        /**
         * Takes all nine parts in wire order; encode writes them in the same order with no checks
         * in this class.
         */
        public InfoRecord(
            Int32Bits bits,
            Uint16Flags flags,
            Int32Mask mask,
            Int32Word word,
            Int32Code code32,
            OctetString text,
            IntOnly intOnly,
            ModeTriple modeTriple,
            SeqOfTagged taggedList
        ) {
            this.bits = bits;
            this.flags = flags;
            this.mask = mask;
            this.word = word;
            this.code32 = code32;
            this.text = text;
            this.intOnly = intOnly;
            this.modeTriple = modeTriple;
            this.taggedList = taggedList;
        }
        public InfoRecord(MderReader reader) throws DeviceException {
            this.bits = new Int32Bits(reader);
            this.flags = new Uint16Flags(reader);
            this.mask = new Int32Mask(reader);
            this.word = new Int32Word(reader);
            this.code32 = new Int32Code(reader);
            this.text = new OctetString(reader);
            this.intOnly = new IntOnly(reader);
            this.modeTriple = new ModeTriple(reader);
            this.taggedList = new SeqOfTagged(reader);
        }

        @Override
        public final <O> O accept(TagIntChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            bits.encode(writer);
            flags.encode(writer);
            mask.encode(writer);
            word.encode(writer);
            code32.encode(writer);
            text.encode(writer);
            intOnly.encode(writer);
            modeTriple.encode(writer);
            taggedList.encode(writer);
        }
    }

    /**
     * A Uint16Id followed by a counted MappingList.
     */
    public static final class MappingSet implements Encodable {
        public final Uint16Id id;
        public final MappingList mappings;

        public MappingSet(MderReader reader) throws DeviceException {
            this.id = new Uint16Id(reader);
            this.mappings = new MappingList(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            id.encode(writer);
            mappings.encode(writer);
        }
    }

    /**
     * Uint16 holder with only a reader constructor.
     */
    public static final class Uint16Level implements Encodable {
        public final int value;

        public Uint16Level(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Uint16 holder with only a reader constructor.
     */
    public static final class Uint16State implements Encodable {
        public final int value;

        public Uint16State(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Uint16 key that is the second field of Label.
     */
    public static final class LabelKey extends IntBase2 implements Encodable {
        public LabelKey(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * An IntBase2, a LabelKey and an OctetString; it is the item type of LabelList.
     */
    public static final class Label implements Encodable {
        public final IntBase2 intBase2;
        public final LabelKey labelKey;
        public final OctetString text;

        public Label(MderReader reader) throws DeviceException {
            this.intBase2 = new IntBase2(reader);
            this.labelKey = new LabelKey(reader);
            this.text = new OctetString(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase2.encode(writer);
            labelKey.encode(writer);
            text.encode(writer);
        }
    }

    /**
     * Counted list of Label records. Each label ends in a sized text, so item boundaries inside
     * the marker depend on those lengths.
     */
    public static final class LabelList implements Encodable, Sequence<Label> {
        private final Label[] items;

        public LabelList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new Label[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new Label(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<Label> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Signed 32-bit holder that is the first field of InfoRecord.
     */
    public static final class Int32Bits implements Encodable {
        public final int value;

        public Int32Bits(int value) {
            this.value = value;
        }
        public Int32Bits(MderReader reader) throws DeviceException {
            this.value = reader.readInt32();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeInt32(value);
        }
    }

    /**
     * Body of TagChoice tag 59136. Unlike the other TagChoice bodies, it adds a length marker of
     * its own around the Option. The bytes run: TagChoice tag, TagChoice marker, this marker, then
     * the Option with its own tag and marker.
     */
    public static final class OptionWrap implements TagChoice.Acceptor, Encodable {
        public final Option option;

        public OptionWrap(Option option) {
            this.option = option;
        }
        /**
         * The marker is read first, then the Option, then checkMarker, so this marker wraps the
         * Option alone. encode uses the same nesting.
         */
        public OptionWrap(MderReader reader) throws DeviceException {
            Marker marker = reader.readLengthMarker();
            this.option = new Option(reader);
            reader.checkMarker(marker);
        }

        @Override
        public final <O> O accept(TagChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            Marker marker = writer.openMarker();
            option.encode(writer);
            writer.closeMarker(marker);
        }
    }

    /**
     * A FieldPair of two unsigned 8-bit values followed by a sized block; it is the item type of
     * BlobList.
     */
    public static final class PairBlob implements Encodable {
        public final FieldPair pair;
        public final byte[] bytes;

        public PairBlob(MderReader reader) throws DeviceException {
            this.pair = new FieldPair(reader);
            this.bytes = reader.readSizedBytes();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            pair.encode(writer);
            writer.writeSizedBytes(bytes);
        }
    }

    /**
     * Counted list of PairBlob items, each ending in a sized block.
     */
    public static final class BlobList implements Encodable, Sequence<PairBlob> {
        private final PairBlob[] items;

        public BlobList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new PairBlob[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new PairBlob(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<PairBlob> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Body of Option tag 1024, holding a single DataRef uint16.
     */
    public static final class DataRefHolder implements Option.Acceptor, Encodable {
        public final DataRef dataRef;

        public DataRefHolder(DataRef dataRef) {
            this.dataRef = dataRef;
        }
        public DataRefHolder(MderReader reader) throws DeviceException {
            this.dataRef = new DataRef(reader);
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            dataRef.encode(writer);
        }
    }

    /**
     * Unsigned 32-bit value. It appears in StampedChoice, StampedCodedBlob, DetailBody,
     * StampedBlob and SixFields.
     */
    public static final class LongField extends LongBase implements Encodable {
        public LongField(long value) {
            super(value);
        }

        public LongField(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Uint16 held by FirstCodeWrap; it has only a reader constructor.
     */
    public static final class FirstCode extends IntBase2 implements Encodable {
        public FirstCode(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Uint16 held by SecondCodeWrap; it can be built from a value or read.
     */
    public static final class SecondCode extends IntBase2 implements Encodable {
        public SecondCode(int value) {
            super(value);
        }

        public SecondCode(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Body of TagChoice tag 58624, holding one SecondCode uint16. Its value constructor lets a
     * TagChoice with this body be built without a reader.
     */
    public static final class SecondCodeWrap implements TagChoice.Acceptor, Encodable {
        public final SecondCode code;

        public SecondCodeWrap(SecondCode code) {
            this.code = code;
        }
        public SecondCodeWrap(MderReader reader) throws DeviceException {
            this.code = new SecondCode(reader);
        }

        @Override
        public final <O> O accept(TagChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            code.encode(writer);
        }
    }

    /**
     * Body of TagChoice tag 58368. It is read-only, because neither it nor FirstCode has a value
     * constructor.
     */
    public static final class FirstCodeWrap implements TagChoice.Acceptor, Encodable {
        public final FirstCode code;

        public FirstCodeWrap(MderReader reader) throws DeviceException {
            this.code = new FirstCode(reader);
        }

        @Override
        public final <O> O accept(TagChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            code.encode(writer);
        }
    }

    /**
     * Uint16 that precedes the sized block in KindBlob.
     */
    public static final class DataKind extends IntBase2 implements Encodable {
        public DataKind(int value) {
            super(value);
        }

        public DataKind(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Uint16 held by DataRefHolder; it can be built from a value or read.
     */
    public static final class DataRef extends IntBase2 implements Encodable {
        public DataRef(int value) {
            super(value);
        }

        public DataRef(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    // 16-bit packed real: 4-bit signed exponent above a 12-bit signed mantissa
    public static class Real16 extends Real implements Encodable {
        /**
         * Stored unsigned, 0 to 65535, so encode can hand it straight to writeUint16. The sign of
         * each field comes only from the shifts in exponent() and significand().
         */
        public final int value;

        /**
         * No value constructor exists, so Real16 and Real16Item come only from a reader.
         */
        public Real16(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final int significand() {
            // Shifting left by 20 moves bit 11 into the sign bit, and shifting right by 20
            // sign-extends it. The result is the low 12 bits as a signed number: 0xF07B gives 123,
            // and 0x0FFF gives -1.
            return value << 20 >> 20;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }

        @Override
        public final int exponent() {
            // Shifting left by 16 puts the top four bits of the 16-bit word at bits 28 to 31, and
            // the arithmetic shift right by 28 sign-extends them: 0xF07B gives -1, and 0x7000
            // gives 7.
            return value << 16 >> 28;
        }

        @Override
        protected final int specialCode() {
            // Masks the 12 mantissa bits as unsigned, then subtracts 2046. Mantissa bits 0x7FE
            // give 0, 0x7FF gives 1 and 0x800 gives 2, while smaller mantissa bits give negative
            // values.
            return (value & 0xfff) - 2046;
        }
    }

    /**
     * Uint16 holder that is the last field of RangeEntry.
     */
    public static final class Uint16Status implements Encodable {
        public final int value;

        public Uint16Status(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * An IntBase2, a BytePair of two unsigned 8-bit values, then a Uint16Status, read and written
     * in that order.
     */
    public static final class RangeEntry implements Encodable {
        public final IntBase2 intBase2;
        public final BytePair range;
        public final Uint16Status status;

        public RangeEntry(MderReader reader) throws DeviceException {
            this.intBase2 = new IntBase2(reader);
            this.range = new BytePair(reader);
            this.status = new Uint16Status(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase2.encode(writer);
            range.encode(writer);
            status.encode(writer);
        }
    }

    /**
     * Two unsigned 8-bit values, read and written first then second; it is the middle field of
     * RangeEntry.
     */
    public static final class BytePair implements Encodable {
        public final IntBase3 first;
        public final IntBase3 second;

        public BytePair(MderReader reader) throws DeviceException {
            this.first = new IntBase3(reader);
            this.second = new IntBase3(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
        }
    }

    /**
     * Two packed 32-bit reals, then two uint16 values; both reals are read before either integer.
     */
    public static final class RealPairWithInts implements Encodable {
        public final Real32 first;
        public final Real32 second;
        public final IntBase2 firstInt;
        public final IntBase2 secondInt;

        public RealPairWithInts(MderReader reader) throws DeviceException {
            this.first = new Real32(reader);
            this.second = new Real32(reader);
            this.firstInt = new IntBase2(reader);
            this.secondInt = new IntBase2(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
            firstInt.encode(writer);
            secondInt.encode(writer);
        }
    }

    /**
     * Two packed 32-bit reals, then two unsigned 32-bit LongBase values, each group read in full
     * before the next.
     */
    public static final class RealPairWithLongs implements Encodable {
        public final Real32 first;
        public final Real32 second;
        public final LongBase firstLong;
        public final LongBase secondLong;

        public RealPairWithLongs(MderReader reader) throws DeviceException {
            this.first = new Real32(reader);
            this.second = new Real32(reader);
            this.firstLong = new LongBase(reader);
            this.secondLong = new LongBase(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
            firstLong.encode(writer);
            secondLong.encode(writer);
        }
    }

    /**
     * Two packed 32-bit reals, then two unsigned 8-bit values.
     */
    public static final class RealPairWithSmallInts implements Encodable {
        public final Real32 first;
        public final Real32 second;
        public final IntBase3 firstSmall;
        public final IntBase3 secondSmall;

        public RealPairWithSmallInts(MderReader reader) throws DeviceException {
            this.first = new Real32(reader);
            this.second = new Real32(reader);
            this.firstSmall = new IntBase3(reader);
            this.secondSmall = new IntBase3(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
            firstSmall.encode(writer);
            secondSmall.encode(writer);
        }
    }

    /**
     * StampedChoice body for tags 3357, 3363 and 3369: GroupValue and IntBase2 as fixed fields,
     * then an inline counted list of KeyedBytes. The count and marker belong to this class rather
     * than to a separate list object, so the fixed fields sit outside the marker and the items
     * inside.
     */
    public static final class KeyedBytesGroup implements StampedChoice.Acceptor, Encodable, Sequence<KeyedBytes> {
        public final GroupValue groupValue;
        public final IntBase2 intBase2;
        private final KeyedBytes[] items;

        public KeyedBytesGroup(MderReader reader) throws DeviceException {
            this.groupValue = new GroupValue(reader);
            this.intBase2 = new IntBase2(reader);
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new KeyedBytes[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new KeyedBytes(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final <O> O accept(StampedChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            groupValue.encode(writer);
            intBase2.encode(writer);
            // The count is written after both fixed fields and before the marker, the same point
            // at which the reader constructor reads it.
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<KeyedBytes> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * StampedChoice body for tags 3364 and 3370: GroupValue, IntBase2, then an inline counted list
     * of TextHolder items, each a single sized text.
     */
    public static final class TextGroup implements StampedChoice.Acceptor, Encodable, Sequence<TextHolder> {
        public final GroupValue groupValue;
        public final IntBase2 intBase2;
        private final TextHolder[] items;

        public TextGroup(MderReader reader) throws DeviceException {
            this.groupValue = new GroupValue(reader);
            this.intBase2 = new IntBase2(reader);
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new TextHolder[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new TextHolder(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final <O> O accept(StampedChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            groupValue.encode(writer);
            intBase2.encode(writer);
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<TextHolder> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * StampedChoice body for tags 3359, 3366 and 3372: the two fixed fields, then an inline
     * counted list of ItemBytes, each of which carries its own nested counted list.
     */
    public static final class ItemBytesGroup implements StampedChoice.Acceptor, Encodable, Sequence<ItemBytes> {
        public final GroupValue groupValue;
        public final IntBase2 intBase2;
        private final ItemBytes[] items;

        public ItemBytesGroup(MderReader reader) throws DeviceException {
            this.groupValue = new GroupValue(reader);
            this.intBase2 = new IntBase2(reader);
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new ItemBytes[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new ItemBytes(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final <O> O accept(StampedChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            groupValue.encode(writer);
            intBase2.encode(writer);
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<ItemBytes> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * StampedChoice body for tags 3367 and 3373: the two fixed fields, then an inline counted list
     * of ItemText records.
     */
    public static final class ItemTextGroup implements StampedChoice.Acceptor, Encodable, Sequence<ItemText> {
        public final GroupValue groupValue;
        public final IntBase2 intBase2;
        private final ItemText[] items;

        public ItemTextGroup(MderReader reader) throws DeviceException {
            this.groupValue = new GroupValue(reader);
            this.intBase2 = new IntBase2(reader);
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new ItemText[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new ItemText(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final <O> O accept(StampedChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            groupValue.encode(writer);
            intBase2.encode(writer);
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<ItemText> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * StampedChoice body for tags 3360, 3365 and 3371: the two fixed fields, then an inline
     * counted list of ItemLists. This nests three markers deep, down to each SeqOfTagged.
     */
    public static final class ItemListGroup implements StampedChoice.Acceptor, Encodable, Sequence<ItemLists> {
        public final GroupValue groupValue;
        public final IntBase2 intBase2;
        private final ItemLists[] items;

        public ItemListGroup(MderReader reader) throws DeviceException {
            this.groupValue = new GroupValue(reader);
            this.intBase2 = new IntBase2(reader);
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new ItemLists[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new ItemLists(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final <O> O accept(StampedChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            groupValue.encode(writer);
            intBase2.encode(writer);
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<ItemLists> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * StampedChoice body for tags 3358, 3362 and 3368: the two fixed fields, then an inline
     * counted list of KeyedTaggedList items.
     */
    public static final class KeyedListGroup implements StampedChoice.Acceptor, Encodable, Sequence<KeyedTaggedList> {
        public final GroupValue groupValue;
        public final IntBase2 intBase2;
        private final KeyedTaggedList[] items;

        public KeyedListGroup(MderReader reader) throws DeviceException {
            this.groupValue = new GroupValue(reader);
            this.intBase2 = new IntBase2(reader);
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new KeyedTaggedList[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new KeyedTaggedList(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final <O> O accept(StampedChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            groupValue.encode(writer);
            intBase2.encode(writer);
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<KeyedTaggedList> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * An ItemKey, then an inline counted list of KeyedBytes; the key sits outside the list's
     * marker.
     */
    public static final class ItemBytes implements Encodable, Sequence<KeyedBytes> {
        public final ItemKey key;
        private final KeyedBytes[] items;

        public ItemBytes(MderReader reader) throws DeviceException {
            this.key = new ItemKey(reader);
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new KeyedBytes[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new KeyedBytes(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            key.encode(writer);
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<KeyedBytes> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * An ItemKey followed by a TextHolder, that is, a uint16 and one sized text.
     */
    public static final class ItemText implements Encodable {
        public final ItemKey key;
        public final TextHolder text;

        public ItemText(MderReader reader) throws DeviceException {
            this.key = new ItemKey(reader);
            this.text = new TextHolder(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            key.encode(writer);
            text.encode(writer);
        }
    }

    /**
     * An ItemKey, then an inline counted list of KeyedTaggedList items, each holding its own
     * counted SeqOfTagged.
     */
    public static final class ItemLists implements Encodable, Sequence<KeyedTaggedList> {
        public final ItemKey key;
        private final KeyedTaggedList[] items;

        public ItemLists(MderReader reader) throws DeviceException {
            this.key = new ItemKey(reader);
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new KeyedTaggedList[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new KeyedTaggedList(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            key.encode(writer);
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<KeyedTaggedList> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * A RefValue, two unsigned 32-bit LongBase values and a Uint16Index, forming a fixed-size
     * record used by RefSpanText and RefSpanHolder.
     */
    public static final class RefSpan implements Encodable {
        public final RefValue ref;
        public final LongBase first;
        public final LongBase second;
        public final Uint16Index index;

        /**
         * Takes the four parts in wire order, so a RefSpanHolder can be built without a reader.
         */
        public RefSpan(RefValue ref, LongBase first, LongBase second, Uint16Index index) {
            this.ref = ref;
            this.first = first;
            this.second = second;
            this.index = index;
        }
        public RefSpan(MderReader reader) throws DeviceException {
            this.ref = new RefValue(reader);
            this.first = new LongBase(reader);
            this.second = new LongBase(reader);
            this.index = new Uint16Index(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            ref.encode(writer);
            first.encode(writer);
            second.encode(writer);
            index.encode(writer);
        }
    }

    /**
     * A Code, a CodePair, an IntBase and then a counted ElementList. The four fixed uint16 values
     * come before the list's count and marker.
     */
    public static final class Mapping implements Encodable {
        public final Code code;
        public final CodePair codePair;
        public final IntBase intBase;
        public final ElementList elements;

        public Mapping(MderReader reader) throws DeviceException {
            this.code = new Code(reader);
            this.codePair = new CodePair(reader);
            this.intBase = new IntBase(reader);
            this.elements = new ElementList(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            code.encode(writer);
            codePair.encode(writer);
            intBase.encode(writer);
            elements.encode(writer);
        }
    }

    /**
     * Counted list of Mapping records, each ending in its own counted ElementList.
     */
    public static final class MappingList implements Encodable, Sequence<Mapping> {
        private final Mapping[] items;

        public MappingList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new Mapping[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new Mapping(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<Mapping> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Uint16 holder that opens MappingSet.
     */
    public static final class Uint16Id implements Encodable {
        public final int value;

        public Uint16Id(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Uint16 holder that is the last field of RefSpan; it can be built from a value or read.
     */
    public static final class Uint16Index implements Encodable {
        public final int value;

        public Uint16Index(int value) {
            this.value = value;
        }
        public Uint16Index(MderReader reader) throws DeviceException {
            this.value = reader.readUnsignedShort();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(value);
        }
    }

    /**
     * Counted list of RefValue that is also ValueChoice tag 2. When it sits in a ValueChoice, the
     * ValueChoice marker wraps this list's count and its own marker.
     */
    public static final class RefList implements ValueChoice.Acceptor, Encodable, Sequence<RefValue> {
        private final RefValue[] items;

        public RefList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new RefValue[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new RefValue(reader);
            }
            reader.checkMarker(marker);
        }
        /**
         * The varargs array is kept without copying, so new RefList(a, b) inside a ValueChoice
         * encodes tag 2, then count 2 and the two uint16 values.
         */
        public RefList(RefValue... items) {
            this.items = items;
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final <O> O accept(ValueChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<RefValue> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Body of ChoiceBody tags 3084 and 3085: tag 1 carries a single uint16, 2 a RefList, 3 a
     * DualSeq and 4 a DualTriple. Each tag maps to one class, so the value constructor derives the
     * tag through TagOf.
     */
    public static final class ValueChoice implements ChoiceBody.Body, Encodable {
        public interface Acceptor extends Encodable {
            public <O> O accept(Visitor<O> visitor);
        }
        public interface Visitor<O> {
            public O visit(IntBase2 intBase2);
            public O visit(RefList refList);
            public O visit(DualSeq dualSeq);
            public O visit(DualTriple dualTriple);
        }
        /**
         * Raw Visitor: each visit returns the boxed tag that the reader switch maps back to the
         * same class, and the constructor casts it to Integer.
         */
        private static final class TagOf implements Visitor {
            /**
             * IntBase2.accept is final and passes itself as a static IntBase2. Every subclass
             * (Code, IntBase, RefValue, EntryId and the rest) therefore lands here and is
             * tagged 1.
             */
            public Integer tagOf(IntBase2 intBase2) { return new Integer(1); }
            public Integer tagOf(RefList refList) { return new Integer(2); }
            public Integer tagOf(DualSeq dualSeq) { return new Integer(3); }
            public Integer tagOf(DualTriple dualTriple) { return new Integer(4); }

            @Override
            public Object visit(IntBase2 intBase2) { return tagOf(intBase2); }
            @Override
            public Object visit(RefList refList) { return tagOf(refList); }
            @Override
            public Object visit(DualSeq dualSeq) { return tagOf(dualSeq); }
            @Override
            public Object visit(DualTriple dualTriple) { return tagOf(dualTriple); }
        }

        public final int tag;
        public final Acceptor value;

        /**
         * new ValueChoice(new Code(7)) stores tag 1. Reading those bytes back builds a plain
         * IntBase2 holding 7, not a Code, so only the number survives a round trip.
         */
        public ValueChoice(Acceptor value) {
            this.tag = ((Integer) value.accept(new TagOf())).intValue();
            this.value = value;
        }
        public ValueChoice(MderReader reader) throws DeviceException {
            // The tag is read before the marker, and the marker is checked after the value, the
            // same order encode writes them.
            this.tag = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            switch (tag) {
                case 1:
                    this.value = new IntBase2(reader);
                    break;
                case 2:
                    this.value = new RefList(reader);
                    break;
                case 3:
                    this.value = new DualSeq(reader);
                    break;
                case 4:
                    this.value = new DualTriple(reader);
                    break;
                default:
                    throw new ErrorMessage("Invalid ASN choice value " + tag);
            }
            reader.checkMarker(marker);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(tag);
            Marker marker = writer.openMarker();
            value.encode(writer);
            writer.closeMarker(marker);
        }
    }

    /**
     * Uint16 key that opens KeyedText; it has only a reader constructor.
     */
    public static final class EntryKey extends IntBase2 implements Encodable {
        public EntryKey(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * StampedChoice body for tag 3361 only: a RefSpan, then an OctetString.
     */
    public static final class RefSpanText implements StampedChoice.Acceptor, Encodable {
        public final RefSpan span;
        public final OctetString text;

        public RefSpanText(MderReader reader) throws DeviceException {
            this.span = new RefSpan(reader);
            this.text = new OctetString(reader);
        }

        @Override
        public final <O> O accept(StampedChoice.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            span.encode(writer);
            text.encode(writer);
        }
    }

    /**
     * Write-only wrapper around a RefSpan; it has no reader constructor, and encode writes just
     * the span's four fields.
     */
    public static final class RefSpanHolder implements Encodable {
        public final RefSpan span;

        public RefSpanHolder(RefSpan span) {
            this.span = span;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            span.encode(writer);
        }
    }

    /**
     * A RefValue followed by a counted SeqOfTagged; it is the item type of RefTaggedLists.
     */
    public static final class RefTaggedList implements Encodable {
        public final RefValue ref;
        public final SeqOfTagged taggedList;

        public RefTaggedList(MderReader reader) throws DeviceException {
            this.ref = new RefValue(reader);
            this.taggedList = new SeqOfTagged(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            ref.encode(writer);
            taggedList.encode(writer);
        }
    }

    /**
     * Body of ChoiceTwo tag 3085: a counted list of RefTaggedList items, each with its own nested
     * counted list.
     */
    public static final class RefTaggedLists implements ChoiceTwo.Acceptor, Encodable, Sequence<RefTaggedList> {
        private final RefTaggedList[] items;

        public RefTaggedLists(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new RefTaggedList[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new RefTaggedList(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final <O> O accept(ChoiceTwo.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<RefTaggedList> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * An EntryKey followed by an OctetString; it is the item type of KeyedTextList.
     */
    public static final class KeyedText implements Encodable {
        public final EntryKey key;
        public final OctetString text;

        public KeyedText(MderReader reader) throws DeviceException {
            this.key = new EntryKey(reader);
            this.text = new OctetString(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            key.encode(writer);
            text.encode(writer);
        }
    }

    /**
     * Counted list of KeyedText items, each ending in a sized text.
     */
    public static final class KeyedTextList implements Encodable, Sequence<KeyedText> {
        private final KeyedText[] items;

        public KeyedTextList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new KeyedText[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new KeyedText(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<KeyedText> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Body of Option tags 260 and 261: an IntBase, then a counted TaggedEntryList. Together with
     * Option's value constructor and the TaggedEntryList varargs constructor, a full Option of
     * this kind can be built without a reader.
     */
    public static final class EntryListHolder implements Option.Acceptor, Encodable {
        public final IntBase intBase;
        public final TaggedEntryList entries;

        public EntryListHolder(IntBase intBase, TaggedEntryList entries) {
            this.intBase = intBase;
            this.entries = entries;
        }
        public EntryListHolder(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.entries = new TaggedEntryList(reader);
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            entries.encode(writer);
        }
    }

    /**
     * Body of ChoiceBody tag 3101, wrapping one ValueTriple with no marker of its own.
     */
    public static final class TripleBody implements ChoiceBody.Body, Encodable {
        public final ValueTriple triple;

        public TripleBody(ValueTriple triple) {
            this.triple = triple;
        }
        public TripleBody(MderReader reader) throws DeviceException {
            this.triple = new ValueTriple(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            triple.encode(writer);
        }
    }

    /**
     * Body of Option tag 517. Its layout matches TaggedListEntry, but it has only a reader
     * constructor.
     */
    public static final class TaggedListOption implements Option.Acceptor, Encodable {
        public final IntBase intBase;
        public final SeqOfTagged taggedList;

        public TaggedListOption(MderReader reader) throws DeviceException {
            this.intBase = new IntBase(reader);
            this.taggedList = new SeqOfTagged(reader);
        }

        @Override
        public final <O> O accept(Option.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            intBase.encode(writer);
            taggedList.encode(writer);
        }
    }

    /**
     * Body of ChoiceBody tag 3095: an EightFields block, then a packed 32-bit real.
     */
    public static final class EightFieldsReal implements ChoiceBody.Body, Encodable {
        public final EightFields fields;
        public final Real32 real;

        public EightFieldsReal(EightFields fields, Real32 real) {
            this.fields = fields;
            this.real = real;
        }
        public EightFieldsReal(MderReader reader) throws DeviceException {
            this.fields = new EightFields(reader);
            this.real = new Real32(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            fields.encode(writer);
            real.encode(writer);
        }
    }

    /**
     * Real32 under its own class name so that Real32List can be a Sequence<Real32Item>.
     */
    public static final class Real32Item extends Real32 {
        public Real32Item(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Counted list of packed 32-bit reals, one signed 32-bit word per item inside the marker.
     */
    public static final class Real32List implements Encodable, Sequence<Real32Item> {
        private final Real32Item[] items;

        public Real32List(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new Real32Item[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new Real32Item(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<Real32Item> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Uint16 holder with only a reader constructor; all its behaviour comes from IntBase2.
     */
    public static final class SpareCode extends IntBase2 implements Encodable {
        public SpareCode(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Counted list of CodePair records that also offers indexed access through get.
     */
    public static final class CodePairList implements Encodable, Sequence<CodePair> {
        private final CodePair[] items;

        public CodePairList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new CodePair[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new CodePair(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        /**
         * Indexes the backing array directly without copying. An index outside 0 to size() - 1
         * throws ArrayIndexOutOfBoundsException.
         */
        public CodePair get(int index) {
            return items[index];
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<CodePair> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Two OctetStrings read back to back; the second starts where the first one's sized block
     * ends.
     */
    public static final class TextPair implements Encodable {
        public final OctetString first;
        public final OctetString second;

        public TextPair(MderReader reader) throws DeviceException {
            this.first = new OctetString(reader);
            this.second = new OctetString(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
        }
    }

    /**
     * Signed 32-bit holder that is the fifth field of InfoRecord.
     */
    public static final class Int32Code implements Encodable {
        public final int value;

        public Int32Code(int value) {
            this.value = value;
        }
        public Int32Code(MderReader reader) throws DeviceException {
            this.value = reader.readInt32();
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeInt32(value);
        }
    }

    /**
     * Real32 under its own class name; it adds no behaviour.
     */
    public static final class Real32Alias extends Real32 {
        public Real32Alias(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Code that can only be read from a stream; it is the second field of SixFields.
     */
    public static final class CodeAlias extends Code {
        public CodeAlias(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Body of ChoiceBody tag 3100, wrapping one RefValue.
     */
    public static final class RefBody implements ChoiceBody.Body, Encodable {
        public final RefValue ref;

        public RefBody(RefValue ref) {
            this.ref = ref;
        }
        public RefBody(MderReader reader) throws DeviceException {
            this.ref = new RefValue(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            ref.encode(writer);
        }
    }

    /**
     * Body of ChoiceTwo tag 3100: a RefValue, then a SubCode.
     */
    public static final class RefSubCode implements ChoiceTwo.Acceptor, Encodable {
        public final RefValue ref;
        public final SubCode subCode;

        public RefSubCode(MderReader reader) throws DeviceException {
            this.ref = new RefValue(reader);
            this.subCode = new SubCode(reader);
        }

        @Override
        public final <O> O accept(ChoiceTwo.Visitor<O> visitor) {
            return visitor.visit(this);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            ref.encode(writer);
            subCode.encode(writer);
        }
    }

    /**
     * Uint16 second field of RefSubCode.
     */
    public static final class SubCode extends IntBase2 implements Encodable {
        public SubCode(MderReader reader) throws DeviceException {
            super(reader);
        }
    }

    /**
     * Two Codes read first then second; it is the item type of CodePairList and the second field
     * of Mapping.
     */
    public static final class CodePair implements Encodable {
        public final Code first;
        public final Code second;

        public CodePair(MderReader reader) throws DeviceException {
            this.first = new Code(reader);
            this.second = new Code(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            first.encode(writer);
            second.encode(writer);
        }
    }

    /**
     * A Code followed by an IntBase2; it is the item type of CodeIntList.
     */
    public static final class CodeInt implements Encodable {
        public final Code code;
        public final IntBase2 intBase2;

        public CodeInt(MderReader reader) throws DeviceException {
            this.code = new Code(reader);
            this.intBase2 = new IntBase2(reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            code.encode(writer);
            intBase2.encode(writer);
        }
    }

    /**
     * Counted list of CodeInt pairs, two uint16 values per item inside the marker.
     */
    public static final class CodeIntList implements Encodable, Sequence<CodeInt> {
        private final CodeInt[] items;

        public CodeIntList(MderReader reader) throws DeviceException {
            int count = reader.readUnsignedShort();
            Marker marker = reader.readLengthMarker();
            items = new CodeInt[count];
            for (int i = 0; i < count; ++i) {
                items[i] = new CodeInt(reader);
            }
            reader.checkMarker(marker);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            writer.writeUint16(items.length);
            Marker marker = writer.openMarker();
            for (int i = 0; i < items.length; ++i) {
                items[i].encode(writer);
            }
            writer.closeMarker(marker);
        }

        @Override
        public Iterator<CodeInt> iterator() {
            return new ArrayIterator<>(items);
        }
    }

    /**
     * Sixteen raw bytes read through FixedBytes with no length taken from the stream; it is the
     * fixed first field of Bytes16Blob.
     */
    public static final class Bytes16 implements Encodable {
        public final FixedBytes bytes;

        public Bytes16(MderReader reader) throws DeviceException {
            this.bytes = new FixedBytes(16, reader);
        }

        @Override
        public final void encode(MderWriter writer) throws OverflowException {
            bytes.encode(writer);
        }
    }
}
