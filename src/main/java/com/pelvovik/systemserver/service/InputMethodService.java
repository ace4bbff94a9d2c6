package com.pelvovik.systemserver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.Display;

import com.pelvovik.inputmethod.IInputMethod;
import com.pelvovik.inputmethod.IInputMethodCallback;
import com.pelvovik.utils.LogUtil;

/**
 * The input method that InputMethodProxy binds (com.pelvovik.iriscoreservice.service.InputMethod):
 * the soft keyboard shown or hidden per display, reported through onInputViewVisibleChange; text
 * and keys typed are committed through onTextCommit/onSoftwareKeyCommit, which the system server
 * hands to native code for the app that has focus.
 */
public class InputMethodService extends Service {
    private static final String TAG = "InputMethodService";
    /**
     * Task id reported when the keyboard is shown without one.
     */
    private static final int NO_TASK = -1;

    /**
     * Displays the keyboard is shown on. Guarded by itself.
     */
    private final SparseBooleanArray mShownDisplays = new SparseBooleanArray();
    private final RemoteCallbackList<IInputMethodCallback> mCallbacks = new RemoteCallbackList<>();

    private final IInputMethod.Stub mBinder = new IInputMethod.Stub() {
        @Override
        public int commitSoftwareKey(String axiaName, int action) {
            LogUtil.d(TAG, "commitSoftwareKey: " + axiaName + " action=" + action);
            return broadcast(cb -> cb.onSoftwareKeyCommit(axiaName, action)) > 0 ? 0 : -1;
        }

        @Override
        public int commitText(String text) {
            LogUtil.d(TAG, "commitText: " + text);
            return broadcast(cb -> cb.onTextCommit(text)) > 0 ? 0 : -1;
        }

        @Override
        public int hideSoftKeyboard(int displayId, int taskId, int flag) {
            LogUtil.d(TAG, "hideSoftKeyboard: displayId=" + displayId + " taskId=" + taskId + " flag=" + flag);
            synchronized (mShownDisplays) {
                if (mShownDisplays.indexOfKey(displayId) < 0) {
                    LogUtil.w(TAG, "hideSoftKeyboard: not shown on display " + displayId);
                    return -1;
                }
                mShownDisplays.delete(displayId);
            }
            broadcast(cb -> cb.onInputViewVisibleChange(displayId, taskId, false));
            return 0;
        }

        @Override
        public void registerCallBack(IInputMethodCallback callback) {
            mCallbacks.register(callback);
        }

        @Override
        public int showSoftKeyboard() {
            return show(Display.DEFAULT_DISPLAY);
        }

        @Override
        public int showSoftKeyboardWithType(int type) {
            LogUtil.d(TAG, "showSoftKeyboardWithType: type=" + type);
            return show(Display.DEFAULT_DISPLAY);
        }
    };

    /**
     * Shown without a task: the keyboard serves the app that has focus on the display.
     */
    private int show(int displayId) {
        LogUtil.d(TAG, "show: displayId=" + displayId);
        synchronized (mShownDisplays) {
            mShownDisplays.put(displayId, true);
        }
        broadcast(cb -> cb.onInputViewVisibleChange(displayId, NO_TASK, true));
        return 0;
    }

    private interface Event {
        void send(IInputMethodCallback callback) throws RemoteException;
    }

    /**
     * Sends the event to every registered callback; answers how many there were.
     */
    private int broadcast(Event event) {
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
        mCallbacks.kill();
        super.onDestroy();
    }
}
