package com.talnoria.ahd.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Interface to obtain or discover the details of the remote server that will accept
 * device data.
 */
public class ServerDiscovery {
	private static final String TAG = ServerDiscovery.class.getName();
	
	//endpoints
	private String rootXml = "";
	private String oauthUrl = "";
	private String hDataUrl = "";
	private String soapUrl = "";
	private String fhirUrl = "";
	private String stsUrl = "";
	private Map<String,String> profiles = null;
	
	private String errorMessage = "";
	private HttpResponseHolder response = null;
	private String serverUrl = "";
	
	
	/**
	 * serverUrl is not cleared here. discover sets it before calling reset.
	 */
	private void reset() {
		rootXml = "";
		oauthUrl = "";
		hDataUrl = "";
		soapUrl = "";
		fhirUrl = "";
		stsUrl = "";
		profiles = null;
		errorMessage = "";
		response = null;
	}
	
	public String getHDataUrl() {
		return hDataUrl;
	}
	
	/**
	 * All endpoints assume the base URL will be concatenated with the endpoint value.
	 * 
	 * @param hostUrl base URL of the server; "/root" is appended to fetch the root document
	 * @param sslSocketFactory used for https URLs; when null a plain connection is made
	 * @return false when the host URL is empty, the request fails or the response code is not 200
	 */
	public boolean discover(String hostUrl, SSLSocketFactory sslSocketFactory) {
		boolean result = true;
		
		serverUrl = hostUrl;
		// A null or empty host returns before reset, so results from an earlier discovery stay
		// readable.
		if(serverUrl == null || serverUrl.isEmpty()) {
			return false;
		}
		reset();
		
		HttpRequest conn;
		try {
			// The https branch is taken only when the URL contains "https" and a factory is given.
			// Otherwise a plain HttpRequest is used, which installs no factory or verifier.
			if(serverUrl.contains("https") && sslSocketFactory != null) { 
				conn = new HttpRequest(null, serverUrl + "/root", sslSocketFactory);
				HttpRequest reql = conn.setMethod(HttpRequest.HttpMethod.GET)
						.setUserAgent("Health@Home-mOXP")
						.setHeader("Content-Type", "application/xml")
						.setUrlEncode(true);
				response = reql.executeGet();
			}
			else {
				conn = new HttpRequest(serverUrl + "/root");
				response = conn.setMethod(HttpRequest.HttpMethod.GET)
						.setUserAgent("Health@Home-mOXP")
						.setHeader("Content-Type", "application/xml")
						.setUrlEncode(true)
						.executeGet();
			}
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// executeGet always returns a holder, so response is non-null once no exception was
		// thrown.
		if(response.getResponseCode() == 200) {
			rootXml = response.getBody();

			//parse for the hData, FHIR, SOAP, oAuth and STS endpoints and the profile paths
			RootConfig rootConfig;
			try {
				// A root document that does not parse is silently ignored. result stays true and
				// every endpoint stays "".
				rootConfig = new RootConfig(rootXml, serverUrl);
				if (rootConfig.getProfiles() != null)
					profiles = rootConfig.getProfiles().getProfiles();
				if (rootConfig.getEndpoints() != null) {
					if (rootConfig.getEndpoints().getOauthUrl() != null)
						oauthUrl = serverUrl + "/" + rootConfig.getEndpoints().getOauthUrl();
					if (rootConfig.getEndpoints().getHDataUrl() != null)
						hDataUrl = serverUrl + "/" + rootConfig.getEndpoints().getHDataUrl();
					if (rootConfig.getEndpoints().getFhirUrl() != null)
						fhirUrl = serverUrl + "/" + rootConfig.getEndpoints().getFhirUrl();
					if (rootConfig.getEndpoints().getSoapUrl() != null)
						soapUrl = serverUrl + "/" + rootConfig.getEndpoints().getSoapUrl();
					if (rootConfig.getEndpoints().getStsUsername() != null)
						stsUrl = serverUrl + "/" + rootConfig.getEndpoints().getStsUsername();
				}

			}
			catch (IllegalArgumentException ex) {}
		}
		else {
			// Only non-200 responses fill errorMessage and make discover return false.
			errorMessage = "Response to GET request to URL " + serverUrl + "/root is\n" + 
					response.getCode() + "\n" +
					response.getMessage() + "\n" +
					response.getDetail() + "\n" + 
					response.getBody();
			result = false;
		}
		

		return result;
	}
	
	
	public String getFhirUrl() {
		return fhirUrl;
	}
	
	public String getOauthUrl() {
		return oauthUrl;
	}
	
	public Map<String, String> getProfiles() {
		// Every call overwrites LNI in the shared map with the APS-CDC-WAN path. LNI becomes null
		// when APS-CDC-WAN is absent.
		if(profiles != null) 
			profiles.put("LNI", profiles.get("APS-CDC-WAN"));
		return profiles;
	}
}
