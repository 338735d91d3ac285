/*
 * Holds an integer mantissa and a decimal exponent, meaning mantissa × 10^exponent, tagged FLOAT
 * or SFLOAT. The ByteUtils float parsers build these values and leave special codes unsigned so
 * they match the constants here. toString renders the value as exact decimal text by string
 * building, with no floating-point arithmetic.
 */
package com.velraria.ble.util;

public class FloatValue
{
	/**
	 * All special codes have exponent 0. Because equals compares type as well, an SFLOAT code
	 * never equals a FLOAT code.
	 */
	public static final FloatValue SFLOAT_NAN = new FloatValue ( 0, 0x07FF, FloatType.SFLOAT ),
			SFLOAT_NRES = new FloatValue ( 0, 0x0800, FloatType.SFLOAT ),
			SFLOAT_POS_INFINITY = new FloatValue ( 0, 0x07FE, FloatType.SFLOAT ),
			SFLOAT_NEG_INFINITY = new FloatValue ( 0, 0x0802, FloatType.SFLOAT ),
			SFLOAT_RESERVED = new FloatValue ( 0, 0x0801, FloatType.SFLOAT );

	public static final FloatValue FLOAT_NAN = new FloatValue ( 0, 0x007FFFFF, FloatType.FLOAT ),
			FLOAT_NRES = new FloatValue ( 0, 0x00800000, FloatType.FLOAT ),
			FLOAT_POS_INFINITY = new FloatValue ( 0, 0x007FFFFE, FloatType.FLOAT ),
			FLOAT_NEG_INFINITY = new FloatValue ( 0, 0x00800002, FloatType.FLOAT ),
			FLOAT_RESERVED = new FloatValue ( 0, 0x00800001, FloatType.FLOAT );

	private int mantissa, exponent;
	private FloatType type;

	protected FloatValue(final int exponent, final int mantissa, final FloatType type)
	{
		this.mantissa = mantissa;
		this.exponent = exponent;
		this.type = type;
	}

	public int significand()
	{
		return mantissa;
	}

	public int exponent()
	{
		return exponent;
	}

	/**
	 * Values are compared by their raw fields, not numerically: 10 × 10^0 and 1 × 10^1 are
	 * unequal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof FloatValue
				&& (((FloatValue) obj).type == type)
				&& (((FloatValue) obj).mantissa == mantissa)
				&& (((FloatValue) obj).exponent == exponent);
	}

	@Override
	public String toString()
	{
		// Special codes are checked first, so SFLOAT mantissa 0x07FF with exponent 0 prints "NaN".
		// The same mantissa tagged FLOAT prints "2047".
		if ( equals ( FLOAT_NAN ) || equals ( SFLOAT_NAN ) )
			return "NaN";
		else if ( equals ( FLOAT_NRES ) || equals ( SFLOAT_NRES ) )
			return "Nres";
		else if ( equals ( FLOAT_POS_INFINITY ) || equals ( SFLOAT_POS_INFINITY ) )
			return "+Inf";
		else if ( equals ( FLOAT_NEG_INFINITY ) || equals ( SFLOAT_NEG_INFINITY ) )
			return "-Inf";
		else if ( equals ( FLOAT_RESERVED ) || equals ( SFLOAT_RESERVED ) )
			return "Reserved";
		else
		{
			final StringBuilder buf = new StringBuilder ();

			// A non-negative exponent appends zeros: mantissa 16 with exponent 2 gives "1600", and
			// -5 with exponent 1 gives "-50".
			if ( exponent >= 0 )
			{
				buf.append ( mantissa );

				for ( int i = 0; i < exponent; i++ )
					buf.append ( 0 );
			}
			else
			{
				// Widening to long before abs keeps Integer.MIN_VALUE from staying negative, and
				// the sign is written separately below.
				final String decStr = String.valueOf ( Math.abs ( (long) mantissa ) );
				if ( mantissa < 0 )
					buf.append ( "-" );
				// When all digits fall after the point, zeros pad them: mantissa 5 with exponent
				// -3 gives "0.005", and 16 with exponent -2 gives "0.16".
				if ( -exponent >= decStr.length () )
				{
					buf.append ( "0." );
					for ( int i = 0; i < -exponent - decStr.length (); i++ )
						buf.append ( 0 );
					buf.append ( decStr );
				}
				else
				{
					// Otherwise the point splits the digits: mantissa -1234 with exponent -2 gives
					// "-12.34".
					buf.append ( decStr.substring ( 0, decStr.length () + exponent ) );
					buf.append ( "." );
					buf.append ( decStr.substring ( decStr.length () + exponent ) );
				}
			}

			return buf.toString ();
		}
	}

	public enum FloatType
	{
		FLOAT,
		SFLOAT
	}
}
