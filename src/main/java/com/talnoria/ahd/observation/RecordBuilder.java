/*
 * Turns a received envelope into a DeviceInfoImpl reading and caches it in PcdMessageGenerator's
 * person map under the decoded system id, where FhirBundleExporter later finds it by that id. The
 * constructor chooses a record path, which takes time from a key, a status packet, a date time or
 * a time stamp object, or a segment path, which maps advertised BLE services to profile codes.
 * Both paths create the reading first and end in applyMeasurements. That method decodes the system
 * id, adds profiles, model and product specs, and stores the reading.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.Logger;
import com.velraria.protocol.records.DateTime;
import com.velraria.protocol.records.ParseException2;
import com.velraria.protocol.records.StatusPacket;
import com.velraria.protocol.records.SensorCurrentTime;
import com.d.a.gatt.GattUuid;
import com.d.a.gatt.BleUuid;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.association.NexusAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Builds a device reading from the fields of a received envelope and caches it
 * by system id.
 */

public class RecordBuilder {
	/**
	 * the reading built from the envelope.
	 */
	DeviceInfoImpl reading = null;
	/**
	 * Stays null until setSystemId gets non-null bytes; while null, applyMeasurements neither
	 * removes nor stores a map entry.
	 */
	private Long systemId = null;
	
	/**
	 * When false, applyMeasurements removes the cached entry for the system id before storing; the
	 * constructor sets it true.
	 */
	private boolean retainInCache = true;	
	
	/**
	 * Envelopes with ids take the record path; otherwise envelopes with items take the segment
	 * path.
	 */
	public RecordBuilder(SecureEnvelope envelope, Calendar cts){
		retainInCache = true;
		if(envelope.getIds() != null){
			initFromRecord(envelope, cts);
		} else if (envelope.getItems() != null) {
			// Header becomes the system id, body the model, trailer the manufacturer, ack the
			// serial, status the firmware, data the hardware and chunk the software revision,
			// signature the cert data, key object the status packet and key id object the system
			// time.
			initFromSegments(envelope.getItems(), envelope.getHeader(),  envelope.getBody(), envelope.getTrailer(),
					envelope.getAck(), envelope.getStatus(), envelope.getData(), envelope.getChunk(),
					envelope.getSignature(), envelope.getKeyObject(), envelope.getKeyIdObject(), cts);
		}

		// Runs after either path, because only those paths create the reading.
		reading.setDeviceId(envelope.getName());
	}

	/** Sets the reading time from a time stamp holding a date time, an epoch
	 * time with offset, or a relative time.
	 * 
	 * @param stamp the time stamp
	 */
	private void applyTimeStamp(SensorCurrentTime stamp){
		Calendar stampTime = null;
		// Flags are checked as date time, then epoch, then relative, so the first set flag wins;
		// with none set, no time is written.
		if(stamp.hasDateTime){
			stampTime = stamp.time.dateTime.toCalendar();
		} else if(stamp.hasEpochTime){
			stampTime = Calendar.getInstance();
			// Epoch seconds become milliseconds, e.g. 1000 s gives 1,000,000 ms.
			stampTime.setTimeInMillis(stamp.time.absoluteTime * 1000L);
			TimeZone zone = TimeZone.getDefault();
			// The base offset is in minutes: 60 becomes 3,600,000 ms of raw offset.
			zone.setRawOffset(stamp.time.baseOffset * 60 * 1000);
			stampTime.setTimeZone(zone);
		} else if(stamp.hasRelativeTime){
			// Scaled by one million, e.g. 5 becomes 5,000,000; returning here means no absolute
			// time is set.
			reading.setRelativeTime(stamp.time.relativeTime * 1000000L);
			return;
		}
		
		if(stampTime != null){
			reading.setAbsoluteTime(stampTime);
		}
	}

	/** initiates the device reading state object from the decomposed "SecureEnvelope" object.
	 * 
	 * @param envelope the received envelope
	 * @param now  the present instant
	 */
	private void initFromRecord(SecureEnvelope envelope, Calendar now){
		
		// The header is later decoded as the system id, so it and the time must exist before the
		// reading is created.
		if(envelope.getHeader() == null || now == null)
			throw new NullPointerException("The sysId or ahdCoincidentTime input parameter is null");

		reading = new DeviceInfoImpl(now);

		// A key of exactly four bytes is a relative count. With no token object, the key is parsed
		// as a status packet and the key id as a date time. Otherwise the token object's stamp is
		// used.
		if(envelope.getKey() != null && envelope.getKey().length == 4){
			this.setRelativeTime(envelope.getKey());
		} else if(envelope.getTokenObject() == null){
			setTimestamp(envelope.getKey(), envelope.getKeyId());
		} else if(envelope.getTokenObject() != null){
			applyTimeStamp(envelope.getTokenObject());
		}
		
		reading.setExtendedInfo(envelope);
		
		// Reuses the segment slots: header as system id, body as model, trailer as manufacturer,
		// ack as serial, status, data and chunk as firmware, hardware and software, signature as
		// cert data, ids as profiles.
		applyMeasurements(envelope.getHeader(), envelope.getBody(), envelope.getTrailer(), envelope.getAck(),
				envelope.getStatus(), envelope.getData(), envelope.getChunk(), envelope.getSignature(),
				envelope.getIds());
	}
	
