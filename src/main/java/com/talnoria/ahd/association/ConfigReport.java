package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceException;
import com.talnoria.ahd.attribute.AttributeMap;
import com.talnoria.ahd.attribute.Converter;
import com.talnoria.ahd.types.ConfigId;
import com.talnoria.ahd.types.ConfigObject;
import com.talnoria.ahd.types.ConfigObjectList;
import com.talnoria.ahd.types.OidType;
import com.talnoria.ahd.asn.SeqOfTagged;
import com.talnoria.ahd.asn.StringBytes;
import com.talnoria.ahd.asn.TaggedBytes;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class ConfigReport extends AttributeMap<MetricRouter> {

	private final static Converter<ConfigObject, MetricRouter> objectFactory = new Converter<ConfigObject, MetricRouter>() {

		@Override
		public MetricRouter convert(ConfigObject base) {
			// Handle 0 is reserved for the MDS root, which the constructor adds itself.
			if (base.handle.value == 0) {
				throw new NamedValue("A ConfigReport cannot include an MDS");
			}

			final ObjectDefinition def = registry.get(base.id);
			MetricRouter result;

			if (def == null) {
				// An unregistered OID ordered below the MDS OID is an error. Any other
				// unregistered type gets a FallbackRouter.
				if (base.id.compareIds(AsnTypes.OBJ_MDS_OBJECT) < 0) {
					throw new NamedValue("Unknown object OID type " + base.id);
				}
				result = new FallbackRouter(base.id, base.handle);
			}
			else {
				// Only the built table's root object is kept. The table itself is discarded.
				result = ConfigTable.buildTable(def.createObject(base.handle, defaultAttributes), base.attributes.iterator()).getRoot();
			}
			return result;
		}

	};

	/**
	 * Must stay declared before the static block below, which fills it during class
	 * initialization.
	 */
	private final static Map<OidType, ObjectDefinition> registry = new TreeMap<OidType, ObjectDefinition>();
	private final static SeqOfTagged defaultAttributes = new SeqOfTagged();

	ConfigReport(StringBytes configRef, ConfigId config, ConfigObjectList data) throws DeviceException {
		super(createRootObject(configRef, config), data, objectFactory);

		// The map also holds the root object, so it must have one more element than the list. Any
		// other size is reported as a duplicate handle.
		if (size() != data.tSize() + 1) {
			throw new NamedValue("Duplicate object handle");
		}
		int nonMdsCount = 0;

		// Confirm we've got more than just the MDS.
		for (Iterator<MetricRouter> iterator = iterator(); iterator.hasNext();) {
			if (iterator.next().getId().compareIds(AsnTypes.OBJ_MDS_OBJECT) < 0) {
				nonMdsCount++;
			}
		}
		if (nonMdsCount == 1) {
			throw new NamedValue("Empty configuration");
		}
	}

	private static MetricRouter createRootObject(StringBytes configRef, ConfigId config) {
		return MetricRouter.standardMetrics.createObject(ROOT_HANDLE, new SeqOfTagged(
				new TaggedBytes(AsnTypes.ATTR_ID_RELATIVE_URI, configRef),
				new TaggedBytes(AsnTypes.ATTR_ID_CONFIG_ID, config)));
	}

	static void register(ObjectDefinition object) {
		// A later registration under the same OID replaces the earlier definition.
		registry.put(object.getId(), object);
	}

	static {
		register(MetricRouter.baseMetrics);
		register(MetricRouter.fallbackMetrics);
		register(SampleRangeSpecs.specFactories);
		register(PmStoreObject.segmentTypes);
		register(ConfigurationChain.initTemplate);
		register(ConfigurationChain.alternateTemplate);
	}
}
