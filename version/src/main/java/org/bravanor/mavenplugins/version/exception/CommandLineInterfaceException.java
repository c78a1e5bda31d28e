package org.bravanor.mavenplugins.version.exception;

/**
 * A command line could not be run or read. Unchecked, since it is thrown from static
 * initialisation and from reader threads.
 */
public class CommandLineInterfaceException extends RuntimeException {

	public CommandLineInterfaceException(String message) {
		super(message);
	}

	public CommandLineInterfaceException(String message, Throwable cause) {
		super(message, cause);
	}
}
