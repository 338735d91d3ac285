/*
 * Holds one reading in mutable fields and exposes them through the Observation2 getters. Decoding
 * code fills it through the protected setters and add methods, some of which also switch flags
 * that the message builder checks, such as hasExtra behind hasTimestamp or noTime behind
 * isAbnormal. A second constructor takes over another Observation2 field by field. It folds that
 * reading's single or repeating values into the same lists. Several getters derive their result
 * from the repeating and multiValueX switches, so one list can read either as a list or as a
 * single value.
 */
package com.talnoria.ahd.observation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Mutable reading filled through protected setters and read through Observation2, whose
 * getter names do not match the fields behind them: isValid returns repeating, getGroup returns
 * segmentId, getVersion returns flags.
 */
public class ObservationRecord implements Observation2 {
	private boolean repeating = false;
	private boolean multiValueX = false;
	private boolean hasExtra = false;
	private boolean hasAttributes = false;
	private boolean hasValues = false;
	private boolean hasRefs = false;
	/**
	 * Holds 65535 until setFlags changes it; getVersion returns it.
	 */
	private int flags = 65535;
	/**
	 * Starts true and is returned by isAbnormal. The setters for the start-time, end-time and NTP
	 * time sources clear it, while setStartTime sets it explicitly.
	 */
	private boolean noTime = true;
	private boolean flagged = false;
	private Integer baseTime = null;
	private Integer segmentId = null;
	private Integer subId = null;
	private Integer extraId = null;
	private String label = "";
	private String status = "";
	private Calendar startTime = null;
	private Calendar endTime = null;
	private Long timestamp = null;
	private Integer timeOffset = null;
	private Integer timeScale = null;
	private int count = 0;
	private Integer sourceId = null;
	/**
	 * Index list when repeating; otherwise its only entry is the single index that getIndex
	 * returns.
	 */
	private ArrayList<Integer> values = new ArrayList<Integer>();
	/**
	 * Per-value sub-index list when multiValueX is set; otherwise its first entry serves as the
	 * unit code.
	 */
	private ArrayList<Integer> subIds = new ArrayList<Integer>();
	private ArrayList<IeeeFloat> items = new ArrayList<IeeeFloat>();
	private ArrayList<Integer> related = new ArrayList<Integer>();
	private ArrayList<Double> samples = new ArrayList<Double>();
	private Long absoluteTime = null;
	private boolean absolute = false;
	private Integer physioId = null;
	private String textValue = "";
	private IeeeFloat primaryItem = null;
	private IeeeFloat secondaryItem = null;
	private ArrayList<Integer> subIdValues = new ArrayList<Integer>();
	private ArrayList<Integer> subIdKeys = new ArrayList<Integer>();
	private Long startTimeMillis = null;
	private Long endTimeMillis = null;
	private Long elapsedTime = null;
	private Integer accuracy = null;
	private Integer decimals = null;
	private Integer alertOp = null;
	private IeeeFloat[] limits = null;
	private String[] textArray = null;
	private String contextKeyHex = "";
	private TimeConverter timeConverter = null;

	/**
	 * segment is returned by getGroup and base by getSlot, which together form the observation id
	 * in the builder. converter is needed by setTimeOffset and the calendar getters.
	 */
	protected ObservationRecord(int segment, int base, TimeConverter converter)
	{
		baseTime = base;
		segmentId = segment;
		timeConverter = converter;
	}

	protected ObservationRecord(Observation2 source)
	{
		repeating = source.isValid();
		multiValueX = source.isFinal();
		hasExtra = source.hasTimestamp();
		hasAttributes = source.hasFlags();
		hasValues = source.isTrusted();
		hasRefs = source.isCompressed();
		flags = source.getVersion();
		noTime = source.isAbnormal();
		flagged = source.isComplete();
		baseTime = source.getSlot();
		segmentId = source.getGroup();
		subId = source.getOrder();
		extraId = source.getKind();
		label = source.getDescription();
		status = source.getName();
		startTime = source.getCreatedTime();
		endTime = source.getUpdatedTime();
		timestamp = source.getExpiry();
		timeOffset = source.getBatch();
		timeScale = source.getStep();
		count = source.getSequenceNumber();
		sourceId = source.getRank();

		if(repeating)
		{
			// A repeating source's lists are stored as the same objects the source returns, cast
			// to ArrayList, so later add calls change those lists too.
			values = (ArrayList<Integer>) source.getIndexList();
			items = (ArrayList<IeeeFloat>) source.getValueList();
		} else
		{
			// A non-repeating source's single index and value, when present, go into the fresh
			// lists, so getIndex and getSystolicValue read them back as single values.
			if(source.getIndex()!=null)
				values.add(source.getIndex());
			if(source.getSystolicValue()!=null)
				items.add(source.getSystolicValue());
		}

		if(multiValueX)
			subIds = (ArrayList<Integer>) source.getSubIndexList();
		else
			if(source.getUnitCode()!=null)
				subIds.add(source.getUnitCode());
		
		related = (ArrayList<Integer>) source.getCodeList();
		samples = (ArrayList<Double>) source.getDoubleList();
		absoluteTime = source.getTimestampMillis();
		absolute = source.isRetry();
		physioId = source.getRecordType();
		textValue = source.getLabel();
		primaryItem = source.getDiastolicValue();
		secondaryItem = source.getPulseValue();
		subIdValues = (ArrayList<Integer>) source.getSeqList();
		subIdKeys = (ArrayList<Integer>) source.getFlagList();
		startTimeMillis = source.getDurationMillis();
		endTimeMillis = source.getOffsetMillis();
		elapsedTime = source.getBaseMillis();
		accuracy = source.getCount();
		decimals = source.getPeriod();
		alertOp = source.getLength();
		limits = source.getValueArray();
		textArray = source.getStringArray();
		contextKeyHex = source.getText();
		timeConverter = source.getDevice();
	}

