/*
 * Checks Version's ordering, promote and branch tests. As the cases show, the last digit is the
 * snapshot flag: 0 for a snapshot and 1 otherwise.
 */
package org.bravanor.mavenplugins.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void comparesDigitByDigit() {
        // 1.10 beats 1.9 because the digits compare as numbers.
        assertTrue(Version.valueOf("1.10.0").compareTo(Version.valueOf("1.9.0")) > 0);
        assertTrue(Version.valueOf("1.0.1").compareTo(Version.valueOf("1.0.0")) > 0);
        assertEquals(0, Version.valueOf("1.2.0").compareTo(Version.valueOf("1.2.0")));
        // with equal leading digits the longer version is the older one
        assertTrue(Version.valueOf("1.2.0.0").compareTo(Version.valueOf("1.2.0")) < 0);
    }

    @Test
    public void promoteStepsTheDigitBeforeTheFlag() {
        Version version = Version.valueOf("1.2.0");
        // promote raises the digit before the flag: 1.2.0 becomes 1.3.0, and the flag is kept.
        version.promote();
        assertEquals("1.3.0", version.toString());
        version.setSnapShot(false);
        assertEquals("1.3.1", version.toString());
    }

    @Test
    public void branchFollowsLengthAndSnapshot() {
        // Three digits ending in the snapshot flag count as the main branch. Four digits ending in
        // 0 count as a release branch.
        assertTrue(Version.valueOf("1.2.0").isMainBranch());
        assertFalse(Version.valueOf("1.2.0").isReleaseBranch());
        assertTrue(Version.valueOf("1.2.3.0").isReleaseBranch());
        assertFalse(Version.valueOf("1.2.3.1").isReleaseBranch());
        assertFalse(Version.valueOf("1.2.1").isMainBranch());
    }
}
