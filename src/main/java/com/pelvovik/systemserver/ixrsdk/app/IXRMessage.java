/*
 * Wraps a native message object reached through mNativePtr. Every getter and setter passes that
 * pointer to a matching native method, and no copy of the data is kept on the Java side. The
 * mReleaseByGC flag decides ownership, so finalize frees the native object only for wrappers that
 * own it. Channel and action name the same native field.
 */
package com.pelvovik.systemserver.ixrsdk.app;

public class IXRMessage {
    /**
     * -1 means no native object; finalize skips any value that is not above 0.
     */
    private long mNativePtr = -1;
    private boolean mReleaseByGC = false;


    /**
     * Creates a new native message and takes ownership, so garbage collection frees it.
     */
    public IXRMessage() {
        mNativePtr = nativeCreate();
        mReleaseByGC = true;
    }

    /**
     * Wraps an existing native pointer; pass false for releaseByGc when this wrapper must not free
     * the object in finalize.
     */
    public IXRMessage(long nativePtr, boolean releaseByGc) {
        mNativePtr = nativePtr;
        mReleaseByGC = releaseByGc;
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    /**
     * Alias of setAction: the channel is stored in the action field.
     */
    public int setChannel(String channel) {
        return setAction(channel);
    }

    public String getChannel() {
        return getAction();
    }

    public int setAction(String action) {
        return nativeSetAction(mNativePtr, action);
    }

    public int setPackageName(String packageName) {
        return nativeSetPackageName(mNativePtr, packageName);
    }

    public String getAction() {
        return nativeGetAction(mNativePtr);
    }

    public String getPackageName() {
        return nativeGetPackageName(mNativePtr);
    }

    /**
     * Setters return the int status of the native call unchanged.
     */
    public int setBooleanExtra(String key, boolean value) {
        return nativeSetBooleanExtra(mNativePtr, key, value);
    }

    public boolean getBooleanExtra(String key) {
        return nativeGetBooleanExtra(mNativePtr, key);
    }

    public int setIntExtra(String key, int value) {
        return nativeSetIntExtra(mNativePtr, key, value);
    }

    public int getIntExtra(String key) {
        return nativeGetIntExtra(mNativePtr, key);
    }

    public int setLongExtra(String key, long value) {
        return nativeSetLongExtra(mNativePtr, key, value);
    }

    public long getLongExtra(String key) {
        return nativeGetLongExtra(mNativePtr, key);
    }

    public int setFloatExtra(String key, float value) {
        return nativeSetFloatExtra(mNativePtr, key, value);
    }

    public float getFloatExtra(String key) {
        return nativeGetFloatExtra(mNativePtr, key);
    }

    public int setDoubleExtra(String key, double value) {
        return nativeSetDoubleExtra(mNativePtr, key, value);
    }

    public double getDoubleExtra(String key) {
        return nativeGetDoubleExtra(mNativePtr, key);
    }

    public int setStringExtra(String key, String value) {
        return nativeSetStringExtra(mNativePtr, key, value);
    }

    public String getStringExtra(String key) {
        return nativeGetStringExtra(mNativePtr, key);
    }

    /**
     * Takes the raw native pointer of another message, such as other.getNativePtr(), not a wrapper
     * object.
     */
    public int setMessageExtra(long newMessage) {
        return nativeSetMessageExtra(mNativePtr, newMessage);
    }

    /**
     * Runs the superclass finalizer first, then destroys the native object only when the pointer
     * is positive and this wrapper owns it; a wrapper built with releaseByGc false never frees it.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mNativePtr > 0 && mReleaseByGC)
            nativeDestroy(mNativePtr);
    }

    private native long nativeCreate();

    private native void nativeDestroy(long nativePtr);

    private native int nativeSetAction(long nativePtr, String action);

    private native int nativeSetPackageName(long nativePtr, String packageName);

    private native String nativeGetAction(long nativePtr);

    private native String nativeGetPackageName(long nativePtr);

    private native int nativeSetBooleanExtra(long nativePtr, String key, boolean value);

    private native boolean nativeGetBooleanExtra(long nativePtr, String key);

    private native int nativeSetIntExtra(long nativePtr, String key, int value);

    private native int nativeGetIntExtra(long nativePtr, String key);

    private native int nativeSetLongExtra(long nativePtr, String key, long value);

    private native long nativeGetLongExtra(long nativePtr, String key);

    private native int nativeSetFloatExtra(long nativePtr, String key, float value);

    private native float nativeGetFloatExtra(long nativePtr, String key);

    private native int nativeSetDoubleExtra(long nativePtr, String key, double value);

    private native double nativeGetDoubleExtra(long nativePtr, String key);

    private native int nativeSetStringExtra(long nativePtr, String key, String value);

    private native String nativeGetStringExtra(long nativePtr, String key);

    private native int nativeSetMessageExtra(long nativePtr, long newMessage);


}
