/*
 * Holds each message as a Java object in a static map, under a pointer from a counter starting at
 * 1 that nativeCreate and create share. create fills a message from JSON through Gson with lazily
 * parsed numbers, so numeric extras arrive as Number objects that the typed getters narrow.
 * Setters create a missing message on demand. A missing message or key gives null, false or 0, as
 * does a value of another type, and the string getter turns any stored value into text. reset
 * clears the messages but not the counter.
 */
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.pelvovik.systemserver.ixrsdk.app.IXRMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for libsystemserver's messages behind IXRMessage: an in-memory message (action, which
 * is also the channel, package name and typed extras) for each native pointer.
 */
@Implements(IXRMessage.class)
public class ShadowIXRMessage {
    static final Map<Long, Msg> MESSAGES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    /** One native message. */
    static class Msg {
        String action;
        String packageName;
        Map<String, Object> extras = new LinkedHashMap<>();
    }

    /** A message from JSON such as {"action":"XRSystem","extras":{"cmd":1}}; answers its pointer. */
    static long create(String json) {
        Msg msg = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
                .create().fromJson(json, Msg.class);
        long ptr = NEXT.getAndIncrement();
        MESSAGES.put(ptr, msg);
        return ptr;
    }

    /** The message at this pointer, or null. */
    static Msg get(long ptr) {
        return MESSAGES.get(ptr);
    }

    private static Msg msg(long ptr) {
        return MESSAGES.computeIfAbsent(ptr, p -> new Msg());
    }

    private static Object extra(long ptr, String key) {
        Msg m = MESSAGES.get(ptr);
        return m == null ? null : m.extras.get(key);
    }

    private static int put(long ptr, String key, Object value) {
        msg(ptr).extras.put(key, value);
        return 0;
    }

    @Implementation
    protected long nativeCreate() {
        long ptr = NEXT.getAndIncrement();
        MESSAGES.put(ptr, new Msg());
        return ptr;
    }

    @Implementation
    protected void nativeDestroy(long nativePtr) {
        MESSAGES.remove(nativePtr);
    }

    @Implementation
    protected int nativeSetAction(long nativePtr, String action) {
        msg(nativePtr).action = action;
        return 0;
    }

    @Implementation
    protected int nativeSetPackageName(long nativePtr, String packageName) {
        msg(nativePtr).packageName = packageName;
        return 0;
    }

    @Implementation
    protected String nativeGetAction(long nativePtr) {
        Msg m = MESSAGES.get(nativePtr);
        return m == null ? null : m.action;
    }

    @Implementation
    protected String nativeGetPackageName(long nativePtr) {
        Msg m = MESSAGES.get(nativePtr);
        return m == null ? null : m.packageName;
    }

    @Implementation
    protected int nativeSetBooleanExtra(long nativePtr, String key, boolean value) {
        return put(nativePtr, key, value);
    }

    @Implementation
    protected boolean nativeGetBooleanExtra(long nativePtr, String key) {
        Object v = extra(nativePtr, key);
        return v instanceof Boolean && (Boolean) v;
    }

    @Implementation
    protected int nativeSetIntExtra(long nativePtr, String key, int value) {
        return put(nativePtr, key, value);
    }

    @Implementation
    protected int nativeGetIntExtra(long nativePtr, String key) {
        Object v = extra(nativePtr, key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    @Implementation
    protected int nativeSetLongExtra(long nativePtr, String key, long value) {
        return put(nativePtr, key, value);
    }

    @Implementation
    protected long nativeGetLongExtra(long nativePtr, String key) {
        Object v = extra(nativePtr, key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    @Implementation
    protected int nativeSetFloatExtra(long nativePtr, String key, float value) {
        return put(nativePtr, key, value);
    }

    @Implementation
    protected float nativeGetFloatExtra(long nativePtr, String key) {
        Object v = extra(nativePtr, key);
        return v instanceof Number ? ((Number) v).floatValue() : 0;
    }

    @Implementation
    protected int nativeSetDoubleExtra(long nativePtr, String key, double value) {
        return put(nativePtr, key, value);
    }

    @Implementation
    protected double nativeGetDoubleExtra(long nativePtr, String key) {
        Object v = extra(nativePtr, key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    @Implementation
    protected int nativeSetStringExtra(long nativePtr, String key, String value) {
        return put(nativePtr, key, value);
    }

    @Implementation
    protected String nativeGetStringExtra(long nativePtr, String key) {
        Object v = extra(nativePtr, key);
        return v == null ? null : v.toString();
    }

    /** Copies the message at newMessage into this one. */
    @Implementation
    protected int nativeSetMessageExtra(long nativePtr, long newMessage) {
        Msg from = MESSAGES.get(newMessage);
        if (from == null) {
            return -1;
        }
        Msg to = msg(nativePtr);
        to.action = from.action;
        to.packageName = from.packageName;
        to.extras = new LinkedHashMap<>(from.extras);
        return 0;
    }

    @Resetter
    public static void reset() {
        MESSAGES.clear();
    }
}
