package com.talnoria.ahd.observation;

import com.talnoria.ahd.observation.HL7DataTypes.ValueType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds a list of OBX segments from a device info record.
 */ 
public class ObservationBuilder3 {
	
	/**
	 * Index i names the entry stored at productSpecs[i], so this order must stay aligned with
	 * ProdSpecId.
	 */
	private static String [] productSpecCodes = {
			// ISO/IEEE 11073 codes for product specification entries
			"531971^MDC_ID_PROD_SPEC_UNSPECIFIED^MDC",
			"531972^MDC_ID_PROD_SPEC_SERIAL^MDC",
			"531973^MDC_ID_PROD_SPEC_PART^MDC",
			"531974^MDC_ID_PROD_SPEC_HW^MDC",
			"531975^MDC_ID_PROD_SPEC_SW^MDC",
			"531976^MDC_ID_PROD_SPEC_FW^MDC",
			"531977^MDC_ID_PROD_SPEC_PROTOCOL_REV^MDC",
			"531978^MDC_ID_PROD_SPEC_GMDN^MDC"
	};
	
	/**
	 * Index 0 is the manufacturer and index 1 the model number, matching modelInfo.
	 * addModelObservations indexes this table by the modelInfo length, so modelInfo must not grow
	 * past 2.
	 */
	private static String [] modelInfoCodes = {
			// ISO/IEEE11073 codes for sensor model references
			"531970^MDC_ID_MODEL_MANUFACTURER^MDC",
			"531969^MDC_ID_MODEL_NUMBER^MDC"
	};
	
	/**
	 * Every build call appends to this one list and returns it. Calling a build method twice on
	 * the same builder duplicates every segment.
	 */
	private ArrayList<ObxSegment> observations = new ArrayList<ObxSegment>();
	private DeviceInfo deviceInfo;
	
	public ObservationBuilder3 (DeviceInfo info) {
		deviceInfo = info;
	}
	
	
	/**
	 * makes a product info observation
	 * @param spec the value, or null for no observation
	 * @param code the observation identifier
	 * @param eui the component id encoded into the method code, if any
	 * @return the observation, or null
	 */
	private ObxSegment makeSpecObservation(String spec, String code, Integer eui)  {
		ObxSegment nullsegment;
		
		nullsegment = null;
		if (spec != null) {
			nullsegment = new ObxSegment(false, false, ValueType.ST);
			nullsegment.setValue(ObxSegment.escapeText(spec));
			nullsegment.setIdentifier(code);
			if (eui != null) {
				// The component id becomes the identifier, and the system id hex string is the
				// EUI-64 part. An empty system id is passed through as it is.
				Eui64Identifier encoder = new Eui64Identifier(eui.toString(), "PrivateOID", deviceInfo.getSystemIdHex(), "EUI-64");
				nullsegment.setMethodCode(encoder.encode());
			}
		}
		return nullsegment;
	}
	
