package com.talnoria.ahd.net;

import java.io.IOException;
import java.net.URL;

/**
 * This is a class to send the pcd message to the endpoint server, but
 * this class does not support 2-way SSL, whereas the SamlTokenClient class can use 2-way SSL 
 * endpoint connections.
 */
public class PcdClient {

	/**
	 * Starts at 100 and is incremented on each send, so each envelope from this client carries a new ID.
	 */
	Integer messageId = 100;
	private final URL endpointUrl;
	public PcdClient(URL endpointUrl) {
		this.endpointUrl = endpointUrl;
	}
	
	private String buildSoapEnvelope(URL endpointUrl, Integer msgId, String pcd) {
		// '&' is escaped first so the entity added next is not escaped again. '\r' becomes a
		// character reference so XML line-end normalization does not drop it. '<' is escaped so it
		// is not read as markup. No other characters are escaped.
		pcd = pcd.replace("&", "&amp;");
		pcd = pcd.replace("<", "&lt;");
		String pcdCopy = pcd.replace("\r", "&#xD;");
		
		String soapEnvelope = "<?xml version='1.0' encoding='UTF-8'?>" +
				"<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">" +
					"<soapenv:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">" +
						"<wsa:To>"+ endpointUrl.toString() +"</wsa:To>" +
						"<wsa:ReplyTo soapenv:mustUnderstand=\"1\">" +
							"<wsa:Address>http://www.w3.org/2005/08/addressing/anonymous</wsa:Address>" +
						"</wsa:ReplyTo>" +
						"<wsa:MessageID>urn:uuid:"+ msgId.toString()+"</wsa:MessageID>" +
						"<wsa:Action soapenv:mustUnderstand=\"1\">urn:ihe:pcd:2010:CommunicatePCDData</wsa:Action>" +
					"</soapenv:Header>" +
					"<soapenv:Body>" +
						"<CommunicatePCDData xmlns=\"urn:ihe:pcd:dec:2010\">" + pcdCopy +
						"</CommunicatePCDData>" +
					"</soapenv:Body>" +
				"</soapenv:Envelope>";
		
		return soapEnvelope;
		
	}
	public HttpResponseHolder sendPcd(String pcd) throws IOException {
		HttpRequest conn;
		String envelope;
		
		envelope = buildSoapEnvelope(endpointUrl, messageId++, pcd);
		// This is a plain connection with no socket factory, so no client certificate is
		// presented.
		conn = new HttpRequest(endpointUrl);
		// setUrlEncode is not called here, so the envelope is sent as-is.
		return conn.setMethod(HttpRequest.HttpMethod.POST)
				.setUserAgent("Health@Home")
				.setHeader("Content-Type", "application/soap+xml; charset=UTF-8;")
				.executePost(envelope);
	}
}
