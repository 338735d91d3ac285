/*
 * Escapes a MAC address, a vendor, a version and an identifier type, and joins them with carets in
 * that order. The three-argument constructor fixes the type to "EUI-64". encode rebuilds the
 * string on every call and also keeps it in encoded.
 */
package com.talnoria.ahd.observation;

public class Eui64Identifier {
    private String entityId;
    private String namespaceId;
    private String universalId;
    private String universalIdType;
    private String encoded;

    public Eui64Identifier(String macAddress, String vendor, String version) {
        this.entityId = ObxSegment.escapeText(macAddress);
        this.namespaceId = ObxSegment.escapeText(vendor);
        this.universalId = ObxSegment.escapeText(version);
        this.universalIdType = "EUI-64";
    }

    public Eui64Identifier(String macAddress, String vendor, String version, String idType) {
        this.entityId = ObxSegment.escapeText(macAddress);
        this.namespaceId = ObxSegment.escapeText(vendor);
        this.universalId = ObxSegment.escapeText(version);
        // A supplied type goes through the same escaping as the other fields, unlike the fixed
        // "EUI-64".
        this.universalIdType = ObxSegment.escapeText(idType);
    }

    public String encode() {
        this.encoded = "";
        this.encoded += this.entityId;
        this.encoded += "^";
        this.encoded += this.namespaceId;
        this.encoded += "^";
        this.encoded += this.universalId;
        this.encoded += "^";
        this.encoded += this.universalIdType;
        return this.encoded;
    }
}
