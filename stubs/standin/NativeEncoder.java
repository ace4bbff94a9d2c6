/*
 * Picks the first XREncodeUtil method with that name and argument count, where JNI binds one exact
 * signature, and converts only int, long and String arguments.
 */
package standin;

import com.pelvovik.systemserver.utils.XREncodeUtil;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stand-in for the native runtime's encoder side (libxr-env-lib), which reaches XREncodeUtil through
 * JNI rather than through IPIrisServiceCaller: "run standin.NativeEncoder METHOD ARG..." calls that
 * XREncodeUtil method (by name and number of arguments; ints, longs, strings) on a "native" thread
 * while the main looper runs, and prints {@code native -> XREncodeUtil.METHOD(args) = result}.
 */
public class NativeEncoder {

    public static void main(String[] args) {
        call(args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    /** Calls the XREncodeUtil method as native code does; answers its result, or null. */
    public static Object call(String name, String... args) {
        Method m = Arrays.stream(XREncodeUtil.class.getMethods())
                .filter(x -> x.getName().equals(name) && x.getParameterCount() == args.length)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no XREncodeUtil method " + name));
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = m.getParameterTypes()[i];
            values[i] = type == int.class ? Integer.decode(args[i]) : type == long.class ? Long.decode(args[i]) : args[i];
        }
        return Host.runNative("native -> XREncodeUtil." + name + "(" + String.join(", ", args) + ")",
                () -> m.invoke(XREncodeUtil.getInstance(), values));
    }
}
