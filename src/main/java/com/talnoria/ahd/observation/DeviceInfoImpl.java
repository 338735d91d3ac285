package com.talnoria.ahd.observation;

import com.velraria.protocol.records.ActivitySession;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Device info implementation, filled in by its protected setters.
 */ 
public class DeviceInfoImpl implements DeviceInfo {
	
	private ActivitySession sourceRecord;
	private Calendar baseTime = null;

	/**
	 * An empty string means no system id. The builder then leaves the EUI-64 part out of the
	 * device type method code.
	 */
	private String systemIdHex = "";
	/**
	 * An empty or null value means no Bluetooth id is added to the method code.
	 */
	private String deviceId = "";
	private Long systemIdValue = null;

	private ArrayList<Integer> specProfiles = new ArrayList<Integer>();
	/**
	 * Position 0 holds the manufacturer and 1 the model number, the same order as the model code
	 * table in ObservationBuilder3. Null entries produce no observation.
	 */
	private String[] modelInfo = new String[2];
	/**
	 * Both arrays are indexed by ProdSpecId order and must keep at least 8 slots, because the
	 * builder reads positions 0 to 7 unconditionally.
	 */
	private String[] productSpecs = new String[8];
	private Integer[] productSpecIds = new Integer[8];
	
	private Calendar absoluteTime = null;
	private Long baseTicks = null;
	private Integer timeScale = null;
	/**
	 * This flag is set only by setBaseTicks. It selects the tick-based conversion in
	 * buildTimeFormatter and the base-offset identifiers in the builder.
	 */
	private boolean baseTimeValid = false;
	
	private Integer baseResolution = null;
	private Long relativeTime = null;
	private Long relativeHiResTime = null;
	private Integer timeCapabilities = null;
	private Integer syncProtocol = null;
	private Long syncAccuracy = null;
	private Long absoluteResolution = null;
	private Long relativeResolution = null;
	private Long relativeHiResResolution = null;
	private byte[] certData = null;
	private IeeeFloat tickResolution = null;
	
	private Integer powerStatus = null;
	private Integer batteryPercent = null;
	private IeeeFloat batteryRemaining = null;
	private Integer batteryRemainUnit = null;
	private boolean flagSet = false;
	private boolean timeUnknown = false;
	private SecureEnvelope extendedInfo = null;
	
	private TimeConverter timeFormatter;
	

	/**
	 * @param recordDateTime base time of the record
	 */
	protected DeviceInfoImpl(Calendar recordDateTime) {
		baseTime = recordDateTime;
	}

	/**
	 * copy constructor
	 * @param currRec device info to copy; must be a DeviceInfoImpl
	 */
	protected DeviceInfoImpl(DeviceInfo currRec) {
		// The list and arrays are taken by reference, not copied. So addSpecProfile,
		// setProductSpec and setModelInfo on the copy also change the source record.
		baseTime = ((DeviceInfo)currRec).getBaseTime();
		systemIdHex = ((DeviceInfo)currRec).getSystemIdHex();
		// This cast holds only when the profile list is an ArrayList, as it is in DeviceInfoImpl.
		specProfiles = (ArrayList<Integer>) ((DeviceInfo)currRec).getSpecProfiles();
		modelInfo = ((DeviceInfo)currRec).getModelInfo();
		productSpecs = ((DeviceInfo)currRec).getProductSpecs();
		productSpecIds = ((DeviceInfo)currRec).getProductSpecIds();
		absoluteTime = ((DeviceInfo)currRec).getAbsoluteTime();
		baseTicks = ((DeviceInfo)currRec).getBaseTicks();
		timeScale = ((DeviceInfo)currRec).getTimeScale();
		baseTimeValid = ((DeviceInfo)currRec).isBoRelative();
		baseResolution = ((DeviceInfo)currRec).getBaseResolution();
		relativeTime = ((DeviceInfo)currRec).getRelativeTime();
		relativeHiResTime = ((DeviceInfo)currRec).getRelativeHiResTime();
		timeCapabilities = ((DeviceInfo)currRec).getTimeCapabilities();
		syncProtocol = ((DeviceInfo)currRec).getSyncProtocol();
		syncAccuracy = ((DeviceInfo)currRec).getSyncAccuracy();
		absoluteResolution = ((DeviceInfo)currRec).getAbsoluteResolution();
		relativeResolution = ((DeviceInfo)currRec).getRelativeResolution();
		relativeHiResResolution = ((DeviceInfo)currRec).getRelativeHiResResolution();
		certData = ((DeviceInfo)currRec).getCertData();
		tickResolution = ((DeviceInfo)currRec).getTickResolution();
		powerStatus = ((DeviceInfo)currRec).getPowerStatus();
		batteryPercent = ((DeviceInfo)currRec).getBatteryPercent();
		batteryRemaining = ((DeviceInfo)currRec).getBatteryRemaining();
		batteryRemainUnit = ((DeviceInfo)currRec).getBatteryRemainUnit();
		timeFormatter = ((DeviceInfo)currRec).getTimeFormatter();
		
		// These members exist only on DeviceInfoImpl. Any other DeviceInfo passed here throws
		// ClassCastException.
		extendedInfo = ((DeviceInfoImpl)currRec).getExtendedInfo();
		deviceId = ((DeviceInfoImpl)currRec).getDeviceId();
		timeUnknown = ((DeviceInfoImpl)currRec).isTimeUnknown();
		sourceRecord = ((DeviceInfoImpl)currRec).getSourceRecord();
		systemIdValue = ((DeviceInfoImpl)currRec).systemIdValue;
	}
	