	/**
	 * initialize the reading from component pieces extracted during BTLE message processing
	 * @param uuids the services offered by the device
	 * @param systemId the raw system id
	 * @param now The time when this record is being instantiated
	 */
	private void initFromSegments(List<BleUuid> uuids, byte[] systemId, byte[] modelNumber, byte[] manufacturerName,
			byte[] serialNumber, byte[] firmwareRevision, byte[] hardwareRevision, byte[] softwareRevision,
			byte[] certData, StatusPacket status, DateTime sysTime, Calendar now) {
		
		if(systemId == null || now == null)
			throw new NullPointerException("The sysId or ahdCoincidentTime input parameter is null");

		reading = new DeviceInfoImpl(now);

		// map the offered services to the integer profile codes.
		ArrayList<Integer> classList = new ArrayList<Integer>();
		// Weight is settled after the loop, so a body composition service anywhere in the list
		// suppresses the plain scale code.
		boolean hasWeight = false;
		// Codes follow the uuid order and may repeat, e.g. heart rate plus IdtPe128 lists
		// cardiometer twice.
		for(BleUuid uuid: uuids){
			if(uuid.equals(GattUuid.BloodPressure.bleUuid)){ classList.add(DeviceUnits.bloodPressureCuff.value); }
			if(uuid.equals(GattUuid.Glucose.bleUuid)){   classList.add(DeviceUnits.glucometer.value); }
			if(uuid.equals(GattUuid.HealthThermometer.bleUuid)){ classList.add(DeviceUnits.thermometer.value); }
			if(uuid.equals(GattUuid.HeartRate.bleUuid)){
				classList.add(DeviceUnits.oneToThreeLeadEcg.value);
				classList.add(DeviceUnits.cardiometer.value);
				classList.add(DeviceUnits.electrocardiogramHeartRate.value);
				// applyMeasurements sets this same resolution again when it meets the ECG profile
				// code.
				reading.setTickResolution(new IeeeFloat(0x0000, 0x0400, IeeeFloat.Format.FLOAT));
			}

			if(uuid.equals(GattUuid.WeightScale.bleUuid) || uuid.equals(GattUuid.AndProprietaryWeightScale.bleUuid)){
				hasWeight = true;
			}
			
			if(uuid.equals(GattUuid.PulseOxService.bleUuid) || uuid.equals(GattUuid.NoninProprietaryPulseOx.bleUuid)){
				classList.add(DeviceUnits.pulseOximeter.value);
			}

			if(uuid.equals(GattUuid.ContinuousGlucose.bleUuid)){
				classList.add(DeviceUnits.continuousGlucoseMeter.value);
			}
			
			if(uuid.equals(GattUuid.BodyComposition.bleUuid)){
				classList.add(DeviceUnits.bodyCompositionAnalyzer.value);
			}
			
			if(uuid.equals(GattUuid.IdtPe128Service.bleUuid)){
				classList.add(DeviceUnits.cardiometer.value);
			}
			
			if(uuid.equals(GattUuid.LifeTrakService.bleUuid)){
				classList.add(DeviceUnits.cardiometer.value);
			}
		}
		
		// a weight scale counts as a body composition analyzer if one is already listed.
		if(!classList.contains(DeviceUnits.bodyCompositionAnalyzer.value) && hasWeight == true){
			classList.add(DeviceUnits.weighScale.value);
		}

		if(status != null){
			Calendar statusTime = status.header.time.dateTime.toCalendar();
			// Multiplication binds before the shift, so the fraction counts 1/256 s: 128 adds
			// 128000 >> 8 = 500 ms.
			statusTime.setTimeInMillis(statusTime.getTimeInMillis() + (status.header.fraction * 1000 >> 8));
			reading.setAbsoluteTime(statusTime);
		} else if(sysTime != null){
			Calendar statusTime = sysTime.toCalendar();
			reading.setAbsoluteTime(statusTime);
		}
		
		applyMeasurements(systemId, modelNumber, manufacturerName, serialNumber, firmwareRevision, hardwareRevision,
				softwareRevision, certData, classList);
		return;
	}	
	
