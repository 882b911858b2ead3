package com.fenmerel.tools.exceptions;

/**
 * Unchecked, so lookups can throw it without declaring it.
 */
public class NotCachedException extends RuntimeException {
	public NotCachedException() {
		super();
	}
	
	/**
	 * Builds a message naming the missing object and the key it was looked up by.
	 */
	public NotCachedException(String object, String key) {
		super(object + " not found in cache for host " + key);
	}
}
