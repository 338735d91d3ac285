/*
 * Holds one APB configuration read from an XML document. The constructor first runs load, which
 * finds the namespace prefix, reads the supportedMH, exchange and shoulder-tap fields, and keeps
 * the options markup as raw text. It then parses the document again for the two APBI values,
 * exchange URL, state, client id, credential and the two durations, which the inner Duration class
 * turns into whole seconds. toXml writes the kept raw options back in front of the known fields,
 * and the path getters join the two APBI values into slash-separated strings. Connection state is
 * held apart from the XML state and changes only through setConnectionState.
 */
package com.pelnevio.config;

import com.talnoria.ahd.net.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApbConfig {

	/**
	 * Text forms equal to the enum constant names below, so each can be handed to setState or
	 * setConnectionState, which compare ignoring case.
	 */
	static public String STATE_NEW = "NEW";
	static public String STATE_ENABLED = "ENABLED";
	static public String STATE_TERMINATED = "TERMINATED";
	static public String STATE_NONE = "NONE";
	static public String STATE_CONNECTED = "CONNECTED";
	static public String STATE_CLOSED = "CLOSED";
	static public String STATE_LOST = "LOST";
	static public String STATE_INACTIVE = "INACTIVE";	

	protected enum ApsState { NEW, ENABLED, TERMINATED }
	
	protected enum ConnectionState { NONE, CONNECTED, CLOSED, LOST, INACTIVE }
	
	protected String supportedMechanisms 	= "";
	protected String exchangeMechanism	= "";
	protected String shoulderTapMechanism = "";
	protected String msisdn 		= "";
	protected String smsHeaderDstPort 	= "";	
	protected String smsApplicationId 	= "";
	/**
	 * load replaces this from the root element's namespace attribute during construction, so "aps"
	 * only stands until then.
	 */
	protected String prefix 	= "aps";
	/**
	 * Markup from the opening supportedMH tag up to the WANAPBI tag, or up to the APB end tag,
	 * kept verbatim so toXml can write it back; it stays empty when load finds no supportedMH.
	 */
	protected String rawXml = "";
	protected String name = "NoName";
	/**
	 * Starts as NONE and is never read from the XML; only setConnectionState changes it.
	 */
	protected ConnectionState connectionState = ConnectionState.NONE;
	/**
	 * Null until setState matches NEW, ENABLED or TERMINATED, and getState returns null until
	 * then.
	 */
	protected ApsState state;
	protected String wanApbi;
	protected String ahdApbi;
	protected String apsExchangeUrl;
	protected String clientId;
	protected String ahdCredential;
	/**
	 * Both durations are held in seconds; they stay 0 when the element is absent or Duration fails
	 * to parse it.
	 */
	protected long expirationTime;
	protected long requiredResponseTime;

	//=====================================================
	public ApbConfig(String xml) {
		
		// First capture the namespace prefix, the optional fields and the
		// raw option XML, then read the known fields.
		load(xml);
		// load runs outside this try, so anything it throws leaves the constructor; a failure
		// inside the try keeps the fields already set and leaves the later ones unset.
		try {
			String prefSep = prefix.isEmpty()? "" : prefix + ":";
			Document d = XmlUtil.parseXml(xml);
			Element e = d.getDocumentElement();
			String t = XmlUtil.getElementText(e, "WANAPBI");
			if(t != null)
				wanApbi = t;
			t = XmlUtil.getElementText(e, "AHDAPBI");
			if(t != null)
				ahdApbi = t;
			t = XmlUtil.getElementText(e, "APSExchangeURL");
			if(t != null)
				apsExchangeUrl = t;
			t = XmlUtil.getElementText(e, "APSState");
			// Unrecognised state text is rejected by setState, which leaves state null here.
			if(t != null)
				setState(t);
			t = XmlUtil.getElementText(e, "clientId");
			if(t != null)
				clientId = t;
			t = XmlUtil.getElementText(e, "AHDCredential");
			if(t != null)
				ahdCredential = t;
			// Passing true makes Duration reject year and month designators, so "PT90S" gives 90
			// and "P1Y" gives 0.
			t = XmlUtil.getElementText(e, "expirationTime");
			if(t != null)
				expirationTime = (new Duration(t, true)).getTotalSeconds();
			
			t = XmlUtil.getElementText(e, "requiredResponseTime");
			if(t != null)
				requiredResponseTime = (new Duration(t, true)).getTotalSeconds();
		} catch(DOMException eTmp) {
			// parse errors are ignored
		}
		catch(IllegalArgumentException eTmp) {
			// parse errors are ignored
		} catch(Exception eTmp) {
			// parse errors are ignored
		}
	} // end constructor

	//=====================================================
	private void readOptionalFields(Element node) {
		String prefSep = prefix.isEmpty()? "" : prefix + ":";
		String t = XmlUtil.getElementText(node, "supportedMH");
		if(t != null)
			supportedMechanisms = t;
		t = XmlUtil.getElementText(node, "exchangeMechanism");
		if(t != null)
			exchangeMechanism = t;
		
		t = XmlUtil.getElementText(node, "shoulderTapMechanism");
		if(t != null)
			shoulderTapMechanism = t;
		// The SMS fields are read only when shoulderTapMechanism contains the exact upper-case
		// text SMS; otherwise msisdn and both SMS fields keep their empty defaults.
		if(shoulderTapMechanism.contains("SMS"))
		{
			t = XmlUtil.getElementText(node, "MSISDN");
			if(t != null)
				msisdn = t;
			t = XmlUtil.getElementText(node, "SMSHeaderDstPort");
			if(t != null)
				smsHeaderDstPort = t;
			t = XmlUtil.getElementText(node, "SMSApplicationId");
			if(t != null)
				smsApplicationId = t;
		}
	} // end readOptionalFields
	
	//=======================================================
	public String toXml() 
	{ 
		// rawXml goes before WANAPBI, where load cut it from. Unset fields, including state, are
		// written as empty elements.
		String prefSep = prefix.isEmpty()? prefix : prefix + ":";
		// Durations go back out as PT<seconds>S, which Duration reads to the same value, so 93600
		// becomes PT93600S.
		return
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
				"<"+prefSep+"APB xmlns:"+prefix+"=\"http://continuaalliance.org/aps-cdc\" xmlns:xsi = \"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation = \"http://continuaalliance.org/aps-cdc http://www.continuaalliance.org/hData/APS/2013/01/APBConfigResource.xsd\">\n" +
				rawXml + 
				"<WANAPBI>" + XmlUtil.escape(wanApbi) +
				"</WANAPBI>\n<AHDAPBI>" + XmlUtil.escape(ahdApbi) + 
				"</AHDAPBI>\n<APSExchangeURL>"+ XmlUtil.escape(apsExchangeUrl) + 
				"</APSExchangeURL>\n<APSState>" + XmlUtil.escape(getState()) + 
				"</APSState>\n<expirationTime>PT" + expirationTime + 
				"S</expirationTime>\n<requiredResponseTime>PT" + requiredResponseTime + 
				"S</requiredResponseTime>\n<clientId>" + XmlUtil.escape(clientId) +
				"</clientId>\n<AHDCredential>" + XmlUtil.escape(ahdCredential) +
				"</AHDCredential>\n" +
				"</"+prefSep+"APB>";
	}

	//=======================================================
	protected String getPrefix(Element e) 
	{ 
		// The attribute declaring the aps namespace is examined, or the first attribute if none
		// does; the part of its name after the colon is returned, so xmlns:aps gives "aps". No
		// attributes, or an examined attribute without a colon, gives "".
		int i =0;
		
		// The namespace URI is compared to each attribute's value ignoring case; i stays 0 when
		// nothing matches.
		for(int j = 0; j < e.getAttributes().getLength(); ++j)
		{
			if(e.getAttributes().item(j).getNodeValue().equalsIgnoreCase("http://continuaalliance.org/aps-cdc"))
			{
				i = j;
				break;
			}
		}
		if(e.getAttributes().getLength() > i)
		{
			String localName = e.getAttributes().item(i).getNodeName();
			if(!localName.isEmpty() && localName.contains(":"))
			{
				return localName.split(":")[1];
			}
		}
		return "";
	}

	//=======================================================
	protected boolean load(String xml) 
	{ 
		// Sets prefix from the root element and reads the optional fields from the same tree; the
		// rest of the method works on the raw text, not the DOM.
		Document d = XmlUtil.parseXml(xml);
		
		Element e = d.getDocumentElement();
		prefix = getPrefix(e);
		readOptionalFields(e);
		// Both searches find the first place the name appears anywhere in the text, for example
		// inside <supportedMH> or <aps:supportedMH>.
		int startOfOptions = xml.indexOf("supportedMH");
		int startOfMSO = xml.indexOf("WANAPBI");
		
		// The if statement below is a hack to only get the options field.
		if(startOfOptions > 0)
		{
			// Backs up to the '<' that opens the tag, so the cut starts at <supportedMH> rather
			// than at the bare name.
			startOfOptions = xml.lastIndexOf("<", startOfOptions);
			if(startOfMSO <= 0)
			{
				// Didn't find an MSO node. Get everything up to the close 
				// element
				String prefSep = readPrefix(xml);
				// With prefix aps the search term becomes </aps:APB>; with no prefix it is </APB>.
				prefSep = prefSep.isEmpty()? prefSep : prefSep + ":";
				String searchTerm = "</" + prefSep + "APB>";
				int endOfOptions = xml.lastIndexOf(searchTerm);
				// With no closing tag found, the fragment runs to the end of the text.
				if(endOfOptions < 0)
					rawXml = xml.substring(startOfOptions);
				else
					rawXml = xml.substring(startOfOptions, endOfOptions);
				return true;
			}
			else
				startOfMSO = xml.lastIndexOf("<", startOfMSO);
		}
		
		// If supportedMH is absent, startOfOptions is -1, so false is returned with rawXml left as
		// it was. Otherwise both indexes point at '<' and the text between them is kept, such as
		// "<supportedMH>A</supportedMH>\n" before "<WANAPBI>".
		if ((startOfOptions != -1 && startOfMSO != -1)) {
			rawXml = xml.substring(startOfOptions, startOfMSO);
			return true;
		}
		return false;
	}

	//=======================================================
	public String getStatusPath() { return "pcha/status/"+wanApbi+"/"+ahdApbi; }
	
	//=======================================================
	public String readPrefix(String xml) 
	{	
		Document d = XmlUtil.parseXml(xml);
		String p=null;

		Element e = d.getDocumentElement();
		// Null comes back only when the document has no root element; otherwise it is getPrefix's
		// result, which may be empty.
		p = e == null ? null : getPrefix(e);
		return p;
	}
	
	//=======================================================
	public String getClientId() { return clientId; }
	
	//=======================================================
	public boolean setState(String stateText) {
		// Matching ignores case, so "enabled" sets ENABLED; any other text returns false and
		// leaves state as it was, and a null argument throws.
		if(stateText.equalsIgnoreCase(ApsState.NEW.toString()))
			state = ApsState.NEW;
		else if(stateText.equalsIgnoreCase(ApsState.ENABLED.toString()))
			state = ApsState.ENABLED;
		else if(stateText.equalsIgnoreCase(ApsState.TERMINATED.toString()))
			state = ApsState.TERMINATED;
		else
			return false;
		return true;
	}
	
	//=======================================================
	public String getWanApbi() { return wanApbi; }
	
	//=======================================================
	public boolean setConnectionState(String state) {
		// Same rules as setState.
		if(state.equalsIgnoreCase(ConnectionState.NONE.toString()))
			connectionState = ConnectionState.NONE;
		else if(state.equalsIgnoreCase(ConnectionState.CONNECTED.toString()))
			connectionState = ConnectionState.CONNECTED;
		else if(state.equalsIgnoreCase(ConnectionState.CLOSED.toString()))
			connectionState = ConnectionState.CLOSED;
		else if(state.equalsIgnoreCase(ConnectionState.LOST.toString()))
			connectionState = ConnectionState.LOST;
		else if(state.equalsIgnoreCase(ConnectionState.INACTIVE.toString()))
			connectionState = ConnectionState.INACTIVE;
		else
			return false;
		return true;
	}
	
	//=======================================================
	public String getAhdApbi() { return ahdApbi; }
	
	//=======================================================
	public String getMessagePath(String messageType) { return "pcha/message/"+wanApbi+"/"+ahdApbi+"/"+messageType;	}
	
	//=======================================================
	public String getAhdCredential() { return ahdCredential; }
	
	//=======================================================
	public String getResponsePath(String messageType) { return "pcha/response/"+wanApbi+"/"+ahdApbi+"/"+messageType; }

	//=======================================================
	public String getApsExchangeUrl() { return apsExchangeUrl; }
	
	//=======================================================
	public String getState() { return state == null ? null : state.toString(); }
	
	//=======================================================
	public List<String> getSupportedMechanisms() { 
		List<String> result = new ArrayList<String>();
		// Splits on single spaces, so "A B" gives [A, B], a double space adds an empty entry
		// between them, and the empty default gives a one-item list holding "".
		String[] tmpSplit = supportedMechanisms.split(" ");
		for(int i=0; i<tmpSplit.length; ++i)
		{
			result.add(tmpSplit[i]);
		}
		return result;
	}
	
	//========================================================
	// Inner Class
	public class Duration
	{
		/**
		 * Parts of a PnYnMnDTnHnMnS style text; totalSeconds is filled only when precise is set,
		 * and stays 0 otherwise.
		 */
		private int years = 0;
		private int months = 0;
		private int days = 0;
		private int hours = 0;
		private int minutes = 0;
		private int seconds = 0;
		private long totalSeconds = 0;
		private boolean precise = false;
		private boolean negative;
		private String text;
		
	//=======================================================
	public Duration(String xmlText, boolean isPrecise)
	{
		
		precise = isPrecise;
		try
		{
			text = xmlText;
			// Only a leading minus marks the value negative; empty or null text throws here and
			// leaves totalSeconds 0.
			negative = ((String) text.subSequence(0,1)).matches("[-]"); 
			// The T splits the text so that M means months before it and minutes after it. Text
			// with no T is all date portion, so "P1D" gives 86400.
			int tLoc = text.indexOf("T");
			if(tLoc < 0)
				tLoc = text.length();
			String datePortion = xmlText.substring(0, tLoc);
			String timePortion = text.substring(tLoc);
			
			// Digits collect in buffer until a designator letter converts them; other characters
			// such as P, T and the minus sign are skipped.
			String buffer = "";
			for(int i=0; i< datePortion.length(); ++i)
			{
				char[] tmpChar = new char[1];
				tmpChar[0] = datePortion.charAt(i); 
				String tmpString = new String(tmpChar); 
				if(tmpString.matches("\\d"))
					buffer += tmpString;
				else if(tmpString.matches("[Yy]"))
				{
					// A precise duration with a year or month designator throws, and the catch
					// below leaves the total at 0.
					if(precise) 
						throw new Exception("Precise durations shall not contain Y designators");
					years = Integer.parseInt(buffer);
					buffer = "";
				} else if(tmpString.matches("[Mm]")) {
					if(precise) 
						throw new Exception("Precise durations shall not contain M designators");
					months = Integer.parseInt(buffer);
					buffer = "";
				} else if(tmpString.matches("[Dd]")) {
					days = Integer.parseInt(buffer);
					buffer = "";
				}
			}

			for(int i=0; i< timePortion.length(); ++i)
			{
				char[] tmpChar = new char[1];
				tmpChar[0] = timePortion.charAt(i); 
				String tmpString = new String(tmpChar); 
				if(tmpString.matches("\\d"))
					buffer += tmpString;
				else if(tmpString.matches("[Hh]")) {
					// A designator with no digits before it hands parseInt an empty string, which
					// throws and leaves the total at 0.
					hours = Integer.parseInt(buffer);
					buffer = "";
				} else if(tmpString.matches("[Mm]")) {
					minutes = Integer.parseInt(buffer);
					buffer = "";
				} else if(tmpString.matches("[Ss]")) {
					seconds = Integer.parseInt(buffer);
					buffer = "";
				} 
			}

			// For example, P1DT2H30M5S gives ((1*24+2)*60+30)*60+5 = 95405 seconds, negated when
			// the text starts with a minus.
			if(precise)
				totalSeconds = 
						(negative ? -1 : 1) * (((((days * 24) + hours) * 60) + minutes) * 60 + seconds);
		}catch(Exception e){/* Something broke, so just exit. */}
	}

	//=======================================================
	public long getTotalSeconds() { return totalSeconds; }
	} //end inner Class Duration
	

	} // end outer ApbConfig class
