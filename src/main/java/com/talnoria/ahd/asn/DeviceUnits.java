/*
 * Builds a static two-level lookup from a device code and a unit or type code to a display string,
 * and answers lookups through getUnit. Entries reach the map only through putUnit: createType
 * calls it while the kind8 device-type constants are initialized, and registerUnit calls it in the
 * static block for kind4. Static initialization order matters, so unitsByDevice must be assigned
 * before the first createType call, and kind8 and kind4 before the calls that use them. Many other
 * public Code constants are only created and never registered by this class, so getUnit finds
 * nothing for them unless putUnit is called with them.
 */
package com.talnoria.ahd.asn;

import com.talnoria.ahd.mder.IntegerValue;
import java.util.HashMap;
import java.util.Map;

/**
 * All data lives in the static map, so the class is used through its static methods and constants
 * rather than through instances.
 */
public final class DeviceUnits {

	// Unit descriptions, keyed first by device kind and then by unit code.
	private static final Map<IntegerValue, Map<AsnTypes.Code, String>> unitsByDevice = new HashMap<IntegerValue, Map<AsnTypes.Code, String>>();

	/** code 1 device unit mapping */
	public static final AsnTypes.Code kind1 = new AsnTypes.Code(1);

	/** code 2 device unit mapping */
	public static final AsnTypes.Code kind2 = new AsnTypes.Code(2);
	
	/** code 3 device unit mapping */
	public static final AsnTypes.Code kind3 = new AsnTypes.Code(3);

	/** code 4 device unit mapping */
	public static final AsnTypes.Code kind4 = new AsnTypes.Code(4);

	/** code 7 device unit mapping */
	public static final AsnTypes.Code kind7 = new AsnTypes.Code(7);

	/** code 8 device unit mapping */
	public static final AsnTypes.Code kind8 = new AsnTypes.Code(8);

	/** code 128 device unit mapping */
	public static final AsnTypes.Code kind128 = new AsnTypes.Code(128);
	
	/** code 129 device unit mapping */
	public static final AsnTypes.Code kind129 = new AsnTypes.Code(129);
	
	/** code 130 device unit mapping */
	public static final AsnTypes.Code kind130 = new AsnTypes.Code(130);

	/** code 255 device unit mapping */
	public static final AsnTypes.Code kind255 = new AsnTypes.Code(255);

	/** code 256 device unit mapping */
	public static final AsnTypes.Code kind256 = new AsnTypes.Code(256);

	/**
	 * Wraps the int in a new Code and delegates to putUnit, so the static block can list plain
	 * numbers. The returned previous description, null on a first registration, is discarded by
	 * every caller here.
	 */
	private static String registerUnit(final AsnTypes.Code device, final int code, final String unit) {
		return putUnit(device, new AsnTypes.Code(code), unit);
	}

