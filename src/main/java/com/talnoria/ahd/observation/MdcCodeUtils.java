/*
 * Static helpers that turn raw device values into HL7 text: a byte string into a big-endian long,
 * agent text into a checked octet string, an MDC system/code pair into an "id^name^MDC" triple,
 * status bits into flag and status text, and set bits into "1^name" repeats. They also turn
 * unsigned longs into decimal text and bytes into their printable ASCII prefix. codeDescriptions
 * returns the Map<Integer,String> shape that bitFlagsToNames takes as its definitions. No method
 * keeps state between calls.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.MdcCodeFormatter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for formatting MDC codes and values for HL7 messages.
 */
public class MdcCodeUtils {

    //reads the first 8 bytes as a big endian value.
    public static long toLong(AsnTypes.FixedBytes bytestringValue) {
        // Needs at least 8 bytes or the loop throws ArrayIndexOutOfBoundsException; later bytes
        // are ignored. Masking with 0xFF stops sign extension, so bytes 01 02 in the last two
        // places give 258.
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) + (bytestringValue.bytes[i] & 0xFF);
        }
        return value;
    }

    public static AsnTypes.OctetString cleanText(AsnTypes.OctetString inString) {
        // Returned for null input, for text that is empty once trailing NULs are stripped, and for
        // text still holding any character below space.
        AsnTypes.OctetString retVal = new AsnTypes.OctetString(
                "Invalid entry by Agent".getBytes());

        if (inString == null) {
            return retVal;
        }
        // Decodes with the platform default charset and counts '\0' characters back from the end;
        // an interior NUL is later caught by the control-character scan.
        String tryText = new String(inString.bytes);
        int maxLength = tryText.length();
        for (int i = 1; i <= tryText.length(); i++) {
            if (tryText.charAt(tryText.length() - i) == '\0') {
                maxLength--;
            } else {
                break;
            }
        }

        tryText = tryText.substring(0, maxLength);
        if (tryText.length() == 0 || tryText.isEmpty()) {
            return retVal;
        }

        boolean unprintables = false;
        for (int i = 0; i < tryText.length(); i++) {
            if (tryText.charAt(i) < ' ') {
                unprintables = true;
                break;
            }
        }

        if (!unprintables) {
            try {
                retVal = new AsnTypes.OctetString(tryText.getBytes("UTF8"));
            } catch (UnsupportedEncodingException e) {
                retVal = new AsnTypes.OctetString(tryText.getBytes());
            }
        }

        return retVal;
    }

    public static String formatMdcCode(int system, int code) {
        String returnValue;
        String MDS_MDC_ATTR_ID_TYPE = MdcCodeFormatter.getCodeName(
                new AsnTypes.IntBase2(system),
                new AsnTypes.IntBase2(code));
        returnValue = MDS_MDC_ATTR_ID_TYPE != null ?
                    MDS_MDC_ATTR_ID_TYPE : "";
        // The system goes in the high 16 bits: system 2 with code 0x4C4C gives 131072 + 19532, so
        // "150604^<name>^MDC", where the name is empty if the formatter returns null.
        returnValue = String.valueOf((system << 16) + code) + "^" +
                returnValue + "^MDC";
        return returnValue;
    }

    public static String applyFlagCodes(int wwFlag, String data) {
        // Bits are tested from 32768 down to 1, and each case matches one single bit, so bits 4,
        // 8, 16, 256 and 512 add nothing. Example: flags 0x2001 with data "R" add "NAV~" and set
        // X, then add "ALINH~", giving "NAV~ALINHX".
        if (wwFlag != 0) {
            String flags = "";
            String status = data;
            int wwBit = 32768;
            while (wwBit > 0) {
                switch (wwFlag & wwBit) {
                case 1:
                    flags += "ALINH~";
                    break;
                case 2:
                    flags += "ALACT~";
                    break;
                case 32:
                    flags += "BUSY~";
                    status = "X";
                    break;
                case 64:
                    flags += "EARLY~";
                    break;
                case 128:
                    // Adds no flag text; because higher bits run first, an X set by bit 8192 or
                    // 32768 is kept.
                    if (status.equals("R")) {
                        status = "F";
                    }
                    break;
                case 1024:
                    flags += "DEMOS~";
                    break;
                case 2048:
                    flags += "TEST~";
                    break;
                case 4096:
                    flags += "CAL~";
                    break;
                case 8192:
                    flags += "NAV~";
                    status = "X";
                    break;
                case 16384:
                    flags += "QUES~";
                    break;
                case 32768:
                    flags += "INV~";
                    status = "X";
                    break;
                default:
                    break;
                }
                wwBit = wwBit >> 1;
            }
            if (!flags.isEmpty()) {
                flags = flags.substring(0, flags.length() - 1);
            }
            data = flags + status;
        }
        return data;
    }

    /**
     * (data >>> 1) / 5 is the unsigned quotient by 10 and data - o1*10 the last digit, so negative
     * longs print as unsigned: 123 gives "12" + "3". A zero quotient means 0 to 9.
     */
    public static String toDecimalString(long data) {
        //unsigned decimal form of the value
        long o1 = (data >>> 1) / 5;
        if (o1 == 0) {
           return Integer.toString((int)data);
        }
        return Long.toString(o1) + (data - (o1 * 10));
    }

    public static String bitFlagsToNames(long value,
            boolean reverse, Map<Integer, String> bitDefinitions) {
        long bitVal;
        int i;
        String result;
        // Index i counts down from the first tested bit, bit 31 or bit 15; higher bits are
        // ignored. With reverse false, 0x4001 gives indexes 1 and 15, "1^(1)~1^(15)" when no names
        // are defined.
        if (reverse) {
            bitVal = 0x80000000L;
            i = 0;
            result = "";
        } else {
            bitVal = 0x8000;
            i = 0;
            result = "";
        }

        while (bitVal != 0) {
            if ((bitVal & value) != 0) {
                if (bitDefinitions != null &&
                        bitDefinitions.get(i) != null) {
                    result += "1^" + bitDefinitions.get(i) + "~";
                } else {
                    result += "1^(" + String.valueOf(i) +
                        ")" + "~";
                }
            }
            bitVal = bitVal >> 1;
            i++;
        }
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    public static String printableAscii(byte[] input) {
        int i = 0;
        String result = "";
        if (input == null) {
            return result;
        }
        while (i < input.length) {
            // Bytes are signed, so values 128 and up are negative and also end the scan:
            // 'A','B',0,'C' gives "AB".
            if (input[i] < 32 || input[i] >= 127) {
                return result;
            } else {
                result += (char)input[i];
            }
            i++;
        }
        return result;
    }

    public static Map<Integer, String> codeDescriptions(int elm, int code) {
        Map<Integer, String> results = new HashMap<Integer, String>();
        // Only element 0x0002 with code 0x4C4C fills the map, 16 names keyed 0 to 15; other pairs
        // give an empty map.
        switch (elm) {
            case 0x0002:
                switch (code) {
                    case 0x4C4C:
                        results.put(0, "sensor-disconnected(0)");
                        results.put(1, "sensor-malfunction(1)");
                        results.put(2, "sensor-displaced(2)");
                        results.put(3, "sensor-unsupported(3)");
                        results.put(4,"sensor-off(4)");
                        results.put(5, "sensor-interference(5)");
                        results.put(6, "signal-searching(6)");
                        results.put(7, "signal-pulse-questionable(7)");
                        results.put(8, "signal-non-pulsatile(8)");
                        results.put(9, "signal-erratic(9)");
                        results.put(10, "signal-low-perfusion(10)");
                        results.put(11, "signal-poor(11)");
                        results.put(12, "signal-inadequate(12)");
                        results.put(13, "signal-processing-irregularity(13)");
                        results.put(14, "device-equipment-malfunction(14)");
                        results.put(15, "device-extended-update(15)");
                        break;
                }
            case 0x0004:
                break;
        }
        return results;
   }
}
