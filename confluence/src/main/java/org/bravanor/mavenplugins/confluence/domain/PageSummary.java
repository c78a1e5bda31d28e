/*
 * Holds a page summary's fields in a string map keyed by field name, exposed by getValues; the
 * cache builds one from each entry of a space's page listing. Setters store the value's string
 * form and remove the key on null.
 */
package org.bravanor.mavenplugins.confluence.domain;

import java.util.HashMap;
import java.util.Map;

public class PageSummary {
    /**
     * Package-private, so other classes in the domain package can read the map directly.
     */
    Map<String, String> values;

    public PageSummary() {
        values = new HashMap<String, String>();
    }

    public PageSummary(Map<String, String> values) {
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

    public String getUrl() {
        return values.get("url");
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public String getLocks() {
        // Returned as stored text, unlike the setter's Integer: setLocks(2) makes this return "2".
        return values.get("locks");
    }

    public void setLocks(Integer locks) {
        put("locks", locks);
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
