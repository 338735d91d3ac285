package com.velraria.ble.parsing;

import java.util.ArrayList;
import java.util.List;

public class PatternTokens
{
	private final List<Object> tokens = new ArrayList<> ();

	/**
	 * Parses the same hex-byte syntax as BytePattern, but "{}" becomes an AnyToken with no length.
	 * The tokens are only stored in order, and any other token throws IllegalArgumentException.
	 */
	public PatternTokens(String pattern)
	{
		String[] sTokens = pattern.split ( "\\s+" );
		for ( String sToken : sTokens )
		{
			if ( sToken.isEmpty () )
				continue;

			if ( sToken.matches ( "\\p{XDigit}{2}" ) )
				tokens.add ( new ByteToken ( (byte) Integer.parseInt ( sToken, 16 ) ) );
			else if ( sToken.matches ( "\\{\\}" ) )
				tokens.add ( new AnyToken () );
			else
				throw new IllegalArgumentException ( "Unrecognized token: " + sToken );
		}
	}

	private static class AnyToken
	{

	}

	private static class ByteToken
	{
		private final byte value;

		public ByteToken(final byte value)
		{
			this.value = value;
		}
	}


}
