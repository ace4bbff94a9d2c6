/*
 * Reads and writes go to ShadowPropertyUtil's table. Every set then calls onPropertyChanged
 * synchronously, on the caller's thread, for each listener whose names include the property, and
 * returns 0. Array setters store a copy cut or zero-padded to sz. Array getters ignore sz and
 * return the stored array itself, or defValue when another type is stored. The boolean getter also
 * accepts numbers, with nonzero meaning true. Registering a listener again replaces its name list.
 */
package standin;

import com.pelvovik.systemserver.ixrsdk.manager.IXRPropertyManager;
import com.pelvovik.systemserver.ixrsdk.property.IXRPropertyEventListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for libsystemserver's property store behind IXRPropertyManager: the in-memory table of
 * ShadowPropertyUtil; a registered listener hears of changes to the names it listed.
 */
@Implements(IXRPropertyManager.class)
public class ShadowIXRPropertyManager {
    private static final Map<IXRPropertyEventListener, List<String>> LISTENERS = new ConcurrentHashMap<>();

    private static int set(String name, Object value) {
        ShadowPropertyUtil.set(name, value);
        for (Map.Entry<IXRPropertyEventListener, List<String>> e : LISTENERS.entrySet()) {
            if (e.getValue().contains(name)) {
                e.getKey().onPropertyChanged(name);
            }
        }
        return 0;
    }

    private static Object get(String name) {
        return ShadowPropertyUtil.PROPS.get(name);
    }

    @Implementation
    protected static int nativeListProperties() {
        synchronized (ShadowPropertyUtil.PROPS) {
            ShadowPropertyUtil.PROPS.forEach((k, v) -> System.out.println("native: property " + k + " = " + NativeLog.show(v)));
            return ShadowPropertyUtil.PROPS.size();
        }
    }

    @Implementation
    protected static int nativeGetInt(String propertyName, int defValue) {
        return ShadowPropertyUtil.getInt(propertyName, defValue);
    }

    @Implementation
    protected static long nativeGetLong(String propertyName, long defValue) {
        Object v = get(propertyName);
        return v instanceof Number ? ((Number) v).longValue() : defValue;
    }

    @Implementation
    protected static boolean nativeGetBoolean(String propertyName, boolean defValue) {
        Object v = get(propertyName);
        return v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0 : defValue;
    }

    @Implementation
    protected static String nativeGetString(String propertyName, String defValue) {
        return ShadowPropertyUtil.getString(propertyName, defValue);
    }

    @Implementation
    protected static double nativeGetDouble(String propertyName, double defValue) {
        Object v = get(propertyName);
        return v instanceof Number ? ((Number) v).doubleValue() : defValue;
    }

    @Implementation
    protected static double[] nativeGetDoubleWithSz(String propertyName, double[] defValue, int sz) {
        Object v = get(propertyName);
        return v instanceof double[] ? (double[]) v : defValue;
    }

    @Implementation
    protected static long[] nativeGetLongWithSz(String propertyName, long[] defValue, int sz) {
        Object v = get(propertyName);
        return v instanceof long[] ? (long[]) v : defValue;
    }

    @Implementation
    protected static int[] nativeGetIntWithSz(String propertyName, int[] defValue, int sz) {
        Object v = get(propertyName);
        return v instanceof int[] ? (int[]) v : defValue;
    }

    @Implementation
    protected static int nativeSetInt(String propertyName, int value) {
        return set(propertyName, value);
    }

    @Implementation
    protected static int nativeSetLong(String propertyName, long value) {
        return set(propertyName, value);
    }

    @Implementation
    protected static int nativeSetBoolean(String propertyName, boolean value) {
        return set(propertyName, value);
    }

    @Implementation
    protected static int nativeSetString(String propertyName, String value) {
        return set(propertyName, value);
    }

    @Implementation
    protected static int nativeSetDouble(String propertyName, double value) {
        return set(propertyName, value);
    }

    @Implementation
    protected static int nativeSetDoubleWithSz(String propertyName, double[] value, int sz) {
        return set(propertyName, Arrays.copyOf(value, sz));
    }

    @Implementation
    protected static int nativeSetLongWithSz(String propertyName, long[] value, int sz) {
        return set(propertyName, Arrays.copyOf(value, sz));
    }

    @Implementation
    protected static int nativeSetIntWithSz(String propertyName, int[] value, int sz) {
        return set(propertyName, Arrays.copyOf(value, sz));
    }

    @Implementation
    protected static int nativeRegisterListener(IXRPropertyEventListener impl, String[] propertyNames) {
        LISTENERS.put(impl, Arrays.asList(propertyNames));
        return 0;
    }

    @Implementation
    protected static int nativeUnregisterListener(IXRPropertyEventListener impl) {
        LISTENERS.remove(impl);
        return 0;
    }

    @Resetter
    public static void reset() {
        LISTENERS.clear();
    }
}