	/**
	 * Translates the binary certification data block into observations: one per authentication body entry,
	 * and for Continua entries the version, certified device list or regulation status.
	 * Parsing stops on inconsistent lengths.
	 * @param cert the certification data
	 */
	private void parseCertData(byte[] cert) {
		byte[] msg;
		
		msg = cert;
		// first word: number of entries
		// second word: length of the entries as bytes
		if (msg == null || msg.length < 4) {
			return;
		}
		
		// The header words are big-endian 16-bit values. For example, bytes 0x00 0x02 0x00 0x0A
		// mean 2 entries with 10 bytes of entry data.
		int aauthproviders = ((msg[0]&0xff) << 8) + (msg[1]&0xff);
		int aauthlen = ((msg[2]&0xff) << 8) + (msg[3]&0xff);
		int aindex = 4;
		int alen = msg.length;
		// The total size must equal exactly 4 plus the declared length. With a declared length of
		// 10, only a 14-byte block is parsed. Any other size yields no observations.
		if (alen != (aauthlen + 4)) {
			return;
		}
		// Reading also stops once fewer than 5 bytes remain, so a bare 4-byte entry header at the
		// very end is not read.
		for (int i = 0; i < aauthproviders && (aindex + 4 < alen); i++) {
			ObxSegment obx = null;
			int aeuitype = msg[aindex]&0xff;
			int asubtype = msg[aindex + 1]&0xff;
			// Each entry header is a type byte, a subtype byte and a 16-bit content length.
			int auclen = ((msg[aindex + 2]&0xff) << 8) + (msg[aindex + 3]&0xff);   // length of the entry's content
			obx = new ObxSegment(false, false, ValueType.CWE);
			obx.setIdentifier("68218^MDC_ATTR_REG_CERT_DATA_AUTH_BODY^MDC");
			String typeval = "";
			switch (aeuitype) {
				case 0: typeval = "0^auth-body-empty"; break;
				case 1: typeval = "1^auth-body-ieee-11073";  break;
				case 2: typeval = "2^auth-body-continua";  break;
				case 255: typeval = "255^auth-body-reserved";  break;
				case 254: typeval = "254^auth-body-experiemental";  break;
				default: typeval = String.valueOf(aeuitype) + "^unknown value"; break;
			}
			obx.setValue(typeval);
			// The auth-body segment is added before the entry's content is checked, so it stays in
			// the list even if parsing stops afterwards.
			observations.add(obx);
			
			if (aeuitype != 2) {
				// ignore the content of other entries, and move ahead
				aindex = aindex + 4 + auclen;   // move to the next entry
				continue;
			}

			// Continua entry; stop when its content runs past the end of the data
			int aindex2;
			int l;
			aindex2 = aindex + 4;
			// Stopping here keeps all observations already added for earlier entries.
			if (aindex2 + auclen > alen) {
				return;
			}
			int version1;
			int version2;

			switch (asubtype) {
				case 1 : // version and the certified device list
					// The content needs 6 bytes: two version bytes, a 16-bit device count and a
					// 16-bit list length.
					if (auclen < 6) {
						return;
					}
					version1 = msg[aindex2  ]&0xff;
					version2 = msg[aindex2+1]&0xff;
					obx = new ObxSegment(false, true, ValueType.ST);
					obx.setIdentifier("532352^MDC_REG_CERT_DATA_CONTINUA_VERSION^MDC");
					// Version bytes 1 and 2 give "1.2".
					obx.setValue(Integer.toString(version1) + "." + Integer.toString(version2));
					observations.add(obx);
					
					int anum = ((msg[aindex2+2]&0xff) << 8) + (msg[aindex2+3]&0xff);
					int clen = ((msg[aindex2+4]&0xff) << 8) + (msg[aindex2+5]&0xff);
					// The list length must not exceed twice the count, and count two-byte codes
					// must fit after the 6-byte header. For example, a count of 3 needs a content
					// length of at least 12.
					if (clen > anum*2 || 6 + anum*2 > auclen) {
						return;
					}
					obx = new ObxSegment(false, true, ValueType.NM);
					String devicelist = "";
					for (int i2 = 0; i2 < anum; i2++) {
						int val = ((msg[aindex2+6 + (i2*2)]&0xff) << 8) + (msg[aindex2+7 + (i2*2)]&0xff);
						devicelist = devicelist + Integer.toString(val) + "~";
					}
					// The codes are joined with "~" as field repetitions, so 4100 and 4101 become
					// "4100~4101". A count of 0 gives an empty value.
					obx.setValue(devicelist.isEmpty() ? devicelist : devicelist.substring(0, devicelist.length()-1));
					obx.setIdentifier("532353^MDC_REG_CERT_DATA_CONTINUA_CERT_DEV_LIST^MDC");
					observations.add(obx);
					break;
				case 2 : // regulation status flags
					if (auclen < 2) {
						return;
					}
					obx = new ObxSegment(false, true, ValueType.CWE);
					l = ((msg[aindex2  ]&0xff) << 8) + (msg[aindex2+1]&0xff);
					obx.setIdentifier("532354^MDC_REG_CERT_DATA_CONTINUA_REG_STATUS^MDC");
					// Only the exact value 32768 (0x8000, top bit alone) yields the unregulated
					// code. Any other value, including 0 or 0x8000 with more bits, reports
					// regulated.
					if (l == 32768) {
						obx.setValue("1^unregulated(0)");
					} else {
						obx.setValue("0^unregulated(0)^^^This device is regulated");
					}
					observations.add(obx);
					break;
				default:
					// other entry types produce no further observations
					break;
			}
			// move to the next entry
			aindex = aindex2 + auclen;
		}
		
		return;
	}
	
