/*
 * Keeps the first two bytes of the given array, and shorter arrays throw.
 */
package com.velraria.ble.profiles.pedometer.records;

public class BytePair
{
	private final byte first, second;

	public BytePair(final byte[] bytes)
	{
		this.first = bytes[0];
		this.second = bytes[1];
	}
}
