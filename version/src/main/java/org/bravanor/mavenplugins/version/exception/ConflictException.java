package org.bravanor.mavenplugins.version.exception;

import org.apache.log4j.Logger;
import org.apache.maven.plugin.MojoFailureException;

/**
 * A file is in the subversion in the conflict state.
 * 
 */
public class ConflictException extends MojoFailureException {
	private static final Logger LOGGER = Logger.getLogger(ConflictException.class);

	/**
	 * As a MojoFailureException, Maven reports this as a build failure, not a build error.
	 */
	public ConflictException(Object source, String shortMessage, String longMessage) {
		super(source, shortMessage, longMessage);
	}

	public ConflictException(String message) {
		super(message);
	}
}
