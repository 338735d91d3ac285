/*
 * Holds a single byte read as unsigned, so value is 0–255.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

/**
 * Sensor Offset Class
 */
public class SensorOffset {
    public final int value;

    public SensorOffset(byte raw) {
        value = ByteUtils.unsigned8(raw);
    }
}
