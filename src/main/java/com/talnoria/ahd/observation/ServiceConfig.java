/*
 * Holds process-wide settings in static fields that setters overwrite and getters read back. Every
 * caller therefore shares one copy, and the last write wins. The list and array getters return the
 * stored objects themselves, so callers can change the shared state through them.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import java.util.ArrayList;
import java.util.List;

/**
 * ServiceConfig holds shared static settings: handles, codes, device,
 * payload size, mode and session id.
 *
 */
public final class ServiceConfig {
    /**
     * service names
     */
    public static final String[] serviceNames = {
        "observation-upload-soap",
        "consent-enabled-soap",
        "capability-exchange",
        "observation-upload-hdata",
        "consent-enabled-hdata",
        "questionnaire",
        "aps"};

    /**
     * Pads the id to 16 lowercase hex digits, so 255 gives "00000000000000ff". When no session id
     * has been set, the result is the empty string.
     */
    public static String getSessionIdHex() {
        return sessionId != null ? String.format("%016x", sessionId) : "";
    }
    
    public static void setMaxPayloadSize(int p) { maxPayloadSize = p; }
    public static void addHandle(int observationType, AsnTypes.Code code) {
        // Each handle combines the code value with the observation type: type 1 and code value 10
        // give 10 + 8192 - 4096 = 4106. Duplicate handles are not filtered out.
        handles.add(new Integer(code.value + 8192 * observationType - 4096));
    }
    public static void setDevice(AsnTypes.Code code) { device = code; }
    public static void setSessionId(Long id) { sessionId = id; }
    public static void addCode(int h) { codes.add(h); }
    public static void setMode(int m) { mode = m; }
    
    /**
     * The defaults are device code7936, a payload limit of 32768, mode 0, no session id and eight
     * null header slots.
     */
    private static ArrayList<Integer> handles = new ArrayList<Integer>();
    private static ArrayList<Integer> codes = new ArrayList<Integer>();
    private static AsnTypes.Code device = DeviceUnits.code7936;
    private static int maxPayloadSize = 32768;
    private static int mode = 0;
    private static Long sessionId = null;
    private static String[] headers = new String[8];
    private static String lastError = "";
    private static String lastMessage = "";

    public static List<Integer> getHandles() { return handles; }

    public static List<Integer> getCodes() { return codes; }  
        
    public static AsnTypes.Code getDevice() { return device; }

    public static int getMaxPayloadSize() { return maxPayloadSize; }
    
    public static int getMode() { return mode; }
    
    public static String[] getHeaders() { return headers; }
    public static String getLastError() { return lastError; }  
    public static String getLastMessage() { return lastMessage; }
    public static String version = new String("5.0");
}