	/**
	 * Each createType call registers its description under kind8 during class initialization and
	 * returns the new Code. This works only because unitsByDevice and kind8 are declared earlier
	 * in the file: static fields initialize top to bottom, and a later declaration would still be
	 * null here. For example, this line stores "Pulse Oximeter" under kind8 with code 4100, so
	 * getUnit(kind8, pulseOximeter) returns that text.
	 */
	public static final AsnTypes.Code pulseOximeter = createType(kind8,  4100, "Pulse Oximeter");
	public static final AsnTypes.Code oneToThreeLeadEcg = createType(kind8,  4102, "One to Three-lead ECG");
	public static final AsnTypes.Code bloodPressureCuff = createType(kind8,  4103, "Blood Pressure Cuff");
	public static final AsnTypes.Code thermometer = createType(kind8,  4104, "Thermometer");
	public static final AsnTypes.Code respirationRateMonitor = createType(kind8,  4109, "Respiration rate monitor");
	public static final AsnTypes.Code weighScale = createType(kind8,  4111, "Weigh Scale");
	public static final AsnTypes.Code glucometer = createType(kind8,  4113, "Glucometer");
	public static final AsnTypes.Code inrMonitor = createType(kind8,  4114, "International Normalized Ratio (INR)");
	public static final AsnTypes.Code insulinPump = createType(kind8,  4115, "Insulin Pump");
	public static final AsnTypes.Code bodyCompositionAnalyzer = createType(kind8,  4116, "Body Composition Analyzer");
	public static final AsnTypes.Code peakFlowMeter = createType(kind8,  4117, "Peak Flow meter");
	public static final AsnTypes.Code sleepApnoeaTherapy = createType(kind8,  4120, "Sleep Apnoea breathing therapy equipment");
	/**
	 * Codes need not be in ascending order, since each call is an independent map put; only a
	 * repeated code under kind8 would overwrite an earlier description.
	 */
	public static final AsnTypes.Code sleepApnoeaCpapProfile = createType(kind8,  4244, "Sleep Apnoea CPAP profile");
	public static final AsnTypes.Code sleepApnoeaAutoCpapProfile = createType(kind8,  4245, "Sleep Apnoea Auto CPAP profile");
	public static final AsnTypes.Code sleepApnoeaBpapProfile = createType(kind8,  4246, "Sleep Apnoea BPAP profile");
	public static final AsnTypes.Code continuousGlucoseMeter = createType(kind8,  4121, "Continuous Glucose Meter");
	public static final AsnTypes.Code cardiometer = createType(kind8,  4137, "Cardiometer");
	public static final AsnTypes.Code strengthFitness = createType(kind8,  4138, "Strength & Fitness");
	public static final AsnTypes.Code independentLivingHub = createType(kind8,  4167, "Independent Living Hub");
	public static final AsnTypes.Code medicationMonitor = createType(kind8,  4168, "Medication Monitor");
	public static final AsnTypes.Code multiFunctionDevice = createType(kind8,  4096, "Multi-function device");
	public static final AsnTypes.Code stepCounter = createType(kind8,  4200, "Step counter");
	public static final AsnTypes.Code fallSensor = createType(kind8,  4213, "Fall sensor");
	public static final AsnTypes.Code personSensor = createType(kind8,  4214, "Person sensor");
	public static final AsnTypes.Code smokeSensor = createType(kind8,  4215, "Smoke sensor");
	public static final AsnTypes.Code carbonMonoxideSensor = createType(kind8,  4216, "Carbon Monoxide sensor");
	public static final AsnTypes.Code waterSensor = createType(kind8,  4217, "Water sensor");
	public static final AsnTypes.Code gasSensor = createType(kind8,  4218, "Gas sensor");
	public static final AsnTypes.Code motionSensor = createType(kind8,  4219, "Motion sensor");
	public static final AsnTypes.Code propertyExitSensor = createType(kind8,  4220, "Property exit sensor");
	public static final AsnTypes.Code enuresisSensor = createType(kind8,  4221, "Enuresis sensor");
	public static final AsnTypes.Code contactClosureSensor = createType(kind8,  4222, "Contact closure sensor");
	public static final AsnTypes.Code usageSensor = createType(kind8,  4223, "Usage sensor");
	public static final AsnTypes.Code switchSensor = createType(kind8,  4224, "Switch sensor");
	public static final AsnTypes.Code dosageSensor = createType(kind8,  4225, "Dosage sensor");
	public static final AsnTypes.Code temperatureSensor = createType(kind8,  4226, "Temperature sensor");
	public static final AsnTypes.Code electrocardiogramTrace = createType(kind8,  4236, "Electrocardiogram trace");
	public static final AsnTypes.Code electrocardiogramHeartRate = createType(kind8,  4237, "Electrocardiogram Heart Rate");
	
	/**
	 * This constant and the following ones up to code3373 are created but not registered in
	 * unitsByDevice, so getUnit returns null for them under any device unless some caller
	 * registers them with putUnit.
	 */
	public static final AsnTypes.Code code3084 = new AsnTypes.Code(3084);
			
	public static final AsnTypes.Code code3085 = new AsnTypes.Code(3085);
			
	public static final AsnTypes.Code code3095 = new AsnTypes.Code(3095);
			
	public static final AsnTypes.Code code3099 = new AsnTypes.Code(3099);
			
	public static final AsnTypes.Code code3100 = new AsnTypes.Code(3100);
			
	public static final AsnTypes.Code code3101 = new AsnTypes.Code(3101);
			
	public static final AsnTypes.Code code3356 = new AsnTypes.Code(3356);
			
	public static final AsnTypes.Code code3357 = new AsnTypes.Code(3357);
			
	public static final AsnTypes.Code code3358 = new AsnTypes.Code(3358);
			
	public static final AsnTypes.Code code3359 = new AsnTypes.Code(3359);
			
	public static final AsnTypes.Code code3360 = new AsnTypes.Code(3360);
			
	public static final AsnTypes.Code code3361 = new AsnTypes.Code(3361);
			
	public static final AsnTypes.Code code3362 = new AsnTypes.Code(3362);
			
	public static final AsnTypes.Code code3363 = new AsnTypes.Code(3363);
			
	public static final AsnTypes.Code code3364 = new AsnTypes.Code(3364);
			
	public static final AsnTypes.Code code3365 = new AsnTypes.Code(3365);
			
	public static final AsnTypes.Code code3366 = new AsnTypes.Code(3366);
			
