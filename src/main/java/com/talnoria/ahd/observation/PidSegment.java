/*
 * Builds one HL7 PID segment ending in a carriage return: the patient id in the third field, the
 * name in the fifth, an optional alternate id in the seventh, then the patient flag.
 */
package com.talnoria.ahd.observation;

public class PidSegment {
    private String patientName = "";
    private String patientId = "";
    private String segment = "";
    private String patientFlag = "N";
    private String alternateId = null;

    public String toSegment() {
        // Rebuilt from empty on each call, so repeated calls give the same text.
        segment = "";
        segment += "PID";
        segment += "|";
        segment += "";
        segment += "|";
        segment += "";
        segment += "|";
        segment += patientId;
        segment += "|";
        segment += "";
        segment += "|";
        segment += patientName;
        if (alternateId != null && !alternateId.isEmpty()) {
            segment += "|";
            segment += "";
            segment += "|";
            segment += alternateId;
        }

        // Only "Y" is written. The pipe runs differ by two, the fields the alternate id adds, so
        // the flag lands in the same field either way.
        if (patientFlag.equalsIgnoreCase("Y")) {
            if (alternateId == null || alternateId.isEmpty()) {
                 segment += "||||||||||||||||||||||||||";
                 segment += patientFlag;
            } else {
                 segment += "||||||||||||||||||||||||";
                 segment += patientFlag;
            }
        }
        segment += "\r";
        return segment;
    }

    public void setAlternateId(String data) {
        this.alternateId = data;
    }

    public void setPatientFlag(boolean flagged) {
        if (flagged) {
            this.patientFlag = "Y";
        } else {
            this.patientFlag = "N";
        }
    }

    public PidSegment(String name, String identifier) {
        this.patientName = name;
        this.patientId = identifier;
    }

}
