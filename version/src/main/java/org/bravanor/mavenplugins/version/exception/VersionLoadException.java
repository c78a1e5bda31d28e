package org.bravanor.mavenplugins.version.exception;

import org.apache.log4j.Logger;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Represents a problem of loading a version from pom or repository. Can be
 * caused by an invalid POM or version.
 * 
 */
public class VersionLoadException extends MojoFailureException {
	private static final Logger LOGGER = Logger.getLogger(VersionLoadException.class);

	/**
	 * MojoFailureException makes Maven report a build failure rather than a build error; source
	 * names its origin.
	 */
	public VersionLoadException(Object source, String shortMessage, String longMessage) {
		super(source, shortMessage, longMessage);
	}

	public VersionLoadException(String message) {
		super(message);
	}
}
