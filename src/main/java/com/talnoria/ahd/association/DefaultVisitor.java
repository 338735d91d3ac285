package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;

/**
 * Every option aborts the association unless a subclass overrides its visit. The final overloads
 * (ChoiceBytes, HandlePair, HandleBinding, ChoiceBody) always abort, whatever the subclass does.
 */
class DefaultVisitor<O> implements AsnTypes.Option.Visitor<O> {
    @Override
    public O visit(AsnTypes.ChoiceTagged choiceTagged) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.EventReportArgumentSimple eventReport) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }

    @Override
    public final O visit(AsnTypes.ChoiceBytes choiceBytes) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }

    @Override
    public final O visit(AsnTypes.HandlePair handlePair) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.HandleQuery handleQuery) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.ErrorResult errorResult) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }

    @Override
    public final O visit(AsnTypes.HandleBinding handleBinding) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.AltHandleQuery altHandleQuery) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }

    @Override
    public final O visit(AsnTypes.ChoiceBody choiceBody) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }

    @Override
    public O visit(AsnTypes.ChoiceTwo choiceTwo) {
        throw new UnexpectedEventException(AssociationStateMachine.abortEvent);
    }
}
