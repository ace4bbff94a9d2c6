/*
 * Lazily created singleton that passes typed text or a key event to native code. commitKeyEvent
 * hands over the event's native pointer, so a null event throws NullPointerException before
 * anything reaches native code.
 */
package com.pelvovik.systemserver.ixrsdk.input;

public class IXRInputMethod {
    private static IXRInputMethod sInputMethod = null;
    public static IXRInputMethod getInstance() {
        if (sInputMethod == null) {
            synchronized (IXRInputMethod.class) {
                if (sInputMethod == null) {
                    sInputMethod = new IXRInputMethod();
                }
            }
        }
        return sInputMethod;
    }

    public void commitText(String inputStr) {
        nativeCommitText(inputStr);
    }

    public void commitKeyEvent(IXRKeyEvent keyEvent) {
        nativeCommitKeyEvent(keyEvent.getNativePtr());
    }

    private native void nativeCommitText(String inputStr);

    private native void nativeCommitKeyEvent(long keyEventPtr);
}
