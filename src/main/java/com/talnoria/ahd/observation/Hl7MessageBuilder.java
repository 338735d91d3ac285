/*
 * Assembles a single HL7 MSH header segment for an ORU^R01 message. It uses the device Id given at
 * construction and the time and control Id set through the setters, and any field left unset is an
 * empty string.
 */
package com.talnoria.ahd.observation;

public class Hl7MessageBuilder {

    private String deviceId = "";
    private String messageTime = "";
    private String messageControlId = "";

    private String message = "";

    public Hl7MessageBuilder(String deviceId) {
        this.deviceId = deviceId;
    }

    public String build() {

        message = "";

        message = "MSH|^~\\&|";

        message += "ACME AHD" + "^" + deviceId + "^EUI-64";

        message += "||||" + messageTime;

        message += "||ORU^R01^ORU_R01|";

        message += messageControlId;

        message += "|P|2.6|||NE|AL|||||IHE PCD ORU-R012006^HL7^2.16.840.1.113883.9.n.m^HL7";

        // HL7 segments end with a carriage return, not a newline.
        message += "\r";

        return message;

    }


    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageControlId(String messageControlId) {
        this.messageControlId = messageControlId;
    }
}
