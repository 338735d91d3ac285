/*
 * Base visitor over the Option payload variants in which every visit throws IllegalStateFault
 * carrying AssociationStateMachine.abortEvent. A subclass overrides only the variants it accepts,
 * and any payload it does not override takes the abort path.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;

class DefaultVisitor<O> implements AsnTypes.Option.Visitor<O> {
    @Override
    public O visit(AsnTypes.KindBlob choiceTagged) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.StampedChoice eventReport) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    /**
     * Final, as are the overloads for CodeListEntry, EntryListHolder and ChoiceBody. No subclass
     * can accept these four variants, so they abort in every visitor built on this class.
     */
    @Override
    public final O visit(AsnTypes.StampedCodedBlob choiceBytes) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    @Override
    public final O visit(AsnTypes.CodeListEntry handlePair) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.TaggedListEntry handleQuery) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.DataRefHolder errorResult) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    @Override
    public final O visit(AsnTypes.EntryListHolder handleBinding) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.TaggedListOption altHandleQuery) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    @Override
    public final O visit(AsnTypes.ChoiceBody choiceBody) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.ChoiceTwo choiceTwo) {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }
}
