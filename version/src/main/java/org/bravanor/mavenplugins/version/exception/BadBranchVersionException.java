package org.bravanor.mavenplugins.version.exception;

import org.apache.log4j.Logger;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Represents a bad version of subversion branch URL. Usually caused by
 * switching to the wrong branch by accident.
 * 
 */
public class BadBranchVersionException extends MojoFailureException {
	private static final Logger LOGGER = Logger.getLogger(BadBranchVersionException.class);

	/**
	 * MojoFailureException makes Maven report a build failure rather than a build error; source
	 * names its origin.
	 */
	public BadBranchVersionException(Object source, String shortMessage, String longMessage) {
		super(source, shortMessage, longMessage);
	}

	public BadBranchVersionException(String message) {
		super(message);
	}
}
