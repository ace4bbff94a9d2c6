/*
 * Stands in for the Android system around the app, but differs in two ways: services are built
 * lazily for each action, and device state follows the test's broadcasts instead of causing them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;

import com.pelvovik.systemserver.SystemServerApplication;
import com.pelvovik.systemserver.platform.IPIrisServiceCaller;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host around the app (the system's service binding, the native runtime's
 * calling thread): serves bindService for the app's own services with the binders of the real
 * service classes, pumps the main looper, and plays the native runtime's calls into the kept
 * IPIrisServiceCaller.
 */
public class Host {
    static final String PERMISSION = "ixr.permission.BROADCAST_MESSAGE";
    static final String[] ACTIONS = {"com.xr.action.binderPool", "com.xr.action.bind_virtualdisplay",
            "com.pelvovik.iriscoreservice.service.InputMethod", "com.xr.action.bindIrisCoreService"};
    private static final long WAIT_MS = Long.getLong("host.wait", 30000); // -Dhost.wait=MS on a slow machine
    private static final List<Object> RESULTS = new ArrayList<>();

    /**
     * The app as the host starts it (robolectric.properties names it): the host serves the app's
     * services before SystemServerApplication.onCreate binds the first of them.
     */
    public static class App extends SystemServerApplication {
        @Override
        public void onCreate() {
            // Vsync comes at the display's pace (16 ms of the looper clock), not at once: a frame
            // callback that posts itself again (IPVSyncManager) would otherwise never let idle end.
            ShadowChoreographer.setPaused(true);
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
            serve(this);
            // A system app: the device grants what its manifest asks for at install.
            shadowOf(this).grantPermissions(requestedPermissions(this));
            // The system server is signed with the platform certificate.
            DeviceApps.sign(getPackageName(), "platform");
            Radio.install(this);
            super.onCreate();
        }
    }

