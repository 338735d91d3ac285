/*
 * Turns a configuration report into a map of objects keyed by handle. The constructor builds a
 * root object from the config reference and config id, then converts each coded entry through
 * objectFactory. objectFactory looks up the entry's code in a static registry that the static
 * block fills. An entry with a registered code gets a full ConfigTable of decoded attributes. An
 * unregistered code at or above kind37 becomes a FallbackRouter. After building the map, the
 * constructor rejects duplicate handles and a report with no object coded below kind37.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceException;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.SegmentList;
import com.talnoria.ahd.attribute.AttributeMap;
import com.talnoria.ahd.attribute.Converter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class ConfigReport extends AttributeMap<MetricRouter> {

	private final static Converter<AsnTypes.CodedEntry, MetricRouter> objectFactory = new Converter<AsnTypes.CodedEntry, MetricRouter>() {

		@Override
		public MetricRouter convert(AsnTypes.CodedEntry base) {
			// An entry with handle value 0 is refused outright, before its code is looked up.
			if (base.intBase.value == 0) {
				throw new NamedValue("A ConfigReport cannot include an MDS");
			}

			final ObjectDefinition def = registry.get(base.code);
			MetricRouter result;

			if (def == null) {
				// Codes ordered below kind37 must be registered to be accepted. Codes at or above
				// it fall through to a FallbackRouter that keeps only the code and handle.
				if (base.code.compareValue(DeviceUnits.kind37) < 0) {
					throw new NamedValue("Unknown object OID type " + base.code);
				}
				result = new FallbackRouter(base.code, base.intBase);
			}
			else {
				// The new object starts from the shared empty defaultAttributes. buildTable then
				// decodes the entry's own tagged list onto it, and the table's root is what the
				// map stores.
				result = ConfigTable.buildTable(def.createObject(base.intBase, defaultAttributes), base.taggedList.iterator()).getRoot();
			}
			return result;
		}

	};

	private final static Map<AsnTypes.Code, ObjectDefinition> registry = new TreeMap<AsnTypes.Code, ObjectDefinition>();
	/**
	 * Shared, never-filled attribute list handed to every createObject call, so new objects begin
	 * with no attributes.
	 */
	private final static AsnTypes.SeqOfTagged defaultAttributes = new AsnTypes.SeqOfTagged();

	ConfigReport(AsnTypes.OctetString configRef, AsnTypes.IntOnly config, AsnTypes.CodedEntryList data) throws DeviceException {
		super(createRootObject(configRef, config), data, objectFactory);

		// The map should hold the root plus one object per entry. A smaller size means two entries
		// landed on the same key, for example three entries giving a size of 3 instead of 4.
		if (size() != data.size() + 1) {
			throw new NamedValue("Duplicate object handle");
		}
		int nonMdsCount = 0;

		// Confirm we've got more than just the MDS.
		for (Iterator<MetricRouter> iterator = iterator(); iterator.hasNext();) {
			// Counts objects, the root included, whose code orders below kind37.
			if (iterator.next().getFooter().compareValue(DeviceUnits.kind37) < 0) {
				nonMdsCount++;
			}
		}
		if (nonMdsCount == 0) {
			throw new NamedValue("Empty configuration");
		}
	}

	/**
	 * The root sits at SegmentList.DEFAULT_SEGMENT and carries only two attributes: configRef
	 * under code2436 and config under code2628.
	 */
	private static MetricRouter createRootObject(AsnTypes.OctetString configRef, AsnTypes.IntOnly config) {
		return MetricRouter.standardMetrics.createObject(SegmentList.DEFAULT_SEGMENT, new AsnTypes.SeqOfTagged(
				new AsnTypes.TaggedBytes(DeviceUnits.code2436, configRef),
				new AsnTypes.TaggedBytes(DeviceUnits.code2628, config)));
	}

	static void register(ObjectDefinition object) {
		// A second definition with the same id replaces the first in the TreeMap.
		registry.put(object.getId(), object);
	}

	static {
		// This block must stay below the registry declaration, because static initializers run in
		// text order and registry would still be null here otherwise.
		register(MetricRouter.baseMetrics);
		register(MetricRouter.fallbackMetrics);
		register(SampleRangeSpecs.specFactories);
		register(PmStoreObject.segmentTypes);
		register(ConfigurationChain.initTemplate);
		register(ConfigurationChain.alternateTemplate);
	}
}
