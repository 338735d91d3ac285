/*
 * Splits an int into count booleans with bit 0 first, and it keeps the raw int too.
 */
package com.velraria.ble.util;

import java.util.ArrayList;
import java.util.List;

public class BitField
{
	private final List<Boolean> flags;
	private final int bits;

	public BitField(final int bits, final int count)
	{
		this.bits = bits;

		this.flags = new ArrayList<> ( count );
		for ( int i = 0; i < count; i++ )
			flags.add ( (bits >> i & 1) == 1 );
	}

	public int getBits()
	{
		return bits;
	}

	public boolean isBitSet(final int bit)
	{
		// A bit at or beyond count reads false, and a negative bit throws.
		return bit < flags.size () && flags.get ( bit );
	}
}