	public static final AsnTypes.Code code3367 = new AsnTypes.Code(3367);
			
	public static final AsnTypes.Code code3368 = new AsnTypes.Code(3368);
			
	public static final AsnTypes.Code code3369 = new AsnTypes.Code(3369);
			
	public static final AsnTypes.Code code3370 = new AsnTypes.Code(3370);
			
	public static final AsnTypes.Code code3371 = new AsnTypes.Code(3371);
			
	public static final AsnTypes.Code code3372 = new AsnTypes.Code(3372);
			
	public static final AsnTypes.Code code3373 = new AsnTypes.Code(3373);
	
	/** code 261 device unit mapping */
	public static final AsnTypes.Code kind261 = new AsnTypes.Code(261);
	
	/**
	 * Carries the same value, 4, as kind4 but is a separate object, so getUnit with it reaches
	 * kind4's units only if IntegerValue equality compares values.
	 */
	public static final AsnTypes.Code kind4Alt = new AsnTypes.Code(4);
	public static final AsnTypes.Code kind5 = new AsnTypes.Code(5);
	public static final AsnTypes.Code kind6 = new AsnTypes.Code(6);
	public static final AsnTypes.Code kind9 = new AsnTypes.Code(9);
	public static final AsnTypes.Code kind16 = new AsnTypes.Code(16);
	public static final AsnTypes.Code kind17 = new AsnTypes.Code(17);
	public static final AsnTypes.Code kind18 = new AsnTypes.Code(18);
	public static final AsnTypes.Code kind19 = new AsnTypes.Code(19);
	public static final AsnTypes.Code kind37 = new AsnTypes.Code(37);
	public static final AsnTypes.Code kind61 = new AsnTypes.Code(61);
	public static final AsnTypes.Code kind62 = new AsnTypes.Code(62);
    /**
     * Like the 3000-range block, these constants exist only as Code objects; none of them is
     * passed to putUnit here.
     */
    public static final AsnTypes.Code code2337 = new AsnTypes.Code(2337);
    public static final AsnTypes.Code code2436 = new AsnTypes.Code(2436);
	public static final AsnTypes.Code code2628 = new AsnTypes.Code(2628);
    public static final AsnTypes.Code code2344 = new AsnTypes.Code(2344);
    public static final AsnTypes.Code code2439 = new AsnTypes.Code(2439);
    public static final AsnTypes.Code code2689 = new AsnTypes.Code(2689);
    public static final AsnTypes.Code code2447 = new AsnTypes.Code(2447);
    public static final AsnTypes.Code code2536 = new AsnTypes.Code(2536);
    public static final AsnTypes.Code code2658 = new AsnTypes.Code(2658);
    public static final AsnTypes.Code code2629 = new AsnTypes.Code(2629);
    public static final AsnTypes.Code code2389 = new AsnTypes.Code(2389);
    public static final AsnTypes.Code code2460 = new AsnTypes.Code(2460);
    public static final AsnTypes.Code code2440 = new AsnTypes.Code(2440);
    public static final AsnTypes.Code code2635 = new AsnTypes.Code(2635);
    public static final AsnTypes.Code code2650 = new AsnTypes.Code(2650);
    public static final AsnTypes.Code code2324 = new AsnTypes.Code(2324);
    public static final AsnTypes.Code code2349 = new AsnTypes.Code(2349);
    public static final AsnTypes.Code code2680 = new AsnTypes.Code(2680);
    public static final AsnTypes.Code code2681 = new AsnTypes.Code(2681);
    public static final AsnTypes.Code code2693 = new AsnTypes.Code(2693);
    public static final AsnTypes.Code code2351 = new AsnTypes.Code(2351);
    public static final AsnTypes.Code code2657 = new AsnTypes.Code(2657);
    public static final AsnTypes.Code code2630 = new AsnTypes.Code(2630);
    public static final AsnTypes.Code code2675 = new AsnTypes.Code(2675);
    public static final AsnTypes.Code code2375 = new AsnTypes.Code(2375);
    public static final AsnTypes.Code code2347 = new AsnTypes.Code(2347);
    public static final AsnTypes.Code code2678 = new AsnTypes.Code(2678);
    public static final AsnTypes.Code code2655 = new AsnTypes.Code(2655);
    public static final AsnTypes.Code code2454 = new AsnTypes.Code(2454);
    public static final AsnTypes.Code code2645 = new AsnTypes.Code(2645);
    public static final AsnTypes.Code code2631 = new AsnTypes.Code(2631);
    public static final AsnTypes.Code code2343 = new AsnTypes.Code(2343);
    public static final AsnTypes.Code code2457 = new AsnTypes.Code(2457);
    public static final AsnTypes.Code code2448 = new AsnTypes.Code(2448);
    public static final AsnTypes.Code code2690 = new AsnTypes.Code(2690);
    public static final AsnTypes.Code code2449 = new AsnTypes.Code(2449);
    public static final AsnTypes.Code code2537 = new AsnTypes.Code(2537);
    public static final AsnTypes.Code code2649 = new AsnTypes.Code(2649);
    public static final AsnTypes.Code code2438 = new AsnTypes.Code(2438);
    public static final AsnTypes.Code code2646 = new AsnTypes.Code(2646);
    public static final AsnTypes.Code code2676 = new AsnTypes.Code(2676);
    public static final AsnTypes.Code code2636 = new AsnTypes.Code(2636);
    public static final AsnTypes.Code code2677 = new AsnTypes.Code(2677);
    public static final AsnTypes.Code code2384 = new AsnTypes.Code(2384);
    public static final AsnTypes.Code code2379 = new AsnTypes.Code(2379);
    public static final AsnTypes.Code code2378 = new AsnTypes.Code(2378);
    public static final AsnTypes.Code code2633 = new AsnTypes.Code(2633);
    public static final AsnTypes.Code code2634 = new AsnTypes.Code(2634);
    public static final AsnTypes.Code code2656 = new AsnTypes.Code(2656);
    public static final AsnTypes.Code code2661 = new AsnTypes.Code(2661);
    public static final AsnTypes.Code code2662 = new AsnTypes.Code(2662);
    public static final AsnTypes.Code code2462 = new AsnTypes.Code(2462);
    public static final AsnTypes.Code code2632 = new AsnTypes.Code(2632);
    public static final AsnTypes.Code code2413 = new AsnTypes.Code(2413);
    public static final AsnTypes.Code code2415 = new AsnTypes.Code(2415);
    public static final AsnTypes.Code code2416 = new AsnTypes.Code(2416);
    public static final AsnTypes.Code code2417 = new AsnTypes.Code(2417);
    public static final AsnTypes.Code code2637 = new AsnTypes.Code(2637);
    public static final AsnTypes.Code code2371 = new AsnTypes.Code(2371);
    public static final AsnTypes.Code code2369 = new AsnTypes.Code(2369);
    public static final AsnTypes.Code code2372 = new AsnTypes.Code(2372);
    public static final AsnTypes.Code code2387 = new AsnTypes.Code(2387);
    public static final AsnTypes.Code code2647 = new AsnTypes.Code(2647);
    public static final AsnTypes.Code code2445 = new AsnTypes.Code(2445);
    public static final AsnTypes.Code code2385 = new AsnTypes.Code(2385);
    public static final AsnTypes.Code code2659 = new AsnTypes.Code(2659);
    public static final AsnTypes.Code code2338 = new AsnTypes.Code(2338);
    public static final AsnTypes.Code code2638 = new AsnTypes.Code(2638);
    public static final AsnTypes.Code code2639 = new AsnTypes.Code(2639);
    public static final AsnTypes.Code code2648 = new AsnTypes.Code(2648);
    public static final AsnTypes.Code code2450 = new AsnTypes.Code(2450);
    public static final AsnTypes.Code code2442 = new AsnTypes.Code(2442);
    public static final AsnTypes.Code code2427 = new AsnTypes.Code(2427);
    public static final AsnTypes.Code code2640 = new AsnTypes.Code(2640);
    public static final AsnTypes.Code code2641 = new AsnTypes.Code(2641);
    public static final AsnTypes.Code code2660 = new AsnTypes.Code(2660);
    public static final AsnTypes.Code code2691 = new AsnTypes.Code(2691);
    public static final AsnTypes.Code code2692 = new AsnTypes.Code(2692);
    public static final AsnTypes.Code code2679 = new AsnTypes.Code(2679);
    public static final AsnTypes.Code code2643 = new AsnTypes.Code(2643);
    public static final AsnTypes.Code code2323 = new AsnTypes.Code(2323);
    public static final AsnTypes.Code code2453 = new AsnTypes.Code(2453);
    public static final AsnTypes.Code code2421 = new AsnTypes.Code(2421);
    public static final AsnTypes.Code code2644 = new AsnTypes.Code(2644);
    public static final AsnTypes.Code code2683 = new AsnTypes.Code(2683);
    public static final AsnTypes.Code code2684 = new AsnTypes.Code(2684);

