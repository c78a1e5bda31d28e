/*
 * Reports that a POM type instance could not be loaded as an unchecked RuntimeException, so
 * callers need no throws clause; the four constructors mirror RuntimeException's message and cause
 * forms.
 */
package org.bravanor.mavenplugins.version.exception;

import org.apache.log4j.Logger;

/**
 * A POM type instance could not be loaded.
 * 
 */
public class PomInstantiationException extends RuntimeException {
	private static final Logger LOGGER = Logger.getLogger(PomInstantiationException.class);

	public PomInstantiationException() {
		super();
	}

	public PomInstantiationException(String message) {
		super(message);
	}

	public PomInstantiationException(String message, Throwable cause) {
		super(message, cause);
	}

	public PomInstantiationException(Throwable cause) {
		super(cause);
	}
}
