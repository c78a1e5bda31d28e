package org.bravanor.mavenplugins.version.plugin;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.bravanor.mavenplugins.version.CommandLineInterface;
import org.bravanor.mavenplugins.version.Config;
import org.bravanor.mavenplugins.version.Filter;
import org.bravanor.mavenplugins.version.SubversionUrl;
import org.bravanor.mavenplugins.version.SvnUtil;
import org.bravanor.mavenplugins.version.Version;
import org.bravanor.mavenplugins.version.VersionFormatter;
import org.bravanor.mavenplugins.version.exception.VersionParseException;

/**
 * Abstract class for goals using the version plugin.
 * 
 */
public abstract class AbstractVersionMojo extends AbstractMojo {
	/**
	 * Config keys.
	 */
	private static final String CONFIG_SVN_ROOT = "svn.root";
	private static final String CONFIG_MAIN_BASE = "svn.main";
	private static final String CONFIG_BRANCH_BASE = "svn.branch";
	private static final String CONFIG_RELEASE_BASE = "svn.release";
	private static final String CONFIG_SVN_REVISION = "svn.revision";
	private static final String CONFIG_BRANCH_FILTER = "branch.filter";
	private static final String CONFIG_BRANCH_PATTERN = "branch.pattern";
	private static final String CONFIG_BRANCH_MESSAGE = "branch.message";
	private static final String CONFIG_RELEASE_FILTER = "release.filter";
	private static final String CONFIG_RELEASE_PATTERN = "release.pattern";
	private static final String CONFIG_RELEASE_MESSAGE = "release.message";
	private static final String CONFIG_MERGE_MESSAGE = "merge.message";
	private static final String CONFIG_VERSION_FORMAT = "version.format";
	private static final String CONFIG_KEEP_LOG = "cli.keeplog";

	/**
	 * Central configuration object.
	 */
	private Config config = Config.getInstance();

	/**
	 * Plugin configuration, can be used to overwrite configuration from java
	 * properties.
	 * 
	 * @parameter
	 */
	private Map<String, String> values;

	/**
	 * Optionally file with properties which should be loaded.
	 * 
	 * @parameter
	 */
	private String properties;

	/**
	 * Maven project, added to the configuration if present.
	 * 
	 * @parameter default-value="${project}"
	 * @readonly
	 */
	private MavenProject project;

	/**
	 * Execute this goal.
	 * 
	 * @throws MojoExecutionException
	 *             an unexpected execption occured
	 * @throws MojoFailureException
	 *             the goal was not successful
	 */
	protected abstract void run() throws MojoExecutionException, MojoFailureException;

	/**
	 * Executes the goal but reads the configuration first.
	 * 
	 * @throws MojoExecutionException
	 *             an unexpected execption occured
	 * @throws MojoFailureException
	 *             the goal was not successful
	 */
	public final void execute() throws MojoExecutionException, MojoFailureException {

		// start with system properties
		// Sources are added in this order: system properties, then the properties file, then
		// plugin values; values come last so they can overwrite the others, as its field states.
		config.addAll(System.getProperties());

		// load properties file, the default one if none is configured
		if (properties == null) {
			// Loaded only when no properties file is configured; a configured file is used instead
			// of it, not in addition.
			config.load("org/bravanor/mavenplugins/version/config/default.properties");
		} else {
			config.load(properties);
		}

		// add properties from configuration
		if (values != null) {
			config.addAll(values);
		}

		// detect svn
		SvnUtil svn = new SvnUtil();
		String log = svn.info(".");
		// The root comes from the "Repository Root:" line of svn info on the current directory.
		config.add(CONFIG_SVN_ROOT, svn.getValue(log, "^Repository Root: (.+)$"));

		// check commit configuration
		if ("true".equals(Config.getInstance().get("commit"))) {
			getLog().info("commits are turned off");
		}

		if (project != null) {
			// Added only when Maven injected a project.
			config.add("project", project);
		}

		// execute goal
		run();

		// delete log file
		if (!"true".equals(config.get(CONFIG_KEEP_LOG))) {
			// Skipped when run() throws, so the log stays after a failed goal; it is also kept
			// when cli.keeplog is "true".
			CommandLineInterface.getCommandLineInterface().deleteLog();
		}
	}