	/**
	 * A further unregistered run of consecutive codes, from 7936 to 7947.
	 */
	public static final AsnTypes.Code code7936 = new AsnTypes.Code(7936);
	public static final AsnTypes.Code code7937 = new AsnTypes.Code(7937);
	public static final AsnTypes.Code code7938 = new AsnTypes.Code(7938);
	public static final AsnTypes.Code code7939 = new AsnTypes.Code(7939);
	public static final AsnTypes.Code code7940 = new AsnTypes.Code(7940);
	public static final AsnTypes.Code code7941 = new AsnTypes.Code(7941);
	public static final AsnTypes.Code code7942 = new AsnTypes.Code(7942);
	public static final AsnTypes.Code code7943 = new AsnTypes.Code(7943);
	public static final AsnTypes.Code code7944 = new AsnTypes.Code(7944);
	public static final AsnTypes.Code code7945 = new AsnTypes.Code(7945);
	public static final AsnTypes.Code code7946 = new AsnTypes.Code(7946);
	public static final AsnTypes.Code code7947 = new AsnTypes.Code(7947);
	
	/**
	 * Also unregistered, with no entry at either level of the map.
	 */
	public static final AsnTypes.Code code61440 = new AsnTypes.Code(61440);
	
	// Unit descriptions registered for device kind 4.
		static {
			// This first call makes putUnit create kind4's inner map. After it, a lookup with
			// kind4 and a Code equal to Code(544) yields "%", and the later calls add to that same
			// map.
			registerUnit(kind4, 544, "%");
			registerUnit(kind4, 1280, "m");
			registerUnit(kind4, 1297, "\u339d");
			registerUnit(kind4, 1344, " feet");
			registerUnit(kind4, 1376, " inches");
			registerUnit(kind4, 1731, "\u338f");
			registerUnit(kind4, 2208, "min");
			registerUnit(kind4, 2240, "hour");
			registerUnit(kind4, 2272, "day");
			registerUnit(kind4, 2368, " years");
			registerUnit(kind4, 6048, "\u2103");
			registerUnit(kind4, 4384, "\u212a");
			registerUnit(kind4, 4416, "\u2109");
			registerUnit(kind4, 4288, "\u2126");
			registerUnit(kind4, 2720, "bpm");
			registerUnit(kind4, 3872, "\u339c\u32cc");
			registerUnit(kind4, 3843, "\u33aa");
			registerUnit(kind4, 1600, "liters");
			registerUnit(kind4, 3968, "joules");
			registerUnit(kind4, 2848, "l/min");
			registerUnit(kind4, 2130, "mg/\u3397");
			registerUnit(kind4, 4722, "mmol/l");
			registerUnit(kind4, 1760, "lb");
			registerUnit(kind4, 1618, "ml");
			registerUnit(kind4, 5472, "iu");
			registerUnit(kind4, 6656, " steps");
			new DeviceUnits().getClass();
		}
	