	@Override
	public List<Integer> getIndexList() {
		// Null rather than empty when not repeating; getIndex serves that case.
		return repeating ? values : null;
	}

	@Override
	public Integer getUnitCode() {
		// The unit code is the first subIds entry whether or not multiValueX is set.
		return subIds.isEmpty() ? null : subIds.get(0);
	}

	@Override
	public List<Integer> getSubIndexList() {
		return multiValueX ? subIds : null;
	}

	@Override
	public IeeeFloat getSystolicValue() {
		// Null for a repeating record or when the item count is not exactly one, for example a
		// non-repeating record holding two items.
		return (repeating || items.size() != 1) ? null : items.get(0);
	}

	@Override
	public List<IeeeFloat> getValueList() {
		// Returns a new empty list on each call when not repeating, so adding to it changes
		// nothing here.
		return repeating ? items : new ArrayList<IeeeFloat>();
	}

	@Override
	public List<Double> getDoubleList() {
		return samples;
	}

	@Override
	public Long getTimestampMillis() {
		return absoluteTime;
	}

	@Override
	public Integer getRecordType() {
		return physioId;
	}

	@Override
	public String getLabel() {
		return textValue;
	}

	@Override
	public Integer getPriority() {
		// The first related entry doubles as the priority, so codeList position 0 and getPriority
		// agree.
		return related.isEmpty() ? null : related.get(0);
	}

	@Override
	public List<Integer> getCodeList() {
		return related;
	}

	@Override
	public IeeeFloat getDiastolicValue() {
		return primaryItem;
	}

	@Override
	public IeeeFloat getPulseValue() {
		return secondaryItem;
	}

	@Override
	public List<Integer> getSeqList() {
		return subIdValues;
	}

	@Override
	public List<Integer> getFlagList() {
		return subIdKeys;
	}

	@Override
	public Calendar getStartTime() {
		// Converts durationMillis through the converter; null when either is missing. getEndTime
		// does the same with offsetMillis.
		return (startTimeMillis != null && timeConverter != null)
				? timeConverter.toLocalCalendar(startTimeMillis.longValue())
				: null;
	}

	@Override
	public Long getDurationMillis() {
		return startTimeMillis;
	}

	@Override
	public Calendar getEndTime() {
		return (endTimeMillis != null && timeConverter != null)
				? timeConverter.toLocalCalendar(endTimeMillis.longValue())
				: null;
	}

	@Override
	public Long getOffsetMillis() {
		return endTimeMillis;
	}

	@Override
	public Long getBaseMillis() {
		return elapsedTime;
	}

	@Override
	public Integer getCount() {
		return accuracy;
	}

	@Override
	public Integer getLength() {
		return alertOp;
	}

	@Override
	public IeeeFloat[] getValueArray() {
		return limits;
	}

	@Override
	public String[] getStringArray() {
		return textArray;
	}

	@Override
	public String getText() {
		return contextKeyHex;
	}

	protected void clearSubIds()
	{
		subIds.clear();
	}

	@Override
	public TimeConverter getDevice() {
		return timeConverter;
	}

	protected void addSample(double sample)
	{
		hasValues = true;
		samples.add(Double.valueOf(sample));
	}

	protected void setCount(int count)
	{
		this.count = count;
	}

	/**
	 * Keeps both lists in step, so equal positions pair a key with its value; the builder,
	 * however, pairs every key with value 0.
	 */
	protected void addSubIdPair(int key, int value)
	{
		subIdValues.add(Integer.valueOf(value));
		subIdKeys.add(Integer.valueOf(key));
	}

	protected void setAbsoluteTime(int time, boolean isAbsolute)
	{
		absolute = isAbsolute;
		hasExtra = true;
		// The mask reads the int as unsigned, so -1 becomes 4294967295. Setting hasExtra makes
		// hasTimestamp true, which routes a non-repeating record without a single value to
		// addDirectSegments.
		absoluteTime = new Long(time & 0xFFFFFFFFL);
	}

	protected void setElapsedTime(long elapsed)
	{
		elapsedTime = new Long(elapsed);
	}

