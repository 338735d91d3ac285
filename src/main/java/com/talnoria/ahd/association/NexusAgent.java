/*
 * Holds one agent identity (OUI, manufacturer id, name) together with the receiver, configuration
 * store and listener that its associations use. As a ConnectionFactory, it creates an
 * AssociationStateMachine for each transport it accepts. The session accessors check that a
 * connection is one of these machines owned by this agent. They then read its state handler while
 * holding the machine's monitor. The session key is an attribute of the record at the default
 * segment handle, and the session id is the key's first eight bytes read as an unsigned big-endian
 * number. Static fields hold process-wide logging, tracing and buffer settings, plus the most
 * recently constructed agent.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.ByteTransformer;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.NodeVisitor;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.SegmentList;
import com.talnoria.ahd.asn.ValueEncoder;
import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.transport.Connection;
import com.talnoria.ahd.transport.ConnectionFactory;
import com.talnoria.ahd.transport.Transport;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manages a set of individual agent associations.
 */
public final class NexusAgent<U> implements ConnectionFactory {
	private static String label = null;
	static boolean logDecoded = false;
	static boolean logEncoded = false;
	private static boolean traceEnabled = false;
	protected static boolean enabled = true;
	protected static int bufferSize = 2;
	
	/**
	 * Each constructor call overwrites this field, so it refers to the last agent built.
	 */
	public static NexusAgent instance = null;

	/**
	 * Used when the constructor gets a null listener. Both of its methods do nothing except return
	 * 0.
	 */
	private final static ValueEncoder defaultListener = new ValueEncoder() {
		public int encodeSeeded(Connection conn, int offset, long seed) {
			return 0;
		}

		public int encodeSequence(Connection conn, SegmentList<? extends Record<?>> data) {
			return 0;
		};
	};

	private static AssociationState[] modes = new AssociationState[] {
		AssociationState.DISCONNECTED,
		AssociationState.UNASSOCIATED
	};

	/**
	 * Console logger at Debug level, built with a filter over every Component value.
	 */
	public static Logger logger = new Logger.ConsoleLogger(System.out, System.err, Logger.LogLevel.Debug, new Logger.ComponentFilter(Logger.Component.values()));

	public static String getLabel() {
		return label;
	}

	public static void setBufferSize(int size) {
		// Any size of zero or less resets to 2, so setBufferSize(0) gives 2 and setBufferSize(5)
		// gives 5.
		bufferSize = (size <= 0) ? 2 : size;
	}

	/**
	 * Logs each APDU received from an agent in hex, whether or not dumps are saved.
	 */
	public static void setLogDecoded(boolean log) {
		logDecoded = log;
	}

	/**
	 * Logs each APDU sent to an agent in hex, whether or not dumps are saved.
	 */
	public static void setLogEncoded(boolean log) {
		logEncoded = log;
	}

	public static void setLabel(String label) {
		NexusAgent.label = label;
	}

