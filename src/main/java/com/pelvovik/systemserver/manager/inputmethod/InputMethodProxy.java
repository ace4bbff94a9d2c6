/*
 * Client for an input-method service bound inside this same package. init binds by intent action;
 * the connection callback stores the IInputMethod interface and registers a callback. The public
 * methods forward calls only while that interface is non-null, so calls made before connection or
 * after disconnect are dropped, and showSoftKeyboard then returns -1. Events coming back from the
 * service (committed text, software keys, visibility changes) go to NativeUtil. Visibility events
 * go there only while IPInputMethodManager holds a nonzero caller pointer.
 */
package com.pelvovik.systemserver.manager.inputmethod;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvovik.inputmethod.IInputMethod;
import com.pelvovik.inputmethod.IInputMethodCallback;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * desc: 输入法代理,用于调用输入法的API接口
 *
 */
public class InputMethodProxy {
    private static final String TAG = InputMethodProxy.class.getSimpleName();
    /**
     * Volatile, as the double-checked creation in getInstance requires.
     */
    private static volatile InputMethodProxy sInstance;
    /**
     * Set and cleared by the connection callbacks. Each forwarding method copies it to a local
     * once, so its null check and its call use the same reference.
     */
    private IInputMethod mInputMethodService = null;
    /**
     * Lets release unbind only after init and only once per init.
     */
    private final AtomicBoolean mInited = new AtomicBoolean(false);
    private Context mContext;

    private InputMethodProxy() {
    }

    public static InputMethodProxy getInstance() {
        if (sInstance == null) {
            synchronized (InputMethodProxy.class) {
                if (sInstance == null) {
                    sInstance = new InputMethodProxy();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context) {
        LogUtil.d(TAG, "init: ");
        mContext = context;
        // setPackage limits the match to a service in this app's own package.
        final Intent intent = new Intent("com.pelvovik.iriscoreservice.service.InputMethod");
        intent.setPackage(context.getPackageName());
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bind request so that release knows an unbind is due.
        mInited.set(true);
    }

    public void release() {
        // getAndSet(false) means a second release call, or one made before init, skips
        // unbindService.
        if (mInited.getAndSet(false)) {
            mContext.unbindService(mServiceConnection);
        }
    }

    public int showSoftKeyboard() {
        LogUtil.d(TAG, "showSoftKeyboard :mInputMethodService=" + this.mInputMethodService);
        IInputMethod service = this.mInputMethodService;
        // Returns -1 only when not connected. A remote failure is caught and logged, and the
        // method still returns 0.
        if (service == null) return -1;
        try {
            service.showSoftKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int showSoftKeyboard(int type) {
        LogUtil.d(TAG, "showSoftKeyboard: type=" + type);
        IInputMethod service = this.mInputMethodService;
        // Same return rule as the plain showSoftKeyboard: -1 when not connected, else 0.
        if (service == null) return -1;
        try {
            service.showSoftKeyboardWithType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void hideSoftKeyboard(int pid, int uid, int wid) {
        LogUtil.d(TAG, "hideSoftKeyboard: pid=" + pid + ",uid=" + uid + ",wid=" + wid);
        IInputMethod service = this.mInputMethodService;
        // Dropped silently when not connected. Nothing tells the caller.
        if (service == null) return;
        try {
            service.hideSoftKeyboard(pid, uid, wid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void commitText(String text) {
        LogUtil.d(TAG, "commitText: text" + text);
        IInputMethod service = this.mInputMethodService;
        // Text committed while disconnected is lost and never queued.
        if (service == null) return;
        try {
            service.commitText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void commitSoftwareKey(String axisName, int action) {
        LogUtil.d(TAG,"commitSoftwareKey: text "+axisName+" action "+action);
        IInputMethod service = this.mInputMethodService;
        // Same drop-when-disconnected rule as commitText.
        if (service == null) return;
        try {
            service.commitSoftwareKey(axisName, action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface turns the raw binder into a typed interface before any call is made
            // through it.
            mInputMethodService = IInputMethod.Stub.asInterface(iBinder);
            try {
                // Registering right after connection is what lets the service's text, key and
                // visibility events come back through mInputMethodCallback.
                mInputMethodService.registerCallBack(mInputMethodCallback);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // From here on every forwarding method skips its call until a new connection sets the
            // field again.
            mInputMethodService = null;
        }
    };

    /**
     * Binder stub that the remote service calls into; its methods run on binder threads.
     */
    private final IInputMethodCallback mInputMethodCallback = new IInputMethodCallback.Stub() {
        @Override
        public void onTextCommit(String text) throws RemoteException {
            LogUtil.d(TAG, "onTextCommit :" + text);
            // Passes committed text straight to native code without changing it.
            NativeUtil.commitText(text);
        }

        @Override
        public void onSoftwareKeyCommit(String axisName, int action) throws RemoteException {
            LogUtil.d(TAG, "onSoftwareKeyCommit axisName:" + axisName + " action:" + action);
            NativeUtil.commitSoftwareKey(axisName, action);
        }

        @Override
        public void onInputViewVisibleChange(int state, int inputType, boolean supportPreview) throws RemoteException {
            LogUtil.d(TAG,"onInputViewVisibleChange state:"+state+" inputType:"+inputType);
            // The state, input type and preview flag from the service reach native code unchanged,
            // and only when a caller pointer has been registered.
            if (IPInputMethodManager.getInstance().getCallerPtr() != 0) {
                NativeUtil.nativeCallInputKeyboardStateChangedFunction(IPInputMethodManager.getInstance()
                        .getCallerPtr(), state, inputType, supportPreview);
            }
        }
    };
}
