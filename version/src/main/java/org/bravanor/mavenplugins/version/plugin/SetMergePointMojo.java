package org.bravanor.mavenplugins.version.plugin;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.bravanor.mavenplugins.version.SvnUtil;
import org.bravanor.mavenplugins.version.exception.BadBranchVersionException;

/**
 * Set merge point back in repository
 *
 * @goal mergepoint
 */
public class SetMergePointMojo extends AbstractVersionMojo {

    /**
     * Revision to mark as merge point
     *
     * @parameter default-value="HEAD"
     * @required
     */
    private String revision;

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Override
    public void run() throws MojoExecutionException, MojoFailureException {
        // Merge points are read by PromoteMojo only on the main branch, so setting them elsewhere
        // is refused.
        if(!getProjectVersion().isMainBranch()) {
            throw new BadBranchVersionException("merge points can only be set on main branch, please switch local repo");
        }

        SvnUtil svn = new SvnUtil();
        // The revision is stored as the number it names now, e.g. the default "HEAD" as the latest
        // revision, since merge and promote read the merge point as a fixed revision.
        String number = svn.info("--show-item", "revision", "-r", revision, ".");
        svn.propset("org.bravanor:merged", number, ".");
        // A non-recursive commit keeps the commit to the property change on "." only.
        svn.commit("-N", "-m", getMergeMessage(), ".");
        getLog().info("merge point set at " + number);
    }
}