	/**
	 * Delivers the version of the project.
	 * 
	 * @return the parsed project version
	 * @throws MojoFailureException
	 *             the project version could not be parsed
	 */
	protected Version getProjectVersion() throws MojoFailureException {
		Version version;
		try {
			// project.version must already be in Config when this runs.
			version = getVersionFormatter().parse(Config.getInstance().get("project.version"));
		} catch (VersionParseException x) {
			// VersionParseException is itself a MojoFailureException; rewrapping only prefixes the
			// message.
			throw new MojoFailureException("unable to parse project version, " + x.getMessage());
		}
		return version;
	}

	/**
	 * Delivers the branch version format of the project.
	 * 
	 * @return the format for a branch name
	 */
	protected VersionFormatter getBranchFormatter() {
		// A new formatter on each call, so it reflects the pattern in Config at call time.
		return new VersionFormatter(config.get(CONFIG_BRANCH_PATTERN));
	}

	/**
	 * Delivers filter to select matching URLs.
	 * 
	 * @return a filter for branches
	 */
	protected Filter<SubversionUrl> getBranchFilter() {
		return new BranchFilter();
	}

	/**
	 * Delivers a URL which can be used as base for branches.
	 * 
	 * @return the base branch URL
	 */
	protected SubversionUrl getBranchBaseUrl() {
		return new SubversionUrl(config.get(CONFIG_BRANCH_BASE));
	}

	/**
	 * A SVN commit message for branches.
	 * 
	 * @return a SVN commit message
	 */
	protected String getBranchMessage() {
		return config.get(CONFIG_BRANCH_MESSAGE);
	}

	/**
	 * Deliver the release version format of the project.
	 * 
	 * @return the format for a release name
	 */
	protected VersionFormatter getReleaseFormatter() {
		return new VersionFormatter(config.get(CONFIG_RELEASE_PATTERN));
	}

	/**
	 * Delivers filter to select matching URLs.
	 * 
	 * @return a filter for releases
	 */
	protected Filter<SubversionUrl> getReleaseFilter() {
		return new ReleaseFilter();
	}

	/**
	 * Delivers a URL which can be used as base for releases.
	 * 
	 * @return the base release URL
	 */
	protected SubversionUrl getReleaseBaseUrl() {
		return new SubversionUrl(config.get(CONFIG_RELEASE_BASE));
	}

	/**
	 * A SVN commit message for releases.
	 * 
	 * @return a SVN commit message
	 */
	protected String getReleaseMessage() {
		return config.get(CONFIG_RELEASE_MESSAGE);
	}

	/**
	 * Deliver the URL of the trunk wich is referenced by branches.
	 * 
	 * @return the main base URL
	 */
	protected SubversionUrl getMainBaseUrl() {
		return new SubversionUrl(config.get(CONFIG_MAIN_BASE));
	}

	/**
	 * A SVN commit message for merges.
	 * 
	 * @return a SVN commit message
	 */
	protected String getMergeMessage() {
		return config.get(CONFIG_MERGE_MESSAGE);
	}

	/**
	 * Delivers the version format of the project.
	 * 
	 * @return the format for a version
	 */
	protected VersionFormatter getVersionFormatter() {
		return new VersionFormatter(config.get(CONFIG_VERSION_FORMAT));
	}

	private static class BranchFilter implements Filter<SubversionUrl> {
		/**
		 * Compiled once, when the class is first used, from the Config of that moment; later
		 * changes to branch.filter are not seen, and a missing key makes Pattern.compile throw.
		 */
		private static final Pattern PATTERN = Pattern.compile(Config.getInstance().get(CONFIG_BRANCH_FILTER));

		@Override
		public boolean accept(SubversionUrl value) {
			// matches() needs the whole name to match, not just a part of it.
			return PATTERN.matcher(value.getName()).matches();
		}
	}

	private static class ReleaseFilter implements Filter<SubversionUrl> {
		/**
		 * Same rule as BranchFilter: read once from release.filter on first use.
		 */
		private static final Pattern PATTERN = Pattern.compile(Config.getInstance().get(CONFIG_RELEASE_FILTER));

		@Override
		public boolean accept(SubversionUrl value) {
			return PATTERN.matcher(value.getName()).matches();
		}
	}
}
