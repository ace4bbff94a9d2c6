/*
 * Logs committed text and key events through NativeLog.
 */
package standin;

import com.pelvovik.systemserver.ixrsdk.input.IXRInputMethod;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemserver's input injection behind ixrsdk's IXRInputMethod: committed text
 * and key events (as the native event holds them) are printed and kept through NativeLog.
 */
@Implements(IXRInputMethod.class)
public class ShadowIXRInputMethod {

    @Implementation
    protected void nativeCommitText(String inputStr) {
        NativeLog.callback("nativeCommitText", inputStr);
    }

    @Implementation
    protected void nativeCommitKeyEvent(long keyEventPtr) {
        NativeLog.callback("nativeCommitKeyEvent", ShadowIXRKeyEvent.EVENTS.get(keyEventPtr));
    }
}
