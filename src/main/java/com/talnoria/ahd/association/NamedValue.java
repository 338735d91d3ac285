/*
 * A DeviceException whose toString returns exactly the text given to its constructor.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.DeviceException;

final class NamedValue extends DeviceException {
	private String value;
	
	NamedValue(String data) {
		value = data;
	}
	
	@Override
	public String toString() {
		return value;
	}
}
