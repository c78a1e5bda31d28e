/*
 * Checks that VersionFormatter parses text into digit versions and formats them back, including
 * digits mapped to words, optional and repeated blocks, and refused input.
 */
package org.bravanor.mavenplugins.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.bravanor.mavenplugins.version.exception.VersionParseException;
import org.junit.Test;

public class VersionFormatterTest {
    /**
     * Reads as #.# plus any number of .# blocks, then a final digit that maps 0 to -SNAPSHOT and 1
     * to nothing.
     */
    private static final String MAVEN = "#.#(.#)*#{0:-SNAPSHOT,1:}";

    private void assertRoundTrip(String pattern, String text, String digits) throws VersionParseException {
        VersionFormatter formatter = new VersionFormatter(pattern);
        Version version = formatter.parse(text);
        assertEquals(digits, version.toString());
        assertEquals(text, formatter.format(version));
    }

    @Test
    public void translatesDigitsBothWays() throws VersionParseException {
        // alpha maps to the digit 1, so v1.0-alpha parses to 1.0.1 and formats back to the same
        // text.
        assertRoundTrip("v#.#-#{1:alpha,2:beta}", "v1.0-alpha", "1.0.1");
        assertRoundTrip("v#.#-#{1:alpha,2:beta}", "v1.0-beta", "1.0.2");
    }

    /**
     * The timeout fails the test instead of letting it hang if the repeated block never ends.
     */
    @Test(timeout = 10000)
    public void optionalBlockIsSkippedOrRepeated() throws VersionParseException {
        assertRoundTrip(MAVEN, "1.2-SNAPSHOT", "1.2.0");
        assertRoundTrip(MAVEN, "1.2.3-SNAPSHOT", "1.2.3.0");
        // No suffix means the final digit maps to 1, so 1.2.3 becomes 1.2.3.1.
        assertRoundTrip(MAVEN, "1.2.3", "1.2.3.1");
        assertRoundTrip(MAVEN, "1.2.3.4", "1.2.3.4.1");
        assertRoundTrip("#(.#)*", "1.2", "1.2");
        assertRoundTrip("#(.#)*", "1.2.3", "1.2.3");
    }

    @Test
    public void failedOptionalBlockLeavesNoDigits() throws VersionParseException {
        // (-#rc) matches "-5" but then fails on the missing rc, so its 5 is dropped and (-#) takes
        // it, giving 1.0.5 rather than 1.0.5.5.
        assertEquals("1.0.5", new VersionFormatter("#.#(-#rc)(-#)").parse("1.0-5").toString());
    }

    @Test
    public void mismatchIsRefused() {
        assertRefused("v#.#", "x1.0");
        assertRefused("v#.#-#{1:alpha,2:beta}", "v1.0-gamma");
        assertRefused(MAVEN, "bogus");
    }

    private void assertRefused(String pattern, String text) {
        try {
            new VersionFormatter(pattern).parse(text);
            fail(text + " parsed with " + pattern);
        } catch (VersionParseException x) {
            // expected
        }
    }
}
