/*
 * Reads seven unsigned bytes in order as year, month, day, hours, minutes, seconds and an extra
 * value.
 */
package com.velraria.ble.profiles.pedometer.records;

import static com.velraria.ble.util.ByteUtils.unsigned8;

public class ExactTimeRecord
{
	private final int year, month, day, hours, minutes, seconds, extra;

	public ExactTimeRecord(final byte[] bytes)
	{
		// The stored year is an offset from 2000, so values 0 to 255 map to 2000 through 2255.
		this.year = unsigned8 ( bytes[0] ) + 2000;
		this.month = unsigned8 ( bytes[1] );
		this.day = unsigned8 ( bytes[2] );
		this.hours = unsigned8 ( bytes[3] );
		this.minutes = unsigned8 ( bytes[4] );
		this.seconds = unsigned8 ( bytes[5] );
		this.extra = unsigned8 ( bytes[6] );
	}
}
