/*
 * Holds a version as an array of ints whose last element is a snapshot flag, 0 for snapshot and 1
 * for release, and whose second-to-last element is the number promote and demote step. The array
 * passed in is kept and returned as is, so changes through either reference show in both.
 */
package org.bravanor.mavenplugins.version;

public class Version implements Comparable {
    public static final int SNAPSHOT = 0;
    public static final int RELEASE = 1;

    private int[] digits;

    public Version(int...version) {
        this.digits = version;
    }

    public int[] getVersion() {
        return this.digits;
    }

    public void promote() {
        // Needs at least two elements: [1, 2, 0] becomes [1, 3, 0].
        this.digits[(this.digits.length - 2)] += 1;
    }

    public void demote() {
        this.digits[(this.digits.length - 2)] -= 1;
    }

    public boolean isSnapShot() {
        return this.digits[this.digits.length - 1] == SNAPSHOT;
    }

    public void setSnapShot(boolean flag) {
        this.digits[this.digits.length - 1] = flag ? SNAPSHOT : RELEASE;
    }

    public boolean isMainBranch() {
        return (this.digits.length == 3) && (isSnapShot());
    }

    public boolean isReleaseBranch() {
        return (this.digits.length == 4) && (isSnapShot());
    }

    public int compareTo(Object o) {
        Version version = (Version) o;

        int length = this.digits.length < version.digits.length ? this.digits.length
                : version.digits.length;
        for (int i = 0; i < length; i++) {
            if (this.digits[i] < version.digits[i])
                return -1;
            if (this.digits[i] > version.digits[i]) {
                return 1;
            }
        }
        // When one array is a prefix of the other, the longer version counts as smaller: [1, 2, 0]
        // sorts before [1, 2].
        if (this.digits.length > version.digits.length)
            return -1;
        if (this.digits.length < version.digits.length) {
            return 1;
        }
        return 0;
    }

    public String toString() {
        String value = "";
        for (int digit : this.digits) {
            // [1, 2, 0] gives "1.2.0".
            value = value + "." + digit;
        }
        return value.substring(1);
    }

    public static Version valueOf(String value) {
        // "1.2.0" gives [1, 2, 0]; a part that is not an integer throws NumberFormatException.
        String[] values = value.split("\\.");
        int[] digits = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            digits[i] = Integer.parseInt(values[i]);
        }
        return new Version(digits);
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof Version)) {
            return false;
        }
        Version v = (Version) obj;

        // Equal only with the same length and the same numbers in the same order.
        if (this.digits.length != v.digits.length) {
            return false;
        }

        for (int i = 0; i < v.digits.length; i++) {
            if (this.digits[i] != v.digits[i]) {
                return false;
            }
        }
        return true;
    }
}
