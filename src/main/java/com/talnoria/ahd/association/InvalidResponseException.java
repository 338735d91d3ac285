/*
 * Signals that a response did not match what the pending task expected, and keeps the offending
 * message for reporting.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes.ChoiceTwo;
import com.talnoria.ahd.asn.AsnTypes.Option;
import com.talnoria.ahd.asn.DeviceException;
import com.talnoria.ahd.mder.Encodable;

class InvalidResponseException extends DeviceException {
	private final Encodable cause;
	
	InvalidResponseException(ChoiceTwo.Acceptor cause) {
		this.cause = cause;
	}
	
	InvalidResponseException(Option.Acceptor cause) {
		this.cause = cause;
	}
	
	/**
	 * Reports only the class name of the rejected message, not its contents.
	 */
	@Override
	public String toString() {
		return "Invalid response:" + cause.getClass().getName();
	}
}
