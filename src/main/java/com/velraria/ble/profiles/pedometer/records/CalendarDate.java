/*
 * Decodes five bytes: a flags byte, then year, month, day and hour as unsigned values.
 */
package com.velraria.ble.profiles.pedometer.records;

import static com.velraria.ble.util.ByteUtils.unsigned8;

public class CalendarDate
{
	private final int flags, year, month, day, hours;

	public CalendarDate(final byte[] bytes)
	{
		// Not masked, so flags keep their sign: 0x80 gives -128.
		this.flags = bytes[0];
		// Adds 1914 to the unsigned byte, so stored values 0 to 255 span 1914 to 2169.
		this.year = unsigned8 ( bytes[1] ) + 1914;
		this.month = unsigned8 ( bytes[2] );
		this.day = unsigned8 ( bytes[3] );
		this.hours = unsigned8 ( bytes[4] );
	}

	public int getYear()
	{
		return year;
	}

	public int getMonth()
	{
		return month;
	}

	public int getDay()
	{
		return day;
	}

	public int getHours()
	{
		return hours;
	}
}
