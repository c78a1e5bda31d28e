/*
 * Holds an attachment's fields in a string map keyed by field name, which getValues exposes so it
 * can be sent as a remote struct. Setters store the value's string form, and null removes the key,
 * so unset fields are left out of the map rather than stored as null.
 */
package org.bravanor.mavenplugins.confluence.domain;

import java.util.HashMap;
import java.util.Map;

public class Attachment {

    private Map<String, String> values;

    public Attachment() {
        this.values = new HashMap<String, String>();
    }

    public Attachment(Map<String, String> values) {
        // Keeps the caller's map itself, so setters here change that map too.
        this.values = values;
    }

    public String getPageId() {
        return values.get("pageId");
    }

    public void setPageId(String pageId) {
        put("pageId", pageId);
    }

    public String getFileName() {
        return values.get("fileName");
    }

    public void setFileName(String fileName) {
        put("fileName", fileName);
    }

    public String getContentType() {
        return values.get("contentType");
    }

    public void setContentType(String contentType) {
        put("contentType", contentType);
    }

    public String getComment() {
        return values.get("comment");
    }

    public void setComment(String comment) {
        put("comment", comment);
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
