/*
 * Turns a list of Observation2 readings into FHIR DSTU2 Observation resources and appends them to
 * a Bundle, all within the constructor. For each reading the constructor picks one builder from
 * its flags, validity, trust and record type, and adds a string observation as well when the
 * reading has a label. Each builder sets the shared observationId field before calling
 * newObservation, which stamps the id, code, references and effective time. The builder then fills
 * a value or a data-absent reason and calls addExtraComponents. addExtraComponents reads
 * readingIndex and readingEntryIndex, which the constructor updates after each reading, to link to
 * an earlier reading whose sequence number equals this reading's rank.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.AsnTypes;
import ca.uhn.fhir.model.api.TemporalPrecisionEnum;
import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;
import ca.uhn.fhir.model.dstu2.composite.CodingDt;
import ca.uhn.fhir.model.dstu2.composite.QuantityDt;
import ca.uhn.fhir.model.dstu2.composite.ResourceReferenceDt;
import ca.uhn.fhir.model.dstu2.composite.SampledDataDt;
import ca.uhn.fhir.model.dstu2.composite.SimpleQuantityDt;
import ca.uhn.fhir.model.dstu2.resource.Bundle;
import ca.uhn.fhir.model.dstu2.resource.Device;
import ca.uhn.fhir.model.dstu2.resource.Observation;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.ObservationStatusEnum;
import ca.uhn.fhir.model.primitive.DateTimeDt;
import ca.uhn.fhir.model.primitive.DecimalDt;
import ca.uhn.fhir.model.primitive.StringDt;
import ca.uhn.fhir.model.primitive.UriDt;
import com.talnoria.ahd.asn.MdcCodeFormatter;
import com.talnoria.ahd.association.NexusAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// Builds FHIR observations from intermediary readings and adds them to the given bundle.
public class ObservationBuilder2 {
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ObservationBuilder2.class);
	/**
	 * newObservation copies this value as the id, so every builder must assign it first; the
	 * initial value carries no counter.
	 */
	private String observationId = "OBR_1:1.0.";
	/**
	 * Two separate counters: numeric observations get ids "OBR_1:1.0.N" and all other kinds get
	 * "OBR_1:1.0.0.N", so the first of each kind ends in 1.
	 */
	private int plainIdCount = 0;
	private int nestedIdCount = 0;
	
	/**
	 * Kept so addExtraComponents can scan earlier readings when resolving a rank link.
	 */
	List<Observation2> readings = null;
	private int readingIndex = 0;
	// Bundle position of each reading's first observation, or -1 when it added none.
	private List<Integer> readingEntryIndex = new ArrayList<Integer>();
	
	private Bundle bundle;

	/**
	 * All conversion happens here, so the bundle already holds every observation when construction
	 * returns.
	 */
	public ObservationBuilder2(Bundle resultBundle, List<Observation2> readingList, Patient patient, Device device) {
		this.readings = readingList;
		bundle = resultBundle;

		for(Observation2 r : readings) {
			// Taking the entry count before the builders run lets the constructor tell whether
			// this reading added anything, and where its first observation sits.
			int entriesBefore = bundle.getEntry().size();
			// A reading with flags becomes a numeric observation when valid and a coded one
			// otherwise; without flags, trusted readings become sampled data, and the rest become
			// MDC-coded values only when they have a record type.
			if(r.hasFlags()) {
				if(r.isValid()) {
					addNumericObservation(r, device, patient);
				} else {
					addCodedObservation(r, device, patient);
				}
			} else {
				if(r.isTrusted()) {
					addSampledObservation(r, device, patient);
				} else {
					if(r.getRecordType() != null)
						addValueObservation(r, device, patient);
				}
			}

			// Runs regardless of the branch above, so one reading can add two entries; the label
			// must be non-null here.
			if(!r.getLabel().isEmpty()) {
				addStringObservation(r, device, patient);
			}

			// Incremented only after the builders run, so while they run readingIndex equals the
			// position of the current reading in readings.
			readingIndex += 1;
			// For example, with 3 entries before and 5 after, 3 is stored; a reading that added
			// nothing stores -1 so later rank links skip it.
			readingEntryIndex.add(bundle.getEntry().size() > entriesBefore ? entriesBefore : -1);
		}
	}
	
	// Statuses with the 0x80 bit set, or none at all, give no absent reason
	private CodeableConceptDt statusReason(Integer priority) {
		CodeableConceptDt codeableConcept = null;
		String msg = "";
		// Null, zero, or any status with bit 0x80 skips everything and returns null.
		if(priority != null && priority != 0 && (priority & 0x80) == 0) {
			// Bits are tested in this fixed order and the first match wins: 0x4000 together with
			// 0x8000 gives "questionable", not "invalid"; a status whose first match is 0x800,
			// 0x400, 1 or 2 returns null.
			if((priority & 0x4000) != 0)
				msg = "Measurement reported questionable";
			else if((priority & 0x8000) != 0)
				msg = "Measurement reported as invalid";
			else if ((priority & 0x1000) != 0)
				msg = "Measurement reported as still calibrating";
			else if((priority & 0x20) != 0)
				msg = "Measurement reported as ongoing (not finished)";
			else if((priority & 0x40) != 0)
				msg = "Measurement reported as early (incomplete)";
			else if((priority & 0x2000) != 0)
				msg = "Measurement status reported as not available";
			else if((priority & 0x800) != 0){
				return null;
			} else if((priority & 0x400) != 0){
				return null;
			} else if((priority & 1) != 0){
				return null;
			} else if((priority & 2) != 0){
				return null;
			}
			// Reached for the six message bits, and also for a status with none of the tested bits
			// (for example 0x10), which still gets the error concept with the initial message.
			codeableConcept = FhirHelper.codeableConcept("error", msg, "http://hl7.org/fhir/data-absent-reason");
		}
		return codeableConcept;
	}
	
	// MDC coded value built from two code parts
	private CodeableConceptDt mdcCode(Integer partition, Integer index) {
		// The code is partition shifted left 8 plus index: partition 2 and index 5 give 517.
		return FhirHelper.codeableConcept(
				String.valueOf((partition << 8) + index), 
				MdcCodeFormatter.format(new AsnTypes.IntBase2(partition), new AsnTypes.IntBase2(index)), "MDC"
				);
	}

	private CodingDt mdcCodeCoding() {
		CodingDt datatype = new CodingDt();
		datatype.setCode("code");
		datatype.setDisplay("Value is an MDC code");
		return datatype;
	}

	private CodingDt quantityTypeCoding(IeeeFloat value) {
		CodingDt datatype = new CodingDt();
		datatype.setSystem("http://hl7.org/fhir/data-types");
		datatype.setCode("Quantity");
		// The type label follows only whether the display string contains a decimal point.
		if(value.toDisplayString().contains(".")) {
			datatype.setDisplay("Value is a Numeric Data Type double");
		} else {
			datatype.setDisplay("Value is a Numeric Data Type integer");
		}
		return datatype;
	}
	
	/**
	 * Returns null when isSpecial is false; absentReasonFor handles exactly that case, so callers
	 * that check it first never store a null value.
	 */
	private QuantityDt quantityValue(IeeeFloat value, Integer unitCode) {
		QuantityDt quantityDt = null;
		if(value.isSpecial()) {
			// The display string is parsed back into a number: "36.6" becomes a double 36.6 and
			// "120" a long 120.
			if(value.toDisplayString().contains(".")) {
				quantityDt = new QuantityDt(Double.valueOf(value.toDisplayString()).doubleValue());
			} else {
				quantityDt = new QuantityDt(Long.valueOf(value.toDisplayString()).longValue());				
			}
			if(unitCode != null) 
				quantityDt = applyUnit(unitCode, quantityDt);
		}
		return quantityDt;
	}
	
	/**
	 * Returns the given quantity, or a new one when null is passed, so setSampledData can cast the
	 * result back to its SimpleQuantityDt.
	 */
	private QuantityDt applyUnit(Integer unitCode, QuantityDt quantityDt) {
		UriDt system = new UriDt("urn:iso:std:iso:11073:10101");
		String codingString = MdcCodeFormatter.format(new AsnTypes.IntBase2(4), new AsnTypes.IntBase2(unitCode));
		// The unit code is formatted with partition 4, and that formatted text is also stored as
		// the system's element id.
		system.setElementSpecificId(codingString);
		if(quantityDt == null)
			quantityDt = new QuantityDt();
		Long codeLong = MdcCodeFormatter.toLongValue(codingString);
		// When the formatted code cannot be turned into a number, the quantity goes back without
		// system, code or unit.
		if(codeLong != null) {
			quantityDt.setSystem(system).setCode(String.valueOf(codeLong));
			quantityDt.setUnit(FhirHelper.unitName(String.valueOf(unitCode)));
		}
		return quantityDt;
	}

	/**
	 * The value must be non-null, since it is unboxed before the unit is checked.
	 */
	private QuantityDt longQuantity(Long value, Integer unitCode) {
		QuantityDt quantityDt = new QuantityDt(value.longValue());
		if(unitCode != null) 
			quantityDt = applyUnit(unitCode, quantityDt);
		return quantityDt;
	}	

	/**
	 * Component code is code shifted left 16 plus slot: code 1 and slot 2649 give 68185. A status
	 * reason takes precedence, then a special-value reason, and a quantity is set only when
	 * neither applies.
	 */
	private Observation.Component buildComponent(int code, int slotIndex, Integer flags, Integer unitCode, IeeeFloat value) {
		Observation.Component component = new Observation.Component();
		component.setCode(FhirHelper.codeableConcept(
				String.valueOf(
						(code << 16) + slotIndex), 
						MdcCodeFormatter.format(new AsnTypes.IntBase2(code), new AsnTypes.IntBase2(slotIndex)),
						"urn:iso:std:iso:11073:10101"
						)
				);
		CodeableConceptDt reason = statusReason(flags);
		if(reason !=null) {
			component.setDataAbsentReason(reason);
		} else {
			CodeableConceptDt absentCode = absentReasonFor(value);
			if(absentCode != null) {
				component.setDataAbsentReason(absentCode);
			} else {
				component.setValue(quantityValue(value, unitCode));
				component.getCode().addCoding(quantityTypeCoding(value));
			}
		}
		return component;
	}

	/**
	 * The value is the MDC code built from msb and lsb, so msb 1 and lsb 3 give 259; no
	 * special-value check applies here.
	 */
	private Observation.Component buildIntComponent(int code, int slotIndex, Integer flags, Integer msb, Integer lsb) {
		Observation.Component component = new Observation.Component();
		component.setCode(FhirHelper.codeableConcept(
				String.valueOf(
						(code << 16) + slotIndex), 
						MdcCodeFormatter.format(new AsnTypes.IntBase2(code), new AsnTypes.IntBase2(slotIndex)),
						"urn:iso:std:iso:11073:10101"
						)
				);
		CodeableConceptDt reason = statusReason(flags);
		if(reason !=null) {
			component.setDataAbsentReason(reason);
		} else {
			component.setValue(mdcCode(msb, lsb));
			component.getCode().addCoding(mdcCodeCoding());
		}
		return component;
	}

	private Observation.Component buildLongComponent(int code, int slotIndex, Integer flags, Integer unitCode, Long value) {
		Observation.Component component = new Observation.Component();
		component.setCode(FhirHelper.codeableConcept(
				String.valueOf(
						(code << 16) + slotIndex), 
						MdcCodeFormatter.format(new AsnTypes.IntBase2(code), new AsnTypes.IntBase2(slotIndex)),
						"urn:iso:std:iso:11073:10101"
						)
				);
		CodeableConceptDt reason = statusReason(flags);
		if(reason !=null) {
			component.setDataAbsentReason(reason);
		} else {
			component.setValue(longQuantity(value, unitCode));
			// The type coding comes from a fixed zero SFLOAT rather than from the long value, so
			// every long component gets the same label.
			component.getCode().addCoding(quantityTypeCoding(new IeeeFloat(0, 0, IeeeFloat.Format.SFLOAT)));
		}
		return component;
	}
	
	/**
	 * Reads observationId as it stands at call time; the device and patient must already have ids
	 * for the references.
	 */
	private Observation newObservation(int code,
			int slotIndex,
			Observation2 reading,
			Patient patient,
			Device device
			) {
		Observation observation = new Observation();
		observation.setId(observationId);
		observation.setStatus(ObservationStatusEnum.FINAL);
		observation.setDevice(new ResourceReferenceDt("Device/"+device.getId().getValue()));
		observation.setSubject(new ResourceReferenceDt("Patient/"+patient.getId().getValue()));

		List<ResourceReferenceDt> performers = new ArrayList<ResourceReferenceDt>();
		performers.add(new ResourceReferenceDt("Patient/"+patient.getId().getValue()));
		observation.setPerformer(performers);

		// The shift happens in int before widening to long, so a large code can overflow before
		// the cast; code 4 and slot 2 give 262146.
		observation.setCode(FhirHelper.codeableConcept(
				String.valueOf(
						Long.valueOf((long) (code << 16) + slotIndex)), 
						MdcCodeFormatter.format(new AsnTypes.IntBase2(code), new AsnTypes.IntBase2(slotIndex)),
						"MDC"
						)
				);

		// Effective time of the observation.
		boolean incomplete = false;
		// Incomplete is true only when the reading is neither complete nor abnormal.
		if(!reading.isComplete()) {
			incomplete = !reading.isAbnormal();
		}

		Calendar calendar;
		TimeConverter deviceTime = reading.getDevice();
		// Time sources are tried in order: created time corrected with zero offset, then expiry
		// with batch and step converted from NTP, then start time when a duration exists, then end
		// time when an offset exists.
		if(reading.getCreatedTime() != null) {
			calendar = deviceTime.correctTime(reading.getCreatedTime(), 0L, incomplete);
		} else {
			if(reading.getExpiry() != null && reading.getBatch() != null && reading.getStep() != null) {
				calendar = deviceTime.toLocalFromNtp(reading.getExpiry(), reading.getBatch(), reading.getStep(), incomplete);
			} else {
				if(reading.getDurationMillis() != null)  {
					calendar = reading.getStartTime();
				} else {
					if(reading.getOffsetMillis() != null) {
						calendar = reading.getEndTime();
					} else {
						// With none of these present, an error is logged and the current time is
						// used so the observation still gets a time.
						NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.mOxpInternal, "No time stamp from intermediary. Should not happen.");
						calendar = Calendar.getInstance();
					}
				}

			}
		}

		DateTimeDt dateTime = new DateTimeDt();
		// Milliseconds are kept only when the device reports ISO-format time; otherwise precision
		// drops to seconds.
		if(deviceTime.isIsoFormat()) {
			dateTime.setValue(calendar.getTime(), TemporalPrecisionEnum.MILLI);
		} else {
			dateTime.setValue(calendar.getTime(), TemporalPrecisionEnum.SECOND);
		}
		// Copying the calendar's zone keeps the stored time in the device-corrected zone rather
		// than the default.
		dateTime.setTimeZone(calendar.getTimeZone());
		observation.setEffective(dateTime);
		return observation;
	}
	
	/**
	 * dataItems must hold at least one value: the trailing-space trim below takes length minus
	 * one, so an empty list would throw.
	 */
	private void setSampledData(Observation observation, Long period, List<Double> dataItems, Integer unitCode) {
		CodingDt datatype = new CodingDt();
		datatype.setCode("SampledData");
		datatype.setDisplay("Data is a periodic array");

		SampledDataDt sampledData = new SampledDataDt();
		
		String joinedData = "";
		for(Double d : dataItems) {
			joinedData += (d.toString() + " ");
		}
		sampledData.setData(joinedData.substring(0, joinedData.length()-1));

		sampledData.setDimensions(1);
		sampledData.setFactor(1.0);
		DecimalDt milliPeriod = new DecimalDt();
		// The period is divided by 1000, so 250 becomes 0.25; division by 1000 always terminates,
		// so BigDecimal needs no rounding context.
		milliPeriod.setValue(new BigDecimal(period.doubleValue()).divide(new BigDecimal(1000.0)));
		sampledData.setPeriod(milliPeriod);
		SimpleQuantityDt sQD = new SimpleQuantityDt();
		if(unitCode != null) {
			sQD = (SimpleQuantityDt) applyUnit(unitCode, sQD);
		}
		// The origin value is set after the unit, so it stays 0.0 whether or not a unit was
		// applied.
		sQD.setValue(0.0);
		sampledData.setOrigin(sQD);
		observation.setValue(sampledData);
		observation.getCode().getCoding().add(datatype);
	}	
	
	/**
	 * Unlike the other builders, this one ignores order and index for the observation code and
	 * uses group and slot directly.
	 */
	private void addNumericObservation(Observation2 reading, Device device, Patient patient) {
		plainIdCount += 1;
		observationId = "OBR_1:1.0." + String.valueOf(plainIdCount);
		int contextCode = reading.getGroup();
		int objIndex = reading.getSlot();
		Observation obs = newObservation(contextCode, objIndex, reading, patient, device);
		
		Integer slotSpecGroupNo = reading.getGroup();
		// Components use order when present, else the group, as their code, paired with each entry
		// of the index list as slot.
		Integer slotSpecSlotNo = reading.getOrder() != null ? reading.getOrder() : slotSpecGroupNo;
		Integer unitCode = reading.getUnitCode();
		Integer priority = reading.getPriority();

		for(int j = 0; j < reading.getIndexList().size(); ++j) {
			// For final readings each component takes its status from codeList and its unit from
			// subIndexList at the same position; both lists must be at least as long as the index
			// list.
			if(reading.isFinal()) {
				priority = reading.getCodeList().get(j);
				unitCode = reading.getSubIndexList().get(j);
			}
			
			obs.getComponent().add(buildComponent(slotSpecSlotNo, reading.getIndexList().get(j), priority, unitCode, reading.getValueList().get(j)));
		}

		addExtraComponents(reading, obs);

		bundle.addEntry().setResource(obs);
	}

	/**
	 * All fixed components pass status 0, so statusReason gives null and their values are always
	 * set.
	 */
	private void addExtraComponents(Observation2 reading, Observation obs) {
		if(reading.getDiastolicValue() != null) {
			obs.getComponent().add(buildComponent(1, 2649, 0, 2176, reading.getDiastolicValue()));
		}

		if(reading.getOffsetMillis() != null) {
			obs.getComponent().add(buildLongComponent(1, 2537, 0, 2195, reading.getOffsetMillis()));
		}

		if(reading.getDurationMillis() != null) {
			obs.getComponent().add(buildLongComponent(1, 2449, 0, 2195, reading.getDurationMillis()));
		}

		// flagList supplies the high part and seqList the low part of each code, so flagList must
		// be at least as long as seqList.
		if(!reading.getSeqList().isEmpty()) {
			for(int j=0; j < reading.getSeqList().size(); ++j ) {
				obs.getComponent().add(buildIntComponent(1, 2657, 0, reading.getFlagList().get(j), reading.getSeqList().get(j)));
			}
		}

		if(reading.getRank() != null) {
			int needle = reading.getRank();
			//scan backwards in list for this index until find the sequence
			int c = readingIndex - 1; //start on last one (ignore self)
			// Only readings before the current one are searched, nearest first; when none matches,
			// c ends at -1 and no link is added.
			while(c >= 0) {
				if(readings.get(c).getSequenceNumber() == needle) {
					break;
				}
				--c;
			}
			// Link this observation to the one found
			if(c >= 0 && readingEntryIndex.get(c) >= 0) {
				// Finds the earlier reading's first observation by the bundle position recorded
				// when that reading was built.
				String targetId = ((Observation)(bundle.getEntry().get(readingEntryIndex.get(c)).getResource())).getId().getValue();
				ResourceReferenceDt referenceDt = new ResourceReferenceDt();
				referenceDt.setReference("Observation/"+ targetId);
				obs.addRelated().setTarget(referenceDt);
			}
		}
	}
	
	/**
	 * A reason is returned only when isSpecial is false, complementing quantityValue, which builds
	 * a value only when it is true.
	 */
	private CodeableConceptDt absentReasonFor(IeeeFloat value) {
		CodeableConceptDt codeableConcept = null;
		if(!value.isSpecial()) {
			String msg = "";
			if(value.getSpecialValue() == IeeeFloat.SpecialValue.NAN) {
				msg = "NaN (Not a number)";
			} else if(value.getSpecialValue() == IeeeFloat.SpecialValue.PINF ){
				msg = "PINF: value indicates Positive Infinity";
			} else if(value.getSpecialValue() == IeeeFloat.SpecialValue.NINF) {
				msg = "NINF: value indicates Negative Infinity";
			} else if(value.getSpecialValue() == IeeeFloat.SpecialValue.NRes) {
				msg = "Not at this resolution";
			} else if(value.getSpecialValue() == IeeeFloat.SpecialValue.Reserved) {
				msg = "Special value encoded is reserved; it's meaning is unknown";
			}
			// Every reason here uses code "NaN"; a special value matching none of the five cases
			// keeps the initial message.
			codeableConcept = FhirHelper.codeableConcept("NaN", msg ,"http://hl7.org/fhir/data-absent-reason");
		}
		return codeableConcept;
	}

	private CodingDt stringTypeCoding() {
		CodingDt datatype = new CodingDt();
		datatype.setCode("string");
		datatype.setDisplay("Value is a string");
		return datatype;
	}
	
	/**
	 * Order and index, when present, replace group and slot for the observation code; this pattern
	 * repeats in the sampled, value and string builders.
	 */
	private void addCodedObservation(Observation2 reading, Device device, Patient patient) {
		int contextCode = reading.getGroup();
		if(reading.getOrder() != null) {
			contextCode = reading.getOrder();
		}
		int objIndex = reading.getSlot();
		if(reading.getIndex() != null) {
			objIndex = reading.getIndex();
		}
		
		nestedIdCount += 1;
		observationId = "OBR_1:1.0.0." + String.valueOf(nestedIdCount);
		
		Observation obs = newObservation(contextCode, objIndex, reading, patient, device);
		// A null priority becomes 0, which statusReason treats as no reason.
		int statusCode = reading.getPriority() == null ? 0 : reading.getPriority();
		IeeeFloat testCode = reading.getSystolicValue();
		CodeableConceptDt reason = statusReason(statusCode);
		if(reason !=null) {
			obs.setDataAbsentReason(reason);
		} else {
			CodeableConceptDt absentCode = absentReasonFor(testCode);
			if(absentCode != null) {
				obs.setDataAbsentReason(absentCode);
			} else {
				obs.setValue(quantityValue(
						reading.getSystolicValue()
						, reading.getUnitCode()));
				obs.getCode().addCoding(quantityTypeCoding(reading.getSystolicValue()));
			}
		}

		addExtraComponents(reading, obs);
		
		bundle.addEntry().setResource(obs);		
	}
	
	private void addSampledObservation(Observation2 reading, Device device, Patient patient) {
		int contextCode = reading.getGroup();
		if(reading.getOrder() != null) {
			contextCode = reading.getOrder();
		}
		int objIndex = reading.getSlot();
		if(reading.getIndex() != null) {
			objIndex = reading.getIndex();
		}
		
		nestedIdCount += 1;
		observationId = "OBR_1:1.0.0." + String.valueOf(nestedIdCount);

		Observation obs = newObservation(contextCode, objIndex, reading, patient, device);
		
		int statusCode = reading.getPriority() == null ? 0 : reading.getPriority();
		
		CodeableConceptDt reason = statusReason(statusCode);
		if(reason != null)  {
			obs.setDataAbsentReason(reason);
		} else {
			// Base millis becomes the period and the double list becomes the data, so that list
			// must not be empty.
			setSampledData(obs, reading.getBaseMillis(), reading.getDoubleList(), reading.getUnitCode());
		}
		addExtraComponents(reading, obs);
		
		bundle.addEntry().setResource(obs);		
	}

	private void addValueObservation(Observation2 reading, Device device, Patient patient) {
		int contextCode = reading.getGroup();
		if(reading.getOrder() != null) {
			contextCode = reading.getOrder();
		}
		int objIndex = reading.getSlot();
		if(reading.getIndex() != null) {
			objIndex = reading.getIndex();
		}
		
		nestedIdCount += 1;
		observationId = "OBR_1:1.0.0." + String.valueOf(nestedIdCount);
		Observation obs = newObservation(contextCode, objIndex, reading, patient, device);
		
		int statusCode = reading.getPriority() == null ? 0 : reading.getPriority();

		CodeableConceptDt reason = statusReason(statusCode);
		if(reason !=null) {
			obs.setDataAbsentReason(reason);
		} else {			
			// The value code takes kind when present, else the context code, as its high part and
			// the record type as its low part.
			obs.setValue(mdcCode(
					reading.getKind() != null ? reading.getKind() : contextCode,
							reading.getRecordType()
					)
			);
			obs.getCode().getCoding().add(mdcCodeCoding());
		}
		addExtraComponents(reading, obs);

		bundle.addEntry().setResource(obs);		
	}

	private void addStringObservation(Observation2 reading, Device device, Patient patient) {
		int contextCode = reading.getGroup();
		if(reading.getOrder() != null) {
			contextCode = reading.getOrder();
		}
		int objIndex = reading.getSlot();
		if(reading.getIndex() != null) {
			objIndex = reading.getIndex();
		}
		
		nestedIdCount += 1;
		observationId = "OBR_1:1.0.0." + String.valueOf(nestedIdCount);
		Observation obs = newObservation(contextCode, objIndex, reading, patient, device);
		
		int statusCode = reading.getPriority() == null ? 0 : reading.getPriority();
		
		CodeableConceptDt reason = statusReason(statusCode);
		if(reason !=null) {
			obs.setDataAbsentReason(reason);
		} else {			
			// This runs after the reading's main observation, so rank links resolve to that
			// earlier entry and not to this one.
			obs.setValue(new StringDt(reading.getLabel()));
			obs.getCode().getCoding().add(stringTypeCoding());
		}
		addExtraComponents(reading, obs);

		bundle.addEntry().setResource(obs);			
	}
}