	public List<Integer> getSpecProfiles() {return specProfiles;}

	public String[] getModelInfo() {return modelInfo;}
	/**
	 * setModelInfo takes the model first but stores the manufacturer at index 0.
	 */
	public String getManufacturer() {return modelInfo[0];}
	public String getModelNumber() {return modelInfo[1];}

	public String[] getProductSpecs() {return productSpecs;}
	/**
	 * These indices follow ProdSpecId order: 1 serial, 3 hardware, 4 software, 5 firmware. Each
	 * returns null when that entry was never set.
	 */
	public String getSerialNumber() {return productSpecs[1];}
	public String getHardwareVersion() {return productSpecs[3];}
	public String getSoftwareVersion() {return productSpecs[4];}
	public String getFirmwareVersion() {return productSpecs[5];}
	public Integer[] getProductSpecIds() {return productSpecIds;}

	protected boolean isAbsoluteSet() {return flagSet;}

	public Calendar getAbsoluteTime() {return absoluteTime;}
	public Long getBaseTicks() {return baseTicks;}
	public Integer getTimeScale() {return timeScale;}
	
	public boolean isBoRelative() {return baseTimeValid;}
	public Integer getBaseResolution() {return baseResolution;}
	public Long getRelativeTime() {return relativeTime;}
	public Long getRelativeHiResTime() {return relativeHiResTime;}
	
	public Integer getTimeCapabilities() {return timeCapabilities;}
	public Integer getSyncProtocol() {return syncProtocol;}	
	public Long getSyncAccuracy() {return syncAccuracy;}
	public Long getAbsoluteResolution() {return absoluteResolution;}
	public Long getRelativeResolution() {return relativeResolution;}
	public Long getRelativeHiResResolution() {return relativeHiResResolution;}

	public byte[] getCertData() {return certData;}
	public IeeeFloat getTickResolution() {return tickResolution;}
	public Integer getPowerStatus() {return powerStatus;}
	public Integer getBatteryPercent() {return batteryPercent;}
	public IeeeFloat getBatteryRemaining() {return batteryRemaining;}
	public Integer getBatteryRemainUnit() {return batteryRemainUnit;}
	public TimeConverter getTimeFormatter() {return timeFormatter;}
	public boolean isTimeUnknown() {return timeUnknown;}	
	
	protected SecureEnvelope getExtendedInfo() {return extendedInfo;}
	protected ActivitySession getSourceRecord() {return sourceRecord;}
	public Calendar getBaseTime() {return baseTime;}
	public String getSystemIdHex() {return systemIdHex;}
	public String getDeviceId() {return deviceId;}
	
	/**
	 * add a profile number to the profile list.
	 * @param spec spec profile to add
	 */
	protected void addSpecProfile(int spec) {specProfiles.add(Integer.valueOf(spec));}

	/**
	 * set a product spec member value, for serial number, or hardware property; empty values are ignored.
	 * @param position the index of the property type to set
	 * @param value the value to set the property to
	 * @param code the component id of the property
	 */
	protected void setProductSpec(int position, String value, Integer code) {
		// A position outside 0 to 7, a null value or an empty value is ignored and leaves any
		// earlier entry in place. The code may be null, in which case the builder omits the method
		// code.
		if (position >= 0 && position < 8 && value != null && !value.isEmpty()) {
			this.productSpecs[position] = value;
			this.productSpecIds[position] = code;
		}
	}
	
