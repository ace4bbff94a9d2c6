/*
 * Keeps each event as a Java object in a static map under a counter-issued pointer from 0x2000.
 * The getters and setters need a pointer from nativeCreate that nativeDestroy has not removed.
 */
package standin;

import com.pelvovik.systemserver.ixrsdk.input.IXRKeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for libsystemserver's native key event behind IXRKeyEvent: an in-memory event
 * (action, key code, repeat count, down and event time). Other fields answer 0.
 */
@Implements(IXRKeyEvent.class)
public class ShadowIXRKeyEvent {
    /** One native key event. */
    static class Event {
        int action;
        int keyCode;
        int repeatCount;
        long downTime;
        long eventTime;
    }

    static final Map<Long, Event> EVENTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(0x2000);

    @Implementation
    protected long nativeCreate() {
        long ptr = NEXT.getAndIncrement();
        EVENTS.put(ptr, new Event());
        return ptr;
    }

    @Implementation
    protected void nativeDestroy(long nativePtr) {
        EVENTS.remove(nativePtr);
    }

    @Implementation
    protected int nativeGetAction(long nativePtr) {
        return EVENTS.get(nativePtr).action;
    }

    @Implementation
    protected void nativeSetAction(long nativePtr, int action) {
        EVENTS.get(nativePtr).action = action;
    }

    @Implementation
    protected int nativeGetKeyCode(long nativePtr) {
        return EVENTS.get(nativePtr).keyCode;
    }

    @Implementation
    protected void nativeSetKeyCode(long nativePtr, int keyCode) {
        EVENTS.get(nativePtr).keyCode = keyCode;
    }

    @Implementation
    protected int nativeGetRepeatCount(long nativePtr) {
        return EVENTS.get(nativePtr).repeatCount;
    }

    @Implementation
    protected void nativeSetRepeatCount(long nativePtr, int repeatCount) {
        EVENTS.get(nativePtr).repeatCount = repeatCount;
    }

    @Implementation
    protected long nativeGetDownTime(long nativePtr) {
        return EVENTS.get(nativePtr).downTime;
    }

    @Implementation
    protected void nativeSetDownTime(long nativePtr, long downTime) {
        EVENTS.get(nativePtr).downTime = downTime;
    }

    @Implementation
    protected long nativeGetEventTime(long nativePtr) {
        return EVENTS.get(nativePtr).eventTime;
    }

    @Implementation
    protected void nativeSetEventTime(long nativePtr, long eventTime) {
        EVENTS.get(nativePtr).eventTime = eventTime;
    }
}
