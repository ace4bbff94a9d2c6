/*
 * Keeps one shown/hidden flag and a list of remote callbacks, and turns each binder call into a
 * fan-out over that list through broadcast(). Show calls always succeed and set the flag. A hide
 * succeeds only if the flag was set, so a repeated hide returns -1 without notifying anyone.
 * Commit calls report success only when at least one callback was registered, even if its remote
 * call threw.
 */
package com.pelvovik.systemserver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.pelvovik.inputmethod.IInputMethod;
import com.pelvovik.inputmethod.IInputMethodCallback;
import com.pelvovik.utils.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The input method that InputMethodProxy binds (com.pelvovik.iriscoreservice.service.InputMethod):
 * the soft keyboard shown or hidden, reported through onInputViewVisibleChange as (state, input
 * type, support preview), which InputMethodProxy hands to native code; text and keys typed are
 * committed through onTextCommit/onSoftwareKeyCommit, which the system server hands to native
 * code for the app that has focus.
 */
public class InputMethodService extends Service {
    private static final String TAG = "InputMethodService";
    /**
     * Keyboard states as onInputViewVisibleChange reports them.
     */
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_SHOWN = 1;
    /**
     * Input type reported when the keyboard is shown without one, and when it is hidden.
     */
    private static final int NO_TYPE = 0;

    /**
     * Atomic, so concurrent show and hide binder calls see one consistent value; getAndSet lets a
     * hide test and clear the flag in one step.
     */
    private final AtomicBoolean mShown = new AtomicBoolean(false);
    /**
     * Drops callbacks whose process dies; kill() in onDestroy unregisters the rest.
     */
    private final RemoteCallbackList<IInputMethodCallback> mCallbacks = new RemoteCallbackList<>();

    private final IInputMethod.Stub mBinder = new IInputMethod.Stub() {
        @Override
        public int commitSoftwareKey(String axisName, int action) {
            LogUtil.d(TAG, "commitSoftwareKey: " + axisName + " action=" + action);
            // Returns 0 when the list held at least one callback at broadcast time, otherwise -1.
            return broadcast(cb -> cb.onSoftwareKeyCommit(axisName, action)) > 0 ? 0 : -1;
        }

        @Override
        public int commitText(String text) {
            LogUtil.d(TAG, "commitText: " + text);
            return broadcast(cb -> cb.onTextCommit(text)) > 0 ? 0 : -1;
        }

        @Override
        public int hideSoftKeyboard(int pid, int uid, int wid) {
            LogUtil.d(TAG, "hideSoftKeyboard: pid=" + pid + " uid=" + uid + " wid=" + wid);
            // For example, show, hide, hide: the second hide finds false and returns -1 without
            // broadcasting.
            if (!mShown.getAndSet(false)) {
                LogUtil.w(TAG, "hideSoftKeyboard: not shown");
                return -1;
            }
            // pid, uid and wid are only logged; the hide applies to whatever was shown.
            broadcast(cb -> cb.onInputViewVisibleChange(STATE_HIDDEN, NO_TYPE, true));
            return 0;
        }

        @Override
        public void registerCallBack(IInputMethodCallback callback) {
            mCallbacks.register(callback);
        }

        @Override
        public int showSoftKeyboard() {
            return show(NO_TYPE);
        }

        @Override
        public int showSoftKeyboardWithType(int type) {
            LogUtil.d(TAG, "showSoftKeyboardWithType: type=" + type);
            return show(type);
        }
    };

    private int show(int inputType) {
        // Set before the broadcast. A show while already shown is not rejected and notifies the
        // callbacks again.
        mShown.set(true);
        broadcast(cb -> cb.onInputViewVisibleChange(STATE_SHOWN, inputType, true));
        return 0;
    }

    private interface Event {
        void send(IInputMethodCallback callback) throws RemoteException;
    }

    /**
     * Sends the event to every registered callback; answers how many there were.
     */
    private int broadcast(Event event) {
        // Broadcasts on one RemoteCallbackList must not overlap, so calls from different binder
        // threads are serialized on the list.
        synchronized (mCallbacks) {
            int n = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    try {
                        event.send(mCallbacks.getBroadcastItem(i));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                // Must pair with beginBroadcast even if send throws an unchecked exception, or
                // later broadcasts on the list fail.
                mCallbacks.finishBroadcast();
            }
            return n;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Unregisters every callback so that none are invoked after the service ends.
        mCallbacks.kill();
        super.onDestroy();
    }
}
