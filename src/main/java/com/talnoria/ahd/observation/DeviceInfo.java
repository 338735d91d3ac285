package com.talnoria.ahd.observation;

import java.util.Calendar;
import java.util.List;

/**
 * Interface describing the ISO/IEEE 11073 attributes of a device.
 *
 */
public interface DeviceInfo {

	/**
	 * Codes of the product specification entries of the device, such as
	 * serial number, part number, hardware, software and firmware versions.
	 */
	public enum ProdSpecId {
		/**
		 * The declaration order matches the positions of the product spec arrays in DeviceInfoImpl
		 * and of the code table in ObservationBuilder3. Index 0 is unspecified, 1 serial, 2 part,
		 * 3 hardware, 4 software, 5 firmware, 6 protocol revision and 7 GMDN. Reordering would
		 * shift every getter that reads by position.
		 */
		MDC_ID_PROD_SPEC_UNSPECIFIED(531971),
		MDC_ID_PROD_SPEC_SERIAL(531972),
		MDC_ID_PROD_SPEC_PART(531973),
		MDC_ID_PROD_SPEC_HW(531974),
		MDC_ID_PROD_SPEC_SW(531975),
		MDC_ID_PROD_SPEC_FW(531976),
		MDC_ID_PROD_SPEC_PROTOCOL_REV(531977),
		/**
		 * There are eight entries, which matches the fixed array length of 8 and the loop bound
		 * used when building observations.
		 */
		MDC_ID_PROD_SPEC_GMDN(531978);
		
		/**
		 * This is the MDC code of the entry. It is the same number that leads the matching entry
		 * of the product spec code table in ObservationBuilder3, for example 531972 for the serial
		 * number.
		 */
		private int value;
		
		private ProdSpecId(int code) {
			this.value = code;
		}
	}
	
	/**
	 * @return the base time of the record
	 */
	public Calendar getBaseTime();
	/**
	 * @return the system id as a 16-digit hex string
	 */
	public String getSystemIdHex();
	
	/**
	 * @return the Bluetooth device id, if any
	 */ 
	public String getDeviceId();
	/**
	 * @return the ISO/IEEE 11073 specialization profile codes
	 */ 
	public List<Integer> getSpecProfiles();
	/**
	 * @return the product manufacturer and model number
	 */ 
	public String[] getModelInfo();
	/**
	 * @return the product manufacturer
	 */ 
	public String getManufacturer();
	/**
	 * @return the model number
	 */
	public String getModelNumber();
	/**
	 * @return the product specification entries
	 */
	public String[] getProductSpecs();
	/**
	 * @return the serial number, if recorded
	 */
	public String getSerialNumber();
	/**
	 * @return the hardware version, if recorded
	 */
	public String getHardwareVersion();
	/**
	 * @return the software version, if recorded
	 */
	public String getSoftwareVersion();
	/**
	 * @return the firmware version, if recorded
	 */
	public String getFirmwareVersion();
	/**
	 * @return the component ids of the product specification entries, if any
	 */
	public Integer[] getProductSpecIds();
	/**
	 * @return the absolute or base-offset time, if present
	 */
	public Calendar getAbsoluteTime();
	/**
	 * @return the base tick count, if set
	 */
	public Long getBaseTicks();
	/**
	 * @return the time scale of the base ticks
	 */
	public Integer getTimeScale();
	/**
	 * @return whether the base ticks were set, so that times are base-offset times
	 */
	public boolean isBoRelative();
	/**
	 * @return the resolution of the base ticks
	 */
	public Integer getBaseResolution();
	/**
	 * @return the relative time
	 */
	public Long getRelativeTime();
	/**
	 * @return the high-resolution relative time
	 */
	public Long getRelativeHiResTime();
	/**
	 * @return the time capability and state flags
	 */
	public Integer getTimeCapabilities();
	/**
	 * @return the time synchronization protocol code
	 */
	public Integer getSyncProtocol();
	/**
	 * @return the time synchronization accuracy
	 */
	public Long getSyncAccuracy();
	/**
	 * @return the device's absolute time clock resolution
	 */
	public Long getAbsoluteResolution();
	/**
	 * @return the device's relative time clock resolution
	 */
	public Long getRelativeResolution();
	/**
	 * @return the device's hi res relative time clock resolution
	 */
	public Long getRelativeHiResResolution();
	
	/**
	 * @return the ISO11073 registration certification data as a byte array
	 */
	public byte[] getCertData();
	
	/**
	 *  @return the tick resolution
	 */
	public IeeeFloat getTickResolution();
	/**
	 * @return the power status
	 */
	public Integer getPowerStatus();
	/**
	 * @return the battery charge level in percent
	 */
	public Integer getBatteryPercent();
	/**
	 * @return the estimated remaining battery time
	 */
	public IeeeFloat getBatteryRemaining();
	/**
	 * @return the unit code of the remaining battery time
	 */
	public Integer getBatteryRemainUnit();
	/**
	 * @return the converter used to format the record's times
	 */
	public TimeConverter getTimeFormatter();
	/**
	 * @return a flag indicating that the time is unknown
	 */
	public boolean isTimeUnknown();
	
}
