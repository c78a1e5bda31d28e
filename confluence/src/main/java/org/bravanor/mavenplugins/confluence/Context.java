/*
 * Holds one process-wide table of named values and answers property lookups against it, following
 * dotted paths into maps or getter methods and then expanding ${name} placeholders in the result.
 * The static methods all work on one private instance, so values must be added before getProperty
 * can see them. A resolved value is turned into a string and its placeholders go back through
 * getProperty, so expansion is recursive. The logger is shared the same way and stays a console
 * log until setLogger replaces it.
 */
package org.bravanor.mavenplugins.confluence;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugin.logging.SystemStreamLog;

public class Context {
    private static final Context INSTANCE = new Context();
    private static Log logger;
    private Map<String, Object> values;

    private Context() {
        values = new HashMap<String, Object>();
        logger = new SystemStreamLog();
    }

    public static String getProperty(String property) {
        return INSTANCE.getValue(property);
    }

    public static void add(String key, Object value) {
        INSTANCE.values.put(key, value);
    }

    public static void addAll(Map map) {
        Iterator keys = map.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            // Keys are stored by their string form, so a later key with the same string overwrites
            // an earlier one.
            add(key.toString(), map.get(key));
        }
    }

    public static void setLogger(Log log) {
        logger = log;
    }

    public static Log getLogger() {
        return logger;
    }

    private String getValue(String key) {

        Object value = null;

        // An exact key wins over a dotted path: if both "a.b" and "a" are present, the value of
        // "a.b" is returned.
        if (values.containsKey(key)) {
            value = values.get(key);
        } else if (key.indexOf(".") != -1) {
            // Only the part before the first dot is looked up here; "project.build.dir" roots at
            // "project" and resolves "build.dir" against that value.
            String rootKey = key.substring(0, key.indexOf("."));
            if (values.containsKey(rootKey)) {
                value = resolve(key.substring(rootKey.length() + 1), values.get(rootKey));
            }
        }

        if (value != null) {
            // A missing key or a path that resolves to null returns null without evaluation.
            value = evaluate(toString(value));
        }

        return (String) value;
    }

    @SuppressWarnings({"unchecked"})
    private Object resolve(String property, Object object) {

        // A map takes the whole remaining path as one key, so "b.c" against a map looks up the key
        // "b.c" rather than nesting.
        if (object instanceof Map) {
            return ((Map) object).get(property);
        } else if (property.indexOf(".") == -1) {
            return getPropertyValue(property, object);
        } else {
            String rootProperty = property.substring(0, property.indexOf("."));
            String subProperty = property.substring(rootProperty.length() + 1);
            return resolve(subProperty, getPropertyValue(rootProperty, object));
        }
    }

    // replaces ${key} placeholders with the matching property values
    private String evaluate(String value) {
        // Names may hold word characters and dots, so ${a.b} is resolved as a dotted path. With
        // "dir" set to "target", "${dir}/out" becomes "target/out"; a name with no value appends
        // the text "null".
        Pattern pattern = Pattern.compile("(\\$\\{([\\w\\.]+)\\})");
        Matcher matcher = pattern.matcher(value);
        StringBuffer result = new StringBuffer();

        int pos = 0;
        while (matcher.find()) {
            result.append(value.substring(pos, matcher.start(1)));
            result.append(getProperty(matcher.group(2)));
            pos = matcher.end(1);
        }
        result.append(value.substring(pos));
        return result.toString();
    }

    private String toString(Object value) {
        return (value == null) ? null : value.toString();
    }

    @SuppressWarnings({"unchecked"})
    private Object getPropertyValue(String property, Object object) {

        // Capitalizes the first letter to form the getter name: "name" becomes getName, found only
        // if public and taking no arguments.
        String methodName = "get" + property.substring(0, 1).toUpperCase() + property.substring(1);

        try {
            Method method = object.getClass().getMethod(methodName);
            return method.invoke(object);
        } catch (NoSuchMethodException x) {
            // Reflection failures are rethrown unchecked, so a bad path stops the lookup rather
            // than yielding null.
            throw new RuntimeException(x);
        } catch (IllegalAccessException x) {
            throw new RuntimeException(x);
        } catch (InvocationTargetException x) {
            throw new RuntimeException(x);
        }
    }
}
