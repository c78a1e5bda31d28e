/*
 * Reports plugin failures as Maven mojo failures; each constructor passes its arguments unchanged
 * to the matching superclass constructor.
 */
package org.bravanor.mavenplugins.confluence;

import org.apache.maven.plugin.MojoFailureException;

public class ConfluenceException extends MojoFailureException {
    public ConfluenceException(Object source, String shortMessage, String longMessage) {
        super(source, shortMessage, longMessage);
    }

    public ConfluenceException(String message) {
        super(message);
    }

    public ConfluenceException(String message, Throwable x) {
        super(message, x);
    }
}