	private void setSystemId(byte[] extendedCharacteristic){
		if(extendedCharacteristic != null){
			// Walking from the last byte down makes the first byte least significant: {0x01, 0x02}
			// gives 0x0201 = 513. Past eight bytes, the later ones shift out of the long.
			systemId = 0L;
			// bytes are little endian.
			for(int i = extendedCharacteristic.length; i > 0; i--)
				systemId = ((long) (systemId << 8)) + ((long) extendedCharacteristic[i - 1] & 0xFF);
			
			reading.setSystemId(systemId);
		} else {
			// Null bytes leave systemId null, so applyMeasurements skips caching.
			NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.mOxpInternal, "Provided system Id from BTLE device was null");
		}
	}
	

	private void setTimestamp(byte[] status, byte[] decodedTime) {
		Calendar statusTime = null;
		
		// A status packet takes precedence over date time bytes. A parse failure is logged and
		// leaves statusTime null, so no time is written.
		if(status != null){
			try {
				StatusPacket mostCurrent = new StatusPacket(status);
				statusTime = mostCurrent.header.time.dateTime.toCalendar();
				statusTime.setTimeInMillis(statusTime.getTimeInMillis() + (mostCurrent.header.fraction * 1000 >> 8));
			} catch (ParseException2 e) {
				NexusAgent.logger.log(
						Logger.LogLevel.Error, 
						Logger.Component.mOxpInternal, 
						"Agent provided a corrupt current time stamp");
			}
		} else if(decodedTime != null){
			try {
				DateTime mostCurrent = new DateTime(decodedTime);
				statusTime = mostCurrent.toCalendar();
			} catch (ParseException2 e)	{
				NexusAgent.logger.log(
						Logger.LogLevel.Error, 
						Logger.Component.mOxpInternal, 
						"Agent provided a corrupt Date time stamp");
			}
		}
		
		if(statusTime != null){
			reading.setAbsoluteTime(statusTime);
		}

		return;
	}

	private void applyMeasurements(byte[] systemId,
			byte[] modelNumber, byte[] manufacturerName, byte[] serialNumber,
			byte[] firmwareRevision, byte[] hardwareRevision, byte[] softwareRevision,
			byte[] certData, List<Integer> mainClasses) {

		// Decoding first lets the removal and the final put both use this call's id.
		this.setSystemId(systemId);

		if (this.systemId != null) {
			reading.setSystemId(this.systemId);
			// drop any cached reading for this system id when not retained.
			if(retainInCache == false) {
				synchronized(PcdMessageGenerator.getPersonMap()){
					PcdMessageGenerator.getPersonMap().remove(this.systemId);
				}
			}

		}

		for (Integer ident : mainClasses) {
			if(ident == DeviceUnits.oneToThreeLeadEcg.value){
				reading.setTickResolution(new IeeeFloat((short)0x00, (short)0x0400, IeeeFloat.Format.FLOAT));
			}
			// Profiles keep list order; FhirBundleExporter types the agent device from the first
			// one.
			reading.addSpecProfile(ident);
		}

		// Set model information
		reading.setModelInfo(MdcCodeUtils.printableAscii(modelNumber), MdcCodeUtils.printableAscii(manufacturerName));
		
		reading.setProductSpec(
				5, // segment 5 is the firmware revision segment
				MdcCodeUtils.printableAscii(firmwareRevision), 
				null); 
		// Indices match FhirBundleExporter's switch, whose code is 531971 plus the index: hardware
		// at 3 gives 531974, firmware at 5 gives 531976.
		reading.setProductSpec(3, MdcCodeUtils.printableAscii(hardwareRevision), null); 
		reading.setProductSpec(4, MdcCodeUtils.printableAscii(softwareRevision), null); 
		reading.setProductSpec(1, MdcCodeUtils.printableAscii(serialNumber), null); 

		reading.setCertData(certData);
		reading.buildTimeFormatter(false);
		
		// Store a reading in a map keyed to the system identifier
		if(this.systemId != null)
			synchronized(PcdMessageGenerator.getPersonMap()){
				// Replaces any earlier reading for this id; exportBundles locks this same map
				// before calling getPerson.
				PcdMessageGenerator.getPersonMap().put(this.systemId, reading);
			}
		return;		
	}
	
	/**
	 * Reads id[3] down to id[0], so id[0] is least significant. For example {0x10,0,0,0} is 16
	 * seconds, stored as 16,000,000. The caller guarantees exactly four bytes.
	 */
	private void setRelativeTime(byte[] id) {
		long secondsSinceBoot = 0x00;

		// little endian 4 byte integer
		for (int i = 0; i < 4; i++)
			secondsSinceBoot = (long) (secondsSinceBoot << 8)
			+ ((long) (id[3 - i]) & 0xFF);
		reading.setRelativeHiResTime(secondsSinceBoot * 10_000_00);
	}
	/**
	 * This is the same object that went into the person map when a system id was decoded.
	 */
	public DeviceInfo getReading() {
		return reading;
	}
}
