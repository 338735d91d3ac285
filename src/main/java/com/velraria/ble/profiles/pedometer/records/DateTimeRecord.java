/*
 * Decodes nine bytes: type code, an enabled flag (any nonzero byte), a start value, a count and an
 * end value.
 */
package com.velraria.ble.profiles.pedometer.records;

import static com.velraria.ble.util.ByteUtils.unsigned8;

public class DateTimeRecord
{
	private final int typeCode;
	private final boolean enabled;
	private final int startDate, endDate;
	private final int count;

	public DateTimeRecord(final byte[] bytes)
	{
		this.typeCode = unsigned8 ( bytes[0] );
		this.enabled = bytes[1] != 0;

		// Packs three unsigned bytes as decimal digit pairs: 1, 2, 3 give 10203. Bytes above 99
		// overlap, so 0, 1, 255 and 0, 3, 55 both give 355.
		this.startDate = unsigned8 ( bytes[2] ) * 10000 +
				unsigned8 ( bytes[3] ) * 100 +
				unsigned8 ( bytes[4] );

		this.count = unsigned8 ( bytes[5] );

		this.endDate = unsigned8 ( bytes[6] ) * 10000 +
				unsigned8 ( bytes[7] ) * 100 +
				unsigned8 ( bytes[8] );
	}
}
