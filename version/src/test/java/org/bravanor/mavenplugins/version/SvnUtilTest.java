/*
 * Tests SvnUtil's text helpers on canned svn output, and listVersions with list overridden so that
 * no svn command runs.
 */
package org.bravanor.mavenplugins.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.Test;

public class SvnUtilTest {
    private SvnUtil svn = new SvnUtil();

    @Test
    public void filterLogKeepsLinesOfTheGivenStates() {
        String log = "M       pom.xml\n?       svn.log\n\nA       src/a.txt\nC       src/b.txt";
        // Only the M and A lines are kept, each ended with a newline. The blank line and the ?
        // line drop out.
        assertEquals("M       pom.xml\nA       src/a.txt\n", svn.filterLog(log, "MA"));
        assertEquals("C       src/b.txt\n", svn.filterLog(log, "C"));
        assertEquals("", svn.filterLog(log, "D"));
    }

    @Test
    public void getValueMatchesPerLine() {
        String log = "Updating '.':\nAt revision 12.";
        // The anchors match line by line, and the first group is returned. With no matching line
        // the result is null.
        assertEquals("12", svn.getValue(log, "^At revision (\\d+)\\.$"));
        assertNull(svn.getValue(log, "^Committed revision (\\d+)\\.$"));
    }

    @Test
    public void listVersionsGivesAcceptedNamesNewestFirst() throws MojoFailureException {
        SvnUtil listing = new SvnUtil() {
            public String list(String... args) {
                return "1.2/\n1.10/\nREADME.txt\n1.9/";
            }
        };
        Filter<SubversionUrl> filter = new Filter<SubversionUrl>() {
            public boolean accept(SubversionUrl url) {
                return url.getName().matches("[0-9]+[.][0-9]+");
            }
        };
        // The filter drops README.txt, and 1.10 sorts above 1.9 because the digits compare as
        // numbers, not as text.
        List<Version> versions = listing.listVersions(new SubversionUrl("file:///repo/branches"),
                new VersionFormatter("#.#"), filter);
        assertEquals("[1.10, 1.9, 1.2]", versions.toString());
    }
}
