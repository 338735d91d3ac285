/*
 * Expands short UUID strings against the Bluetooth base UUID and parses them with UUID.fromString.
 */
package com.velraria.ble.parsing;

import java.util.UUID;

public class UuidUtils
{
	public static UUID toUuid(String shortUuid16) throws IllegalArgumentException
	{
		// "180D" becomes "0000180D-0000-1000-8000-00805F9B34FB"; strings of any other length go to
		// fromString unchanged.
		if (shortUuid16.length() == 4)
		{
			String extended = "00000000-0000-1000-8000-00805F9B34FB";
			shortUuid16 = extended.substring( 0, 4 ) + shortUuid16
					+ extended.substring( 8 );
		}
		else if (shortUuid16.length() == 8)
			shortUuid16 += "00000000-0000-1000-8000-00805F9B34FB".substring(8);

		return UUID.fromString(shortUuid16);
	}
}
