/*
 * Gives one lazily created manager that forwards service-listener registration and connection or
 * service-presence checks to native code. Results come straight from the native methods.
 */
package com.pelvovik.systemserver.ixrsdk.manager;

public class IXRServiceManager {

    /**
     * Set only by `getInstance` under the class lock the first time it is needed.
     */
    private static IXRServiceManager sServiceManager;

    public static IXRServiceManager getInstance() {
        if (null == sServiceManager) {
            synchronized (IXRServiceManager.class) {
                if (null == sServiceManager) {
                    sServiceManager = new IXRServiceManager();
                }
            }
        }
        return sServiceManager;
    }

    public void registerServiceListener(IXRServiceListener listener) {
        nativeRegister(listener);
    }

    public void unRegisterServiceListener() {
        // No listener is passed, so which registration is removed is left to the native side.
        nativeUnRegister();
    }

    public boolean checkConnect() {
        return nativeCheckConnect();
    }

    public boolean checkService(String serviceName) {
        return nativeCheckService(serviceName);
    }

    // JNI
    private native void nativeRegister(IXRServiceListener listener);

    private native void nativeUnRegister();

    private native boolean nativeCheckConnect();

    private native boolean nativeCheckService(String serviceName);
}
