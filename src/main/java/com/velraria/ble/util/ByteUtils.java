package com.velraria.ble.util;

public class ByteUtils
{
	/*
	 * Parsers
	 */

	public static int unsigned8(byte _byte)
	{
		/* De-sign the byte, giving us an int */
		return ((int) _byte) & 0x000000FF;
	}

	/**
	 * Little-endian, result 0..65535.
	 */
	public static int unsigned16(byte lsb, byte msb)
	{
		int accum = 0;

		/* Accumulate each byte, starting with the LSB */
		accum |= ((int)lsb) & 0x000000FFL;
		accum |= (((int)msb) & 0x000000FFL) << 8;

		return accum;
	}

	/**
	 * The byte msb is promoted with its sign, so the result is signed, e.g. lsb 0x38, msb 0xFF
	 * gives -200.
	 */
	public static int int16(byte lsb, byte msb)
	{
		return (msb << 8) | (lsb & 0x00FF);
	}

	/**
	 * Little-endian, result 0..16777215, so it always fits a positive int.
	 */
	public static int unsigned24(byte lsb, byte mid, byte msb) {
		long accum = 0;

		/* Accumulate each byte, starting with the LSB */
		accum |= ((long)lsb) & 0x00000000000000FFL;
		accum |= (((long)mid) & 0x00000000000000FFL) << 8;
		accum |= (((long)msb) & 0x00000000000000FFL) << 16;

		return (int) accum;
	}

	/**
	 * Returned as long so values above 2^31-1 stay positive.
	 */
	public static long unsigned32(byte lsb, byte mid1, byte mid2, byte msb) {
		long accum = 0;

		/* Accumulate each byte, starting with the LSB */
		accum |= ((long)lsb) & 0x00000000000000FFL;
		accum |= (((long)mid1) & 0x00000000000000FFL) << 8;
		accum |= (((long)mid2) & 0x00000000000000FFL) << 16;
		accum |= (((long)msb) & 0x00000000000000FFL) << 24;

		return accum;
	}

	/**
	 * Exponent is the signed high nibble of b2; shifting left 28 then right 20 sign-extends its
	 * low nibble above b1, giving a signed 12-bit mantissa. E.g. b1 0x10, b2 0xF0 gives 16 ×
	 * 10^-1, "1.6". The special codes (exponent 0, mantissa 0x07FE to 0x0802) stay unsigned, as
	 * FloatValue's constants hold them.
	 */
	public static FloatValue parseFloat(byte b1, byte b2)
	{
		int mantissa = (b2 << 28) >> 20 | (b1 & 0x000000FF);
		if (b2 >> 4 == 0 && (mantissa & 0x00000FFF) >= 0x07FE && (mantissa & 0x00000FFF) <= 0x0802)
			mantissa &= 0x00000FFF;
		return new FloatValue (b2 >> 4, mantissa, FloatValue.FloatType.SFLOAT);
	}

	/**
	 * Exponent is the signed byte b4; b3 is shifted with its sign, so the 24-bit mantissa is
	 * signed. The special codes (exponent 0, mantissa 0x7FFFFE to 0x800002) stay unsigned.
	 */
	public static FloatValue parseSFloat(byte b1, byte b2, byte b3, byte b4)
	{
		int mantissa = b3 << 16 | ((b2 & 0x000000FF) << 8) | (b1 & 0x000000FF);
		if (b4 == 0 && (mantissa & 0x00FFFFFF) >= 0x007FFFFE && (mantissa & 0x00FFFFFF) <= 0x00800002)
			mantissa &= 0x00FFFFFF;
		return new FloatValue (b4, mantissa, FloatValue.FloatType.FLOAT);
	}

	/*
	 * Bitwise Math
	 */

	public static boolean testBit (long accum, int bit)
	{
		return ((accum >> bit) & 0x01) != 0;
	}

	public static boolean testBit (int accum, int bit)
	{
		// Masking to long stops a negative int from sign-extending, so bits 32 and up read as
		// false.
		return testBit (accum & 0xFFFFFFFFL, bit);
	}

	public static int highNibble(byte accum)
	{
		// Masked because >> carries the sign down into the nibble.
		return (accum >> 4) & 0x0F;
	}

	public static int lowNibble(byte accum)
	{
		return accum & 0x0F;
	}

	/*
	 * Array transformations
	 */

	public static byte[] copyRange(byte[] arr, int start, int length) throws IllegalArgumentException
	{
		// Subtracting instead of adding start + length avoids int overflow; a start past the end
		// also fails here.
		if (start < 0 || length < 0 || arr.length - start < length)
			throw new IllegalArgumentException ();

		final byte[] ret = new byte[length];
		for (int i = 0; i < length; i++)
			ret[i] = arr[start + i];

		return ret;
	}
}