	/**
	 * build the leading device type segment, with the system id and device id as method code and the
	 * specialization profiles as identifier; several profiles add a profile list segment.
	 * 
	 * @return the observation list
	 */ 
	private List<ObxSegment> buildDeviceTypeObservations() {
		ObxSegment obx = null;

		obx = new ObxSegment(false, false, ValueType.None);
		obx.setResultStatus("X");  // do not return any values
		
		String methodCode = "";    // the device's ids, if present
		if (! deviceInfo.getSystemIdHex().isEmpty()) {
			methodCode = obx.encodeEui64(deviceInfo.getSystemIdHex());
		}
		if (deviceInfo.getDeviceId() != null && !deviceInfo.getDeviceId().isEmpty()) {
			// "~" separates the EUI-64 and Bluetooth repetitions only when both ids are present.
			methodCode = methodCode + (methodCode.isEmpty() ? "" : "~"); // field repetition
			methodCode = methodCode + obx.encodeBluetoothMac(deviceInfo.getDeviceId());
		}
		if (!methodCode.isEmpty()) {
			obx.setMethodCode(methodCode);
		}
		
		ObxSegment obx2 = null;
		int scount = deviceInfo.getSpecProfiles().size();
		// With no profiles the identifier stays unset and no profile list segment is added.
		if (scount == 1) {
			Integer val = deviceInfo.getSpecProfiles().get(0);
			obx.setIdentifier(MdcCodeUtils.formatMdcCode(8, val.intValue()));
		} else if (scount >1) {
			// Several profiles use a fixed multi-profile identifier. The actual profiles then go
			// into the extra list segment.
			obx.setIdentifier("528384^MDC_DEV_SPEC_PROFILE_HYDRA^MDC");
			obx2 = new ObxSegment(false, false, ValueType.CWE);
			obx2.setIdentifier("68186^MDC_ATTR_SYS_TYPE_SPEC_LIST^MDC");
			String msg = "";
			for(Integer val: deviceInfo.getSpecProfiles()) {
				msg = msg + MdcCodeUtils.formatMdcCode(8, val.intValue()) + "~";
			}
			// Here the list holds at least two entries, so the string ends with "~" and is never
			// empty before the trim.
			obx2.setValue(msg.substring(0, msg.length()-1));
		}
		observations.add(obx);
		if (obx2 != null) {
			observations.add(obx2);
		}

		// This returns the shared list, which already contains any segments from earlier calls.
		return observations;
	}
	
	/**
	 * adds manufacturer and model number observations to the observation list
	 */
	private void addModelObservations() {
		ObxSegment obs = null;
	
		for (int i = 0; i < deviceInfo.getModelInfo().length; i++) {
			if (deviceInfo.getModelInfo()[i] != null) {
				obs = makeSpecObservation(deviceInfo.getModelInfo()[i], modelInfoCodes[i], null);
				observations.add(obs);
			}
		}
	}
	
	/**
	 * Adds product specification observations to the observation list.
	 */
	private void addProductSpecObservations() {
		ObxSegment obs = null;

		// The fixed bound of 8 relies on productSpecs and productSpecIds both having 8 slots.
		for (int i = 0; i < 8; i++) {
			if (deviceInfo.getProductSpecs()[i] != null) {
				obs = makeSpecObservation(deviceInfo.getProductSpecs()[i], productSpecCodes[i], deviceInfo.getProductSpecIds()[i]);
				observations.add(obs);
			}
		}
	}
	
