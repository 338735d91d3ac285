package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.Choice3;
import com.talnoria.ahd.asn.ChoiceCu;
import com.talnoria.ahd.asn.ChoiceTagged;
import com.talnoria.ahd.asn.ChoiceTwo;
import com.talnoria.ahd.asn.EmptyValue;
import com.talnoria.ahd.core.asn.IdListBody;
import com.talnoria.ahd.asn.IntBase;
import com.talnoria.ahd.asn.NumberValue;
import com.talnoria.ahd.core.asn.ObjectId;
import com.talnoria.ahd.core.asn.ObjectIdList;
import com.talnoria.ahd.core.asn.OperationBody;
import com.talnoria.ahd.asn.Option;
import com.talnoria.ahd.asn.PairBfQ;
import com.talnoria.ahd.asn.PairBfQ2;
import com.talnoria.ahd.asn.PairBkEu;
import com.talnoria.ahd.asn.SeqCvBq;
import com.talnoria.ahd.asn.SeqOfEc;
import com.talnoria.ahd.core.asn.ValueItem;
import com.talnoria.ahd.core.asn.ValueList;
import com.talnoria.ahd.core.asn.ValueListBody;

/**
 * Every reply type throws InvalidResponseException unless a subclass overrides it. Choice3 always
 * aborts the association.
 */
class ScheduledTask extends DefaultVisitor implements ChoiceTwo.Visitor, Runnable {
	
	/**
	 * A single static value shared by all tasks, dispatched on every run.
	 */
	private static NumberValue executor = new NumberValue(2);
	private boolean running = true;
	private final TransactionHost owner;
	private final int kind;
	private final Option.Acceptor info;
	private final int slot;
	
	private ScheduledTask(TransactionHost owner, int kind, Option.Acceptor info, int slot) {
		this.owner = owner;
		this.kind = kind;
		this.info = info;
		this.slot = slot;
	}

	protected ScheduledTask(TransactionHost owner, IntBase context, int slot) {
		// Each constructor pairs a fixed kind code with its matching body type.
		this(owner, 259, new IdListBody(context, new ObjectIdList()), slot);
	}

	protected ScheduledTask(TransactionHost owner, IntBase authGroup, ObjectId id,
	                     OperationBody.Acceptor operation, int slot) {
		this(owner, 263, new OperationBody(authGroup, id.value, operation), slot);
	}

	protected ScheduledTask(TransactionHost source, IntBase authGroup,
	                     ValueItem[] items, int slot) {
		this(source, 261, new ValueListBody(authGroup, new ValueList(items)), slot);
	}

	@Override
	public Object accept(SeqCvBq result) { return visit(result); }
	@Override
	public Object accept(EmptyValue result) { return visit(result); }
	@Override
	public Object accept(ChoiceTagged result) { return visit(result); }
	@Override
	public Object accept(Choice3 event) { return visit(event); }
	@Override
	public Object accept(PairBfQ result) { return visit(result); }
	@Override
	public Object accept(ChoiceCu result) { return visit(result); }
	@Override
	public Object accept(SeqOfEc result) { return visit(result); }
	@Override
	public Object accept(PairBfQ2 result) { return visit(result); }
	@Override
	public Object accept(PairBkEu result) { return visit(result); }
	@Override
	public Object accept(ChoiceTwo result) { return visit(result); }
	
	protected void onStart() { }
	protected final TransactionHost getOwner() { return owner; }

	public ScheduledTask visit(SeqCvBq result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(EmptyValue result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(ChoiceTagged result) {
		throw new InvalidResponseException(result);
	}

	/**
	 * Final, so no subclass can handle Choice3 in place of the abort.
	 */
	public final ScheduledTask visit(Choice3 event) {
		throw new AbortException(AssociationStateMachine.abortEvent);
	}

	public ScheduledTask visit(PairBfQ result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(ChoiceCu result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(SeqOfEc result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(PairBfQ2 result) {
		throw new InvalidResponseException(result);
	}

	public ScheduledTask visit(PairBkEu event) {
		throw new InvalidResponseException(event);
	}

	// Dispatches again on the wrapped choice
	public final ScheduledTask visit(ChoiceTwo result) {
		return result.choice.accept(this);
	}
	
	final Option.Acceptor getInfo() { return info; }
	final int getKind() { return kind; }
	final int getSlot() { return slot; }
	
	final void schedule() { owner.scheduleTask(this, getSlot()); }
	
	/**
	 * Clears the flag before removal, so a run that is already queued dispatches nothing.
	 */
	final void cancel() {
		running = false;
		owner.cancelTask(this);
	}
	
	protected boolean isRunning() {
		return running;
	}

	@Override
	public final void run() {
		// Dispatches only while the task has not been cancelled.
		if (isRunning())
			owner.getEventHost().dispatch(executor);
	}
}
