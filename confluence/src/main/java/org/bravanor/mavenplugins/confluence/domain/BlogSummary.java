/*
 * Holds a blog entry summary's fields in a string map keyed by field name, exposed by getValues.
 * Setters store the value's string form and remove the key on null, so unset fields are absent
 * from the map.
 */
package org.bravanor.mavenplugins.confluence.domain;

import java.util.HashMap;
import java.util.Map;

public class BlogSummary {
    private Map<String, String> values;

    public BlogSummary() {
        this.values = new HashMap<String, String>();
    }

    public BlogSummary(Map<String, String> values) {
        // Keeps the given map itself; the cache builds summaries this way from each entry of a
        // server listing.
        this.values = values;
    }

    public String getId() {
        return values.get("id");
    }

    public void setId(String id) {
        put("id", id);
    }

    public String getSpace() {
        return values.get("space");
    }

    public void setSpace(String space) {
        put("space", space);
    }

    public String getTitle() {
        return values.get("title");
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public String getUrl() {
        return values.get("url");
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public Integer getLocks() {
        // Stored as text and parsed on each read: setLocks(3) stores "3" and this returns 3; an
        // absent key gives null, and non-numeric text throws NumberFormatException.
        return values.get("locks") == null ? null : Integer.parseInt(values.get("locks"));
    }

    public void setLocks(Integer locks) {
        put("locks", locks);
    }

    public String getPublishDate() {
        return values.get("publishDate");
    }

    public void setPublishDate(String publishDate) {
        put("publishDate", publishDate);
    }

    public Map getValues() {
        return values;
    }

    private void put(String key, Object object) {
        if (object == null) {
            values.remove(key);
        } else {
            values.put(key, object.toString());
        }
    }

}
