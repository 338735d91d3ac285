package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.AsnTypes;
import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.api.TemporalPrecisionEnum;
import ca.uhn.fhir.model.dstu2.composite.CodeableConceptDt;
import ca.uhn.fhir.model.dstu2.composite.IdentifierDt;
import ca.uhn.fhir.model.dstu2.composite.ResourceReferenceDt;
import ca.uhn.fhir.model.dstu2.resource.Bundle;
import ca.uhn.fhir.model.dstu2.resource.Device;
import ca.uhn.fhir.model.dstu2.resource.DeviceComponent;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.BundleTypeEnum;
import ca.uhn.fhir.model.dstu2.valueset.HTTPVerbEnum;
import ca.uhn.fhir.model.dstu2.valueset.IdentifierUseEnum;
import com.talnoria.ahd.asn.MdcCodeFormatter;
import com.talnoria.ahd.observation.DeviceInfo.ProdSpecId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * exportBundles overwrites every field on each call, so calls sharing one instance share this
 * state.
 */
public class FhirBundleExporter {

	private DeviceComponent systemComponent;
	private DeviceComponent agentComponent;
	private Long recordKey;
	private final FhirContext fhirContext = new FhirContext();
	private Device systemDevice = new Device();
	private Device agentDevice = new Device();

	/**
	 * Builds the Device resource describing this system.
	 */
	private Device buildSystemDevice() {
		Device d = new Device();
		ArrayList<IdentifierDt> idList = new ArrayList<IdentifierDt>();
		// The session id serves as both identifier value and resource id, so the component's
		// "Device/" reference resolves to this resource.
		idList.add(new IdentifierDt("urn:iso:std:iso:11073:10101",
				ServiceConfig.getSessionIdHex()));
		d.setType(FhirHelper.codeableConcept("531981", "MDC_MOC_VMS_MDS_AHD", "MDC"));
		d.setIdentifier(idList);
		d.setId(ServiceConfig.getSessionIdHex());
		d.setModel(ServiceConfig.getLastMessage());
		d.setManufacturer(ServiceConfig.getLastError());
		
		return d;
	}

	/** This method allocates the device resource.
	 * 
	 * @param device The agent whose device resource is built.
	 * @return The device resource.
	 */
	private Device buildAgentDevice(DeviceInfo device) {
		Device dev = new Device();
		// Only the first spec profile is used. An empty profile list throws here.
		int spec = device.getSpecProfiles().get(0);

		// Every profile value gets identifiers, model and manufacturer.
		{
			// Only profiles in these two ranges get a device type. Others leave the type unset.
			if ((spec >= 0x1000 && spec <= 0x1048)
					|| (spec >= 0x1068 && spec <= 0x1082)) {
				// The code is the profile offset by 0x80000, e.g. 0x1007 gives 524288 + 4103 =
				// 528391.
				CodeableConceptDt devType = FhirHelper.codeableConcept(
						String.valueOf(spec + 0x80_000), 
						MdcCodeFormatter.format(new AsnTypes.IntBase2(8), new AsnTypes.IntBase2(spec)), "MDC");
				dev.setType(devType);
			}

			ArrayList<IdentifierDt> idList = new ArrayList<IdentifierDt>();
			IdentifierDt sysId = new IdentifierDt("urn:iso:std:iso:11073:10101", device.getSystemIdHex());
			sysId.setUse(IdentifierUseEnum.OFFICIAL);
			sysId.setAssigner(new ResourceReferenceDt("IEEE"));
			idList.add(sysId);
			
			// Bluetooth device identifier, present only if the agent has one.
			if(!device.getDeviceId().isEmpty()) {
				IdentifierDt devId = new IdentifierDt("urn:iso:std:iso:11073:10101", device.getDeviceId());
				devId.setUse(IdentifierUseEnum.OFFICIAL);
				devId.setAssigner(new ResourceReferenceDt("Bluetooth SIG"));
				idList.add(devId);
			}

			dev.setIdentifier(idList);
			dev.setId(device.getSystemIdHex());
			dev.setModel(device.getModelNumber());
			dev.setManufacturer(device.getManufacturer());
		}

		return dev;
	}

