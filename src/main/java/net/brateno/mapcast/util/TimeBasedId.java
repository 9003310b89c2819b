package net.brateno.mapcast.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides an (effectively) unique and ordered ID which increases over time
 *
 */
public class TimeBasedId {
	private static int BITS_PER_MS = 16;
	private AtomicLong id = new AtomicLong(System.currentTimeMillis()); // initialize ID to current time in ms
	
	/**
	 * Gets ID.  IDs are guaranteed to increase across calls.
	 * 
	 * @return a new, increasing, unique ID 
	 */
	public long getId() {
	    long previousId = id.get();
	    long currentTime = System.currentTimeMillis();
	 
	    // High bits hold the millisecond and the low 16 a counter; a new millisecond resets the ID
	    // to time << 16.
	    while (currentTime != previousId >> BITS_PER_MS) {
	        if (id.compareAndSet(previousId,currentTime << BITS_PER_MS)) {
	           return currentTime << BITS_PER_MS;
	        }
	        previousId = id.get();
	        currentTime = System.currentTimeMillis();
	    }
	    
	    return id.incrementAndGet();
	}
}
