/*
 * Fails the build when pom.xml or src holds local changes the server does not have, unless skip is
 * set.
 */
package org.bravanor.mavenplugins.version.plugin;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.bravanor.mavenplugins.version.SvnUtil;
import org.bravanor.mavenplugins.version.exception.DirtyRepositoryException;

/**
 * Check that all local changes are on server
 *
 * @goal uptodate
 */
public class UpToDateMojo extends AbstractVersionMojo {
    /**
     * Broader than the promote goal's set. Combined with --no-ignore below, ignored, unversioned
     * and external entries also count as dirty.
     */
    private static final String ILLEGAL_STATES = "ACDIMRX?!~";

    /**
     * Skip check
     *
     * @parameter expression="${skip}" default-value="false"
     * @required
     */
    private boolean skip;

    @Override
    public void run() throws MojoExecutionException, MojoFailureException {

        // Setting skip, for example with -Dskip=true, makes the goal do nothing.
        if(skip) {
            return;
        }

        SvnUtil svn = new SvnUtil();
        // Only pom.xml and src are checked, so changes elsewhere in the working copy pass.
        String log = svn.status("--no-ignore", "pom.xml", "src");
        log = svn.filterLog(log, ILLEGAL_STATES);

        if(!log.isEmpty()) {
            getLog().error("dirty files found in local repo:\n" + log);
            throw new DirtyRepositoryException("unable to branch when local repo is dirty please fix following files\n" + log);
        }
    }
}
