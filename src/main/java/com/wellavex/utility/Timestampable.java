package com.wellavex.utility;

/**
 * Something that remembers when it was last seen, so that stale entries can be dropped.
 */
public interface Timestampable {
	/**
	 * The time of the last stampTime call, on the clock the implementation stamps with.
	 */
	long getTimestamp();

	/**
	 * Records now as the object's timestamp.
	 */
	void stampTime();
}
