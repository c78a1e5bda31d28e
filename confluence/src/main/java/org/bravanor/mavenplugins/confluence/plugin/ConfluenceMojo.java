package org.bravanor.mavenplugins.confluence.plugin;

import java.io.File;
import java.net.URL;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.bravanor.mavenplugins.confluence.Context;
import org.bravanor.mavenplugins.confluence.Operator;

/**
 * @goal confluence
 */
public class ConfluenceMojo extends AbstractMojo {
    /**
     * Location of the confluence project.
     * @parameter
     */
    protected File path;

    /**
     * Location of the confluence server.
     * @parameter
     */
    protected URL url;

    /**
     * @parameter
     */
    protected String serverId;

    /**
     * @parameter default-value="${settings}"
     * @readonly
     * @required
     */
    private Settings settings;

    /**
     * @parameter default-value="${project}"
     * @readonly
     * @required
     */
    private MavenProject project;

    /**
     * No-argument constructor for Maven, which then injects the annotated fields.
     */
    public ConfluenceMojo() {
    }

    public void setLog(Log log) {
        super.setLog(log);
        Context.setLogger(log);
    }

    /**
     * For use without Maven injection.
     */
    public ConfluenceMojo(File path, URL url, String serverId, Settings settings, MavenProject project) {
        this.path = path;
        this.url = url;
        this.serverId = serverId;
        this.settings = settings;
        this.project = project;
    }

    public void execute() throws MojoExecutionException, MojoFailureException {
        // System properties and the project are placed in the shared Context before the operator
        // runs.
        Context.addAll(System.getProperties());
        Context.add("project", project);

        // Username and password come from the settings server entry matching serverId.
        Server server = settings.getServer(serverId);
        Operator operator = new Operator(url, server.getUsername(), server.getPassword());
        operator.run(path);
    }
}
