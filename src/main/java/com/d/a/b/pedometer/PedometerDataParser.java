/*
 * Reassembles pedometer data from fragments that arrive in separate feed calls. Bytes are appended
 * to a buffer, and once a block framed by six 0x6d and six 0x7e bytes is complete it is cut out
 * and decoded. A 219-byte block sets the base date and yields 24 hourly records that are also kept
 * pending. A 9-byte block is one more record stamped with that date; the pending records are then
 * handed over with it and the pending list starts afresh. Without a start marker, a buffer holding
 * the middle and end markers and ending in 0xFF 0xFF reports a sync start.
 */
package com.d.a.b.pedometer;

import com.velraria.ble.profiles.pedometer.records.PedometerHourData;
import com.velraria.protocol.records.ParseException2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static com.velraria.ble.util.ByteUtils.unsigned8;
import static java.util.Arrays.copyOfRange;

public class PedometerDataParser {
    private static final byte[] startMarker = {
        (byte)0x6d, (byte)0x6d, (byte)0x6d, (byte)0x6d, (byte)0x6d, (byte)0x6d
    };
    private static final byte[] middleMarker = {
        (byte)0x6e, (byte)0x6e, (byte)0x6e, (byte)0x6e, (byte)0x6e, (byte)0x6e
    };
    private static final byte[] endMarker = {
        (byte)0x7e, (byte)0x7e, (byte)0x7e, (byte)0x7e, (byte)0x7e, (byte)0x7e
    };
    
    /**
     * Holds unconsumed bytes across feed calls; each append or removal assigns a new array.
     */
    private byte[] buffer = new byte[0];
    
    /**
     * Date of the last 219-byte block; it stays -1 until one arrives, so a 9-byte block fed first
     * is stamped -1/-1/-1.
     */
    private int baseYear = -1;
    private int baseMonth = -1;
    private int baseDay = -1;
    
    /**
     * Hour records from 219-byte blocks since the last 9-byte block; several days pile up if more
     * than one such block arrives in between.
     */
    private List<PedometerHourData> pendingHourData = new ArrayList<PedometerHourData>();
    
    /**
     * Returns the first position at or after start where the marker begins, or -1. The loop bound
     * keeps matchesAt inside the array, and a buffer shorter than the marker gives -1 at once.
     */
    private static int indexOfMarker(byte[] buffer, int start, byte[] marker) {
        for (int i = start; i <= buffer.length - marker.length; i++) {
            if (matchesAt(buffer, i, marker)) {
                return i;
            }
        }
        
        return -1;
    }
    
    private static PedometerHourData parseHourData(
            byte[] data,
            int year,
            int month,
            int day) throws ParseException2 {
        if (data.length != 9) {
            throw new ParseException2(
                "Unexpected pedometer hour data length: expected 9, got "
                    + data.length);
        }
        
        int hour = unsigned8(data[0]);
        // Two-byte fields combine as first × 100 + second, so 12 and 34 give 1234 steps; active
        // time uses 60 instead, so 1 and 30 give 90.
        int stepCount = unsigned8(data[1]) * 100 + unsigned8(data[2]);
        int walkSpeed = unsigned8(data[3]) * 100 + unsigned8(data[4]);
        int walkMetres = unsigned8(data[5]) * 100 + unsigned8(data[6]);
        int activeTime = unsigned8(data[7]) * 60 + unsigned8(data[8]);
        
        return new PedometerHourData(
            year, month, day,
            hour,
            stepCount,
            walkSpeed,
            walkMetres,
            activeTime);
    }
    
    private void parseDayData(byte[] data, PedometerListener listener) throws ParseException2 {
        if (data.length != 219 && data.length != 9) {
            throw new ParseException2(
                "Unexpected pedometer data length: expected 9 or 219, got " + data.length);
        }
        
        if (data.length == 219) {
            // A 219-byte block is 3 date bytes followed by 24 nine-byte hour records (3 + 24 × 9 =
            // 219); the year byte is added to 2000.
            int year = unsigned8(data[0]) + 2000;
            int month = unsigned8(data[1]);
            int day = unsigned8(data[2]);
            
            List<PedometerHourData> hourDataList = new ArrayList<PedometerHourData>();
            
            baseYear = year;
            baseMonth = month;
            baseDay = day;
            
            for (int hour = 0; hour < 24; hour++) {
                // Hour h spans bytes 3 + 9h up to 12 + 9h exclusive, so hour 23 covers 210 to 218.
                int startIndex = 3 + hour * 9;
                int endIndex = startIndex + 9;
                byte[] hourSlice = copyOfRange(data, startIndex, endIndex);
                
                PedometerHourData hourData = parseHourData(hourSlice, year, month, day);
                hourDataList.add(hourData);
            }
            
            pendingHourData.addAll(hourDataList);
            
            listener.onHourDataList(hourDataList);
            
        } else {
            PedometerHourData hourData = parseHourData(data, baseYear, baseMonth, baseDay);
            
            listener.onHourData(hourData);
            
            listener.onHourDataListAppended(pendingHourData, hourData);
            
            // A new list is assigned instead of clearing the old one, so the collection the
            // listener just received is not emptied afterwards.
            pendingHourData = new ArrayList<PedometerHourData>();
        }
    }
    
    private static boolean matchesAt(byte[] data, int pos, byte[] pattern) {
        for (int i = 0; i < pattern.length; i++) {
            if (data[pos + i] != pattern[i]) {
                return false;
            }
        }
        
        return true;
    }
    
    public synchronized void feed(byte[] data, PedometerListener listener)
            throws ParseException2 {
        
        // Append the data to our internal buffer
        buffer = ByteBuffer.allocate(buffer.length + data.length).put(buffer).put(data).array();
        
        int startMarkerIndex = indexOfMarker(buffer, 0, startMarker);
        
        // Only the first start marker counts, and at most one block is removed per call, so a
        // second complete block waits in the buffer for the next feed. Without an end marker the
        // bytes simply stay buffered.
        if (startMarkerIndex != -1) {
            int dataStart = startMarkerIndex + startMarker.length;
            
            int endMarkerIndex = indexOfMarker(buffer, dataStart, endMarker);
            
            if (endMarkerIndex != -1) {
                // A complete data block lies between the start and end markers.
                
                byte[] dayData = copyOfRange(buffer, dataStart, endMarkerIndex);
                
                int dataEnd = endMarkerIndex + endMarker.length;
                
                buffer = copyOfRange(buffer, dataEnd, buffer.length);
                
                // The block is already removed, so if this throws it is not parsed again.
                parseDayData(dayData, listener);
            }
        } else {
            int middleMarkerIndex = indexOfMarker(buffer, 0, middleMarker);
            
            if (middleMarkerIndex != -1) {
                int endMarkerIndex = indexOfMarker(
                    buffer,
                    middleMarkerIndex + middleMarker.length,
                    endMarker);
                
                // A middle marker, an end marker and a trailing 0xFFFF announce a sync burst.
                if (endMarkerIndex != -1 &&
                        buffer[buffer.length - 2] == (byte)0xff &&
                        buffer[buffer.length - 1] == (byte)0xff) {
                    listener.onSyncStarted();
                }
            }
        }
    }
}
