/*
 * Promotes the working copy's version into the release areas on the Subversion server, choosing
 * the mode from the project version. For a main-branch version, doBranch requires a clean working
 * copy. It then requires a project version above the first listed release branch and no changes on
 * that branch since the recorded merge point. It copies the working copy to a new release tag and
 * a new snapshot release branch, and commits the promoted pom together with a new merge-point
 * property. For a release-branch version, doTag applies the clean and ordering checks against the
 * first listed release tag, tags a non-snapshot copy and commits the next snapshot version. Any
 * other version is refused.
 */
package org.bravanor.mavenplugins.version.plugin;

import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.bravanor.mavenplugins.version.Pom;
import org.bravanor.mavenplugins.version.SubversionUrl;
import org.bravanor.mavenplugins.version.SvnUtil;
import org.bravanor.mavenplugins.version.Version;
import org.bravanor.mavenplugins.version.exception.BadBranchVersionException;
import org.bravanor.mavenplugins.version.exception.DirtyRepositoryException;
import org.bravanor.mavenplugins.version.exception.UnMergedBranchException;
import org.bravanor.mavenplugins.version.exception.VersionLoadException;
import org.bravanor.mavenplugins.version.exception.VersionSaveException;

/**
 *
 * @goal promote
 *
 */
public class PromoteMojo extends AbstractVersionMojo {

    /**
     * Status letters passed to filterLog. Any output left after filtering counts as a dirty
     * working copy. Unlike the uptodate goal, unversioned, ignored and external entries are not
     * listed here, so they do not block promotion.
     */
    private static final String ILLEGAL_STATES = "ACDMR!~";

    private void doBranch() throws MojoFailureException {
        SvnUtil svn = new SvnUtil();
        // A non-recursive update of the working copy root. Its output holds a line such as "At
        // revision 1234.", from which the regex captures the revision used as the upper end of the
        // merge check.
        String log = svn.update("-N", ".");
        String revision = svn.getValue(log, "^At revision (\\d+)\\.$");
        // Without this revision the diff range below cannot be built, so the goal stops before
        // touching the server.
        if(revision == null) {
            throw new MojoFailureException("no revision found of repo, " + log);
        }

        List<Version> versionList = svn.listVersions(getBranchBaseUrl(),
                getBranchFormatter(), getBranchFilter());

        Version latestVersion;
        if(versionList.isEmpty()) {
            latestVersion = null;
        }
        else {
            // The first listed entry is taken as the latest release branch. An empty list means no
            // branch exists yet, so the ordering and merge checks are skipped.
            latestVersion = versionList.get(0);
        }

        // This is the same property that the mergepoint goal sets and that this method rewrites
        // after a successful branch. It marks how far the latest release branch has been merged
        // back.
        String mergePoint = svn.propget("org.bravanor:merged", ".");
        log = svn.status(".");
        log = svn.filterLog(log, ILLEGAL_STATES);

        // Checked before any server copy, so a dirty working copy never produces a tag or branch.
        if(!log.isEmpty()) {
            getLog().error("dirty files found in local repo:\n" + log);
            throw new DirtyRepositoryException("unable to branch when local repo is dirty please fix following files\n" + log);
        }

        if(latestVersion != null) {
            // The <= 0 test rejects an equal version as well as an older one. For example, a
            // project version equal to the latest branch's version cannot be promoted again.
            if(getProjectVersion().compareTo(latestVersion) <= 0) {
                throw new BadBranchVersionException("branch to promote is older than latest version in " + getBranchBaseUrl());
            }

            // Check all updates are merget
            SubversionUrl url = new SubversionUrl(getBranchBaseUrl(), getBranchFormatter().format(latestVersion));
            // Any difference on the latest branch between the merge point and the current revision
            // means changes there have not been merged into this branch.
            log = svn.diff(url.getUrl() + "@" + mergePoint, url.getUrl() + "@" + revision);
            if(!log.isEmpty()) {
                throw new UnMergedBranchException("unmerge changes found on " + getBranchBaseUrl());
            }
        }

        // The tag version keeps only the first two tokens of the project version, with 0 and 1 as
        // the remaining constructor arguments.
        int[] versionTokens = getProjectVersion().getVersion();
        try {
            // Create new release on server
            Version tmpVersion = new Version(versionTokens[0], versionTokens[1], 0, 1);
            // The pom is rewritten before each copy because copying "." sends the working copy's
            // current content, so the tag and the branch each carry their own version.
            Pom.getInstance().writeVersion(tmpVersion);
            SubversionUrl url = new SubversionUrl(getReleaseBaseUrl(), getReleaseFormatter().format(tmpVersion));
            svn.copy("-m", getReleaseMessage(), ".", url.getUrl());
            getLog().info("created release tag " + getReleaseFormatter().format(tmpVersion));

            // create new release branch on server
            tmpVersion.promote();
            // The release branch takes the tag version after promote, marked as a snapshot so
            // development continues there.
            tmpVersion.setSnapShot(true);
            Pom.getInstance().writeVersion(tmpVersion);
            url = new SubversionUrl(getBranchBaseUrl(), getBranchFormatter().format(tmpVersion));
            // The string returned by this copy is kept as the new merge point and set on the
            // working copy after the try block.
            mergePoint = svn.copy("-m", getBranchMessage(), ".", url.getUrl());
            getLog().info("created release branch " + getBranchFormatter().format(tmpVersion));

            // Update current branch version
            tmpVersion = getProjectVersion();
            // The working copy's own version is promoted and written last, so the commit sends it
            // together with the new merge-point property.
            tmpVersion.promote();
            Pom.getInstance().writeVersion(tmpVersion);
        }
        catch (VersionLoadException x) {
            // Pom load and save failures become goal failures; copies already made on the server
            // are left in place.
            throw new MojoFailureException("unable to load version from pom, "+x.getMessage());
        }
        catch(VersionSaveException x) {
            throw new MojoFailureException("unable to write version to pom, "+x.getMessage());
        }

        // Update merge point
        svn.propset("org.bravanor:merged", mergePoint, ".");

        // Commit local change
        svn.commit("-N", "-m", getBranchMessage(), ".", "pom.xml");
    }

