package org.bravanor.mavenplugins.version.exception;

import org.apache.log4j.Logger;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Represents a problem from using the wrong format when parsing a version
 * string.
 * 
 */
public class VersionParseException extends MojoFailureException {
	private static final Logger LOGGER = Logger.getLogger(VersionParseException.class);

	/**
	 * Thrown by VersionFormatter.parse; being a MojoFailureException, it can leave a goal
	 * unwrapped.
	 */
	public VersionParseException(Object source, String shortMessage, String longMessage) {
		super(source, shortMessage, longMessage);
	}

	public VersionParseException(String message) {
		super(message);
	}
}
