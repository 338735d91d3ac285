/*
 * Static helpers build HAPI FHIR DSTU2 datatypes: single-coding concepts, the current time,
 * display names for MDC unit codes, and a contained-resource element. FhirBundleExporter uses
 * codeableConcept for device types and production specifications, and currentDateTime for bundle
 * ids.
 */
package com.talnoria.ahd.observation;

import ca.uhn.fhir.model.api.IResource;
import ca.uhn.fhir.model.api.TemporalPrecisionEnum;
import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;
import ca.uhn.fhir.model.dstu2.composite.CodingDt;
import ca.uhn.fhir.model.dstu2.composite.ContainedDt;
import ca.uhn.fhir.model.dstu2.resource.BaseResource;
import ca.uhn.fhir.model.primitive.CodeDt;
import ca.uhn.fhir.model.primitive.DateTimeDt;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/** Static helpers for building FHIR datatypes.
 */

public class FhirHelper {

	/**
	 * Wraps exactly one coding built by coding, so the system text goes through the same MDC
	 * mapping.
	 */
	protected static CodeableConceptDt codeableConcept(String code, String display, String system){
		CodeableConceptDt cc = new CodeableConceptDt();
		cc.getCoding().add(coding(code, display, system));
		return cc;
	}
	
	/**
	 * Uses the JVM's default time zone and millisecond precision; the exporter turns this value
	 * into a bundle id.
	 */
	public static DateTimeDt currentDateTime(){
		DateTimeDt dt = new DateTimeDt();
		dt.setTimeZone(TimeZone.getDefault());
		dt.setValue(new Date(), TemporalPrecisionEnum.MILLI);
		return dt;
	}
	
	/** Maps the low 16 bits of an MDC unit code to a display name. */
	public static String unitName(String c){
		String rc;
		// Only the low 16 bits choose the name: "266016" is 0x40F20, masked to 0x0F20, giving
		// mmHg. Text that is not a decimal integer makes Integer.valueOf throw
		// NumberFormatException. Unlisted codes give "unknown units code".
		switch (Integer.valueOf(c) & 0xFFFF) {
		case 0x02_00: 
			rc = "";
			break;
		case 0x02_20: 
			rc = "%";
			break;
		case 0x05_00: 
			rc = "m";
			break;
		case 0x05_11: 
			rc = "cm";
			break;
		case 0x05_40: 
			rc = "feet";
			break;
		case 0x05_60: 
			rc = "inches";
			break;
		case 0x06_40: 
			rc = "liters";
			break;
		case 0x06_52: 
			rc = "ml";
			break;
		case 0x06_C0: 
			rc = "g";
			break;
		case 0x06_C3: 
			rc = "kg";
			break;
		case 0x06_E0: 
			rc = "lb";
			break;
		case 0x07_A0: 
			rc = "kg/m^2";
			break;
		case 0x08_52: 
			rc = "mg/dl";
			break;
		case 0x08_80: 
			rc = "s";
			break;
		case 0x08_92: 
			rc = "ms";
			break;
		case 0x08_93: 
			rc = "us";
			break;
		case 0x08_A0: 
			rc = "min";
			break;
		case 0x08_C0: 
			rc = "hour";
			break;
		case 0x08_E0: 
			rc = "day";
			break;
		case 0x09_40: 
			rc = "years";
			break;
		case 0x0A_A0: 
			rc = "bpm";
			break;
		case 0x0B_20: 
			rc = "l/min";
			break;
		case 0x0F_03: 
			rc = "kPa";
			break;
		case 0x0F_20: 
			rc = "mmHg";
			break;
		case 0x0F_80: 
			rc = "joules";
			break;
		case 0x10_C0: 
			rc = "ohm";
			break;
		case 0x11_20: 
			rc = "degK";
			break;
		case 0x11_40: 
			rc = "degF";
			break;
		case 0x12_72: 
			rc = "mmol/l";
			break;
		case 0x12_74: 
			rc = "(ml/dl)/min";
			break;
		case 0x17_A0: 
			rc = "degC";
			break;
		case 0x19_D0: 
			rc = "INR units";
			break;
		case 0x1A_00: 
			rc = "steps";
			break;
		case 0x1A_80: 
			rc = "cal";
			break;
		default: 
			rc = "unknown units code";
			break;
		}
		return rc;
	}
	
	/**
	 * Sets the sub-resource as the contained resource of the composite.
	 * Does nothing if either is null.
	 * @param composite the composite object in which to set the contained element.
	 * @param sub the sub-resource to set in the containment element.
	 */
	protected static void containResource(BaseResource composite, BaseResource sub){
		if(composite == null || sub == null)
			return;
		
		// A new ContainedDt holding only sub is set on the composite, so the composite ends up
		// containing just this one resource.
		ContainedDt ctn = new ContainedDt();
		ArrayList<IResource> list = new ArrayList<IResource>();
		list.add(sub);
		
		ctn.setContainedResources(list);
		composite.setContained(ctn);
		return;
	}
	
	/**
	 * Null code or display leaves that part unset. A system matching "MDC" in any letter case
	 * becomes the ISO 11073-10101 URN, any other non-null system is copied unchanged, and a null
	 * system leaves the coding without one.
	 */
	@SuppressWarnings("deprecation")
	protected static CodingDt coding(String code, String display, String system){
		CodeDt cd = new CodeDt();
		if(code != null)
			cd.setValue(code);
		
		CodingDt cc = new CodingDt();
		cc.setCode(cd);
		if(display != null)
			cc.setDisplay(display);
		
		if(system != null && !system.isEmpty() && system.equalsIgnoreCase("MDC")){
			cc.setSystem("urn:iso:std:iso:11073:10101");
		} else if(system != null){
			cc.setSystem(system);
		}
		
		return cc;
	}	
}