    /**
     * Tags a release branch: the clean and ordering checks run, then the version is written
     * without its snapshot flag and copied to the release area. The version is then promoted,
     * turned back into a snapshot and committed.
     */
    private void doTag() throws MojoFailureException {
        SvnUtil svn = new SvnUtil();
        List<Version> versionList = svn.listVersions(getReleaseBaseUrl(),
                getReleaseFormatter(), getReleaseFilter());

        Version latestVersion;
        if(versionList.isEmpty()) {
            latestVersion = null;
        }
        else {
            latestVersion = versionList.get(0);
        }

        String log = svn.status(".");
        log = svn.filterLog(log, ILLEGAL_STATES);

        if(!log.isEmpty()) {
            getLog().error("dirty files found in local repo:\n" + log);
            throw new DirtyRepositoryException("unable to branch when local repo is dirty please fix following files\n" + log);
        }

        if(latestVersion != null) {
            if(getProjectVersion().compareTo(latestVersion) <= 0) {
                throw new BadBranchVersionException("branch to promote is older than latest version in " + getBranchBaseUrl());
            }
        }

        Version version = getProjectVersion();
        try {
            // Create new release on server
            version.setSnapShot(false);
            // Writing the non-snapshot version before the copy gives the tag a release version in
            // its pom.
            Pom.getInstance().writeVersion(version);
            SubversionUrl url = new SubversionUrl(getReleaseBaseUrl(), getReleaseFormatter().format(version));
            svn.copy("-m", getReleaseMessage(), ".", url.getUrl());
            getLog().info("created release " + getReleaseFormatter().format(version));

            // Update current branch version
            version.promote();
            version.setSnapShot(true);
            Pom.getInstance().writeVersion(version);
            // Only pom.xml is committed, non-recursively. Unlike doBranch, no merge-point property
            // is set here.
            svn.commit("-N", "-m", getBranchMessage(), "pom.xml");
        }
        catch (VersionLoadException x) {
            throw new MojoFailureException("unable to load version from pom, "+x.getMessage());
        }
        catch(VersionSaveException x) {
            throw new MojoFailureException("unable to write version to pom, "+x.getMessage());
        }
    }

    @Override
    public void run() throws MojoFailureException, MojoExecutionException {

        // A version that is neither main nor release branch, such as one from a release tag,
        // cannot be promoted.
        if(getProjectVersion().isMainBranch()) {
            doBranch();
        }
        else if(getProjectVersion().isReleaseBranch()) {
            doTag();
        }
        else {
            throw new BadBranchVersionException("local mirror cant be promoted please switch to the main or release branch");
        }
    }
}