	/**
	 * Adds battery-related observations to the observation list
	 */
	private void addBatteryObservations() {
		ObxSegment obs = null;

		if(deviceInfo.getBatteryPercent() != null) {
			// Percentages above 100 are dropped. Values at or below 100 are reported as given.
			if (deviceInfo.getBatteryPercent()<=100) {
				obs = new ObxSegment(false, false, ValueType.NM);
				obs.setIdentifier("67996^MDC_ATTR_VAL_BATT_CHARGE^MDC");
				obs.setValue(String.valueOf(deviceInfo.getBatteryPercent()));
				obs.setUnits("262688^MDC_DIM_PERCENT^MDC");
				observations.add(obs);
			}
		}
		if (deviceInfo.getBatteryRemaining() != null) {
			if (deviceInfo.getBatteryRemaining().isSpecial() && deviceInfo.getBatteryRemainUnit() != null) {
				obs = new ObxSegment(false, false, ValueType.NM);
				obs.setIdentifier("67976^MDC_ATTR_TIME_BATT_REMAIN^MDC");
				obs.setValue(deviceInfo.getBatteryRemaining().toDisplayString());  // needs to keep the float form
				obs.setUnits(MdcCodeUtils.formatMdcCode(4, deviceInfo.getBatteryRemainUnit().intValue()));
				observations.add(obs);
			}
		}
		// A power status of 0 produces no segment.
		if (deviceInfo.getPowerStatus() != null && deviceInfo.getPowerStatus() != 0) {
			obs = new ObxSegment(false, false, ValueType.CWE);
			obs.setIdentifier("67925^MDC_ATTR_POWER_STAT^MDC");
			HashMap<Integer, String> statusNames = new HashMap<Integer, String>();
			statusNames.put(0, "onMains(0)");
			statusNames.put(1, "onBattery(1)");
			statusNames.put(8, "chargingFull(8)");
			statusNames.put(9, "chargingTrickle(9)");
			statusNames.put(10, "chargingOff(10)");
			obs.setValue(MdcCodeUtils.bitFlagsToNames(deviceInfo.getPowerStatus(), false, statusNames));
			observations.add(obs);
		}
	}
	
