/*
 * Holds one shared map of configuration values, filled from classpath properties resources or by
 * direct puts, where later entries replace earlier ones. get looks up a key directly or, for a
 * dotted key, navigates from a stored object through a map lookup or getter calls, then expands
 * ${name} placeholders by calling get again for each name.
 */
package org.bravanor.mavenplugins.version;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Config {
    private static final Config INSTANCE = new Config();
    private Map<String,Object> values = new HashMap<String, Object>();

    public static Config getInstance() {
        return INSTANCE;
    }

    private Config() {
    }

    public void add(String key, Object value) {
        values.put(key, value);
    }

    public void addAll(Map map) {
       Iterator keys = map.keySet().iterator();
       Object key;
       while( keys.hasNext() ) {
           key = keys.next();
           add(key.toString(), map.get(key));
       }
    }

    /**
     * Only the part before the first dot is tried as a root: "a.b.c" is found either as a stored
     * "a.b.c" or by resolving "b.c" against the value stored under "a". Missing keys give null;
     * other values come back as their toString with placeholders expanded.
     */
    public String get(String key) {
        Object value = null;
        if (values.containsKey(key)) {
            value = values.get(key);
        } else if (key.indexOf(".") != -1) {
            String rootKey = key.substring(0, key.indexOf("."));
            if (values.containsKey(rootKey)) {
                value = resolve(key.substring(rootKey.length() + 1),
                        values.get(rootKey));
            }
        }
        if (value != null) {
            value = evaluate(toString(value));
        }
        return (String) value;
    }

    public void load(String resource) {
        InputStream resourceStream = getClass().getClassLoader().getResourceAsStream(resource);
        if( resourceStream == null) {
            throw new IllegalArgumentException("unable to find configuration " + resource + " in classpath");
        }
        Properties properties = new Properties();
        try (InputStream in = resourceStream) {
            properties.load(in);
        } catch( IOException x) {
            throw new IllegalStateException("unable to load configuration " + resource + " msg: " + x.getMessage(), x);
        }
        // Loaded entries overwrite existing keys of the same name.
        addAll(properties);
    }

    private Object resolve(String property, Object object) {
        // Once a Map is reached, the whole remaining path is one key, so "x.y" is looked up
        // literally rather than split.
        if (object instanceof Map) {
            return ((Map) object).get(property);
        } else if (property.indexOf(".") == -1) {
            return getPropertyValue(property, object);
        } else {
            String rootProperty = property
                    .substring(0, property.indexOf("."));
            String subProperty = property.substring(rootProperty.length() + 1);
            return resolve(subProperty, getPropertyValue(rootProperty, object));
        }
    }

    private String evaluate(String value) {
        // Each ${name} made of letters, digits, underscores or dots is replaced by get(name):
        // "v${a}" with a="1" gives "v1", an unknown name appends "null", and values that refer to
        // each other in a cycle recurse until the stack overflows.
        Pattern pattern = Pattern.compile("(\\$\\{([\\w\\.]+)\\})");
        Matcher matcher = pattern.matcher(value);
        StringBuffer result = new StringBuffer();
        int pos = 0;
        while (matcher.find()) {
            result.append(value.substring(pos, matcher.start(1)));
            result.append(get(matcher.group(2)));
            pos = matcher.end(1);
        }
        result.append(value.substring(pos));
        return result.toString();
    }

    private String toString(Object value) {
        if (value == null) {
            return null;
        } else {
            return value.toString();
        }
    }

    private Object getPropertyValue(String property, Object object) {
        // Bean-style getter name: "version" becomes getVersion, which must be a public no-argument
        // method; reflection failures are printed and rethrown unchecked.
        String methodName = "get" + property.substring(0, 1).toUpperCase()
                + property.substring(1);
        try {
            Method method = object.getClass().getMethod(methodName);
            return method.invoke(object);
        } catch (NoSuchMethodException x) {
           x.printStackTrace();
            throw new RuntimeException(x);
        } catch (IllegalAccessException x) {
   
          x.printStackTrace();
            throw new RuntimeException(x);
        } catch (InvocationTargetException x) {        
       
            x.printStackTrace();
            throw new RuntimeException(x);
        }
    }
}
