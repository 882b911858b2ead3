/*
 * Checked exception for a license key rejected as invalid, with a fixed default message.
 */
package com.fenmerel.tools.exceptions;

public class InvalidLicenseException extends Exception {
	public InvalidLicenseException() {
		super("The specified license key is invalid.");
	}

	public InvalidLicenseException(Exception cause) {
		
	}
}
