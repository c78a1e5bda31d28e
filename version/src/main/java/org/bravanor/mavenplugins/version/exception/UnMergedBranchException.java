package org.bravanor.mavenplugins.version.exception;

import org.apache.log4j.Logger;
import org.apache.maven.plugin.MojoFailureException;

/**
 * A subversion exception thrown when the release should not be build because there is a not merged branch in development.
 * 
 */
public class UnMergedBranchException extends MojoFailureException {
	private static final Logger LOGGER = Logger.getLogger(UnMergedBranchException.class);

	/**
	 * MojoFailureException makes Maven report a build failure rather than a build error; source
	 * names its origin.
	 */
	public UnMergedBranchException(Object source, String shortMessage, String longMessage) {
		super(source, shortMessage, longMessage);
	}

	public UnMergedBranchException(String message) {
		super(message);
	}
}
