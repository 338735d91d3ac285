/*
 * Runs the manager side of one agent session. It answers the agent's capability proposals by
 * matching them against the host template and asking the application to authorize the
 * configuration. It then answers configuration requests and waits for the agent's event report
 * that opens a data transaction. Authorized objects go from the application callbacks into
 * authorized, then into activeList when a transaction starts, where indexDuplicates records
 * handles listed by more than one scanner. Follow-up actions are queued and run one at a time:
 * actionCompleted starts the next action that yields a task, and onResponse passes replies through
 * the scheduler.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.AsnTypes.EmptyValue;
import com.talnoria.ahd.asn.AsnTypes.IndexedPair;
import com.talnoria.ahd.asn.AsnTypes.IntAlias;
import com.talnoria.ahd.asn.AsnTypes.IntBase;
import com.talnoria.ahd.asn.AsnTypes.Option;
import com.talnoria.ahd.asn.AsnTypes.PairSeq;
import com.talnoria.ahd.asn.AsnTypes.TagIntChoice;
import com.talnoria.ahd.asn.AsnTypes.TaggedBytes;
import com.talnoria.ahd.asn.CrcCodec;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.ElementSupplier;
import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.SegmentList;
import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.attribute.AttributeMap;
import com.talnoria.ahd.attribute.ObjectFactories;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

class AgentSession implements TransactionHost {
	/**
	 * Objects in use for the current transaction. startTransaction copies authorized into it, and
	 * getActive returns the shared empty map while it is still null.
	 */
	private AttributeMap<? extends MetricRouter> activeList;
	/**
	 * Objects the application has accepted so far. It is set by authorizeDevice, authorizeConfig,
	 * setAuthorized and addAttributes, and cleared to null when a configuration request is
	 * refused.
	 */
	private AttributeMap<? extends MetricRouter> authorized;
	//keys are scanner handles, values are the handles of that scanner's objects already listed elsewhere.
	TreeMap<IntBase, ArrayList<IntBase> > duplicateHandles = new TreeMap<IntBase, ArrayList<IntBase> >();

	/**
	 * Config id from the last capability proposal that was accepted or left pending.
	 * handleConfigRequest builds and stores the configuration under this id, so it must be set
	 * before a configuration request arrives.
	 */
	private AsnTypes.OctetString lastConfig = null;

	private final EventHost sender;
	private final Listener scheduler;
	protected final NexusAgent<?> host;

	/**
	 * One empty map shared by every session. getAuthorized and getActive return it in place of a
	 * missing map, so callers never receive null.
	 */
	private static final AttributeMap<MetricRouter> emptyList = 
			new AttributeMap<MetricRouter>(null);

	/**
	 * Capability binding with an empty body, sent with every capability response that is not an
	 * acceptance.
	 */
	private static final TagIntChoice noopBinding = new TagIntChoice(new EmptyValue());

	/**
	 * Action whose task is running now, or null when the queue is idle. enqueueAction uses null to
	 * decide whether to start the queue itself.
	 */
	private Source currentAction = null; 

	private final LinkedList<Source> pendingActions = new 
			LinkedList<Source>();

	AgentSession(NexusAgent<?> host, EventHost out, Listener scheduler) {
		this.host = host;
		this.sender = out;
		if(scheduler == null)
			scheduler = new EventReportDispatcher(this);
		this.scheduler = scheduler;
	}

	AgentSession(NexusAgent<?> host, AssociationStateMachine out) {
		this(host, out, null);
	}


	private static class SetTimeAction implements Source {
		/**
		 * Set only by createTask(TransactionHost), so getContext returns null until a task has
		 * been built.
		 */
		private AsnTypes.Code handle = null;  
		@Override
		public ScheduledTask createTask() {
			// The no-argument form is what onResponse calls, so this action never chains a second
			// task after a response.
			return null;
		}

		@Override
		public ScheduledTask createTask(final TransactionHost owner) {
			final MetricRouter list = owner.getAuthorized().getByKey(SegmentList.DEFAULT_SEGMENT);
			AsnTypes.SixFields capAttr = list.getBody(AttributeCodecs.attribute2629Codec);
			int capValue = 0;
			if(capAttr != null)
				capValue = capAttr.kind.value;
			NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.Process20601, "Checking to see if the Agent has requested to set its time. Capabilities bits are: " + capValue);
			//only act when both the 0x4000 and 0x0010 capability bits are set
			if( (capValue & 0x4010) != 0x4010 )
			{
				return null;
			}

			NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Agent has requested to set its time");
			final AsnTypes.ChoiceBody.Body value;
			final Calendar now = Calendar.getInstance();


			// When 0x8000 is set, the first form is used. Otherwise the 0x0100 bit must be set for
			// the timestamp form, and without it nothing is sent.
			if((capValue & 0x8000) != 0)
			{
				handle = DeviceUnits.code3095;
				value = new AsnTypes.EightFieldsReal(AttributeCodecs.fromCalendar(now), new AsnTypes.Real32(0));
			}
			else
			{
				if((capValue & 0x0100) == 0)
				{
					return null;
				}
				handle =  DeviceUnits.code3101;
				value = new AsnTypes.TripleBody(AttributeCodecs.fromCalendarTimestamp(now));
			}

			return new ScheduledTask(owner, SegmentList.DEFAULT_SEGMENT, handle, 
					value, 3000) {
				@Override
				protected void onStart() {
					// Marks the action done as soon as its task starts, so the next queued action
					// can be pulled without waiting for the reply.
					getOwner().actionCompleted(SetTimeAction.this);
				}

				@Override
				public ScheduledTask visit(EmptyValue v) {
					return null;
				}
				
				@Override
				public ScheduledTask visit( AsnTypes.KindBlob x )
				{
					if( x.kind.value == 9 )
					{
						return null; //response code 9 is ignored
					}
					else
					{
						return super.visit( x );
					}
				}
			};
		}

		@Override
		public AsnTypes.Code getContext() { return handle; }
	}

	/**
	 * Returns 0 when the application accepts the proposed objects and stores them in authorized,
	 * -1 when the application answers 2, and 1 for any other answer or when a runtime exception is
	 * thrown.
	 */
	private int authorizeDevice(AsnTypes.IntOnly association, ObjectSet dom) {
		int result = 1;
		try {
			AttributeMap<? extends MetricRouter> proposed = dom.getObjects();
			NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Config, "Entering Application AgentAuthorizer.authorize.");
			int accepted = host.listener.encodeSequence(sender, proposed);
			NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Config, "Returning from Application AgentAuthorizer.authorize with value: "+ accepted);
			switch(accepted) {
			case 0:
				result = 0;
				authorized = proposed;
				break;
			case 2:
				result = -1;
				break;
			default:
				;
			}
		} catch(RuntimeException bad) {
			NexusAgent.logger.logWithError(Logger.LogLevel.Error, Logger.Component.Config, "Error authorizing device.", bad);
		}
		return result;
	}


	/**
	 * Maps the application's verdict on the id to a status. An answer of 0 becomes 0 only if
	 * stored bytes are found and decode, otherwise it stays 3. Answers 1 and 2 become 7 and -1,
	 * and any other answer becomes 6. On success, authorized holds a report built from the stored
	 * configuration.
	 */
	private int authorizeConfig(AsnTypes.OctetString configId, AsnTypes.IntOnly dcs) {
		int result = 3;
		NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Entering Application AgentAuthorizer.authorize");
		int accepted = host.listener.encodeSeeded(sender, AttributeCodecs.getOuiAsInt(configId), AttributeCodecs.getManufacturerId(configId));
		NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Returning from Application AgentAuthorizer.authorize with value: "+ accepted);
		switch(accepted) {
		case 0:
			try {
				NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Entering Application ConfigurationStore.retrieve. Checking for sys-id and config-id match.");
				byte[] octets = host.configStore.transform(configId.bytes, dcs.value);
				NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Returning from Application ConfigurationStore.retrieve with byte[]: "+ octets);
				if(octets == null) {
					NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Entering Application ConfigurationStore.retrieve. Checking for standard config-id match.");
					// If nothing is stored under the given id, a second lookup is tried with a
					// zero-length id.
					octets = host.configStore.transform(new byte[0], dcs.value);
					NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Returning from Application ConfigurationStore.retrieve.");
				}
				if(octets != null) {
					AsnTypes.CodedEntryList defaultConfig = CrcCodec.decode(configId, dcs, octets);
					if(defaultConfig != null) {
						ConfigReport base = host.createConfigReport(configId, dcs, defaultConfig);
						authorized = base;
						result = 0;
					}
				}
			} catch(RuntimeException unexpected) {
				NexusAgent.logger.logWithError(Logger.LogLevel.Error, Logger.Component.Association, "Error getting config information.", unexpected);
			}
			break;
		case 1:
			result = 7;
			break;
		case 2:
			result = -1;
			break;
		default:
			result = 6;
		}
		return result;
	}

	/**
	 * Returns 5 when the proposal shares no bits or no mask bits with the template. It returns 1
	 * when code32 is not 0x0080 << 16 (0x00800000), 5 when no flags are shared, and 0 otherwise.
	 */
	private int checkCapabilities(AsnTypes.InfoRecord tuple) {
		AsnTypes.InfoRecord template = (AsnTypes.InfoRecord) host.getTemplate().choice;
		int result;
		if(((tuple).bits.value & template.bits.value) == 0 ||
				(tuple.mask.value & template.mask.value) == 0)
			result = 5;
		else {
			if(tuple.code32.value != (0x0080 << 16))
				result = 1;
			else if((tuple.flags.value & (template).flags.value) == 0)
				result = 5;
			else
				result = 0;
		}
		return result;
	}


	/**
	 * Throws if the application rejects the first observations, before any state changes. Only the
	 * first enqueueAction can start the queue. Later actions just wait behind the running one
	 * unless the earlier ones produced no task.
	 */
	private void startTransaction(TimeStampHelper first, boolean broadcast) {
		//The application must accept the transaction synchronously.
		int answer = receiveObservation(first);
		if(answer != 0) { 
			throw new NamedValue("application rejected MDS transaction");
		}
		//store the transaction's objects when requested
		if(broadcast) {
			setAuthorized(first.getSet().getObjects());
		}
		//the authorized objects become the active list
		activeList = authorized;
		//remember which handles are duplicated.
		indexDuplicates();

		enqueueAction(new SetTimeAction());
		enqueueAction(new PmStoreObject.TransferAction(null,null));

		enqueueAction(ConfigurationChain.defaultSource);

	}

	//waits for the agent's event report on the given handle
	private void awaitTransaction(final IntBase handle, final boolean requested) {
		// The timeout is 3000 ms when the transaction was requested, otherwise
		// NexusAgent.bufferSize times 3000 ms.
		ScheduledTask task = new ScheduledTask(this, handle, (requested ? 1 : NexusAgent.bufferSize) * 3000) {
			@Override
			public ScheduledTask visit(AsnTypes.TaggedListEntry report) {
				// A report for a different handle fails the task instead of being ignored.
				if(report.intBase.value != handle.value) {
					throw new InvalidResponseException(report);
				}
				if(requested) {
					// Only a requested wait starts a transaction here, and it broadcasts so that
					// the report's objects replace authorized.
					TimeStampHelper first = new TimeStampHelper(AgentSession.this.host, AgentSession.this.authorized, report);
					AgentSession.this.startTransaction(first, true);
				}
				return null;
			}
		};
		// The time is recorded before the task is scheduled.
		getSender().recordTime();
		scheduler.onTask(task);
	}

	private TagIntChoice narrowCapabilities(AsnTypes.InfoRecord attribute) {
		AsnTypes.InfoRecord template = (AsnTypes.InfoRecord) host.getTemplate().choice;
		int mask = template.bits.value;
		mask &= attribute.bits.value;
		//keep only the lowest common bit
		int flag = 1;
		// Scans from bit 0 upward. Example: template bits 0x6 and proposed bits 0xC give 0x4,
		// which is kept. If no bit is shared, the loop ends and mask stays 0.
		for(int i = 0; i < Integer.SIZE; ++i) {
			if((mask & flag) != 0) {
				mask = flag;
				break;
			}
			flag <<= 1;
		}
		AsnTypes.InfoRecord tuple = new AsnTypes.InfoRecord(new AsnTypes.Int32Bits(mask), 
				template.flags, 
				(new AsnTypes.Int32Mask(attribute.mask.value & template.mask.value)), 
				template.word, 
				template.code32, 
				template.text, 
				template.intOnly, 
				template.modeTriple, 
				template.taggedList);

		return new TagIntChoice(tuple);
	}

	//records, per scanner, the object handles that were already listed before.
	private void indexDuplicates() {
		duplicateHandles.clear();
		// Collects handles across all scanners, so a handle counts as duplicate if any earlier
		// scanner (or an earlier entry of this one) listed it.
		ArrayList< IntBase > allHandles = new ArrayList<IntBase>();

		for ( Record rec : activeList )
		{
			if( rec.getFooter() == DeviceUnits.kind18 )
			{
				ArrayList< IntBase > diag = new  ArrayList< IntBase >();
				ArrayList < IntBase > normal = new ArrayList<IntBase>();

				// index of handles for compound scanners
				AsnTypes.GroupList compoundHandleList = (AsnTypes.GroupList) rec.getBody(ObjectFactories.elementListFactory);
				if( compoundHandleList!=null )
					for( AsnTypes.Group entry : compoundHandleList )
					{
						// Example: scanner A lists handles 5 and 6, then scanner B's compound list
						// holds 6, so B gets the entry 6 → [6].
						if( allHandles.contains(entry.intBase) )
							diag.add( entry.intBase );
						else
							allHandles.add( entry.intBase );

						normal.add( entry.intBase );
					}


				// index of handles from the single handle list
				AsnTypes.IntBaseList singleHandleList = (AsnTypes.IntBaseList) rec.getBody(ObjectFactories.handleListFactory);
				if( singleHandleList!=null )
					for( IntBase entry : singleHandleList )
					{
						if( !normal.contains( entry ) ) //Do not re-index an item if it also exists in the compound list.
						{
							if( allHandles.contains(entry) )
								diag.add( entry );
							else{
								allHandles.add( entry );
							}
						}
					}

				if( diag.size()>0 )  //there is some duplicate on this scanner
				{
					duplicateHandles.put( rec.getHeader(), diag );
					String msg; 
					msg = "Scanner with handle " + rec.getHeader() +" has duplicate objects with handles";
					Iterator<IntBase> iter = diag.iterator();
					while( iter.hasNext() )
					{
						msg += " "+iter.next() + ",";
					}

					NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, msg);
				}
			}
		}
	}

	@Override
	public int receiveObservation(ItemList observations) {
		// Stays 3 when the application throws, so a failing callback reads as a rejection in
		// startTransaction.
		int status = 3;
		try {
			NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Entering Application AgentUpdateReceiver.receiveObservation");
			status = host.updateReceiver.visitFlags(sender, observations);
		} 
		catch ( Exception e ) {
			NexusAgent.logger.logWithError(Logger.LogLevel.Error, Logger.Component.Boundary, "Application threw an error.", e);
		}
		NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Returning from Application AgentUpdateReceiver.receiveObservation with value: "+ status);
		return status;
	}

	@Override
	public int connectDataFlow( final ElementSupplier connectionHandle ) {
		NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Entering Application AgentUpdateReceiver.connectDataFlow");
		int status = host.updateReceiver.visitElement(sender, connectionHandle);
		NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Returning from Application AgentUpdateReceiver.connectDataFlow with value: "+ status);
		return status;
	}


	@Override
	public NexusAgent<?> getHost() {
		return host;
	}

	//handles a configuration report from the agent and sends the confirmation.
	@Override
	public AsnTypes.PairedValue handleConfigRequest(AsnTypes.TaggedListEntry invoke, Option queued) {
		AsnTypes.EntryGroup config = (AsnTypes.EntryGroup) ((AsnTypes.StampedChoice) queued.body).body;
		int result = 1;
		// Ids up to 0x3FFF with no objects get 2 and skip device authorization, but a ConfigReport
		// is still built for them.
		if( config.intOnly.value <= 0x00003FFF && config.entries.size() == 0 )
		{
			//a standard configuration id sent without any objects
			result = 2;
		}
		AsnTypes.IntOnly association = config.intOnly;
		TimeStampHelper req = null;
		try {
			ConfigReport scp = host.createConfigReport(lastConfig, association, config.entries);
			req = new TimeStampHelper(host, scp, invoke);
			// If building the report throws, result keeps its earlier value of 1 or 2, and req may
			// be null.
			if(result != 2)
				result = authorizeDevice(association, req.getSet());
		} catch(RuntimeException rte) {
			NexusAgent.logger.logWithError(Logger.LogLevel.Error, Logger.Component.Config, "Runtime exception responding to a config.", rte);
		}

		//send your confirmation, storing the good ones.
		switch(result) {
		case 0:
			try {
				NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Entering Application ConfigurationStore.store.");
				host.configStore.transformInto(lastConfig.bytes, association.value, CrcCodec.encode(lastConfig, association, config.entries));
			} catch(RuntimeException ohMy) {
				NexusAgent.logger.logWithError(Logger.LogLevel.Error, Logger.Component.Config, "Runtime exception storing config.", ohMy);
			}
			NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Boundary, "Returning from Application ConfigurationStore.store.");
		// Case 0 falls through to here, so an accepted configuration is stored and also confirmed.
		// A result of -1, or any other value, sends nothing.
		case 1:
		case 2:
			//send the response to the manager.
			Option response = new Option(queued.value, 0x0201, new AsnTypes.StampedCodedBlob(SegmentList.DEFAULT_SEGMENT, 
					new AsnTypes.LongField(0xFFFFFFFFL), DeviceUnits.code3356, 
					new AsnTypes.IntPair(association, new AsnTypes.PairedValue(result))));
			sender.dispatchApdu(new AsnTypes.OptionWrap(response));
			// After a refusal, the session forgets its objects and waits again for an unrequested
			// event report.
			if(result != 0)
			{
				authorized = null;  //reset the device
				awaitTransaction(SegmentList.DEFAULT_SEGMENT, false);
			}
		default:;
		}

		if(result == 0) {
			// The objects accepted by authorizeDevice are already in authorized, so the
			// transaction starts without broadcasting.
			startTransaction(req, false);
		}
		return new AsnTypes.PairedValue(result);
	}

	@Override
	public IntAlias handleConfigReport( IndexedPair report ) {
		int status;
		// Any other value of this field is answered with status 8 and no further checks.
		if(report.intField.value != 0x80000000)
		{
			status = 8;
			PairSeq rsp = new PairSeq(new IntAlias(status), noopBinding);
			sender.dispatchApdu(rsp);
			return new IntAlias(status);
		}

		// Status 4 is sent when the report carries no AsnTypes.InfoRecord proposal.
		status = 4;
		for( TagIntChoice tag : report.choices )
		{
			final AsnTypes.InfoRecord tuple;
			if(tag.choice instanceof AsnTypes.InfoRecord )
			{
				tuple = (AsnTypes.InfoRecord) tag.choice;
				// The license is checked for each InfoRecord before its capabilities, and an
				// expired license ends the search with status 7.
				if(LicenseCheck.isLicenseValid())
				{
					status = checkCapabilities(tuple);
					if(status == 0)
					{
						status = authorizeConfig(tuple.text, tuple.intOnly);
						// A status of 0 or 3 answers this proposal with narrowed capabilities. A
						// status of -1 sends nothing, and 6 or 7 moves on to the next proposal. If
						// no later InfoRecord follows, that 6 or 7 is what gets sent.
						if( status == -1 )
							return new IntAlias(-1); //Do not send a response
						if( status == 0 || status == 3 )
						{
							lastConfig = tuple.text;
							IntAlias result = new IntAlias(status);
							PairSeq rsp = new PairSeq(result, this.narrowCapabilities(tuple));
							sender.dispatchApdu(rsp);
							//wait for the transaction when accepted, or whenever NexusAgent.enabled is off.
							if(!NexusAgent.enabled || status == 0)
							{
								awaitTransaction(SegmentList.DEFAULT_SEGMENT, status == 0);
							}
							return result;
						}
						//try the next proposal
						continue;
					}
				}
				else
				{
					NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.Config, "Runtime license has expired.");
					PairSeq rsp = new PairSeq(new IntAlias(7), noopBinding);
					sender.dispatchApdu(rsp);
					return new IntAlias(7);
				}

				// A failed capability check on the first AsnTypes.InfoRecord proposal stops the search
				// and its status is sent.
				break;
			}
		}
		PairSeq rsp = new PairSeq(new IntAlias(status), noopBinding);
		sender.dispatchApdu(rsp);
		return new IntAlias(status);
	}

	@Override
	public void setAuthorized(AttributeMap<? extends MetricRouter> base) {
		authorized = base;
	}

	//Called when an action is completed; starts the next queued action that yields a task.
	@Override
	public void actionCompleted(Source tx) {
		// Callers pass the running action, or null when the queue is idle, as enqueueAction does.
		assert tx == currentAction;
		NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "Image::actionCompleted() Entry");
		if(tx != null && tx.getContext().value == DeviceUnits.code3095.value) {
			NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601, "SetTime action completed successfully.");
			getSender().recordTime();
		}
		Iterator<Source> underway = 
				pendingActions.iterator();
		// Each action is removed before its task is built. An action that yields no task is
		// dropped, and the next one is tried until one yields a task or the queue is empty.
		while(underway.hasNext()) {
			currentAction = underway.next();
			underway.remove();
			ScheduledTask task = currentAction.createTask(this);
			if(task != null) {
				scheduler.onTask(task);
				return;
			}
		}
		currentAction = null;
	}

	@Override
	public void onResponse(Option rsp) {
		// The scheduler may replace the response or swallow it by returning null, in which case
		// nothing is sent.
		rsp = scheduler.transform(rsp);
		if(rsp != null) {
			sender.dispatchApdu(new AsnTypes.OptionWrap(rsp));
		}

		ScheduledTask next;
		if(currentAction == null)
			next = null;
		else
			next = currentAction.createTask();

		if(next != null) {
			NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.ApduDispatch, "Starting the next action");
			scheduler.onTask(next);
		}
	}

	@Override
	public void addAttributes(IntBase id, final Iterable< TaggedBytes > changes) {
		// Requires authorized to be non-null and to hold an entry for id. The changes are merged
		// into that entry and placed in a new map built from the old one.
		authorized = new AttributeMap<MetricRouter>(authorized, authorized.getByKey(id).filter(changes));
	}

	@Override
	public void send(AsnTypes.OptionWrap roiv) {
		sender.dispatchApdu(roiv);
	}

	@Override
	public void cancelTimeout(Runnable timeout) {
		sender.cancelTimeout(timeout);
		NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.Timeout, "Cancelled timeout task: " + timeout.toString());
	}

	@Override
	public void scheduleTimeout(Runnable timeout, long deadline) {
		sender.scheduleTimeout(timeout, deadline);
	}



	@Override
	public AttributeMap<? extends MetricRouter> getAuthorized() {
		// A map without a default-segment entry counts as empty.
		if(authorized == null || authorized.getByKey(SegmentList.DEFAULT_SEGMENT) == null) {
			return emptyList;
		}
		return authorized;
	}

	public void enqueueAction(Source next) {
		assert next != null;
		// An idle queue starts right away through actionCompleted(null). A busy queue picks up the
		// new action when the current one completes.
		pendingActions.add(next);
		if(currentAction == null)
			actionCompleted( (Source) null );
	}

	@Override
	public TreeMap<IntBase, ArrayList<IntBase> > getDuplicateHandles()
	{
		return duplicateHandles;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	@Override
	public AttributeMap<? extends MetricRouter> getActive()
	{
		return activeList==null?emptyList:activeList;
	}

	@Override
	public EventHost getSender() {
		return sender;
	}

	@Override
	public void reset() {
		// Drops queued actions without clearing currentAction, then tells the scheduler it is
		// done.
		pendingActions.clear();
		scheduler.onDone();
	}

	public void initialize() {
		// Entry point for a new session: waits, with the longer unrequested timeout, for an event
		// report on the default segment.
		awaitTransaction(SegmentList.DEFAULT_SEGMENT, false);
	}

	/**
	 * Runtime license check: valid until the configured expiry date.
	*/
	private static class LicenseCheck
	{
		static int expiryYear = 3013;
		static int expiryMonth = 8;
		static int expiryDay = 22;

		/**
		 * Check if the current runtime is valid
		 */
		static boolean isLicenseValid()
		{
			boolean isValid = false;

			Calendar cal = Calendar.getInstance();

			// Because set changes only the date, the expiry keeps the current time of day. The
			// license therefore ends on the expiry date itself, a moment after this call.
			cal.set( LicenseCheck.expiryYear, LicenseCheck.expiryMonth-1, LicenseCheck.expiryDay ); //NOTE "month" in the cal is off by one

			if( Calendar.getInstance().after( cal ) )
			{
				isValid = false;
			}
			else
			{
				isValid = true;
			}

			return isValid;
		}
	}
}
