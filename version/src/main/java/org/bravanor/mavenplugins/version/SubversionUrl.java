/*
 * Joins a repository base and an optional path, each trimmed with one leading and one trailing
 * slash removed, and gives the last path segment as its name.
 */
package org.bravanor.mavenplugins.version;

public class SubversionUrl {
    private String base;
    private String path;

    public SubversionUrl(String base, String path) {
        this.base = strip(base);
        if (path != null) {
            this.path = "/" + strip(path);
        }
    }

    public SubversionUrl(String base) {
        this(base, null);
    }

    /**
     * Nests the path under the full url of another instance, so the new base includes that
     * instance's path.
     */
    public SubversionUrl(SubversionUrl url, String path) {
        this(url.getUrl(), path);
    }

    public String getBase() {
        return this.base;
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        // Example: base "root" with path "/tags/1.0/" gives url "root/tags/1.0" and name "1.0".
        return this.path == null ? base.substring(this.base.lastIndexOf("/") + 1)
                : this.path.substring(this.path.lastIndexOf("/") + 1);
    }

    public String getUrl() {
        return this.path == null ? base : this.base + this.path;
    }

    private String strip(String value) {
        String str = value.trim();
        if (str.endsWith("/")) {
            str = str.substring(0, str.length() - 1);
        }
        if (str.startsWith("/")) {
            str = str.substring(1);
        }
        return str;
    }
}
