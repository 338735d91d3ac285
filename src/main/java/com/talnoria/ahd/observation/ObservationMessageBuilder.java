/*
 * Converts one Observation2 reading into an ordered list of ObxSegment objects. toSegments first
 * picks a timestamp string from whichever time source the reading carries. It then routes by
 * shape: repeating readings go to addMultiValues, and the others produce one main segment from a
 * single value, a code, bit string or text value, or a sample list. Each of these paths then calls
 * addAttributeSegments, which appends one segment for each optional attribute present. Segments
 * build up in the segments field, so each call to toSegments appends to the same list it returns.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.DeviceUnits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/*
	Turns an intermediary reading into a set of OBX segments that can be put into an HL7 message.
 */

public class ObservationMessageBuilder {

	/**
	 * Reading that every method reads from; set by the constructor.
	 */
	Observation2 data=null;
	private ArrayList<ObxSegment> segments=new ArrayList<ObxSegment>();
	/**
	 * Starts as the reading's description; toSegments appends a notice to it whenever a timestamp
	 * falls back on the provided time.
	 */
	String text="";
	TimeConverter timeConverter=null;

	/**
	 * tc formats whichever timestamp toSegments picks, so it must be non-null when the reading
	 * carries a time.
	 */
	ObservationMessageBuilder(Observation2 ir, TimeConverter tc)
	{
		data=ir;
		timeConverter=tc;
		text=ir.getDescription();
	}

	/**
	 * Builds the MDC code in partition 4 followed by "^^" and the escaped name; the name part is
	 * left off when the name is empty, giving the bare code. Used as the units field.
	 */
	private String formatIdWithStatus(int unitCode) {
		String id=MdcCodeUtils.formatMdcCode(4,unitCode);
		if (!data.getName().isEmpty()) {
			id+="^^"+ObxSegment.escapeText(data.getName());
		}
		return id;
	}

	/**
	 * Shared by the three value branches of addDirectSegments. The caller passes an empty string
	 * to leave units, the note or the equipment id unset. The timestamp goes into the condition
	 * code field.
	 */
	private void fillSegment(ObxSegment obx, String obsId, String units, String comment, String resultStatus, String timeStamp, String sourceEui64)
	{
		obx.setIndex(data.getSequenceNumber());
		obx.setIdentifier(obsId);
		if (!units.isEmpty()) {
			obx.setUnits(units);
		}
		if (!comment.isEmpty()) {
			obx.addNote(comment);
		}
		obx.setResultStatus(resultStatus);
		obx.setConditionCode(timeStamp);
		if (!sourceEui64.isEmpty()) {
			obx.setEquipmentId(sourceEui64);
		}
	}

	private void addSingleValueSegment(String timeStamp) {
		ObxSegment obx=new ObxSegment(false,false, HL7DataTypes.ValueType.NM);
		obx.setIndex(data.getSequenceNumber());
		IeeeFloat value=data.getSystolicValue();
		String resultStatus;
		// A special value is written as the value with status R; any other value goes into a note
		// instead and the status becomes X.
		if (value.isSpecial()) {
			obx.setValue(value.toDisplayString());
			resultStatus="R";
		} else {
			obx.addNote(value.toDisplayString());
			resultStatus="X";
		}
		if (data.getUnitCode()!=null) {
			obx.setUnits(formatIdWithStatus(data.getUnitCode()));
		}
		if (data.getPriority()!=null)
		{
			// Parsing of applyFlagCodes output: the last character becomes the result status, and
			// when the result is longer than two characters everything before the last two becomes
			// a note. For example, a 6-character result gives a note from characters 0 to 3, a
			// status from character 5, and drops character 4.
			String result=MdcCodeUtils.applyFlagCodes(data.getPriority(),resultStatus);
			resultStatus=result.substring(result.length()-1);
			if (result.length()>2) {
				obx.addNote(result.substring(0,result.length()-2));
			}
		}
		// The sub-id list goes into the equipment id only when some flag key matched in
		// buildSubIdList.
		String seqList=buildSubIdList();
		if (!seqList.isEmpty())
		{
			obx.setEquipmentId(seqList);
		}
		obx.setIdentifier(buildObservationId());
		obx.setResultStatus(resultStatus);
		obx.setConditionCode(timeStamp);
		segments.add(obx);
		addAttributeSegments(resultStatus,true);
	}

