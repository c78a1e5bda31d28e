/*
 * Signals a failed repository commit as a MojoFailureException, so Maven reports a failed goal;
 * both constructors pass their arguments unchanged to the parent class.
 */
package org.bravanor.mavenplugins.version.exception;

import org.apache.log4j.Logger;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Represents a failed commit of update of the repository.
 * 
 */
public class CommitException extends MojoFailureException {
	private static final Logger LOGGER = Logger.getLogger(CommitException.class);

	public CommitException(Object source, String shortMessage, String longMessage) {
		super(source, shortMessage, longMessage);
	}

	public CommitException(String message) {
		super(message);
	}
}
