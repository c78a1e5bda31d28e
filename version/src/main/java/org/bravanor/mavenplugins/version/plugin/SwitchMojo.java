/*
 * Switches the working copy to a location chosen by the "to" parameter. The words release and
 * branch pick the first entry listed under the release or branch base URL, and main picks the main
 * base URL. Any other value is parsed as a version, whose snapshot flag decides between the branch
 * and release areas. Every case builds a target URL and passes it to change.
 */
package org.bravanor.mavenplugins.version.plugin;

import java.util.List;
import java.util.logging.Logger;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.bravanor.mavenplugins.version.SubversionUrl;
import org.bravanor.mavenplugins.version.SvnUtil;
import org.bravanor.mavenplugins.version.Version;
import org.bravanor.mavenplugins.version.exception.BadBranchVersionException;
import org.bravanor.mavenplugins.version.exception.VersionParseException;

/**
 *
 * Switch local repository to a specifig version
 *
 * @goal switch
 *
 */
public class SwitchMojo extends AbstractVersionMojo {

    private static final Logger LOGGER = Logger.getLogger(SwitchMojo.class.getName());

    /**
     * Version to switch to
     *
     * @parameter expression="${to}"
     * @required
     */
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public void run() throws MojoFailureException, MojoExecutionException {
        SvnUtil svn = new SvnUtil();
        // Keywords are matched exactly and case-sensitively. A value matching none of them, such
        // as "Main", falls through to version parsing.
        if("release".equals(version)) {
            List<Version> versionList = svn.listVersions(getReleaseBaseUrl(), getReleaseFormatter(), getReleaseFilter());
            // At least one tag must exist; the first listed one is used as the target.
            if(versionList.isEmpty()) {
                throw new BadBranchVersionException("no release tags found");
            }

            // The formatter turns the version back into the directory name under the base URL.
            SubversionUrl url = new SubversionUrl(getReleaseBaseUrl(), getReleaseFormatter().format(versionList.get(0)));
            svn.change(url.getUrl());
            getLog().info("local repo switched to " + url.getName());
        }
        else if("branch".equals(version)) {
            List<Version> versionList = svn.listVersions(getBranchBaseUrl(), getBranchFormatter(), getBranchFilter());
            if(versionList.isEmpty()) {
                throw new BadBranchVersionException("no release branches found");
            }

            SubversionUrl url = new SubversionUrl(getBranchBaseUrl(), getBranchFormatter().format(versionList.get(0)));
            svn.change(url.getUrl());
            getLog().info("local repo switched to " + url.getName());
        }
        else if("main".equals(version)) {
            svn.change(getMainBaseUrl().getUrl());
            getLog().info("local repo switched to " + getMainBaseUrl().getName());
        }
        else {
            Version tmpVersion;
            try {
                // A parse failure is reported as a goal failure naming the rejected input.
                tmpVersion = getVersionFormatter().parse(version);
            }
            catch (VersionParseException x) {
                throw new MojoFailureException(version+" is not a valid version");
            }

            SubversionUrl url;

            // A snapshot version names a release branch, and any other version names a release
            // tag. For example, a parsed version with the snapshot flag set resolves under the
            // branch base URL.
            if(tmpVersion.isSnapShot()) {
                url = new SubversionUrl(getBranchBaseUrl(), getBranchFormatter().format(tmpVersion));
            }
            else {
                url = new SubversionUrl(getReleaseBaseUrl(), getReleaseFormatter().format(tmpVersion));
            }
            svn.change(url.getUrl());
            getLog().info("local repository switched to " + url.getName());
        }
    }
}
