package standin;

import com.pelvovik.systemserver.utils.XREncodeUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the native runtime's encoder side (libxr-env-lib), which reaches XREncodeUtil through
 * JNI rather than through IPIrisServiceCaller: "run standin.NativeEncoder METHOD ARG..." calls that
 * XREncodeUtil method (by name and number of arguments; ints, longs, strings) on a "native" thread
 * while the main looper runs, and prints {@code native -> XREncodeUtil.METHOD(args) = result}.
 */
public class NativeEncoder {

    public static void main(String[] args) throws Exception {
        String name = args[0];
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        Method m = Arrays.stream(XREncodeUtil.class.getMethods())
                .filter(x -> x.getName().equals(name) && x.getParameterCount() == rest.length)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no XREncodeUtil method " + name));
        Object[] values = new Object[rest.length];
        for (int i = 0; i < rest.length; i++) {
            Class<?> type = m.getParameterTypes()[i];
            values[i] = type == int.class ? Integer.decode(rest[i]) : type == long.class ? Long.decode(rest[i]) : rest[i];
        }
        FutureTask<Object> task = new FutureTask<>(() -> m.invoke(XREncodeUtil.getInstance(), values));
        Thread t = new Thread(task, "native");
        t.setDaemon(true);
        t.start();
        Host.pumpUntil(task::isDone, 30000);
        String shown = "native -> XREncodeUtil." + name + "(" + String.join(", ", rest) + ")";
        try {
            System.out.println(shown + " = " + NativeLog.show(task.get()));
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e;
            System.out.println(shown + " threw " + cause);
        }
    }
}
