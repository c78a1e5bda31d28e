/*
 * Holds a page's fields in a string map keyed by field name, exposed by getValues for sending as a
 * remote struct. Setters store the value's string form and remove the key on null, so unset fields
 * are left out.
 */
package org.bravanor.mavenplugins.confluence.domain;

import java.util.HashMap;
import java.util.Map;

public class Page {
    private Map<String, String> values;

    public Page() {
        values = new HashMap<String, String>();
    }

    public Page(Map<String, String> values) {
        // Keeps the given map itself, so setters here also change the caller's map.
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

    public String getParentId() {
        return values.get("parentId");
    }

    public void setParentId(String parentId) {
        put("parentId", parentId);
    }

    public String getTitle() {
        return values.get("title");
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public Integer getVersion() {
        // Stored as text and parsed on each read: setVersion(4) stores "4" and this returns 4; an
        // absent key gives null, and non-numeric text throws NumberFormatException.
        return values.get("version") == null ? null : Integer.parseInt(values.get("version"));
    }

    public void setVersion(Integer version) {
        put("version", version);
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
