/*
 * Builds one HL7 OBR segment string from the set index, the identifier (written twice), a fixed
 * SNOMED-CT monitoring code and the observation time, ending in a carriage return. Setters must
 * run before buildObrSegment for their values to appear, and each call rebuilds the buffer from
 * scratch.
 */
package com.talnoria.ahd.observation;

/**
 * Generates an HL7 OBR segment.
 */
public class ObrSegment
{
    private String identifier = "";
    private String observationTime = "";
    private String extraField = "";
    private String buffer = "";

    public ObrSegment(String obxUid)
    {
        this.identifier = obxUid;
    }

    String buildObrSegment(int index)
    {
        buffer = "";
        buffer += "OBR";
        buffer += "|";
        buffer += Integer.toString(index);
        buffer += "|";
        buffer += identifier;
        buffer += "|";
        buffer += identifier;
        buffer += "|182777000^monitoring of patient^SNOMED-CT";
        buffer += "|||";
        buffer += observationTime;
        // A null or empty extra field adds no separator, so the segment then ends right after the
        // observation time.
        if (extraField != null && !extraField.isEmpty())
        {
            buffer += "|";
            buffer += extraField;
        }
        buffer += "\r";
        return buffer;
    }

    public void setObservationTime(String observationTime)
    {
        this.observationTime = observationTime;
    }

    public void setExtraField(String extraField)
    {
        this.extraField = extraField;
    }
}
