/*
 * Checked exception that carries a caller-supplied message about an invalid context.
 */
package com.fenmerel.tools.exceptions;

public class InvalidContextException extends Exception {
	public InvalidContextException(String message) {
		super(message);
	}
}
