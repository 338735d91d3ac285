/*
 * Matches a byte array against a whitespace-separated pattern of two-hex-digit literal bytes and
 * "{n}" tokens, where each "{n}" captures exactly n bytes. The constructor turns the tokens into
 * an ordered list of matchers. matches() runs them over one ByteBuffer whose position each matcher
 * advances, and it succeeds only if every matcher passes and no bytes are left over. Captures go
 * into the shared groups list, which the inner GroupCapture appends to; getGroup reads it only
 * after a successful match.
 */
package com.velraria.ble.parsing;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BytePattern
{
	private final List<TokenMatcher> matchers = new ArrayList<> ();
	/**
	 * Null before any match and after a failed one, so getGroup can tell that no successful match
	 * has happened.
	 */
	private List<byte[]> groups = null;

	public BytePattern(String pattern)
	{
		// Leading whitespace makes the first split token empty; the check below skips it.
		final String[] sTokens = pattern.split ( "\\s+" );
		for ( String sToken : sTokens )
		{
			if ( sToken.isEmpty () )
				continue;

			// For example, "0A {2} FF" compiles to literal 0x0A, a 2-byte capture, then literal
			// 0xFF; "FF" parses to 255 and the cast makes it -1.
			if ( sToken.matches ( "\\p{XDigit}{2}" ) )
				matchers.add ( new ByteMatcher ( (byte) Integer.parseInt ( sToken, 16 ) ) );
			else if ( sToken.matches ( "\\{\\d+\\}" ) )
				matchers.add ( new GroupCapture ( Integer.parseInt ( sToken.substring ( 1, sToken.length () - 1 ) ) ) );
			else
				throw new IllegalArgumentException ( "Unrecognized token: " + sToken );
		}
	}

	public boolean matches(final byte[] bs)
	{
		final ByteBuffer stream = ByteBuffer.wrap ( Arrays.copyOf ( bs, bs.length ) );
		// A fresh list for each call, so captures from an earlier call never mix with this one.
		groups = new ArrayList<> ();

		boolean match = true;
		for ( TokenMatcher matcher : matchers )
		{
			if ( !matcher.matchAt ( stream ) )
			{
				match = false;
				break;
			}
		}

		// Leftover input fails the match: pattern "01" against bytes 01 02 returns false.
		if ( stream.hasRemaining () )
			match = false;

		if ( !match )
			groups = null;

		return match;
	}

	/**
	 * idx counts "{n}" tokens in pattern order; an out-of-range idx throws from List.get, and the
	 * caller receives a copy.
	 */
	public byte[] getGroup(int idx)
	{
		if ( groups == null )
			throw new IllegalStateException ( "No match has been performed" );

		final byte[] arr = groups.get ( idx );
		return Arrays.copyOf ( arr, arr.length );
	}

	/**
	 * Not static, because it must append to the enclosing instance's groups list.
	 */
	private class GroupCapture implements TokenMatcher
	{
		private final int length;

		public GroupCapture(final int length)
		{
			this.length = length;
		}

		@Override
		public boolean matchAt(final ByteBuffer stream)
		{
			byte[] capture = new byte[length];
			try
			{
				// On underflow, get(byte[]) transfers no bytes and this capture reports false.
				stream.get ( capture );
			}
			catch ( final BufferUnderflowException exception )
			{
				return false;
			}

			groups.add ( capture );

			return true;
		}
	}

	private interface TokenMatcher
	{

		boolean matchAt(ByteBuffer stream);
	}

	private static class ByteMatcher implements TokenMatcher
	{
		private final byte value;

		public ByteMatcher(final byte value)
		{
			this.value = value;
		}

		@Override
		public boolean matchAt(final ByteBuffer stream)
		{
			try
			{
				return stream.get () == value;
			}
			catch ( final BufferUnderflowException exception )
			{
				return false;
			}
		}
	}


}
