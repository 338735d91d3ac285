package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.Option;

/**
 * Callbacks for transforming options, reporting each task, and signalling completion.
 */
interface Listener {
	Option transform(Option value);
	void onTask(ScheduledTask task);
	void onDone();
}