	//adds the segments for the reading's attributes
	private void addAttributeSegments(String resultStatus, boolean multiValued)
	{
		//supplemental types
		if (data.getSeqList().size()>0) {
			// Collects every flag key other than kind8; buildSubIdList takes the kind8 keys, so
			// the two split the flag list between them. Each key is paired with the first seq
			// entry, not with an entry at its own position.
			String flags="";
			for (Integer key : data.getFlagList()) {
				if (key!= DeviceUnits.kind8.value) {
					flags += MdcCodeUtils.formatMdcCode(key, data.getSeqList().get(0)) + "~";
				}
			}
			// Drops the trailing separator, so "A~B~" becomes "A~B".
			if (flags.endsWith("~")) {
				flags = flags.substring(0, flags.length() - 1);
			}
			if (!flags.isEmpty()) {
				ObxSegment obx = new ObxSegment(false, multiValued, HL7DataTypes.ValueType.CWE);
				obx.setIdentifier("68193^MDC_ATTR_SUPPLEMENTAL_TYPES^MDC");
				obx.setValue(flags);
				obx.setResultStatus(resultStatus);
				segments.add(obx);
			}
		}
		//physiological id
		if (!data.isValid() && data.getIndex()!=null) {
			// Added only for a reading that is neither repeating nor final and has a single index;
			// the code partition comes from getSubIdBase.
			if (!data.isFinal()) {
				int idcode = getSubIdBase();
				ObxSegment obx = new ObxSegment(false, multiValued, HL7DataTypes.ValueType.CWE);
				obx.setIdentifier("67883^MDC_ATTR_ID_PHYSIO^MDC");
				obx.setValue(MdcCodeUtils.formatMdcCode(idcode, data.getIndex()));
				segments.add(obx);
			}
		}
		//diastolic
		if (data.getDiastolicValue()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.NM);
			// Same rule as the main value: a special value goes in the value with the caller's
			// status, any other becomes a note with status X.
			if (data.getDiastolicValue().isSpecial()) {
				obx.setValue(data.getDiastolicValue().toDisplayString());
				obx.setResultStatus(resultStatus);
			} else {
				obx.addNote(data.getDiastolicValue().toDisplayString());
				obx.setResultStatus("X");
			}
			obx.setIdentifier("68185^MDC_ATTR_TIME_PD_MSMT_ACTIVE^MDC");
			obx.setUnits("264320^MDC_DIM_SEC^MDC");
			segments.add(obx);
		}
		//pulse
		if (data.getPulseValue()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.NM);
			if (data.getPulseValue().isSpecial()) {
				obx.setValue(data.getPulseValue().toDisplayString());
				obx.setResultStatus(resultStatus);
			} else {
				obx.addNote(data.getPulseValue().toDisplayString());
				obx.setResultStatus("X");
			}
			obx.setIdentifier("67914^MDC_ATTR_NU_ACCUR_MSMT^MDC");
			// The units here are the bare partition-4 code without the name that
			// formatIdWithStatus adds.
			if (data.getUnitCode()!=null) {
				obx.setUnits(MdcCodeUtils.formatMdcCode(4, data.getUnitCode()));
			}
			segments.add(obx);
		}
		//durationMillis
		if (data.getDurationMillis()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.NM);
			// This value and the next two time values are written as decimal strings under a
			// microsecond unit code.
			obx.setValue(MdcCodeUtils.toDecimalString(data.getDurationMillis()));
			obx.setResultStatus(resultStatus);
			obx.setIdentifier("67985^MDC_ATTR_TIME_STAMP_REL^MDC");
			obx.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
			segments.add(obx);
		}
		//offsetMillis
		if (data.getOffsetMillis()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.NM);
			obx.setValue(MdcCodeUtils.toDecimalString(data.getOffsetMillis()));
			obx.setResultStatus(resultStatus);
			obx.setIdentifier("68073^MDC_ATTR_TIME_STAMP_REL_HI_RES^MDC");
			obx.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
			segments.add(obx);
		}
		//baseMillis
		if (data.getBaseMillis()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.NM);
			obx.setValue(MdcCodeUtils.toDecimalString(data.getBaseMillis()));
			obx.setResultStatus(resultStatus);
			obx.setIdentifier("67981^MDC_ATTR_TIME_PD_SAMP^MDC");
			obx.setUnits("264339^MDC_DIM_MICRO_SEC^MDC");
			segments.add(obx);
		}
		//count
		if (data.getCount()!=null) {
			//make observation
			HashMap<Integer,String> flags=new HashMap<Integer,String>();
			// Maps a bit position to the name that bitFlagsToNames emits for a set bit; the
			// alert-op map below works the same way for bits 0 to 2.
			flags.put(0,"smooth-curve(0)");
			flags.put(1,"delayed-curve(1)");
			flags.put(2,"static-scale(2)");
			flags.put(3,"sa-ext-val-range(3)");
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.CWE);
			obx.setValue(MdcCodeUtils.bitFlagsToNames(data.getCount(), false, flags));
			obx.setResultStatus(resultStatus);
			obx.setIdentifier("531980^MDC_SA_SPECN_FLAGS^MDC");
			segments.add(obx);
		}
		//alert op
		if (data.getLength()!=null) {
			//make observation
			HashMap<Integer,String> flags=new HashMap<Integer,String>();
			flags.put(0,"limit-alert-off(0)");
			flags.put(1,"limit-low-off(1)");
			flags.put(2,"limit-upper-off(2)");
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.CWE);
			obx.setValue(MdcCodeUtils.bitFlagsToNames(data.getLength(), false, flags));
			obx.setResultStatus(resultStatus);
			obx.setIdentifier("67846^MDC_ATTR_AL_OP_STAT^MDC");
			segments.add(obx);
		}
		//limits
		if (data.getValueArray()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.NM);
			// Reads positions 0 and 1. When both are special the value is "first~second";
			// otherwise the status is X and a note holds whichever of the two is special, trying
			// the first one before the second. When neither is special no note is added.
			if (data.getValueArray()[0].isSpecial() && data.getValueArray()[1].isSpecial()) {
				obx.setValue(data.getValueArray()[0].toDisplayString() + "~" + data.getValueArray()[1].toDisplayString());
				obx.setResultStatus(resultStatus);
			} else {
				if (data.getValueArray()[0].isSpecial()) {
					obx.addNote(data.getValueArray()[0].toDisplayString());
				} else if (data.getValueArray()[1].isSpecial()){
					obx.addNote(data.getValueArray()[1].toDisplayString());
				}
				obx.setResultStatus("X");
			}
			obx.setIdentifier("67892^MDC_ATTR_LIMIT_CURR^MDC");
			if (data.getUnitCode()!=null) {
				obx.setUnits(MdcCodeUtils.formatMdcCode(4, data.getUnitCode()));
			}
			segments.add(obx);
		}
		//strs
		if (data.getStringArray()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.ST);
			// Joins the two escaped strings with "~", so the array needs at least two entries.
			obx.setValue(ObxSegment.escapeText(data.getStringArray()[0]) + "~" + ObxSegment.escapeText(data.getStringArray()[1]));
			obx.setIdentifier("68104^MDC_ATTR_AL_OP_TEXT_STRING^MDC");
			obx.setResultStatus(resultStatus);
			segments.add(obx);
		}
		//contextKey
		if (!data.getText().isEmpty()) {
			//make observation
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.EI);
			// The context key text fills both the entity id and the universal id, with "EUI-64" as
			// the id type.
			obx.setValue(data.getText() + "^^" + data.getText() + "^EUI-64");
			obx.setIdentifier("68216^MDC_ATTR_CONTEXT_KEY^MDC");
			obx.setResultStatus(resultStatus);
			segments.add(obx);
		}
		//rank
		if (data.getRank()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false, multiValued, HL7DataTypes.ValueType.ST);
			// The rank goes into the reported index; the value itself is empty.
			obx.setReportedIndex(data.getRank());
			obx.setValue("");
			obx.setIdentifier("68167^MDC_ATTR_SOURCE_HANDLE_REF^MDC");
			obx.setResultStatus(resultStatus);
			segments.add(obx);
		}
		//end attributes
	}

	/**
	 * Returns the group, or the order when an order is set and the reading has an index, either as
	 * a list or as a single value. For example, group 2, order 5 and index 7 give 5.
	 */
	private int getSubIdBase() {
		int segmentId=data.getGroup();
		if (data.getOrder()!=null) {
			if (!data.getIndexList().isEmpty() || data.getIndex()!=null) {
				segmentId = data.getOrder();
			}
		}
		return segmentId;
	}

	private void addMultiValues(String timeStamp) {
		// Guard: the index and value lists must be the same length, and when the reading is final
		// the sub-index and code lists must match too. If not, nothing is added, not even the
		// parent or the attributes.
		if (data.getIndexList().size()==data.getValueList().size() &&
				(!data.isFinal() || (data.getValueList().size()==data.getSubIndexList().size() && data.getValueList().size()==data.getCodeList().size()))) {
			//do parent
			ObxSegment obx=new ObxSegment(true,false, HL7DataTypes.ValueType.None);
			obx.setIndex(data.getSequenceNumber());
			obx.setIdentifier(buildObservationId());
						obx.setResultStatus("X");//does not have value for parent
			obx.setConditionCode(timeStamp);
			segments.add(obx);
			//process values
			int subIdBase=getSubIdBase();
			String seqList=buildSubIdList();
			String resultStatus;
			// A null priority or unit becomes 0, which the loop treats as none because it only
			// acts on values above 0.
			int priority=(data.getPriority()==null) ? 0 : data.getPriority();
			int unitCode=(data.getUnitCode()==null) ? 0 : data.getUnitCode();
			int position=0;
			for (IeeeFloat value : data.getValueList()) {
				ObxSegment obxDetail=new ObxSegment(true,false, HL7DataTypes.ValueType.NM);
				if (value.isSpecial()) {
					obxDetail.setValue(value.toDisplayString());
					// A detail row gets the timestamp only when its value is special.
					obxDetail.setConditionCode(timeStamp);
					resultStatus = "R";
				} else {
					obxDetail.addNote(value.toDisplayString());
					resultStatus = "X";
				}
				if (data.isFinal()) {
					// When the reading is final, each row takes its unit from the sub-index list
					// at the same position instead of the reading-level unit.
					unitCode=data.getSubIndexList().get(position);
				}
				if (unitCode>0) {
					//process systolic unit
					obxDetail.setUnits(formatIdWithStatus(unitCode));
				}
				// A row's code replaces the priority only when it is above 0, otherwise the
				// previous row's priority carries over. With codes [3,0], both rows are flagged
				// with 3.
				if (data.isFinal() && data.getCodeList().get(position)>0) {
					priority=data.getCodeList().get(position);
				}
				if (priority>0) {
					String result=MdcCodeUtils.applyFlagCodes(priority,resultStatus);
					resultStatus=result.substring(result.length()-1);
					if (result.length()>2) {
						obxDetail.addNote(result.substring(0,result.length()-2));
					}
				}
				if (!seqList.isEmpty())
				{
					obxDetail.setEquipmentId(seqList);
				}
				// The row id pairs the sub-id base with the index at the same position.
				obxDetail.setIdentifier(MdcCodeUtils.formatMdcCode(subIdBase,data.getIndexList().get(position)));
				obxDetail.setResultStatus(resultStatus);
				segments.add(obxDetail);
				position++;
			}
			// Attributes follow all rows, with status R and multiValued false.
			addAttributeSegments("R", false);
		}
	}

	/**
	 * Returns the group, or the kind when both the kind and the record type are set.
	 */
	private int getBaseCode() {
		int canonicalCode=data.getGroup();
		if (data.getKind()!=null) {
			if (data.getRecordType()!=null) {
				canonicalCode = data.getKind();
			}
		}
		return canonicalCode;
	}

	private void addDirectSegments(String timeStamp) {
		String obsId=buildObservationId();
		String units="";
		if (data.getUnitCode()!=null) {
			units=formatIdWithStatus(data.getUnitCode());
		}
		String comment="";
		// The status starts as R; flag codes may replace it and supply the comment.
		String resultStatus="R";
		//flags
		if (data.getPriority()!=null) {
			String result=MdcCodeUtils.applyFlagCodes(data.getPriority(),"R");
			resultStatus=result.substring(result.length()-1);
			if (result.length()>2) {
				comment=result.substring(0,result.length()-2);
			}
		}
		String subIdList=buildSubIdList();
		// Only the first present of record type, bit string or label yields a value segment; with
		// none of them only the attribute segments are added.
		if (data.getRecordType()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false,false, HL7DataTypes.ValueType.CWE);
			obx.setValue(MdcCodeUtils.formatMdcCode(getBaseCode(),data.getRecordType()));
			fillSegment(obx,obsId,units,comment,resultStatus,timeStamp,subIdList);
			segments.add(obx);
		} else if (data.getTimestampMillis()!=null) {
			//make observation
			ObxSegment obx=new ObxSegment(false,false,HL7DataTypes.ValueType.CWE);
			// The timestampMillis value is rendered as bit flags, named by codeDescriptions for
			// the group and slot, with isRetry passed as the boolean.
			obx.setValue(MdcCodeUtils.bitFlagsToNames(data.getTimestampMillis(), data.isRetry(), MdcCodeUtils.codeDescriptions(data.getGroup(), data.getSlot())));
			fillSegment(obx,obsId,units,comment,resultStatus,timeStamp,subIdList);
			segments.add(obx);
		} else if (!data.getLabel().isEmpty()) {
			//has a text value
			//make observation
			ObxSegment obx=new ObxSegment(false,false,HL7DataTypes.ValueType.ST);
			obx.setValue(ObxSegment.escapeText(data.getLabel()));
			fillSegment(obx,obsId,units,comment,resultStatus,timeStamp,subIdList);
			segments.add(obx);
		}
		addAttributeSegments(resultStatus,true);
	}

	private String buildObservationId() {
		// The MDC code comes from group and slot, followed by "^^" and the escaped description
		// when the description is non-empty.
		String segmentName=MdcCodeUtils.formatMdcCode(data.getGroup(),data.getSlot());
		if (!data.getDescription().isEmpty()) {
			segmentName+="^^"+ObxSegment.escapeText(data.getDescription());
		}
		return segmentName;
	}

	private void addSampleSegment(String timeStamp) {
		//make observation
		ObxSegment obx=new ObxSegment(false,false,HL7DataTypes.ValueType.NA);
		obx.setIndex(data.getSequenceNumber());
		// A period of 2 gives "%.2f", so values 1.5 and 3.0 become "1.50^3.00"; Locale.ROOT keeps
		// the decimal point a '.'.
		String format="%."+data.getPeriod()+"f";
		String samples="";
		for (Double value : data.getDoubleList()) {
			samples+=String.format(Locale.ROOT,format,value)+"^";
		}
		// Only reached when the double list is non-empty, so there is always a trailing "^" to
		// drop.
		obx.setValue(samples.substring(0,samples.length()-1));
		if (data.getUnitCode()!=null) {
			obx.setUnits(formatIdWithStatus(data.getUnitCode()));
		}
		String resultStatus="R";
		if (data.getPriority()!=null)
		{
			String result=MdcCodeUtils.applyFlagCodes(data.getPriority(),resultStatus);
			resultStatus=result.substring(result.length()-1);
			if (result.length()>2) {
				obx.addNote(result.substring(0,result.length()-2));
			}
		}
		String seqList=buildSubIdList();
		if (!seqList.isEmpty())
		{
			obx.setEquipmentId(seqList);
		}
		obx.setIdentifier(buildObservationId());
		obx.setResultStatus(resultStatus);
		obx.setConditionCode(timeStamp);
		segments.add(obx);
		addAttributeSegments(resultStatus,true);
	}

	//build sequence
	private String buildSubIdList() {
		// Same pairing as the supplemental types, but keeps only kind8 keys, each formatted with
		// the first seq entry and joined by "~".
		String seqList="";
		if (data.getSeqList().size()>0) {
			for (Integer key : data.getFlagList()) {
				if (key == DeviceUnits.kind8.value) {
					seqList += MdcCodeUtils.formatMdcCode(key, data.getSeqList().get(0)) + "~";
				}
			}
			if (!seqList.isEmpty()) {
				seqList = seqList.substring(0, seqList.length() - 1);
			}
		}
		return seqList;
	}

	protected List<ObxSegment> toSegments()
	{
		//deal with timestamp
		boolean noAbs = !data.isAbnormal();
		// noAbs is the inverse of isAbnormal, except that isComplete forces it to false; it is
		// passed to formatCorrected and formatNtp.
		if (data.isComplete()) {
			noAbs = false;
		}
		// Time sources are tried in order: created time, then the NTP triple (all three must be
		// non-null), then durationMillis, then offsetMillis. The first one present wins, and ts
		// stays "" when none is.
		String ts="";
		//do epoch
		if (data.getCreatedTime() != null) {
			//has epoch timestamp
			if (!timeConverter.isDerived() && !data.isAbnormal()) {
				// The notice is appended only when the converter lacks the matching reference and
				// isAbnormal is false.
				text = text + " No current Abs time! Using provided time!";
			}
			ts = timeConverter.formatCorrected(data.getCreatedTime(), noAbs, 0L, true);
		}
		//do NTP
		else if (data.getExpiry() != null && data.getBatch() != null && data.getStep()!=null) {
			//has base offset timestamp
			if (!timeConverter.hasSeconds() && !data.isAbnormal()) {
				text = text + " No current Base Offset time! Using provided time!";
			}
			ts = timeConverter.formatNtp(data.getExpiry(),data.getBatch(),data.getStep(),noAbs);
		}
		//do relative
		else if (data.getDurationMillis() != null) {
			//has relative time
			if (!timeConverter.hasNtpBase() && !data.isAbnormal()) {
				text = text + " No current relative time! Using provided time!";
			}
			// durationMillis and offsetMillis also reappear as their own attribute segments in
			// addAttributeSegments.
			ts = timeConverter.formatLocal(data.getDurationMillis(),true);
		}
		//do Hi Res
		else if (data.getOffsetMillis() != null) {
			//has high resolution relative time
			if (!timeConverter.hasNtpOffset() && !data.isAbnormal()) {
				text = text + " No current Hi Res time! Using provided time!";
			}
			ts = timeConverter.formatTime(data.getOffsetMillis(), true);
		}
		//do multi-segment
		if (data.isValid()) {
			//multiple segments
			addMultiValues(ts);
		} else {
			// Non-repeating readings take the first match among single value, hasTimestamp and
			// samples. When none match, nothing is added for this reading.
			if (data.getSystolicValue() != null) {
				//single value only
				addSingleValueSegment(ts);
			} else if (data.hasTimestamp()) {
				//has code, bit string or text value
				addDirectSegments(ts);
			} else if (!data.getDoubleList().isEmpty()){
				addSampleSegment(ts);
			}
		}
		return segments;
	}
}
