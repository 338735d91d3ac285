/*
 * Gives a context code and makes ScheduledTasks, with or without a given host.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;

interface Source {
	AsnTypes.Code getContext();
	ScheduledTask createTask();
	ScheduledTask createTask(TransactionHost host);
}
