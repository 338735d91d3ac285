package com.talnoria.ahd.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import com.talnoria.ahd.asn.Logger.Component;
import com.talnoria.ahd.asn.Logger.LogLevel;
import com.talnoria.ahd.association.NexusAgent;

/**
 * Token, override, flags, alias, network and username are static and shared by all instances.
 * senderId and messageCounter belong to each instance.
 */
public class SamlTokenClient {
	private static String pcdAction = "urn:ihe:pcd:2010:CommunicatePCDData";
	private static String overrideSamlToken = "";
	private static String samlToken = "";
	private static boolean useOverrideToken = false;
	
	private static boolean stsRequestFlag = true;
	private static boolean serverRequestFlag = true;
	private static String stsKeyAlias = "cesl";
	private String senderId; //serial number passed to sendPcdMessage
	private static String stsNetwork = "wan";
	private static String stsUsername = "";
	private SSLSocketFactory sslSocketFactory = null;
	/**
	 * This field is never assigned, so HttpRequest always substitutes its logging verifier.
	 */
	private HostnameVerifier hostnameVerifier = null;
	private int messageCounter = 0;

	private final URL serverUrl;
	private final URL stsUrl;

	/**
	 * When sslSocketFactory is null a default one is built with TlsSocketFactoryBuilder.
	 * 
	 * @param server must not be null.
	 * @param sts
	 * @param hostVerifier not used; the default host verifier of HttpRequest is used.
	 * @param sslSocketFactory can be null.
	 * @throws IllegalArgumentException
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 */
	public SamlTokenClient(URL server, URL sts, HostnameVerifier hostVerifier, SSLSocketFactory sslSocketFactory) 
			throws IllegalArgumentException, KeyManagementException, NoSuchAlgorithmException {
		if(server == null) {
			throw new IllegalArgumentException("server URL is null");
		}
		
		serverUrl = server;
		stsUrl = sts;
		// A null factory is replaced by one from TlsSocketFactoryBuilder, so postSoap always uses
		// the https path.
		if(sslSocketFactory == null) {
			TlsSocketFactoryBuilder tsfb = new TlsSocketFactoryBuilder(false);
			this.sslSocketFactory = tsfb.getSocketFactory();
		}
		else
			this.sslSocketFactory = sslSocketFactory;
	
	}
	
	private HttpResponseHolder postSoap(
			String soapBody, 
			URL destination, 
			String contentTypeHeader) throws IllegalArgumentException, IOException {
		
		HttpRequest request;
		//Connect to the server with specific configuration
		request = new HttpRequest(hostnameVerifier, destination, sslSocketFactory);
		// The SOAP action travels as a Content-Type parameter, for example
		// action="urn:ihe:pcd:2010:CommunicatePCDData".
		return request.setMethod(HttpRequest.HttpMethod.POST)
				.setHeader("Content-Type", "application/soap+xml; charset=UTF-8; action=\"" + contentTypeHeader + "\"")
				.executePost(soapBody);
	}

