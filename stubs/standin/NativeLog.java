/*
 * Records each simulated native callback as a printed and kept line, showing arguments as plain
 * values, as framework toString or as JSON; lines() hands back a copy of the kept lines.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native runtime's (libsystemserver, libxr-env-lib) receiving side: every callback
 * the Java code makes into native code prints one line {@code native <- NAME(args)} and is kept for
 * the start's report and for tests. Objects are shown as JSON.
 */
public class NativeLog {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
    private static final List<String> LINES = new ArrayList<>();

    /** Prints and keeps {@code native <- name(args)}; answers 0, the value the callbacks return. */
    public static int callback(String name, Object... args) {
        String line = "native <- " + name + "(" + join(args) + ")";
        synchronized (LINES) {
            LINES.add(line);
        }
        System.out.println(line);
        return 0;
    }

    /** The kept callback lines, oldest first. */
    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(show(args[i]));
        }
        return sb.toString();
    }

    /** Numbers and booleans as they are, framework objects by toString, anything else as JSON. */
    static String show(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean || o instanceof Character) {
            return String.valueOf(o);
        }
        if (o.getClass().getName().startsWith("android.") && !o.getClass().isArray()) {
            return o.toString();
        }
        try {
            return GSON.toJson(o);
        } catch (RuntimeException | StackOverflowError e) {
            return o.getClass().isArray() ? "array[" + Array.getLength(o) + "]" : o.toString();
        }
    }
}
