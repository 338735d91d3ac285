/*
 * Base for one outstanding request: it holds an int kind, an Acceptor payload and a slot, and
 * serves both as a response visitor and as a timeout Runnable. schedule hands the task and its
 * slot to the owning TransactionHost; if run is then invoked before cancel, the association is
 * aborted with the shared reason. Subclasses override the visit methods for the replies they
 * expect; every other reply throws InvalidResponseException, and a StampedChoice always throws
 * IllegalStateFault.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;

/**
 * Every reply type throws InvalidResponseException unless a subclass overrides it. AsnTypes.StampedChoice always
 * aborts the association.
 */
class ScheduledTask extends DefaultVisitor<ScheduledTask> implements AsnTypes.ChoiceTwo.Visitor<ScheduledTask>, Runnable {
	
	/**
	 * A single static abort reason (response timeout) shared by all tasks, sent when a task runs.
	 */
	private static AsnTypes.NumberValue executor = new AsnTypes.NumberValue(2);
	/**
	 * Starts true; only cancel clears it, and nothing sets it back.
	 */
	private boolean running = true;
	private final TransactionHost owner;
	private final int kind;
	private final AsnTypes.Option.Acceptor info;
	private final int slot;
	
	private ScheduledTask(TransactionHost owner, int kind, AsnTypes.Option.Acceptor info, int slot) {
		this.owner = owner;
		this.kind = kind;
		this.info = info;
		this.slot = slot;
	}

	protected ScheduledTask(TransactionHost owner, AsnTypes.IntBase context, int slot) {
		// Kind 259, with an empty code value list under the given context.
		this(owner, 259, new AsnTypes.CodeListEntry(context, new AsnTypes.CodeValueList()), slot);
	}

	protected ScheduledTask(TransactionHost owner, AsnTypes.IntBase authGroup, AsnTypes.Code id,
	                     AsnTypes.ChoiceBody.Body operation, int slot) {
		// Kind 263, carrying the operation for the object whose id value is given, under
		// authGroup.
		this(owner, 263, new AsnTypes.ChoiceBody(authGroup, id.value, operation), slot);
	}

	protected ScheduledTask(TransactionHost source, AsnTypes.IntBase authGroup,
	                     AsnTypes.TaggedEntry[] items, int slot) {
		// Kind 261, with the given entries wrapped under authGroup.
		this(source, 261, new AsnTypes.EntryListHolder(authGroup, new AsnTypes.TaggedEntryList(items)), slot);
	}

	
	protected void onStart() { }
	protected final TransactionHost getOwner() { return owner; }

	public ScheduledTask visit(AsnTypes.TaggedListEntry result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(AsnTypes.EmptyValue result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(AsnTypes.KindBlob result) {
		throw new InvalidResponseException(result);
	}

	/**
	 * Final, so no subclass can handle AsnTypes.StampedChoice in place of the abort.
	 */
	public final ScheduledTask visit(AsnTypes.StampedChoice event) {
		throw new IllegalStateFault(AssociationStateMachine.abortEvent);
	}

	public ScheduledTask visit(AsnTypes.DataRefHolder result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(AsnTypes.TaggedListOption result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(AsnTypes.StampedBlob result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(AsnTypes.RefTaggedLists result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(AsnTypes.RefSubCode event) {
		throw new InvalidResponseException(event);
	}

	// Dispatches again on the wrapped choice
	public final ScheduledTask visit(AsnTypes.ChoiceTwo result) {
		return result.body.accept(this);
	}
	
	final AsnTypes.Option.Acceptor getInfo() { return info; }
	final int getKind() { return kind; }
	final int getSlot() { return slot; }
	
	final void schedule() { owner.scheduleTimeout(this, getSlot()); }
	
	final void cancel() {
		// Cleared first, so run does nothing even if the owner still invokes the task after
		// cancelling.
		running = false;
		owner.cancelTimeout(this);
	}
	
	protected boolean isRunning() {
		return running;
	}

	@Override
	public final void run() {
		// Aborts the association only while the task has not been cancelled.
		if (isRunning())
			owner.getSender().abortWith(executor);
	}
}