	// the following method assumes SAML token (but parses SAML token accordingly)
	private HttpResponseHolder requestSamlToken(URL stsUrl)
			throws IllegalArgumentException, IOException {
		
		HttpResponseHolder response;
		int assertEnd;

		NexusAgent.logger.log(LogLevel.Debug, Component.WanSecure, "Starting the Https connection to STS service");
		response = buildAndSendStsRequest();

		//Extract the SAML token
		
		if(response.getResponseCode() == 200) {
			// Only 200 responses mentioning the SAML 2.0 assertion namespace are searched. Any
			// other 200 response leaves samlToken unchanged and sets no custom message.
			if(response.getBody().contains("urn:oasis:names:tc:SAML:2.0:assertion")) {
				int securityTokenStart = response.getBody().indexOf("RequestedSecurityToken");
				if(securityTokenStart >= 0) {
					// The token is cut from the text, not parsed. Its start is the first '<' after
					// "RequestedSecurityToken", and the nine characters after the next ':' must
					// read "Assertion", as in "<saml:Assertion".
					int assertStart = response.getBody().indexOf('<',  securityTokenStart);
					int endEnd = response.getBody().indexOf(':', assertStart); //End of namespace prefix
					String pref = response.getBody().substring(endEnd + 1, endEnd + 10);
					if(pref != null && pref.equals("Assertion")) {
						assertEnd = response.getBody().indexOf("Assertion>", assertStart);
						// 10 is the length of "Assertion>", so the substring ends just after the
						// closing tag.
						assertEnd = assertEnd + 10;
						// samlToken is static and is replaced only on a successful extraction. A
						// failure keeps the previous token.
						samlToken = response.getBody().substring(assertStart, assertEnd);	
						NexusAgent.logger.log(LogLevel.Info, Component.WanSecure, "======= SAML TOKEN OBTAINED =======");
					}
					else {
						NexusAgent.logger.log(LogLevel.Error, Component.WanSecure, "SAML 'Assertion' end element not found in response.");
						response.setCustom("SAML 'Assertion' end element not found in response; Returned SAML token is corrupt");
					}
				}
				else {
					NexusAgent.logger.log(LogLevel.Error, Component.WanSecure, "'RequestedSecurityToken' element not found in response.");
					response.setCustom("'RequestedSecurityToken' element not found in response. SAML token not in response.");
				}
			}
		}
		else {
			//Try to extract the reason fault message
			String prefixName = XmlUtil.findNamespacePrefix(response.getBody(), "http://www.w3.org/2003/05/soap-envelope");
			String textTag = "<Text";
			String reasonTag = "<Reason";
			int faultIndex;
			int beginTextEnd;
			int endTextStart;
			if(prefixName != null) {
				if(!prefixName.isEmpty()) {
					reasonTag = "<" + prefixName + ":Reason";
					textTag = "<" + prefixName + ":Text";
				}
				if(response.getBody().contains(reasonTag)) {
					faultIndex = response.getBody().indexOf(reasonTag);
					if(faultIndex != -1) {
						if(response.getBody().contains(textTag)) {
							faultIndex = response.getBody().indexOf(textTag);
							beginTextEnd = response.getBody().indexOf(">", faultIndex);
							endTextStart =  response.getBody().indexOf("<", beginTextEnd);
							// This is the text between the first Text start tag and the next '<'.
							// For example "<env:Text xml:lang=\"en\">Bad</env:Text>" gives "Bad".
							response.setCustom(response.getBody().substring(beginTextEnd+1,endTextStart));
						}
					}
				}
			}
			
		}
		
		return response;
	}
	
	/**
	 * Change the value of the SAML token; a value of true will use the token specified in
	 * the file
	 */
	public static void setUseOverrideToken(boolean f) {
		useOverrideToken = f;
	}

	private HttpResponseHolder sendPcdDocument(URL endpointServerUrl) throws IllegalArgumentException,
			IOException {
		SoapMessageBuilder msgBuilder = new SoapMessageBuilder(false);
		// The choice between the fetched token and the override is made at send time, so toggling
		// useOverrideToken affects the next send.
		String samlTokenToUse = samlToken;
		String soapRequest = "";
		if(useOverrideToken) {
			samlTokenToUse = overrideSamlToken;
		}
		
		soapRequest = msgBuilder
				.buildPcdRequest(serverRequestFlag,
						10, 
						samlTokenToUse, 
						endpointServerUrl.toString(), 
						senderId, messageCounter);
		// One counter numbers both STS and PCD requests of this instance, in the order they are
		// built.
		messageCounter++;
		// the request carries the SAML token, so only its destination is logged
		NexusAgent.logger.log(LogLevel.Debug, Component.WanSecure, "PCD request created for " + endpointServerUrl.toString());
		return postSoap(soapRequest,
				endpointServerUrl,
				pcdAction);
	}
	
	public static void loadOverrideSamlToken(String pathToFile) throws FileNotFoundException, IOException {
		byte[] contents = HttpUtil.readFileBytes(pathToFile);
		// The file bytes are decoded with the platform default charset.
		overrideSamlToken = new String(contents);
	}
	
	public static void setStsRequestFlag(boolean b) {
		stsRequestFlag = b;
	}
	
	public static void setOverrideSamlToken(String token) {
		overrideSamlToken = token;
	}
	
	public static void setServerRequestFlag(boolean val) {
		serverRequestFlag = val;
	}
	
	public static String getOverrideSamlToken() {
		return overrideSamlToken;
	}
	
	/**
	 * Set the alias as specified in the keystore. The default value is "cesl".
	 */
	public static void setStsKeyAlias(String alias) {
		stsKeyAlias  = alias;
	}

	public static void setStsNetwork(String network) {
		stsNetwork = network;
	}

