/*
 * Holds a blog entry's fields in a string map keyed by field name, exposed through getValues for
 * sending as a remote struct. Setting a field to null removes its key instead of storing null.
 */
package org.bravanor.mavenplugins.confluence.domain;

import java.util.HashMap;
import java.util.Map;

public class Blog {
    private Map<String, String> values;

    public Blog() {
        values = new HashMap<String, String>();
    }

    public Blog(Map<String, String> values) {
        // Keeps the given map itself, so changes through either side are seen by both.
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

    public String getContent() {
        return values.get("content");
    }

    public void setContent(String content) {
        put("content", content);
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
