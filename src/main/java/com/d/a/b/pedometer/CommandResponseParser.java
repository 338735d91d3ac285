/*
 * Routes each indication by its first two bytes. Arrays that do not start with 0xAA 0x42,
 * including any shorter than two bytes, go to a PedometerDataParser held by this instance, which
 * buffers them across calls. All others are tried against six fixed byte patterns in turn. The
 * first pattern that matches wraps its group bytes in a record and calls the matching
 * PedometerListener method; if none matches, the frame is logged as unrecognized and dropped.
 * Split data blocks are only joined when all their pieces reach the same instance.
 */
package com.d.a.b.pedometer;

import com.velraria.ble.profiles.pedometer.records.BytePair;
import com.velraria.ble.profiles.pedometer.records.CalendarDate;
import com.velraria.ble.profiles.pedometer.records.DateTimeRecord;
import com.velraria.ble.profiles.pedometer.records.ExactTimeRecord;
import com.velraria.ble.profiles.pedometer.records.TimerSettings;
import com.velraria.ble.parsing.BytePattern;
import com.velraria.protocol.records.ParseException2;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandResponseParser {
    private static final Logger log = LoggerFactory.getLogger(CommandResponseParser.class);
    
    /**
     * One data parser per instance keeps partial blocks from earlier calls so later fragments can
     * complete them; its feed method is synchronized on that parser.
     */
    private final PedometerDataParser pedometerParser = new PedometerDataParser();
    
    /**
     * Each parse method builds its pattern and, on a match, passes the bytes of group 0 to one
     * listener callback and returns true, so parseIndication stops trying further patterns.
     */
    private static boolean parseBatteryIndication(byte[] indication, PedometerListener listener) {
        BytePattern pattern = new BytePattern("AA 42 10 00 03 01 03 {1} 55");
        
        if (pattern.matches(indication)) {
            log.debug("Received battery level indication");
            // Only the first byte of group 0 is passed on, widened to an int.
            listener.onBatteryLevel(pattern.getGroup(0)[0]);
            return true;
        }
        
        return false;
    }
    
    private static boolean parseSystemTimeIndication(byte[] indication, PedometerListener listener) {
        BytePattern pattern = new BytePattern("AA 42 10 00 0B 02 00 01 01 {7} 55");
        
        if (pattern.matches(indication)) {
            log.debug("Received system time indication");
            listener.onSystemTime(new ExactTimeRecord(pattern.getGroup(0)));
            return true;
        }
        
        return false;
    }
    
    private static boolean parseUserProfileIndication(byte[] indication, PedometerListener listener) {
        BytePattern pattern = new BytePattern("AA 42 10 00 09 02 00 02 02 {5} 55");
        
        if (pattern.matches(indication)) {
            log.debug("Received user profile indication");
            listener.onUserProfile(new CalendarDate(pattern.getGroup(0)));
            return true;
        }
        
        return false;
    }
    
    private static boolean parseDailyTargetIndication(byte[] indication, PedometerListener listener) {
        BytePattern pattern = new BytePattern("AA 42 10 00 0D 02 00 04 01 {9} 55");
        
        if (pattern.matches(indication)) {
            log.debug("Received daily target indication");
            listener.onDailyTarget(new DateTimeRecord(pattern.getGroup(0)));
            return true;
        }
        
        return false;
    }
    
    private static boolean parseSoftwareVersionIndication(byte[] indication, PedometerListener listener) {
        BytePattern pattern = new BytePattern("AA 42 10 00 0E 01 07 50 45 31 32 31 2D 36 2D 38 3A {2} 55");
        
        if (pattern.matches(indication)) {
            log.debug("Received software version indication");
            listener.onSoftwareVersion(new BytePair(pattern.getGroup(0)));
            return true;
        }
        
        return false;
    }
    
    private static boolean parseBeaconSettingsIndication(byte[] indication, PedometerListener listener) {
        BytePattern pattern = new BytePattern("AA 42 10 00 07 02 00 09 01 {3} 55");
        
        if (pattern.matches(indication)) {
            log.debug("Received beacon settings indication");
            listener.onBeaconSettings(new TimerSettings(pattern.getGroup(0)));
            return true;
        }
        
        return false;
    }
    
    public void parseIndication(byte[] indication, PedometerListener listener) {
        // Attempt to identify the indication type based on the header
        if (indication.length < 2 || indication[0] != (byte)0xAA || indication[1] != 0x42) {
            try {
                pedometerParser.feed(indication, listener);
            } catch (ParseException2 e) {
                // The bytes are logged as hex, and because the exception is the last argument
                // SLF4J prints its stack trace; no listener method is called for the rejected
                // block.
                log.warn("Failed to parse pedometer/sleep data indication: {}",
                        Hex.encodeHexString(indication), e);
            }
            
            return;
        }
        
        // The indication is of command response format.
        
        // Try each type of command response in turn.
        
        if (parseBatteryIndication(indication, listener)) return;
        // The first true return ends the search, so the order only matters if two patterns could
        // match the same bytes.
        if (parseSystemTimeIndication(indication, listener)) return;
        if (parseUserProfileIndication(indication, listener)) return;
        if (parseDailyTargetIndication(indication, listener)) return;
        if (parseSoftwareVersionIndication(indication, listener)) return;
        if (parseBeaconSettingsIndication(indication, listener)) return;
        
        // Frames with the 0xAA 0x42 header whose other fixed bytes fit none of the six patterns
        // end here without any callback.
        log.warn("Unrecognized command response indication: {}", Hex.encodeHexString(indication));
    }
}