	/**
	 * Adds clock and time synchronization related observations to the observation list
	 */
	private void addTimeObservations() {
		
		ObxSegment obs = null;
		
		// 1. time capabilities -- coded flags
		if(deviceInfo.getTimeCapabilities() != null) {
			obs = new ObxSegment(false, false, ValueType.CWE);
			obs.setIdentifier("68219^MDC_TIME_CAP_STATE^MDC");
			HashMap<Integer, String> timeflagnames = new HashMap<Integer, String>();
			// labels keyed by the flag bit number
			timeflagnames.put(0, "mds-time-capab-real-time-clock(0)");
			timeflagnames.put(1, "mds-time-capab-set-clock(1)");
			timeflagnames.put(2, "mds-time-capab-relative-time(2)");
			timeflagnames.put(3, "mds-time-capab-high-res-relative-time(3)");
			timeflagnames.put(4, "mds-time-capab-sync-abs-time(4)");
			timeflagnames.put(5, "mds-time-capab-sync-rel-time(5)");
			timeflagnames.put(6, "mds-time-capab-sync-hi-res-relative-time(6)");
			timeflagnames.put(7, "mds-time-capab-bo-time(7)");
			timeflagnames.put(8, "mds-time-state-abs-time-synced(8)");
			timeflagnames.put(9, "mds-time-state-rel-time-synced(9)");
			timeflagnames.put(10, "mds-time-state-hi-res-relative-time-synced(10)");
			timeflagnames.put(11, "mds-time-mgr-set-time(11)");
			timeflagnames.put(12, "mds-time-capab-sync-bo-time(12)");
			timeflagnames.put(13, "mds-time-state-bo-time-synced(13)");
			timeflagnames.put(14, "mds-time-state-bo-time-UTC-aligned(14)");
			timeflagnames.put(15, "mds-time-dst-rules-enabled(15)");
			obs.setValue(MdcCodeUtils.bitFlagsToNames(deviceInfo.getTimeCapabilities().intValue(), false, timeflagnames));
			observations.add(obs);
		}
		// 2. time protocol type
		String timecode = "";
		boolean timesync = deviceInfo.getSyncProtocol() != null && deviceInfo.getTimeCapabilities() != null;
		// A sync protocol is reported only if one of bits 0x0200, 0x0400 or 0x0800 is set. For
		// example, 0x0200 qualifies and 0x0100 does not. Otherwise the segment says no sync, even
		// when a protocol is recorded.
		timesync = timesync && (deviceInfo.getTimeCapabilities() & 0x0e00) != 0;
		if (timesync) {
			timecode = syncProtocolCode();
		} else {
			timecode = "532224^MDC_TIME_SYNC_NONE^MDC";
		}
		obs = new ObxSegment(false, false, ValueType.CWE);
		obs.setIdentifier("68220^MDC_TIME_SYNC_PROTOCOL^MDC");
		obs.setValue(timecode);
		observations.add(obs);

		// 3. time synchronization accuracy
		if (deviceInfo.getSyncAccuracy() != null && deviceInfo.getSyncAccuracy() < 4294967295L) {
			obs = new ObxSegment(false, false, ValueType.NM);
			obs.setIdentifier("68221^MDC_TIME_SYNC_ACCURACY^MDC");
			obs.setValue(String.valueOf(deviceInfo.getSyncAccuracy()));
			obs.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
			observations.add(obs);
		}
		// Zero resolutions are skipped. When base ticks are set, this value is reported under the
		// base-offset resolution identifier.
		if (deviceInfo.getAbsoluteResolution() != null && deviceInfo.getAbsoluteResolution() != 0) {
			obs = new ObxSegment(false, false, ValueType.NM);
			if (deviceInfo.isBoRelative()) {
				obs.setIdentifier("68226^MDC_TIME_RES_BO^MDC");
			} else {
				obs.setIdentifier("68222^MDC_TIME_RES_ABS^MDC");
			}
			obs.setValue(MdcCodeUtils.toDecimalString(deviceInfo.getAbsoluteResolution().longValue()));
			obs.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
			observations.add(obs);
		}
		if (deviceInfo.getRelativeResolution() != null && deviceInfo.getRelativeResolution() != 0) {
			obs = new ObxSegment(false, false, ValueType.NM);
			obs.setIdentifier("68223^MDC_TIME_RES_REL^MDC");
			obs.setValue(MdcCodeUtils.toDecimalString(deviceInfo.getRelativeResolution().longValue()));
			obs.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
			observations.add(obs);
		}
		if (deviceInfo.getRelativeHiResResolution() != null && deviceInfo.getRelativeHiResResolution() != 0) {
			obs = new ObxSegment(false, false, ValueType.NM);
			obs.setIdentifier("68224^MDC_TIME_RES_REL_HI_RES^MDC");
			obs.setValue(MdcCodeUtils.toDecimalString(deviceInfo.getRelativeHiResResolution().longValue()));
			obs.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
			observations.add(obs);
		}
		// The tick resolution is reported only when isSpecial() is true and the significand is
		// non-negative.
		if (deviceInfo.getTickResolution() != null && deviceInfo.getTickResolution().isSpecial() && deviceInfo.getTickResolution().significand() >= 0) {
			// clock tick resolution
			obs = new ObxSegment(false, false, ValueType.NM);
			obs.setIdentifier("68229^MDC_ATTR_TICK_RES^MDC");
			obs.setValue(deviceInfo.getTickResolution().toDisplayString());
			obs.setUnits("268992^MDC_DIM_TICK^MDC");
			observations.add(obs);
		}
		return;
	}
	
