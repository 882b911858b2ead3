package com.fenmerel.tools.exceptions;

/**
 * Unchecked, so lookups can throw it without declaring it.
 */
public class NotCachedException extends RuntimeException {
	public NotCachedException() {
		super();
	}
	
	/**
	 * Builds a message naming the missing object and the host it was looked up for.
	 */
	public NotCachedException(String object, String host) {
		super(object + " not found in cache for host " + host);
	}
}