	public static boolean isUseOverrideToken() {
		return useOverrideToken;
	}

	
	private HttpResponseHolder buildAndSendStsRequest()
			throws IllegalArgumentException, IOException {
		SoapMessageBuilder msgBuilder = new SoapMessageBuilder(false);
		String soapRequest = "";
		HttpResponseHolder response;
		
		NexusAgent.logger.log(LogLevel.Info, Component.WanSecure, "Creating STS request");
		try {
			// stsUrl must be non-null here. fetchSamlToken checks it before reaching this call.
			soapRequest = msgBuilder.buildStsRequest(stsRequestFlag,
					10,
					stsKeyAlias, stsNetwork,
					stsUrl.toString() ,
					messageCounter, stsUsername);
			// the request carries the binary secret, so only its destination is logged
			NexusAgent.logger.log(LogLevel.Debug, Component.WanSecure, "STS request created for " + stsUrl.toString());
			messageCounter++;
			response = postSoap(soapRequest, stsUrl,
					"http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			response = new HttpResponseHolder();
			response.setFailureWithCause(
					"NoSuchAlgorithmException",
					e.getMessage(),
					"Unable to create the binary secret key: System does not support the Algotrithm to generate it.");

		}
		return response;
	}
	
	public static void setStsUsername(String username) {
		stsUsername = username;
	}
	
	/**
	 * Obtain SAML token from the STS service.
	 * The response contains the error messages that occur.
	 */
	public HttpResponseHolder fetchSamlToken() throws IllegalArgumentException, IOException{
		
		HttpResponseHolder response;
		//First get the SAML token
		if( stsUrl == null) {
			NexusAgent.logger.log(LogLevel.Error, Component.WanSecure, "The URL to the STS service"
					+ " is null");
			response = new HttpResponseHolder();
			response.setConnectionFailure("The URL to the STS service is null");

		}
		else {
			response = requestSamlToken(stsUrl);
		}
		
		return response;
		
	}

	
	/*
	 * Create and send the request to deliver the PCD document.
	 * The SAML token must be obtained a priori.
	 */
	public HttpResponseHolder sendPcdMessage(String serialno) throws IllegalArgumentException, IOException {
		// senderId is kept on the instance and used when the PCD request is built.
		this.senderId = serialno;
		
		
		NexusAgent.logger.log(LogLevel.Debug,Component.WanSecure, "Starting the Https connection to server " + serverUrl.toString());
		
		return sendPcdDocument(serverUrl);
		
		
		
	}
	
	/**
	 * Check whether the SAML token has expired; true when no expiration time is known.
	 */
	public boolean isSamlExpired() {
		String samlExpires = "";
		boolean result = true;
		samlExpires = getSamlExpiration();
		if(samlExpires.isEmpty())
			return true;
		Calendar now;
		Calendar expires;
		int year, day, month, hour, min, sec;
		try {
			year = Integer.valueOf(samlExpires.substring(0, 4));
			month = Integer.valueOf(samlExpires.substring(5, 7));
			day = Integer.valueOf(samlExpires.substring(8, 10));
			hour = Integer.valueOf(samlExpires.substring(11, 13));
			min = Integer.valueOf(samlExpires.substring(14, 16));
			sec = Integer.valueOf(samlExpires.substring(17, 19));
			
			expires = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// Calendar months are zero based
			expires.set(year, month - 1, day, hour, min, sec);
			
			now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// The token counts as expired only once now is strictly after the expiry instant.
			result = now.after(expires);
			
			
		} catch (NumberFormatException ex) {
			NexusAgent.logger.log(LogLevel.Error, Component.WanSecure, 
					"SAML expiration time stamp " + samlExpires + " not parsable.");
			result = true;
		}
		
		return result;
	}
	
	/**
	 * 
	 * @return returns the NotOnOrAfter attribute value of the SAML token or empty string when the token
	 * 	has not been obtained, or token parsing error occurs.
	 */
	public  String getSamlExpiration() {
		
		// Takes the first NotOnOrAfter attribute found anywhere in the token text.
		String jumpToVal = "NotOnOrAfter=\"";
		int samlExpireStart = 0, quoteEnd = 0;
		
		if(samlToken.isEmpty())
			return "";
		samlExpireStart = samlToken.indexOf(jumpToVal);
		if(samlExpireStart == -1)
			return "";
		quoteEnd = samlToken.indexOf("\"", samlExpireStart + jumpToVal.length());
		if(quoteEnd == -1)
			return "";
		return samlToken.substring(samlExpireStart + jumpToVal.length(), quoteEnd);
	}
}