	public static void setTraceEnabled(boolean traceEnabled) {
		NexusAgent.traceEnabled = traceEnabled;
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static boolean getTraceEnabled() {
		return NexusAgent.traceEnabled;
	}

	public static int getBufferSize() {
		return NexusAgent.bufferSize;
	}

	public static void setVerboseLogging(boolean verbose) {
		// Only forwards the flag to PmStoreObject.setSegmentEnabled and keeps no state of its own.
		PmStoreObject.setSegmentEnabled(verbose);
	}

	public static void setStrictChecking(boolean strict) {
		// Only forwards the flag to PmStoreObject.setClearEnabled.
		PmStoreObject.setClearEnabled(strict);
	}

	/**
	 * Ensures a known connection type has been passed in.
	 */
	private AssociationStateMachine sessionOf(Connection context) {
		if ((context instanceof AssociationStateMachine)) {
			AssociationStateMachine session = (AssociationStateMachine)context;
			// A state machine hosted by a different agent is rejected just like any other
			// connection type.
			if (session.getStateHandler().getHost() == this) {
				return session;
			}
		}
		throw new IllegalArgumentException();
	}

	private final int oui;
	private final long manufacturerId;
	private final String name;
	final NodeVisitor updateReceiver;
	final ByteTransformer configStore;
	final ValueEncoder listener;

	/**
	 * The comparator subtracts bytes as signed Java values and returns the first nonzero
	 * difference within the shorter length.
	 */
	private final TreeMap<AsnTypes.OctetString, Map<AsnTypes.Code, ObjectDefinition>> objectsByKey = new TreeMap<AsnTypes.OctetString, Map<AsnTypes.Code, ObjectDefinition>>(new Comparator() {
		public int compareBytes(AsnTypes.OctetString cg1, AsnTypes.OctetString cg2) {
			int val;
			int minLen = Math.min(cg1.bytes.length, cg2.bytes.length);

			for (int ii = 0; ii < minLen; ii++) {
				val = cg1.bytes[ii] - cg2.bytes[ii];
				if (val != 0) {
					return val;
				}
			}
			return 0;
		}

		public int compare(Object o1, Object o2) {
			return compareBytes((AsnTypes.OctetString)o1, (AsnTypes.OctetString)o2);
		}
	});

	ConfigReport createConfigReport(AsnTypes.OctetString configRef, AsnTypes.IntOnly config, AsnTypes.CodedEntryList data) {
		return new ConfigReport(configRef, config, data);
	}

	@Override
	public Connection newConnection(Transport transport) {
		logger.log(Logger.LogLevel.Info, Logger.Component.Transport, "Accepting connection via nexus: " + transport);
		// Each accepted transport gets its own state machine, which is bound to this agent.
		return new AssociationStateMachine(this, transport);
	}

	public TreeMap<AsnTypes.IntBase, ArrayList<AsnTypes.IntBase>> getSessionObjects(Connection session) {
		AssociationStateMachine sess = sessionOf(session);
		// Reads the handler under the session's monitor, so it waits for any other code holding
		// that lock. The returned map itself is handed out after the lock is released.
		synchronized(sess) {
			return sess.getStateHandler().getDuplicateHandles();
		}
	}

	public SegmentList<?> getSessionHandler(Connection session) {
		AssociationStateMachine sess = sessionOf(session);
		synchronized(sess) {
			return sess.getStateHandler().getActive();
		}
	}

	public AsnTypes.OctetString getSessionKey(Connection session) {
		SegmentList<?> handlers = getSessionHandler(session);

		// Null when no record exists at the default segment handle. Otherwise the value is the
		// record's attribute decoded by attribute2436Codec.
		return (handlers.pick(SegmentList.DEFAULT_SEGMENT) != null) ? ((Record<?>)handlers.pick(SegmentList.DEFAULT_SEGMENT)).getBody(AttributeCodecs.attribute2436Codec) : null;
	}

	public int getOui() {
		return oui;
	}

	public long getSessionId(Connection session) {
		long sessionId = 0;

		if (getSessionKey(session) != null) {
			byte[] key = getSessionKey(session).bytes;
			for (int nn = 0; nn < 8; nn++) {
				// Shifts left one byte and adds the next unsigned byte. The mask stops negative
				// bytes from sign-extending, so bytes 01 02 03 04 05 06 07 08 give
				// 0x0102030405060708.
				sessionId = (key[nn] & 0xff) + (sessionId << 8);
			}
		}
		// Zero when the session has no key.
		return sessionId;
	}

	public long getManufacturerId() {
		return manufacturerId;
	}

	private final AsnTypes.TagIntChoice template;

	private AsnTypes.TagIntChoice createTemplate() {
		// A fixed info record built once per agent. Only the OUI and manufacturer id differ
		// between agents.
		return new AsnTypes.TagIntChoice(new AsnTypes.InfoRecord(
			new AsnTypes.Int32Bits(-1073741824),
			new AsnTypes.Uint16Flags(32768),
			new AsnTypes.Int32Mask(Integer.MIN_VALUE),
			new AsnTypes.Int32Word(0),
			new AsnTypes.Int32Code(Integer.MIN_VALUE),
			AttributeCodecs.createOuiAndManufacturerId(oui, manufacturerId),
			new AsnTypes.IntOnly(0),
			new AsnTypes.ModeTriple(new AsnTypes.Uint16Mode(0), new AsnTypes.IntBase3(0), new AsnTypes.IntBase3(0)),
			new AsnTypes.SeqOfTagged()));
	}

	AsnTypes.TagIntChoice getTemplate() {
		return template;
	}

	/**
	 * Creates a new agent with the given identification data.
	 *
	 * @param oui The Organizationally Unique Identifier (24 bits).
	 * @param manufacturerId The manufacturer-specific identifier (40 bits).
	 * @param name Name to identify the agent.
	 * @param updateReceiver Receiver of agent updates; must not be null.
	 * @param configStore Configuration store; must not be null.
	 * @param listener Optional listener; a no-op default is used when null.
	 */
	public NexusAgent(int oui, long manufacturerId, String name, NodeVisitor updateReceiver, ByteTransformer configStore, ValueEncoder listener) {
		// Valid OUIs are 0 through 0xFFFFFF, so 0x1000000 or any negative value throws.
		if (oui < 0 || oui >= 0x1000000) {
			throw new IllegalArgumentException("Invalid OUI specified");
		}
		// Valid ids are 0 through 2^40 - 1.
		if (manufacturerId < 0 || manufacturerId >= 0x10000000000l) {
			throw new IllegalArgumentException("Invalid manufacturer ID specified");
		}
		if (name == null) {
			throw new IllegalArgumentException("Invalid name specified");
		}
		if (updateReceiver == null) {
			throw new IllegalArgumentException("Invalid AgentUpdateReceiver specified");
		}
		if (configStore == null) {
			throw new IllegalArgumentException("Invalid ConfigurationStore specified");
		}

		this.oui = oui;
		this.manufacturerId = manufacturerId;
		this.name = name;
		this.updateReceiver = updateReceiver;
		this.configStore = configStore;
		this.listener = (listener != null) ? listener : defaultListener;

		// Must follow the assignments above, because createTemplate reads oui and manufacturerId.
		this.template = createTemplate();

		NexusAgent.instance = this;
	}

}
