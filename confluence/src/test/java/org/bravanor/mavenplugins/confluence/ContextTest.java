/*
 * Checks Context's static property lookup: an exact key is tried first, then a dotted path through
 * bean getters or one map key, and ${...} placeholders are expanded recursively. Context is
 * static, so values added here stay in place for later tests, and each test uses its own keys.
 */
package org.bravanor.mavenplugins.confluence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

public class ContextTest {

    @Test
    public void exactKeyWinsOverDottedPath() {
        Context.add("exact", new File("/tmp/dir/name.txt"));
        Context.add("exact.name", "stored");
        assertEquals("stored", Context.getProperty("exact.name"));
    }

    @Test
    public void dottedPathCallsGetters() {
        Context.add("bean", new File("/tmp/dir/name.txt"));
        assertEquals("dir", Context.getProperty("bean.parentFile.name"));
        // No entry named unknown exists, so the lookup yields null rather than throwing.
        assertNull(Context.getProperty("unknown.name"));
    }

    @Test
    public void mapTakesTheRestOfThePathAsOneKey() {
        Context.add("map", Collections.singletonMap("a.b", "value"));
        assertEquals("value", Context.getProperty("map.a.b"));
    }

    @Test
    public void placeholdersAreExpandedNested() {
        Context.add("greeting", "hello ${who}, ${nobody}");
        Context.add("who", "${name}");
        Context.add("name", "world");
        // ${nobody} has no value and expands to the text "null".
        assertEquals("hello world, null", Context.getProperty("greeting"));
    }
}
