/*
 * Declares static native entry points for starting services, a service and property manager and a
 * compositor, for loading and unloading libraries, timing, surfaces and notifications, and for
 * forwarding system events to native callbacks. Every method here except the two addJavaObject
 * overloads is implemented in native code. The library that provides them must already be loaded
 * before any call, and this class does not load it. The class is package-private, so only code in
 * this package can call it.
 */
package com.pelvovik.systemserver.ixrsdk.utils;

import android.view.Surface;

class IXRNativeLoader {

    public static native int nativeInitJavaEnv();

	public static native void nativePrepareEnvironment(String files_dir);

    public static native int nativeStartIrisService(String pluginName, String serviceClazz);

	public static native int nativeStartPropertyManagerService();
    public static native int nativeStartServiceManager(boolean is_daemon);

	public static native void nativeStartCompositor(String binaryName, String binaryArgs);

	public static native void nativeStartCompositorWithExternal(String binaryName, String binaryArgs, String externalIpcName, Surface view);

	public static native void nativeEnableAccessibilityService(String serviceName);

	public static native String nativeGetRootDir();

	public static native int nativeSetDefaultProperty();

	public static native int nativeLoadExternalLibraries(String xsyncLibName, String xaccessibilityLibName);
    public static native int nativeLoadThirdPartyLibraries(String wrapperDir);

    public static native int nativeLoadPrebuiltLibraries(String libraryDir);
	public static native int nativeUnloadExternalLibraries();
	public static native int nativeUnloadThirdPartyLibraries();
    public static native int nativeUnloadPrebuiltLibraries();

	/**
	 * String names for broadcast actions and functions; nothing in this class reads them.
	 */
	public static final String BROAD_ACTION_NAME = ":IRIS_SDK_BROAD";
	public static final String BROAD_START_COMPOSITOR = "IRIS_SDK_FUNCTION_START_COMPOSITOR";
	public static final String BROAD_FUNCTION_NAME = "IRIS_SDK_FUNCTION";
	public static final String BROAD_START_LAUNCHER = "IRIS_SDK_FUNCTION_START_LAUNCHER";

	public static native void nativeKillPid(int pid);

	public static native void nativeStartWebAppByName(String appName);

    public static native long nativeGetTimestamp();

    public static native void nativeSemaphorePost();
	public static native int nativeGetFdByFilePath(String filepath);

    public static native int nativeCreateWindowSurface(int width, int height, int screen_orientation, int flags, int option);

    public static native int nativeGetSurfaceTexture(int textureId, int display_width, int display_height);

	/*********************************** Notification Function ******************************************/
	public static native void native_init_notificationBox();
	public static native void native_addMessage(String text, String icon, String app);
	/**
	 * Each callback and dataPtr argument is an opaque long passed unchanged to native code; this
	 * class never inspects it.
	 */
	public static native void nativeCallNotificationFunction(long callback, long dataPtr, Object obj);
	public static native void nativeCallNotificationCancelFunction(long callback, long dataPtr, String pkg, int id);

	/*********************************** Native Callback Function ******************************************/
	public static native void nativeCallConnectivityFunction(long callback, long dataPtr, int msg);
	public static native void nativeCallWifiFunction(long callback, long dataPtr, int msg, String ssid, int level);
	public static native void nativeCallAppFunction(long callback, long dataPtr, int msg, String packageName, int state);
	public static native void nativeCallPackageFunction(long callback, int msg, Object pak);
	public static native void nativeCallAudioFunction(long callback, long dataPtr, int msg, int streamType, int state);
	public static native void nativeCallBatteryFunction(long callback, long dataPtr, int msg);
	public static native void nativeCallDisplayFunction(long callback, long dataPtr, int msg, int displayId);
	public static native void nativeCallTelephonyCallStateChangedFunction(long callback, int state, String incomingNumber);

	/**
	 * Uses the runtime class's binary name from Class.getName, so a HashMap registers as
	 * "java.util.HashMap"; a null obj throws NullPointerException before reaching native code.
	 */
	public static int addJavaObject(Object obj) {
		String name = obj.getClass().getName();
		return nativeAddJavaObject(name, obj);
	}

	/**
	 * Lets the caller pass the signature string directly instead of deriving it from the object's
	 * class.
	 */
	public static int addJavaObject(String clsSig, Object obj) {
		return nativeAddJavaObject(clsSig, obj);
	}

	/**
	 * Both overloads funnel into this single native call and return its int result unchanged.
	 */
	private static native int nativeAddJavaObject(String clsSig, Object obj);
}