	/**
	 * This method builds the system component. It includes the production
	 * specifications of the sending software entity.
	 */
	private DeviceComponent buildSystemComponent() {
		DeviceComponent sysCompDev = new DeviceComponent();
		sysCompDev.setType(FhirHelper.codeableConcept("531981", "MDC_MOC_VMS_MDS_AHD", "MDC"));
		sysCompDev.setId("AHD-" + ServiceConfig.getSessionIdHex());
		sysCompDev.setIdentifier(new IdentifierDt("urn:iso:std:iso:11073:10101",
				ServiceConfig.getSessionIdHex()));
		sysCompDev.setLastSystemChange(new Date(), TemporalPrecisionEnum.SECOND);
		// null elements are skipped. The codes run as follows:
		// MDC_ID_PROD_SPEC_UNSPECIFIED = 531971,
		// MDC_ID_PROD_SPEC_SERIAL = 531972,
		// MDC_ID_PROD_SPEC_PART = 531973,
		// MDC_ID_PROD_SPEC_HW = 531974,
		// MDC_ID_PROD_SPEC_SW = 531975,
		// MDC_ID_PROD_SPEC_FW = 531976,
		// MDC_ID_PROD_SPEC_PROTOCOL_REV = 531977,
		// MDC_ID_PROD_SPEC_GMDN = 531978
		for (int i = 0; i < ServiceConfig.getHeaders().length; i++) {
			// Index i maps to MDC code 531971 + i (0x81E03 = 531971), so index 7 is 531978. Null
			// entries are skipped. An index above 7 still gets a numeric code but an empty
			// display.
			if (ServiceConfig.getHeaders()[i] != null) {
				int mdc = 0x81_E03 + i;
				String text = "";
				switch (i) {
				case 0:
					text = ProdSpecId.MDC_ID_PROD_SPEC_UNSPECIFIED.toString();
					break;
				case 1:
					text = ProdSpecId.MDC_ID_PROD_SPEC_SERIAL.toString();
					break;
				case 2:
					text = ProdSpecId.MDC_ID_PROD_SPEC_PART.toString();
					break;
				case 3:
					text = ProdSpecId.MDC_ID_PROD_SPEC_HW.toString();
					break;
				case 4:
					text = ProdSpecId.MDC_ID_PROD_SPEC_SW.toString();
					break;
				case 5:
					text = ProdSpecId.MDC_ID_PROD_SPEC_FW.toString();
					break;
				case 6:
					text = ProdSpecId.MDC_ID_PROD_SPEC_PROTOCOL_REV
					.toString();
					break;
				case 7:
					text = ProdSpecId.MDC_ID_PROD_SPEC_GMDN.toString();
					break;
				}
				CodeableConceptDt cc = FhirHelper.codeableConcept(
						String.valueOf(mdc), text,
						"MDC");
				sysCompDev.addProductionSpecification()
				.setSpecType(cc)
				.setProductionSpec(ServiceConfig.getHeaders()[i]);
			}
		}

		return sysCompDev;
	}

	/**
	 * Builds the device component for the connected agent.
	 * 
	 * @param device
	 *            the connected agent.
	 */
	private DeviceComponent buildAgentComponent(DeviceInfo device) {
		DeviceComponent devComp = new DeviceComponent();
		devComp.setType(FhirHelper.codeableConcept(
				"65573", "MDC_MOC_VMS_MDS_SIMP",
				"MDC"));
		devComp.setId("Agent-" + device.getSystemIdHex());
		devComp.setLastSystemChange(new Date(), TemporalPrecisionEnum.SECOND);

		// Index meaning must match RecordBuilder's setProductSpec indices: 1 serial, 3 hardware, 4
		// software, 5 firmware.
		for (int i = 0; i < device.getProductSpecs().length; i++) {
			if (device.getProductSpecs()[i] != null) {
				int mdc = 0x81_E03 + i;
				String text = "";
				switch (i) {
				case 0:
					text = ProdSpecId.MDC_ID_PROD_SPEC_UNSPECIFIED.toString();
					break;
				case 1:
					text = ProdSpecId.MDC_ID_PROD_SPEC_SERIAL.toString();
					break;
				case 2:
					text = ProdSpecId.MDC_ID_PROD_SPEC_PART.toString();
					break;
				case 3:
					text = ProdSpecId.MDC_ID_PROD_SPEC_HW.toString();
					break;
				case 4:
					text = ProdSpecId.MDC_ID_PROD_SPEC_SW.toString();
					break;
				case 5:
					text = ProdSpecId.MDC_ID_PROD_SPEC_FW.toString();
					break;
				case 6:
					text = ProdSpecId.MDC_ID_PROD_SPEC_PROTOCOL_REV
					.toString();
					break;
				case 7:
					text = ProdSpecId.MDC_ID_PROD_SPEC_GMDN.toString();
					break;
				}
				CodeableConceptDt cc = FhirHelper.codeableConcept(
						String.valueOf(mdc), text,
						"MDC");
				devComp.addProductionSpecification()
				.setSpecType(cc)
				.setProductionSpec(device.getProductSpecs()[i]);
			}
		}

		return devComp;
	}

	private HashMap<Integer, List<Observation2>> groupedRecords = new HashMap<>();
	
	/**
	 * groups pending records in a map by the "person" identifier, so that
	 * records going to the same person end up in the same bundle.
	 */
	private void groupRecords(){
		// Cleared first so each export holds only the records pending now.
		groupedRecords.clear();
		if(PcdMessageGenerator.getPending(recordKey) != null){
			// Holds the pending list's monitor while iterating so it is not walked while other
			// code locked on it changes it.
			synchronized(PcdMessageGenerator.getPending(recordKey)) {
				for(Observation2 r : PcdMessageGenerator.getPending(recordKey)){
					// extract the person identifier and post to a matching
					// person object collection.
					Integer patient = r.getVersion();

					List<Observation2> ol;
					if(groupedRecords.get(patient) == null)
						ol = new ArrayList<Observation2>();
					else
						ol = groupedRecords.get(patient);
					ol.add(new ObservationRecord(r));
					groupedRecords.put(patient, ol);
				}
			}
		}
	}
	
