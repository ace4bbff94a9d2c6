/*
 * Keeps properties in a synchronized sorted map that reset clears; setters print and return 0, and
 * getInt maps true to 1.
 */
package standin;

import com.pelvovik.systemserver.utils.PropertyUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for libsystemserver's property store behind PropertyUtil (shared with
 * IXRPropertyManager): an in-memory table of name to value.
 */
@Implements(PropertyUtil.class)
public class ShadowPropertyUtil {
    static final Map<String, Object> PROPS = Collections.synchronizedMap(new TreeMap<>());

    static int set(String key, Object value) {
        PROPS.put(key, value);
        System.out.println("native: property " + key + " = " + NativeLog.show(value));
        return 0;
    }

    static int getInt(String key, int def) {
        Object v = PROPS.get(key);
        return v instanceof Number ? ((Number) v).intValue() : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : def;
    }

    static String getString(String key, String def) {
        Object v = PROPS.get(key);
        return v == null ? def : v.toString();
    }

    /**
     * Empty, so under Robolectric PropertyUtil's own static initializer does not run.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int nativeGetInt(String key, int def) {
        return getInt(key, def);
    }

    @Implementation
    protected static String nativeGetString(String key, String def) {
        return getString(key, def);
    }

    @Implementation
    protected static int nativeSetBoolean(String key, boolean value) {
        return set(key, value);
    }

    @Implementation
    protected static int nativeSetInt(String key, int value) {
        return set(key, value);
    }

    @Resetter
    public static void reset() {
        PROPS.clear();
    }
}
