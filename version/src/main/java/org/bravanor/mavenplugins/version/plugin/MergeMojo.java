package org.bravanor.mavenplugins.version.plugin;

import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.bravanor.mavenplugins.version.Pom;
import org.bravanor.mavenplugins.version.SubversionUrl;
import org.bravanor.mavenplugins.version.SvnUtil;
import org.bravanor.mavenplugins.version.Version;
import org.bravanor.mavenplugins.version.exception.BadBranchVersionException;
import org.bravanor.mavenplugins.version.exception.CommitException;
import org.bravanor.mavenplugins.version.exception.ConflictException;
import org.bravanor.mavenplugins.version.exception.DirtyRepositoryException;

/**
 * Merges the changes of the latest branch into the local working copy of the
 * main branch and commits them. A merge stopped by conflicts can be resumed
 * after the conflicts have been resolved.
 * 
 * @goal merge
 */
public class MergeMojo extends AbstractVersionMojo {
	private SvnUtil svn = new SvnUtil();

	@Override
	protected void run() throws MojoFailureException, MojoExecutionException {
		// check local revision
		String log = svn.update("-N", ".");
		// The "At revision N." line of the non-recursive update gives the working copy revision,
		// which ends the merge range.
		String revision = svn.getValue(log, "^At revision (\\d+)\\.$");
		if (revision == null) {
			throw new MojoFailureException("no revision found of repo, " + log);
		}

		// check if main branch
		if (!getProjectVersion().isMainBranch()) {
			throw new BadBranchVersionException("unable to merge local mirror, please switch to main branch");
		}

		// check current merge version
		String version = svn.propget("org.bravanor:merging", ".");
		// An empty merging property means no merge is in progress; otherwise it holds the version
		// of an interrupted merge, which is resumed.
		if (version.isEmpty()) {
			// use local version to print results
			version = getVersionFormatter().format(getProjectVersion());

			// check if there are local files which are not committed
			log = svn.status(".");
			// Status lines with any of these codes count as dirty; unversioned '?' files do not.
			log = svn.filterLog(log, "ACDMR!~");
			if (!log.isEmpty()) {
				getLog().error("dirty files found in local repo:\n" + log);
				throw new DirtyRepositoryException("local mirror is dirty");
			}

			// use the first listed branch version
			List<Version> versionList = svn.listVersions(getBranchBaseUrl(), getBranchFormatter(), getBranchFilter());
			if (versionList.isEmpty()) {
				throw new BadBranchVersionException("no branches found");
			}
			Version latestVersion = versionList.get(0);

			getLog().info("merging changes from " + getBranchFormatter().format(latestVersion));

			// merge changes from branch
			String start = svn.propget("org.bravanor:merged", ".");
			// merged holds the last merged revision, so the range starts one after it; e.g. 120
			// gives "121:<revision>". A missing or non-numeric value makes parseInt throw
			// NumberFormatException.
			start = Integer.toString(Integer.parseInt(start) + 1);
			String end = revision;
			SubversionUrl url = new SubversionUrl(getBranchBaseUrl(), getBranchFormatter().format(latestVersion));
			// postpone leaves conflicts marked instead of prompting, so the check below can report
			// them.
			log = svn.merge("--accept", "postpone", "-r", start + ":" + end, url.getUrl());

			// store merge state properties
			svn.propset("org.bravanor:merging", getVersionFormatter().format(getProjectVersion()), ".");
			svn.propset("org.bravanor:merged", end, ".");
		} else {
			getLog().info("resuming merge of " + getBranchFormatter().format(getVersionFormatter().parse(version)));

			// Status is read again so conflicts still unresolved stop the resumed merge.
			log = svn.status(".");
		}

		// check conflicts
		log = svn.filterLog(log, "C");
		if (!log.isEmpty()) {
			getLog().error("files in conflict:\n" + log);
			throw new ConflictException("merge could not complete because of conflicts");
		}

		// reset merge lock before commit
		svn.propdel("org.bravanor:merging", ".");

		// update project version
		try {
			// merging was deleted before the commit so its removal goes in with the merge; on any
			// failure the catch sets it again so a later run resumes.
			Pom.getInstance().writeVersion(getVersionFormatter().parse(version));

			svn.commit("-m", getMergeMessage(), ".");
		} catch (Throwable x) {
			x.printStackTrace();

			// set version to last known state
			svn.propset("org.bravanor:merging", version, ".");

			throw new CommitException("unable to commit merge, " + x.getMessage());
		}

		// report success
		getLog().info("merge completed");
	}
}
