/*
 * Predicate deciding whether a value is kept, as listVersions uses.
 */
package org.bravanor.mavenplugins.version;

public interface Filter<T> {
    boolean accept(T value);
}
