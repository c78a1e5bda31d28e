/*
 * Signals uncommitted changes in the working copy as a MojoFailureException, meaning a failed goal
 * rather than an unexpected error; each constructor passes its arguments straight to the parent
 * class.
 */
package org.bravanor.mavenplugins.version.exception;

import org.apache.log4j.Logger;
import org.apache.maven.plugin.MojoFailureException;

/**
 * The repository contains uncommited changes.
 * 
 */
public class DirtyRepositoryException extends MojoFailureException {
	private static final Logger LOGGER = Logger.getLogger(DirtyRepositoryException.class);

	public DirtyRepositoryException(Object source, String shortMessage, String longMessage) {
		super(source, shortMessage, longMessage);
	}

	public DirtyRepositoryException(String message) {
		super(message);
	}
}