	/**
	 * set the system id, kept as a value and as a 16-digit hex string.
	 * @param id the system id
	 */
	protected void setSystemId(long id) {
		// The format zero-pads to 16 lowercase hex digits, so 0x1234 gives "0000000000001234".
		// Negative ids print in two's complement, so -1 gives "ffffffffffffffff".
		systemIdHex = String.format("%016x", Long.valueOf(id));
		systemIdValue = id;
	}
	
	/**
	 * set the base ticks, time scale and base resolution, and mark the times as base-offset times.
	 * @param ticks the base tick count
	 * @param tscl the time scale
	 * @param bres the base resolution
	 */
	protected void setBaseTicks(long ticks, int tscl, int bres) {
		this.baseTicks = ticks;
		this.timeScale = tscl;
		// Setting this flag guarantees that baseTicks, timeScale and baseResolution are non-null
		// whenever buildTimeFormatter takes the tick branch.
		this.baseTimeValid = true;
		this.baseResolution = bres;
	}

	/**
	 * set the source record for the device info object.
	 * @param rec the record to add
	 */
	protected void setSourceRecord(ActivitySession rec) {
		sourceRecord = rec;
	}
	
	/**
	 * set the extended info.
	 * @param ext the extended info
	 */
	protected void setExtendedInfo(SecureEnvelope ext) {
		extendedInfo = ext;
	}
	
	/**
	 * ISO/IEEE 11073 <b>tickResolution</b> attribute.
	 * @param res the resolution of each time tick
	 */
	protected void setTickResolution(IeeeFloat res) {tickResolution = res;}
	
	/**
	 * set the estimated remaining battery time.
	 * @param res the estimated remaining life
	 * @param units the unit code
	 */
	protected void setBatteryRemaining(IeeeFloat res, int units) {
		batteryRemaining = res;
		batteryRemainUnit = units;
	}
	
	protected void setAbsoluteTime(Calendar ref) {this.absoluteTime = ref;}
	protected void setDeviceId(String id) {this.deviceId = id;}
	/**
	 * The parameter order (model, manufacturer) is the reverse of the storage order.
	 */
	protected void setModelInfo(String model, String man) {
		modelInfo[0] = man;
		modelInfo[1] = model;
	}

	/**
	 * Generates a time formatter using all the available date/time parameters.
	 */
	protected void buildTimeFormatter(boolean absoluteIsUtc) {
		// On this branch timeCapabilities is unboxed for the 0x02 mask. setTimeCapabilities must
		// therefore be called first, or this throws NullPointerException.
		if (baseTimeValid) {
			// base ticks are set: convert from the tick counter
			timeFormatter = new TimeConverter(baseTime, baseTicks, timeScale, baseResolution, (timeCapabilities & 0x02) == 0x02);
			// The replaced value is what the builder then reports under the base-offset time
			// identifier.
			absoluteTime = timeFormatter.getCalendar();	// overwrite absolute time with calculated one
		} else {
			// convert from the absolute and relative times
			timeFormatter = new TimeConverter(baseTime, absoluteTime, relativeTime, relativeHiResTime);
			// The ISO/UTC option is applied only on the absolute/relative branch. The tick branch
			// leaves the converter's default.
			timeFormatter.setIsoFormat(absoluteIsUtc);
		}
	}
	
	/**
	 * set the certification data block.
	 * @param data the certification data
	 */
	protected void setCertData(byte[] data) {this.certData = data;}
	protected void setTimeCapabilities(int cap) {this.timeCapabilities = new Integer(cap);}
	protected void setRelativeTime(long time) {this.relativeTime = new Long(time);}
	protected void setTimeUnknown(boolean unknown) {this.timeUnknown = unknown;}
	protected void setSyncProtocol(int prot) {this.syncProtocol = prot;}
	protected void setRelativeHiResTime(long time) {this.relativeHiResTime = new Long(time);}
	protected void setPowerStatus(int stat) {this.powerStatus = new Integer(stat);}
	protected void setSyncAccuracy(long acc) {this.syncAccuracy = new Long(acc);}
	protected void setBatteryPercent(int bp) {this.batteryPercent = new Integer(bp);}
	protected void setAbsoluteResolution(long res) {this.absoluteResolution = new Long(res);}
	protected void setRelativeResolution(long res) {this.relativeResolution = new Long(res);}
	protected void setRelativeHiResResolution(long res) {this.relativeHiResResolution = new Long(res);}
}
