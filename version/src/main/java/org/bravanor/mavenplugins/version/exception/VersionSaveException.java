package org.bravanor.mavenplugins.version.exception;

import org.apache.log4j.Logger;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Represents a problem of saving a version to pom or repository. Can be caused
 * by an invalid POM or version.
 * 
 */
public class VersionSaveException extends MojoFailureException {
	private static final Logger LOGGER = Logger.getLogger(VersionSaveException.class);

	/**
	 * MojoFailureException makes Maven report a build failure rather than a build error; source
	 * names its origin.
	 */
	public VersionSaveException(Object source, String shortMessage, String longMessage) {
		super(source, shortMessage, longMessage);
	}

	public VersionSaveException(String message) {
		super(message);
	}
}
