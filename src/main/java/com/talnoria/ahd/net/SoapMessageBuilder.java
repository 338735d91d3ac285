package com.talnoria.ahd.net;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Builds the SOAP 1.2 messages of the secure WAN modes: the WS-Trust request that asks the
 * security token service for a SAML 2.0 assertion, and the IHE PCD DEC CommunicatePCDData request
 * that carries the assertion in its WS-Security header.
 */
public class SoapMessageBuilder {
    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String WST = "http://schemas.xmlsoap.org/ws/2005/02/trust";

    private final boolean mustUnderstandAddressing;

    /**
     * @param mustUnderstandAddressing whether the receiver must understand the WS-Addressing
     *        headers other than the action, which it must always understand
     */
    public SoapMessageBuilder(boolean mustUnderstandAddressing) {
        this.mustUnderstandAddressing = mustUnderstandAddressing;
    }

    /**
     * The CommunicatePCDData request for the PCD-01 message, with the SAML token in the security
     * header and, when asked, a time stamp valid for the given minutes.
     */
    public String buildPcdRequest(boolean withTimestamp, int validMinutes, String samlToken, String url,
                                  String pcd, int messageCounter) {
        String body = "<CommunicatePCDData xmlns=\"urn:ihe:pcd:dec:2010\">"
                + XmlUtil.escape(pcd).replace("\r", "&#xD;") + "</CommunicatePCDData>";
        return envelope(url, messageCounter, "urn:ihe:pcd:2010:CommunicatePCDData",
                security(withTimestamp, validMinutes, samlToken), body);
    }

    /**
     * The WS-Trust issue request for a SAML 2.0 token for the user, applying to the network, with
     * fresh entropy for the proof key that the keystore alias will hold.
     */
    public String buildStsRequest(boolean withTimestamp, int validMinutes, String keyAlias, String network,
                                  String stsUrl, int messageCounter, String username) throws NoSuchAlgorithmException {
        byte[] entropy = new byte[32];
        SecureRandom.getInstance("SHA1PRNG").nextBytes(entropy);
        String usernameToken = "<wsse:UsernameToken><wsse:Username>" + XmlUtil.escape(username) + "</wsse:Username></wsse:UsernameToken>";
        String body = "<wst:RequestSecurityToken xmlns:wst=\"" + WST + "\">"
                + "<wst:TokenType>urn:oasis:names:tc:SAML:2.0:assertion</wst:TokenType>"
                + "<wst:RequestType>" + WST + "/Issue</wst:RequestType>"
                + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><wsa:EndpointReference>"
                + "<wsa:Address>" + XmlUtil.escape(network) + "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo>"
                + "<wst:Entropy><wst:BinarySecret Type=\"" + WST + "/Nonce\">"
                + Base64.encodeToString(entropy, Base64.NO_WRAP) + "</wst:BinarySecret></wst:Entropy>"
                + "<wst:KeyType>" + WST + "/SymmetricKey</wst:KeyType>"
                + "<wst:UseKey><wsse:SecurityTokenReference><wsse:KeyIdentifier>" + XmlUtil.escape(keyAlias)
                + "</wsse:KeyIdentifier></wsse:SecurityTokenReference></wst:UseKey>"
                + "</wst:RequestSecurityToken>";
        return envelope(stsUrl, messageCounter, WST + "/RST/Issue",
                security(withTimestamp, validMinutes, usernameToken), body);
    }

    private String envelope(String to, int messageCounter, String action, String security, String body) {
        String understand = " soapenv:mustUnderstand=\"" + (mustUnderstandAddressing ? "1" : "0") + "\"";
        return "<?xml version='1.0' encoding='UTF-8'?>"
                + "<soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\" xmlns:wsa=\"" + WSA + "\" xmlns:wsse=\"" + WSSE
                + "\" xmlns:wsu=\"" + WSU + "\">"
                + "<soapenv:Header>"
                + "<wsa:To" + understand + ">" + XmlUtil.escape(to) + "</wsa:To>"
                + "<wsa:ReplyTo" + understand + "><wsa:Address>" + WSA + "/anonymous</wsa:Address></wsa:ReplyTo>"
                + "<wsa:MessageID" + understand + ">urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
                + "<wsa:Action soapenv:mustUnderstand=\"1\">" + action + "</wsa:Action>"
                + security
                + "</soapenv:Header>"
                + "<soapenv:Body>" + body + "</soapenv:Body>"
                + "</soapenv:Envelope>";
    }

    private static String security(boolean withTimestamp, int validMinutes, String token) {
        String timestamp = "";
        if (withTimestamp) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            timestamp = "<wsu:Timestamp><wsu:Created>" + format.format(new Date(now)) + "</wsu:Created><wsu:Expires>"
                    + format.format(new Date(now + validMinutes * 60000L)) + "</wsu:Expires></wsu:Timestamp>";
        }
        return "<wsse:Security soapenv:mustUnderstand=\"1\">" + timestamp + token + "</wsse:Security>";
    }
}
