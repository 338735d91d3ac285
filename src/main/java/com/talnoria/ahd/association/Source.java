package com.talnoria.ahd.association;

import com.talnoria.ahd.core.asn.ObjectId;

/**
 * Supplies a context id and builds tasks, with or without an explicit host.
 */
interface Source {
	ObjectId getContext();
	ScheduledTask createTask();
	ScheduledTask createTask(TransactionHost host);
}