	/**
	 * exports one transaction bundle for each person with pending records.
	 * @param resolver drop in connection handler for a patient identifier resolver.
	 * @param localId the system id of the agent that sent the data points.
	 * @param baseUrl the URL that will be prepended for all resources having a resourceName property.
	 * @return a list of Json encoded message bundle resources.
	 */
	public List<String> exportBundles(PersonResolver resolver, long localId, String baseUrl){
		// The result is empty for a null resolver, a null or empty baseUrl, an unknown localId, or
		// no pending records.
		ArrayList<String> bundles = new ArrayList<String>();
		
		if(resolver == null) 
			return bundles;
		if(baseUrl == null || baseUrl.isEmpty()) 
			return bundles;
		boolean hasLookup = false;
		
		synchronized(PcdMessageGenerator.getPersonMap()){
			hasLookup = PcdMessageGenerator.getPerson(localId) != null;
		}
		if(!hasLookup) 
			return bundles;
		// Must be set before groupRecords, which reads the pending list under this key.
		recordKey = localId;
		DeviceInfoImpl info;
		synchronized(PcdMessageGenerator.getPersonMap()){
			info = new DeviceInfoImpl(PcdMessageGenerator.getPerson(localId));
		}
		// Devices are built before the bundle loop because their ids form the component source
		// references and the full URLs.
		agentDevice = this.buildAgentDevice(info);
		agentComponent = this.buildAgentComponent(info);
		systemDevice = this.buildSystemDevice();
		systemComponent = this.buildSystemComponent();
		
		groupRecords();
		
		if(groupedRecords.isEmpty())
			return bundles;
		
		for(Integer ident : groupedRecords.keySet()){
			List<Observation2> list = groupedRecords.get(ident);
			Bundle b = new Bundle();
			b.setType(BundleTypeEnum.TRANSACTION);
			// The bundle id is the current date-time at millisecond precision.
			b.setId(FhirHelper.currentDateTime().getValueAsString());
			// lookup and create a patient resource corresponding to the ident.
			PersonRecord person = resolver.lookupPerson(localId, new AsnTypes.ItemKey(ident));
			Patient patient = new PatientResourceBuilder(person, null).getPatient();
			b.addEntry().setResource(patient);
			// The same device and component objects are added to every bundle. Their source
			// references are reassigned each pass with identical values.
			b.addEntry().setResource(systemDevice);
			// set a resource reference linking the system component to the device.
			ResourceReferenceDt deviceLink = new ResourceReferenceDt();
			deviceLink.setReference("Device/"   +  systemDevice.getId().getValue());
			systemComponent.setSource(deviceLink);
			b.addEntry().setResource(systemComponent);
			b.addEntry().setResource(agentDevice);
			// set a resource reference linking the agent component to the device.
			deviceLink = new ResourceReferenceDt();
			deviceLink.setReference("Device/"   +  agentDevice.getId().getValue());
			agentComponent.setSource(deviceLink);
			// Identifier 0 is the agent's system id entry.
			agentComponent.setIdentifier(agentDevice.getIdentifier().get(0));
			b.addEntry().setResource(agentComponent);
			
			new ObservationBuilder2(b, list, patient, agentDevice);
		
			// Observations are POSTed so each export creates new ones. All other resources are PUT
			// by id, so repeat exports update the same patient, devices and components.
			for(int i = 0; i < b.getEntry().size(); i++){
				if(b.getEntry().get(i).getResource().getResourceName().equalsIgnoreCase("Observation")){
					b.getEntry().get(i).getRequest().setMethod(HTTPVerbEnum.POST);
				} else {
					b.getEntry().get(i).getRequest().setMethod(HTTPVerbEnum.PUT);
				}
				
				// baseUrl is prepended as given, so it needs a trailing slash. "fhir/" gives
				// "fhir/Device/<id>".
				b.getEntry().get(i).setFullUrl(
						baseUrl + b.getEntry().get(i).getResource().getResourceName() + "/" 
						+ b.getEntry().get(i).getResource().getId().getValueAsString());
				
				// The request URL uses the same id as fullUrl, e.g. "Device/<id>".
				b.getEntry().get(i).getRequest().setUrl(b.getEntry().get(i).getResource().getResourceName() 
						+ "/" + b.getEntry().get(i).getResource().getId().getValueAsString());		
			}

			// One pretty-printed JSON bundle is returned per person.
			bundles.add(
					fhirContext.newJsonParser().setPrettyPrint(true).encodeResourceToString(b));
		}
		
		return bundles;
	}
}
