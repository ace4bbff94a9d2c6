/*
 * Logs each broadcast message's content through NativeLog and returns 0.
 */
package standin;

import com.pelvovik.systemserver.ixrsdk.manager.IXRAppManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemserver's message bus behind IXRAppManager: a broadcast message is printed
 * and kept through NativeLog with the message's content. Other natives answer 0/null.
 */
@Implements(IXRAppManager.class)
public class ShadowIXRAppManager {

    @Implementation
    protected int nativeBroadcastMessage(long intentPtr) {
        return NativeLog.callback("nativeBroadcastMessage", ShadowIXRMessage.get(intentPtr));
    }

    @Implementation
    protected int nativeBroadcastStickyMessage(long intentPtr) {
        return NativeLog.callback("nativeBroadcastStickyMessage", ShadowIXRMessage.get(intentPtr));
    }
}
