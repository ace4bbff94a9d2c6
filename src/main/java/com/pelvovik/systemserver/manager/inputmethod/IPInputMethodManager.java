/*
 * Lazily created singleton that passes keyboard show and hide requests and text or key commits to
 * InputMethodProxy. Each show or hide is also mirrored to native code through a stored caller
 * pointer. Native code registers that pointer with setInputMethodKeyboardStateCallback, and while
 * it is 0 no native call is made. The constructor reads the platform InputMethodManager from
 * IrisService's app context, so that context must be available before the first getInstance call.
 */
package com.pelvovik.systemserver.manager.inputmethod;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.pelvovik.systemserver.manager.IPPropertyManager;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.LogUtil;

import java.util.concurrent.atomic.AtomicLong;

public class IPInputMethodManager {
    private static final String TAG = "IPInputMethodManagerDebug";
    /**
     * Must be volatile so the unlocked check in getInstance never sees a half-built instance.
     */
    private static volatile IPInputMethodManager sManager;
    private static InputMethodManager sInputMethodManager;
    /**
     * Atomic so that a pointer set on one thread is seen by InputMethodProxy's visibility
     * callback, which reads it through getCallerPtr on a binder thread.
     */
    private final AtomicLong mCallerPtr = new AtomicLong(0);
    private OnKeyboardHideCallback mCallBack;
    private boolean isHide = false;

    private IPInputMethodManager() {
        sInputMethodManager = (InputMethodManager) IrisService.getAppContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Fast path with no lock. The lock is taken only while the instance is still null, and the
     * second null check stops two threads from both creating one.
     */
    public static IPInputMethodManager getInstance() {
        if (null != sManager) {
            return sManager;
        }

        synchronized (IPInputMethodManager.class) {
            if (sManager == null) {
                sManager = new IPInputMethodManager();
            }
        }

        return sManager;
    }

    /**
     * Only forces creation, so the constructor's system-service lookup happens at a chosen time
     * rather than on first use.
     */
    public static void init() {
        getInstance();
    }

    /**
     * Always returns 0. Passing 0 switches native keyboard-state notifications off, because every
     * sender checks for a nonzero pointer first.
     */
    public int setInputMethodKeyboardStateCallback(long callerPtr) {
        LogUtil.d(TAG, "setInputMethodKeyboardStateCallback: " + callerPtr);
        mCallerPtr.set(callerPtr);
        return 0;
    }

    public long getCallerPtr() {
        return mCallerPtr.get();
    }

    public void show() {
        LogUtil.d(TAG, "show: ");
        // The proxy is asked to show the keyboard only when this property is enabled. The native
        // notification below is sent either way.
        if (IPPropertyManager.getInstance().isNativeActivityImeEnable()) {
            InputMethodProxy.getInstance().showSoftKeyboard();
        }

        if (mCallerPtr.get() != 0) {
            // Arguments are the pointer, state 1, input type 0 and preview flag true. hide sends
            // state 0 in the same position.
            NativeUtil.nativeCallInputKeyboardStateChangedFunction(mCallerPtr.get(), 1,
                    0, true);
        }
        isHide = false;
    }

    public void show(int type) {
        LogUtil.d(TAG, "show: type=" + type);
        if (IPPropertyManager.getInstance().isNativeActivityImeEnable()) {
            InputMethodProxy.getInstance().showSoftKeyboard(type);
        }

        if (mCallerPtr.get() != 0) {
            NativeUtil.nativeCallInputKeyboardStateChangedFunction(mCallerPtr.get(), 1,
                    type, true);
        }
        isHide = false;
    }

    public void hide(int pid, int uid, int wid) {
        LogUtil.d(TAG, "hide: pid=" + pid + ", uid=" + uid + ", wid=" + wid);
        // Unlike show, hide always calls the proxy, with no property check.
        InputMethodProxy.getInstance().hideSoftKeyboard(pid, uid, wid);
        if (mCallerPtr.get() != 0) {
            NativeUtil.nativeCallInputKeyboardStateChangedFunction(mCallerPtr.get(), 0,
                    0, true);
        }
        isHide = true;
    }

    public int commitText(String text) {
        Log.d(TAG, "commitText: text=" + text);
        InputMethodProxy.getInstance().commitText(text);
        // Returns 0 even when the proxy has no connected service and drops the text.
        return 0;
    }

    public int commitSoftwareKey(String axisName, int action) {
        Log.d(TAG, "commitSoftwareKey: axisNAme=" + axisName + ",action=" + action);
        InputMethodProxy.getInstance().commitSoftwareKey(axisName, action);
        return 0;
    }

    /**
     * Only stores the listener and replaces any earlier one.
     */
    public void setKeyboardHideCallback(OnKeyboardHideCallback callback) {
        mCallBack = callback;
    }

}
