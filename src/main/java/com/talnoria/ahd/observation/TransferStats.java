/*
 * Plain public counters and an active flag, with no logic of their own.
 */
package com.talnoria.ahd.observation;

public class TransferStats {	
	public int count = 0;
	public int retries = 0;
	public int errors = 0;
	public int skips = 0;
	public int timeouts = 0;
	public int overflows = 0;
	public int drops = 0;
	public boolean active = false;
}