    static String[] requestedPermissions(Application app) {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers, for each action whose service this package declares, a binder that builds the
     * service (create, onBind) when first used; other actions can't be bound.
     */
    static void serve(Application app) {
        for (String action : ACTIONS) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
            if (found.isEmpty()) {
                // As Android does, bindService then answers false and never connects.
                System.out.println("host: no service for " + action);
                shadowOf(app).declareActionUnbindable(action);
                continue;
            }
            ServiceInfo si = found.get(0).serviceInfo;
            IBinder[] real = new IBinder[1];
            // Android creates the service and calls onBind before the connection is delivered.
            // Here the service is built only when a binder method other than equals or hashCode is
            // first called. Each action also gets its own instance, even when two actions resolve
            // to one service class, whereas Android keeps one instance per component.
            IBinder binder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                    new Class<?>[]{IBinder.class}, (proxy, m, args) -> {
                        if (m.getName().equals("equals")) {
                            return proxy == args[0];
                        }
                        if (m.getName().equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        }
                        if (real[0] == null) {
                            Service s = Robolectric.buildService(
                                    Class.forName(si.name).asSubclass(Service.class), intent).create().get();
                            real[0] = s.onBind(intent);
                            System.out.println("host: " + si.name + " created and bound for " + action);
                        }
                        try {
                            return m.invoke(real[0], args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(si.packageName, si.name), binder);
        }
    }

    /** Installs the helper app and pumps the main looper until native reports the system ready. */
    public static void start() {
        RESULTS.clear();
        HelperApp.install(RuntimeEnvironment.getApplication());
        PlatformPermissions.install(RuntimeEnvironment.getApplication());
        MediaProvider.install(RuntimeEnvironment.getApplication());
        ShadowStorageStatsManager.registerDataStats();
        DeviceDecoder.install();
        if (!pumpUntil(() -> ShadowModuleBridge.ready, WAIT_MS)) {
            throw new IllegalStateException("the system server did not report ready");
        }
        System.out.println("host: system ready");
    }

    /**
     * Runs one native call on the kept IPIrisServiceCaller on a "native" thread while the main
     * looper is pumped. Arguments: numbers, true/false, null, "JSON string", {JSON} (for a long:
     * a new native message), fd:PATH (for an int: the descriptor native code opens for the file),
     * $ or $N (the last or the Nth call's result), $[i] or $N[i] (element i of that result).
     */
    public static Object call(String method, String... args) {
        Object caller = ShadowXRNativeHandler.object("IPIrisServiceCaller");
        Method m = Arrays.stream(IPIrisServiceCaller.class.getMethods())
                .filter(x -> x.getName().equals(method) && x.getParameterCount() == args.length)
                .min(Comparator.comparingInt(x -> misfits(x, args)))
                .orElseThrow(() -> new IllegalArgumentException("no caller method "
                        + method + " with " + args.length + " arguments"));
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = convert(m.getParameterTypes()[i], args[i]);
        }
        Object result = runNative("native -> " + method + "(" + String.join(", ", args) + ")", () -> m.invoke(caller, values));
        RESULTS.add(result);
        return result;
    }

    /**
     * Runs the call on a "native" thread while the main looper is pumped; prints "SHOWN = result"
     * (or what it threw) and answers the result, or null.
     */
    static Object runNative(String shown, Callable<Object> call) {
        FutureTask<Object> task = new FutureTask<>(call);
        Thread t = new Thread(task, "native");
        t.setDaemon(true);
        t.start();
        if (!pumpUntil(task::isDone, WAIT_MS)) {
            System.out.println(shown + " did not return in " + WAIT_MS + " ms");
            return null;
        }
        try {
            Object result = task.get();
            System.out.println(shown + " = " + NativeLog.show(result));
            return result;
        } catch (InterruptedException | ExecutionException e) {
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e;
            System.out.println(shown + " threw " + cause);
            cause.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Runs a calls file: lines "method arg...", "broadcast ACTION key=value..." (sent with the
     * app's permission), "wait MS" (pumps the main looper), "run CLASS arg..." (calls CLASS.main);
     * "#" starts a comment line.
     */
    public static void replay(File file) throws Exception {
        replay(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]));
    }

    /** Runs the given lines as a calls file. */
    public static void replay(String... lines) throws Exception {
        for (String line : lines) {
            List<String> tokens = tokens(line.trim());
            if (tokens.isEmpty() || tokens.get(0).startsWith("#")) {
                continue;
            }
            String head = tokens.get(0);
            List<String> rest = tokens.subList(1, tokens.size());
            if (head.equals("wait")) {
                long ms = Long.parseLong(rest.get(0));
                long end = System.currentTimeMillis() + ms;
                pumpUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
            } else if (head.equals("run")) {
                // An outside program (an example, a stand-in): its static main(String[]) runs here.
                System.out.println("host: run " + String.join(" ", rest));
                Class.forName(rest.get(0)).getMethod("main", String[].class)
                        .invoke(null, (Object) rest.subList(1, rest.size()).toArray(new String[0]));
                pumpUntil(() -> false, 50);
            } else if (head.equals("host")) {
                // Host state, as the device has it: "host Radio.wifiAp Home ..." runs the static
                // method standin.Radio.wifiAp with String arguments.
                System.out.println("host: " + String.join(" ", rest));
                String[] target = rest.get(0).split("\\.");
                Class<?>[] types = new Class<?>[rest.size() - 1];
                Arrays.fill(types, String.class);
                Class.forName("standin." + target[0]).getMethod(target[1], types)
                        .invoke(null, rest.subList(1, rest.size()).stream().map(Host::unquote).toArray());
                pumpUntil(() -> false, 50);
            } else if (head.equals("broadcast")) {
                Intent intent = new Intent(rest.get(0));
                for (String kv : rest.subList(1, rest.size())) {
                    String k = kv.substring(0, kv.indexOf('='));
                    String v = unquote(kv.substring(kv.indexOf('=') + 1));
                    if (v.equals("true") || v.equals("false")) {
                        intent.putExtra(k, Boolean.parseBoolean(v));
                    } else if (v.matches("-?\\d+")) {
                        intent.putExtra(k, Integer.parseInt(v));
                    } else {
                        intent.putExtra(k, v);
                    }
                }
                // Android changes the zone, the 12/24-hour setting or the battery state first and
                // broadcasts afterwards; here the replayed broadcast itself sets that state before
                // it is sent.
                if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    // The device's zone is the one its broadcast announces.
                    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                }
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_TIME_PREF_24_HOUR_FORMAT)) {
                    // The user's 12/24-hour choice, which the time broadcast announces.
                    android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                            android.provider.Settings.System.TIME_12_24,
                            intent.getIntExtra(Intent.EXTRA_TIME_PREF_24_HOUR_FORMAT, 0) == 1 ? "24" : "12");
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // The device's battery service holds what its broadcast says.
                    BatteryManager battery = RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class);
                    shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY,
                            intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 100));
                    shadowOf(battery).setIsCharging(intent.getIntExtra("status", 0) == BatteryManager.BATTERY_STATUS_CHARGING);
                }
                System.out.println("host: broadcast " + intent + " " + intent.getExtras());
                // Sent as an ordinary broadcast, so unlike Android's sticky
                // ACTION_BATTERY_CHANGED, a later registerReceiver with a null receiver does not
                // get the last battery intent back.
                RuntimeEnvironment.getApplication().sendBroadcast(intent, PERMISSION);
                pumpUntil(() -> false, 50);
            } else {
                call(head, rest.toArray(new String[0]));
            }
        }
    }

    /** Sends ACTION_QUIT_IRIS_SERVICE and pumps the main looper until onXRSystemDestroy has run. */
    public static void quit() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("xr.intent.action.ACTION_QUIT_IRIS_SERVICE").setPackage(app.getPackageName());
        app.sendBroadcast(intent, PERMISSION);
        if (!pumpUntil(() -> ShadowModuleBridge.destroyed, WAIT_MS)) {
            throw new IllegalStateException("the system server did not report destroy");
        }
        pumpUntil(() -> false, 50);
        System.out.println("host: system destroyed");
    }

    /** The kept "native <- ..." callback lines. */
    public static List<String> callbacks() {
        return NativeLog.lines();
    }

    /** Whether a kept callback line holds the given text. */
    public static boolean called(String part) {
        return callbacks().stream().anyMatch(l -> l.contains(part));
    }

    /** Pumps the main looper in 10 ms steps until done or ms of real time passed; answers done. */
    public static boolean pumpUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Among overloads (load(int) and load(String)): how many "quoted" arguments and String parameters don't pair. */
    private static int misfits(Method m, String[] args) {
        int n = 0;
        for (int i = 0; i < args.length; i++) {
            n += args[i].startsWith("\"") != (m.getParameterTypes()[i] == String.class) ? 1 : 0;
        }
        return n;
    }

    private static Object convert(Class<?> type, String arg) {
        if (arg.matches("\\$\\d*\\[\\d+]")) {
            // $[i], $N[i]: element i of an array result.
            int at = arg.indexOf('[');
            return java.lang.reflect.Array.get(convert(type, arg.substring(0, at)),
                    Integer.parseInt(arg.substring(at + 1, arg.length() - 1)));
        }
        if (arg.startsWith("$")) {
            return arg.length() == 1 ? RESULTS.get(RESULTS.size() - 1) : RESULTS.get(Integer.parseInt(arg.substring(1)) - 1);
        }
        if (arg.equals("null")) {
            return null;
        }
        String s = unquote(arg);
        if (type == String.class) {
            return s;
        } else if (type == int.class && s.startsWith("fd:")) {
            return ShadowNativeUtil.nativeGetFdByFilePath(s.substring(3));
        } else if (type == int.class) {
            return Integer.decode(s);
        } else if (type == long.class) {
            return s.startsWith("{") ? ShadowIXRMessage.create(s) : Long.decode(s);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(s);
        } else if (type == float.class) {
            return Float.parseFloat(s);
        } else if (type == byte[].class) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("can't make a " + type.getName() + " of " + arg);
    }

    private static String unquote(String s) {
        return s.startsWith("\"") ? NativeLog.GSON.fromJson(s, String.class) : s;
    }

    /** Splits on blanks; a "quoted string" or a {...} / [...] JSON value is one token. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = line.length();
        while (i < n) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            int depth = 0;
            boolean inString = false;
            for (; i < n; i++) {
                char c = line.charAt(i);
                if (inString) {
                    if (c == '\\') {
                        i++;
                    } else if (c == '"') {
                        inString = false;
                    }
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    depth--;
                } else if (depth == 0 && Character.isWhitespace(c)) {
                    break;
                }
            }
            out.add(line.substring(start, Math.min(i, n)));
        }
        return out;
    }
}