	/**
	 * Sets no state, because all data in this class is static.
	 */
	protected DeviceUnits() {
		super();
	}

	/**
	 * Fetches or creates the device's inner map, then stores the description under the code. It
	 * returns the description previously held for that device and code, or null if there was none.
	 * A second call with an equal code replaces the first description rather than keeping both. A
	 * null unit is stored as a value, which makes getUnit return null as though the entry were
	 * absent.
	 */
	public static String putUnit(final AsnTypes.Code device, final AsnTypes.Code code, final String unit) {
		Map<AsnTypes.Code, String> map = unitsByDevice.get(device);
		if (map == null) {
			map = new HashMap<AsnTypes.Code, String>();
			// Storing the new inner map before filling it means later calls for the same device
			// find and extend it rather than creating another.
			unitsByDevice.put(device, map);
		}
		return map.put(code, unit);
	}

	/**
	 * Reads without creating anything. A device with no inner map and a code missing from an
	 * existing inner map both give null, so callers cannot tell those two cases apart. It takes
	 * IntegerValue rather than Code, so any IntegerValue equal to a registered device code works
	 * as the key.
	 */
	public static String getUnit(final IntegerValue device, final AsnTypes.Code code) {
		Map<AsnTypes.Code, String> map = unitsByDevice.get(device);
		return (map == null ? null : map.get(code));
	}

	/**
	 * Used only in the kind8 field initializers. It builds a Code from offset, records description
	 * under entryType through putUnit, and returns that same Code, so the field and the map key
	 * are one object. The previous description from putUnit is ignored, so a duplicate offset
	 * silently replaces the earlier text.
	 */
	private static AsnTypes.Code createType(final AsnTypes.Code entryType, final int offset, final String description) {
		final AsnTypes.Code type = new AsnTypes.Code(offset);
		putUnit(entryType, type, description);
		return type;
	}
}
