/*
 * Runs svn subcommands through the shared CommandLineInterface and returns their trimmed output,
 * turning a non-zero exit status into MojoFailureException. commit and copy also check the output
 * for a committed revision and are skipped entirely when the config value "commit" is "true".
 * listVersions turns an svn list of a directory into versions, highest first, and hasLine,
 * filterLog and getValue pick lines or values out of command output.
 */
package org.bravanor.mavenplugins.version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.plugin.MojoFailureException;
import org.bravanor.mavenplugins.version.exception.CommitException;
import org.bravanor.mavenplugins.version.exception.VersionParseException;

public class SvnUtil {

    public SvnUtil() {
    }

    /**
     * A single argument binds to this overload rather than the varargs one; both run the same
     * command.
     */
    public String info(String args) throws MojoFailureException {
        return execute("info", args);
    }

    public String change(String args) throws MojoFailureException {
        return execute("switch", args);
    }

    public String merge(String... args) throws MojoFailureException {
        return execute("merge", args);
    }

    public String propdel(String... args) throws MojoFailureException {
        return execute("propdel", args);
    }

    public String info(String... args) throws MojoFailureException {
        return execute("info", args);
    }

    public String propget(String... args) throws MojoFailureException {
        String log;
        try {
            log = execute("propget", args);
        } catch (MojoFailureException x) {
            // svn 1.9 and later fail with warning W200017 on a property that is not set
            if (x.getMessage().contains("W200017")) {
                return "";
            }
            throw x;
        }
        return log;
    }

    public String propset(String... args) throws MojoFailureException {
        return execute("propset", args);
    }

    public String list(String... args) throws MojoFailureException {
        return execute("list", args);
    }

    public String update(String... args) throws MojoFailureException {
        return execute("update", args);
    }

    public String status(String... args) throws MojoFailureException {
        return execute("status", args);
    }

    public String commit(String... args) throws MojoFailureException {
        // With "commit" set to "true" nothing is run and empty output is returned.
        if ("true".equals(Config.getInstance().get("commit"))) {
            return "";
        }
        String log = execute("commit", args);
        // A zero exit status alone is not taken as a successful commit.
        Pattern pattern = Pattern.compile("Committed revision \\d+\\.", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(log);
        if (!matcher.find()) {
            throw new CommitException("failed commiting file");
        }
        return log;
    }

    public String diff(String... args) throws MojoFailureException {
        return execute("diff", args);
    }

    public String copy(String... args) throws MojoFailureException {
        if ("true".equals(Config.getInstance().get("commit"))) {
            return "0";
        }
        String log = execute("copy", args);
        Pattern pattern = Pattern.compile("Committed revision (\\d+)\\.");
        Matcher matcher = pattern.matcher(log);
        if (!matcher.find()) {
            throw new CommitException("unable to commit copy, " + log);
        }
        // The new revision number as text, e.g. output containing "Committed revision 1234." gives
        // "1234"; a skipped copy gives "0".
        return matcher.group(1);
    }

    private String execute(String command, String... args)
            throws MojoFailureException {
        // The command line is svn, the subcommand, then the arguments: execute("list", url) runs
        // svn list url.
        String[] arguments = new String[2 + args.length];
        arguments[0] = "svn";
        arguments[1] = command;
        System.arraycopy(args, 0, arguments, 2, args.length);
        Message message = CommandLineInterface.getCommandLineInterface().execute(arguments);
        if (message.getStatus() != 0) {
            throw new MojoFailureException("error executing " + command + ", "
                    + message.getMessage());
        }
        return message.getMessage().trim();
    }

    public List<Version> listVersions(SubversionUrl url, VersionFormatter formatter, Filter<SubversionUrl> filter)
            throws MojoFailureException {
        List<Version> versionList = new ArrayList<Version>();

        String log = list(url.getUrl());

        // One entry per line; empty lines are skipped, and the trailing slash of a directory entry
        // and any stray carriage return are removed when SubversionUrl strips the token.
        StringTokenizer tokenizer = new StringTokenizer(log, "\n", false);

        SubversionUrl entryUrl;
        while (tokenizer.hasMoreElements()) {
            entryUrl = new SubversionUrl(url, tokenizer.nextToken());
            if (filter.accept(entryUrl)) {
                try {
                    // Entries the filter rejects are ignored, but any accepted one that does not
                    // parse fails the whole listing.
                    versionList.add(formatter.parse(entryUrl.getName().trim()));
                } catch (VersionParseException x) {
                    throw new MojoFailureException(
                            "unable parse version of " + entryUrl.getUrl(), x);
                }
            }
        }
        Collections.sort(versionList);
        // Ascending by Version.compareTo, then reversed, so the highest version comes first.
        Collections.reverse(versionList);
        return versionList;
    }
    
    // true when the line starts with one of the given state characters
    public boolean hasLine(String line, CharSequence states) {
        // Example: states "MA" accepts "M  file" and "A  file" but not "?  file"; only the first
        // character counts.
        if (line.isEmpty()) {
            return false;
        }
        for (int i = 0; i < states.length(); i++) {
            if (line.charAt(0) == states.charAt(i)) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Keeps lines whose first character is one of the state characters, each followed by a
     * newline; with no match the result is empty.
     */
    public String filterLog(String log, String state) {
        StringBuffer filteredLog = new StringBuffer();
        String[] lines = log.split("\n");
        for (String line : lines) {
            if (hasLine(line, state)) {
                filteredLog.append(line).append("\n");
            }
        }
        return filteredLog.toString();
    }

    /**
     * ^ and $ match per line; regexp needs a group, and null means no match.
     */
    public String getValue(String log, String regexp) {
        Pattern pattern = Pattern.compile(regexp, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(log);
        // Example: regexp "^Revision: (\d+)$" on info output returns the digits of that line.
        return matcher.find() ? matcher.group(1) : null;
    }
}