	/**
	 * adds date/time observations to the observation list
	 */
	private void addDateTimeObservations() {
		ObxSegment obs = null;
		
		// 1. absolute or base-offset time
		if (deviceInfo.getAbsoluteTime() != null) {
			obs = new ObxSegment(false, false, ValueType.DTM);
			if (! deviceInfo.isBoRelative()) {
				obs.setIdentifier("67975^MDC_ATTR_TIME_ABS^MDC");
				obs.setValue(deviceInfo.getTimeFormatter().formatCorrected(deviceInfo.getAbsoluteTime(), false, 0, false));
			}  else {
				obs.setIdentifier("68225^MDC_ATTR_TIME_BO^MDC");
				obs.setValue(deviceInfo.getTimeFormatter().formatCorrected(deviceInfo.getAbsoluteTime(), false, 0, true));
			}
			// Every time segment carries the record's base time as its condition code. This
			// requires buildTimeFormatter to have run.
			obs.setConditionCode(deviceInfo.getTimeFormatter().formatCorrected(deviceInfo.getBaseTime(), false, 0, true));
			observations.add(obs);
		}
		// This check is independent of the one above, so an unknown-time segment can follow a
		// segment that carries an absolute time.
		if (deviceInfo.isTimeUnknown()) {  // unknown time: empty time value
			obs = new ObxSegment(false, false, ValueType.DTM);
			if (! deviceInfo.isBoRelative()) {
				obs.setIdentifier("67975^MDC_ATTR_TIME_ABS^MDC");
				obs.setValue("");
			} else {
				obs.setIdentifier("68225^MDC_ATTR_TIME_BO^MDC");
				obs.setValue("");
			}
			obs.setConditionCode(deviceInfo.getTimeFormatter().formatCorrected(deviceInfo.getBaseTime(), false, 0, true));
			observations.add(obs);
		}

		// 2. relative time
		if (deviceInfo.getRelativeTime() != null) {
			obs = new ObxSegment(false, false, ValueType.NM);
			obs.setIdentifier("67983^MDC_ATTR_TIME_REL^MDC");
			obs.setValue(MdcCodeUtils.toDecimalString(deviceInfo.getRelativeTime().longValue()));
			obs.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
			obs.setConditionCode(deviceInfo.getTimeFormatter().formatCorrected(deviceInfo.getBaseTime(), false, 0, true));
			observations.add(obs);
		}
		if (deviceInfo.getRelativeHiResTime() != null) {
			obs = new ObxSegment(false, false, ValueType.NM);
			obs.setIdentifier("68072^MDC_ATTR_TIME_REL_HI_RES^MDC");
			obs.setValue(MdcCodeUtils.toDecimalString(deviceInfo.getRelativeHiResTime().longValue()));
			obs.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
			obs.setConditionCode(deviceInfo.getTimeFormatter().formatCorrected(deviceInfo.getBaseTime(), false, 0, true));
			observations.add(obs);
		}
		return;
	}
	
	/**
	 * Gets the synchronization code for the device's sync protocol
	 * @return the coded protocol
	 */
	private String syncProtocolCode() {
		String timecode = "";
		// The switch unboxes the protocol code. Its only caller checks it for null first. Unlisted
		// codes map to no sync.
		switch (deviceInfo.getSyncProtocol()) {
			default:
				timecode = "532224^MDC_TIME_SYNC_NONE^MDC"; break;
			case 7937:
				timecode = "532225^MDC_TIME_SYNC_NTPV3^MDC"; break;
			case 7938:
				timecode = "532226^MDC_TIME_SYNC_NTPV4^MDC"; break;
			case 7939:
				timecode = "532227^MDC_TIME_SYNC_SNTPV4^MDC"; break;
			case 7940:
				timecode = "532228^MDC_TIME_SYNC_SNTPV4330^MDC"; break;
			case 7941:
				timecode = "532229^MDC_TIME_SYNC_BTV1^MDC"; break;
			case 7942:
				timecode = "532230^MDC_TIME_SYNC_RADIO^MDC"; break;
			case 7943:
				timecode = "532231^MDC_TIME_SYNC_HL7_NCK^MDC"; break;
			case 7944:
				timecode = "532232^MDC_TIME_SYNC_CDMA^MDC"; break;
			case 7945:
				timecode = "532233^MDC_TIME_SYNC_GSM^MDC"; break;
			case 7946:
				timecode = "532234^MDC_TIME_SYNC_EBWW^MDC"; break;
			case 7947:
				timecode = "532235^MDC_TIME_SYNC_USB_SOF^MDC"; break;
		}
		return timecode;
	}
	
	/**
	 * build the device type and date/time observations.
	 * @return the observation list
	 */
	public List<ObxSegment> buildBasicObservations() {

		// The return value is ignored because both steps append to the shared list.
		buildDeviceTypeObservations();
		addDateTimeObservations();

		return observations;
	}

	/**
	 * Build the full set of device observations: device type, model, product specification,
	 * certification data, battery, time and date/time observations.
	 * @return the observation list
	 */
	public List<ObxSegment> buildFullObservations() {
		// The call order fixes the order of segments in the returned list, with the device type
		// segment first.
		buildDeviceTypeObservations();
		addModelObservations();
		addProductSpecObservations();
		if (deviceInfo.getCertData() != null) {
			parseCertData(deviceInfo.getCertData());
		}

		addBatteryObservations();
		addTimeObservations();
		addDateTimeObservations();
		
		return observations;
	}
}
