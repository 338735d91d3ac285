/*
 * Reads three bytes: two unsigned values and a flag that is true for any nonzero third byte.
 */
package com.velraria.ble.profiles.pedometer.records;

import static com.velraria.ble.util.ByteUtils.unsigned8;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TimerSettings
{
	/**
	 * Fixed interval sets, where 30, 60, 120 and 180 appear in both; the constructor stores the
	 * raw bytes without looking them up here.
	 */
	private static final Set<Integer> shortIntervals = new HashSet<> ( Arrays.asList ( 15, 30, 45, 60, 120, 180 ) );
	private static final Set<Integer> longIntervals = new HashSet<> ( Arrays.asList ( 30, 60, 90, 120, 150, 180, 210, 240 ) );

	private final int valueOne, valueTwo;
	private final boolean flag;

	public TimerSettings(final byte[] bytes)
	{
		this.valueOne = unsigned8 ( bytes[0] );
		this.valueTwo = unsigned8 ( bytes[1] );
		this.flag = bytes[2] != 0;
	}
}