	protected void setTimeOffset(long ts, int offset, int scale)
	{
		noTime = false;
		timestamp = ts;
		timeOffset = offset;
		timeScale = scale;
		// Needs a non-null converter; the builder's NTP branch reads these three fields back
		// through getExpiry, getBatch and getStep.
		endTime = timeConverter.toCalendarFromNtp(Long.valueOf(ts), Integer.valueOf(offset), Integer.valueOf(scale));
	}

	protected void addItem(IeeeFloat item)
	{
		// Unlike addItemOnly, this also sets hasRefs, which isCompressed returns.
		hasRefs = true;
		hasAttributes = true;
		items.add(item);
	}

	protected void setStatus(String status)
	{
		this.status = status;
	}

	protected void setStartTime(Calendar time, boolean noTime)
	{
		this.startTime = time;
		this.noTime = noTime;
	}

	protected void setRepeating(boolean repeating)
	{
		this.repeating = repeating;
	}

	protected void clearValues()
	{
		values.clear();
	}

	protected void clearRelated()
	{
		related.clear();
	}

	@Override
	public int getSequenceNumber() {
		return count;
	}

	protected void setLabel(String label)
	{
		this.label = label;
	}

	protected void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

	protected void setSourceId(int sourceId)
	{
		this.sourceId = sourceId;
	}

	protected void setStartTimeMillis(long millis)
	{
		noTime = false;
		startTimeMillis = new Long(millis);
	}

	protected void addItemOnly(IeeeFloat item)
	{
		hasAttributes = true;
		items.add(item);
	}

	@Override
	public Integer getRank() {
		return sourceId;
	}

	protected void setTextValue(String text)
	{
		hasExtra = true;
		textValue = text;
	}

	protected void setMultiValueX(boolean multiValueX)
	{
		this.multiValueX = multiValueX;
	}

	protected void setFlags(int flags)
	{
		this.flags = flags;
	}

	protected void setEndTimeMillis(long millis)
	{
		noTime = false;
		endTimeMillis = new Long(millis);
	}

	protected void setPrimaryItem(IeeeFloat item)
	{
		primaryItem = item;
	}

	protected void setSecondaryItem(IeeeFloat item)
	{
		secondaryItem = item;
	}

	@Override
	public boolean isComplete() {
		return flagged;
	}

	protected void addSubId(int id)
	{
		subIds.add(Integer.valueOf(id));
	}

	protected void setContextKey(long key)
	{
		// Zero-pads to 16 lowercase hex digits: 255 gives "00000000000000ff", and -1 gives
		// "ffffffffffffffff". A non-empty result makes the builder emit a context key segment.
		contextKeyHex = String.format("%016x",Long.valueOf(key));
	}

	@Override
	public boolean isValid() {
		return repeating;
	}

	protected void setDecimals(int decimals)
	{
		this.decimals = decimals;
	}

	@Override
	public boolean isFinal() {
		return multiValueX;
	}

	protected void addValue(int value)
	{
		values.add(Integer.valueOf(value));
	}

	@Override
	public boolean hasTimestamp() {
		return hasExtra;
	}

	protected void addRelated(int relatedId)
	{
		related.add(Integer.valueOf(relatedId));
	}

	@Override
	public boolean hasFlags() {
		return hasAttributes;
	}

	protected void setSubId(int subId)
	{
		this.subId = subId;
	}

	@Override
	public boolean isTrusted() {
		return hasValues;
	}

	protected void setPhysioId(int physioId)
	{
		// Sets hasExtra like setTextValue and setAbsoluteTime, so a code value also routes to
		// addDirectSegments.
		hasExtra = true;
		this.physioId = new Integer(physioId);
	}

	@Override
	public boolean isCompressed() {
		return hasRefs;
	}

	protected void setAccuracy(int accuracy)
	{
		this.accuracy = new Integer(accuracy);
	}

	@Override
	public Integer getPeriod() {
		return decimals;
	}

	@Override
	public boolean isRetry() {
		return absolute;
	}

	@Override
	public int getVersion() {
		return flags;
	}

	@Override
	public boolean isAbnormal() {
		return noTime;
	}

	@Override
	public Integer getSlot() {
		return baseTime;
	}

	@Override
	public Integer getGroup() {
		return segmentId;
	}

	@Override
	public Integer getOrder() {
		return subId;
	}

	@Override
	public Integer getKind() {
		return extraId;
	}

	@Override
	public String getDescription() {
		return label;
	}

	@Override
	public String getName() {
		return status;
	}

	@Override
	public Calendar getCreatedTime() {
		return startTime;
	}

	@Override
	public Calendar getUpdatedTime() {
		return endTime;
	}

	@Override
	public Long getExpiry() {
		return timestamp;
	}

	@Override
	public Integer getBatch() {
		return timeOffset;
	}

	@Override
	public Integer getStep() {
		return timeScale;
	}

	@Override
	public Integer getIndex() {
		// Non-null only when exactly one value is held and the record is not repeating.
		return (values.size() == 1 && !repeating) ? values.get(0) : null;
	}
}
