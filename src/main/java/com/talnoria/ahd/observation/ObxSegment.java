/*
 * Builds HL7 OBX segment strings from values set through setters, computing each segment's sub-id
 * from a TransferStats object the caller shares across segments. nextSubId both reads and advances
 * that shared state, so the order in which segments are built changes the sub-ids. Setters turn
 * null into empty, and trailing empty fields are trimmed when the segment is assembled. escapeText
 * and the encode helpers produce field text for callers; the setters do not escape.
 */
package com.talnoria.ahd.observation;

public class ObxSegment
{
    private String valueType = "";          // OBX value type
    private String identifier = "";          // Id of Observation
    private String value = "";               // Observation value
    private String units = "";
    private String notes = "";
    /**
     * Defaults to "R"; setResultStatus with null leaves the field empty, not "R".
     */
    private String resultStatus = "R";
    private String conditionCode = "";
    private String methodCode = "";
    private String equipmentId = "";
    private String segmentBuffer = "";       // to build the string in
    private String resultSubId = "";         // OBX sub-id of the last built segment

    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1;
    /**
     * Stays null until setReportedIndex is called.
     */
    private Integer reportedIndex = null;
    private boolean useSequence;
    private boolean multipleSubs;

    public ObxSegment(boolean useSequence, boolean multipleSubs, HL7DataTypes.ValueType type)
    {
        this.useSequence = useSequence;
        this.multipleSubs = multipleSubs;
        // Type None leaves the value-type field empty.
        if( type != HL7DataTypes.ValueType.None )
            valueType = type.toString();
    }

    private String nextSubId(TransferStats stats)
    {
        String subId;

        // first
        if( stats.count == -1 && stats.retries == -1 )
        {
            stats.count = 0;
            stats.retries = 0;
            subId = "0";
        }
        // second
        else if( stats.retries == -1 )
        {
            stats.count = 1;
            stats.retries = 0;
            subId = "1";
        }
        // others
        else
        {
            // Option A. Multiple OBX Segments same OBX3
            if( multipleSubs )
            {
                // multipleSubs is checked first, so it wins when both flags are set.
                stats.skips++;
            }
            // Option B. Sequence in OBX4
            else if(useSequence)
            {
                if(valueType.equals(HL7DataTypes.ValueType.NM.toString() )){
                   stats.retries++;
                }
                else
                {
                    // On the first non-NM sequence step, the retry count is saved in drops. errors
                    // then takes the next overflows value and retries restarts at 0.
                    if( !stats.active )
                    {
                        stats.active = true;
                        stats.drops = stats.retries;
                    }
                    stats.errors = ++stats.overflows;
                    stats.retries = 0;
                }
            }
            // Option C. Compound Retries in OBX4
            else
            {
                // Leaving a sequence run restores overflows from errors, resets errors to 0 and
                // resumes retries at the saved drops plus one.
                if( stats.active )
                {
                    stats.overflows = stats.errors;
                    stats.errors = 0;
                    stats.retries = ++stats.drops;
                    stats.active = false;
                }
                else
                {
                    stats.retries++;
                }
            }

            subId = "" + Integer.toString(stats.count);
            subId += ".0.";
            subId += Integer.toString(stats.errors);
            // Sequence mode with a non-NM type stops at count.0.errors, so "0.0.1" is a possible
            // result.
            if(!useSequence || valueType.equals(HL7DataTypes.ValueType.NM.toString()))
            {
                subId += ".";
                subId += Integer.toString(stats.retries);
                if( multipleSubs )
                {
                    subId += ".";
                    subId += Integer.toString(stats.skips);
                }
                else
                {
                    stats.skips = 0;
                }
            }
        }

        return subId;
    }

    public static String escapeText(String escaped)
    {
        if(escaped == null || escaped.isEmpty())
            return "";
        // The backslash is replaced first so the escape sequences added afterwards are not escaped
        // again. "a|b" becomes "a\F\b"; null or empty gives "".
        return escaped.replace("\\","\\E\\").replace("|","\\F\\").
                replace("^","\\S\\").replace("&","\\T\\").replace("~","\\R\\");
    }

    public int getIndex()
    {
        return index;
    }

    public String buildObxSegment(TransferStats txStats, long sequence)
    {

        // The sub-id is computed before the text and changes the shared stats, so every build
        // advances the sequence even if its result is discarded.
        resultSubId = nextSubId(txStats);

        segmentBuffer = "OBX|";
        segmentBuffer += Long.toString(sequence);
        segmentBuffer += "|";
        segmentBuffer += valueType;
        segmentBuffer += "|";
        segmentBuffer += identifier;
        segmentBuffer += "|";
        segmentBuffer += resultSubId;
        segmentBuffer += "|";
        segmentBuffer += value;
        segmentBuffer += "|";
        segmentBuffer += units;
        segmentBuffer += "||";
        segmentBuffer += notes;
        segmentBuffer += "|||";
        segmentBuffer += resultStatus;
        // trailing fields only up to the last non-empty one
        if(!equipmentId.isEmpty())
        {
            segmentBuffer += "|||";
            segmentBuffer += conditionCode;
            segmentBuffer += "||||";
            segmentBuffer += methodCode;
            segmentBuffer += "||";
            segmentBuffer += equipmentId;
            segmentBuffer += "\r";
        }
        else if(!methodCode.isEmpty())
        {
            segmentBuffer += "|||";
            segmentBuffer += conditionCode;
            segmentBuffer += "||||";
            segmentBuffer += methodCode;
            segmentBuffer += "\r";
        }
        else if(!conditionCode.isEmpty())
        {
            segmentBuffer += "|||";
            segmentBuffer += conditionCode;
            segmentBuffer += "\r";
        } else
        {
            segmentBuffer += "\r";
        }

        return segmentBuffer;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public Integer getReportedIndex()
    {
        return reportedIndex;
    }

    public void setReportedIndex(int reportedIndex)
    {
        this.reportedIndex = reportedIndex;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier == null ? "" : identifier;
    }

    public String getResultSubId()
    {
        return resultSubId;
    }

    public void setValue(String value)
    {
        this.value = value == null ? "" : value;
    }

    public String getConditionCode()
    {
        return conditionCode;
    }

    public void setUnits(String units)
    {
        this.units = units == null ? "" : units;
    }

    public void addNote(String notesSegment)
    {
        // Null or empty notes are ignored; later notes are joined with "~".
        if(notesSegment == null || notesSegment.isEmpty())
            return;
        if(!this.notes.isEmpty())
            this.notes += "~" + notesSegment;
        else
            this.notes = notesSegment;
    }

    public void setResultStatus(String resultStatus)
    {
        this.resultStatus = resultStatus == null ? "" : resultStatus;
    }

    public void setConditionCode(String conditionCode)
    {
        this.conditionCode = conditionCode == null ? "" : conditionCode;
    }

    public String encodeEui64(String hexString)
    {
        // A null argument is written as empty, so "ab" gives "ab^^ab^EUI-64" and null gives
        // "^^^EUI-64".
        return (hexString == null ? "" : hexString) +  "^^" + (hexString == null ? "" : hexString) + "^EUI-64";
    }

    public String encodeBluetoothMac(String mac)
    {
        return (mac == null ? "" : mac) + "^Bluetooth SIG^" + (mac == null ? "" : mac) + "^BT-MAC";
    }

    public void setMethodCode(String methodCode)
    {
        this.methodCode = methodCode == null ? "" : methodCode;
    }

    public void setEquipmentId(String equipmentId)
    {
        this.equipmentId = equipmentId == null ? "" : equipmentId;
    }
}
