/*
 * Parses a root XML document once, in the constructor, and derives from it a map of profile paths
 * and a set of endpoint paths. Each lookup of a fixed id needs both a profile element and a
 * section element for that id, and then reads the section's path text. The constructor throws
 * IllegalArgumentException when the XML yields no Document, so a built instance always holds a
 * parsed document. Results are computed once and are then only read through the getters.
 */
package com.talnoria.ahd.net;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parse the root xml document.
 */
public class RootConfig {
	private String rootXml = "";
	private String baseUrl = "";
	
	final Document xmlDocument;
	
	private ProfileMap profiles = null;
	private Endpoints endpoints = null;
	/**
	 * @throws IllegalArgumentException when the rootXml is unable to produce a parsable Document object.
	 */
	public RootConfig(String xml, String domainURL)
			throws IllegalArgumentException {
		this.baseUrl = domainURL;
		this.rootXml = xml;
		// loadProfiles reads xmlDocument, so it must run only after this null check has passed.
		xmlDocument = XmlUtil.parseXml(xml);
		if(xmlDocument == null) {
			System.out.println("The root.xml could not be transformed into a Document object");
			throw new IllegalArgumentException("The root.xml could not be transformed into a Document XML object and is malformed");
		}
		
		loadProfiles();
		
	}
	
	private String lookupProfilePath(String pid) {
		Element e = null;
		//Look for the PID
		e = XmlUtil.findElement(xmlDocument, "profile", "id", pid);
		// Returns null when the profile id is not declared or no section refers to it; a found
		// section's path text is returned as is.
		if(e != null) {
			e = XmlUtil.findElement(xmlDocument, "section", "profileID", pid);
			if(e != null) {
				return XmlUtil.getElementText(e, "path");
			}
		}
		return null;
		
	}
	private void loadProfiles() {
		Map<String, String> m = new HashMap<String, String>();
		String s = null;
		s = lookupProfilePath("APS-CDC-WAN");
		if(s != null)
			m.put("APS-CDC-WAN", s);
		s = lookupProfilePath("LNI");
		if(s != null)
			m.put("LNI", s);
		// With neither id found, profiles stays null and getProfiles returns null instead of an
		// empty map.
		if(!m.isEmpty()) {
			profiles = new ProfileMap(m, baseUrl);
		}
		
		String hData = lookupProfilePath("observation-upload-hData");
		String fhirUrl = lookupProfilePath("observation-upload-fhir");
		String soapUrl = lookupProfilePath("observation-upload-SOAP");
		String stsUsername = lookupProfilePath("STS-Username");
		String oauthUrl = lookupProfilePath("oAUTH");
		endpoints = new Endpoints(hData, fhirUrl, soapUrl, stsUsername, oauthUrl);
		
		
	}
	public ProfileMap getProfiles() {
		return profiles;
	}

	public Endpoints getEndpoints() {
		// Null unless hData, SOAP or FHIR has a path; for example, a document giving only oAUTH
		// and STS-Username paths yields null, and those two values are then unreachable.
		return endpoints.isConfigured()?endpoints:null;
		}
	
	public class ProfileMap {
		//key is the profile tag id (e.g., "APS-CDC-WAN" or "LNI")
		//value is the path read from the profile's section in the root document
		private Map<String, String> profiles;
		private String baseUrl;

		protected ProfileMap(Map<String, String> profiles, String base) {
			this.profiles = profiles;
			this.baseUrl = base;
		}

		public Map<String, String> getProfiles() {
			return profiles;
		}
		
		
	}
	
	public class Endpoints {
		String hDataUrl = null;
		String fhirUrl = null;
		String soapUrl = null;
		String stsUsername = null;
		String oauthUrl = null;
		
		protected Endpoints(String hData, String fhir, String soap,
				String stsUsername, String oAuth) {
			super();
			this.hDataUrl = hData;
			this.fhirUrl = fhir;
			this.soapUrl = soap;
			this.stsUsername = stsUsername;
			this.oauthUrl = oAuth;
		}
		
		protected boolean isConfigured() {
			return hDataUrl != null || soapUrl != null || fhirUrl != null;
		}
		public String getHDataUrl() {
			return hDataUrl;
		}
		public String getFhirUrl() {
			return fhirUrl;
		}
		public String getSoapUrl() {
			return soapUrl;
		}
		public String getStsUsername() {
			return stsUsername;
		}
		public String getOauthUrl() {
			return oauthUrl;
		}
		
	}
}
