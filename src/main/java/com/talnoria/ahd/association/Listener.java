/*
 * Receives callbacks with options to transform, scheduled tasks, and a completion signal.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;

interface Listener {
	AsnTypes.Option transform(AsnTypes.Option value);
	void onTask(ScheduledTask task);
	void onDone();
}
