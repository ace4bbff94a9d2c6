package standin;

import com.pelvovik.systemserver.ixrsdk.manager.IXRPropertyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for libsystemserver's property store behind IXRPropertyManager: the in-memory table of
 * ShadowPropertyUtil.
 */
@Implements(IXRPropertyManager.class)
public class ShadowIXRPropertyManager {
    private static Object get(String name) {
        return ShadowPropertyUtil.PROPS.get(name);
    }

    @Implementation
    protected static int nativeGetInt(String propertyName, int defValue) {
        return ShadowPropertyUtil.getInt(propertyName, defValue);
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
    protected static int[] nativeGetIntWithSz(String propertyName, int[] defValue, int value) {
        Object v = get(propertyName);
        return v instanceof int[] ? (int[]) v : defValue;
    }

    @Implementation
    protected static int nativeSetString(String propertyName, String value) {
        return ShadowPropertyUtil.set(propertyName, value);
    }

    @Implementation
    protected static int nativeSetIntWithSz(String propertyName, int[] value, int sz) {
        return ShadowPropertyUtil.set(propertyName, Arrays.copyOf(value, sz));
    }
}
