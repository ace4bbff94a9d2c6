/*
 * Wraps a native key event through mNativePtr, with each getter and setter pair reading or writing
 * one field of the native object and no copy kept on the Java side. IXRInputMethod.commitKeyEvent
 * passes this wrapper's pointer to native code, so keep the wrapper referenced while that pointer
 * is in use, because finalize destroys the native event once an owning wrapper is collected.
 */
package com.pelvovik.systemserver.ixrsdk.input;

public class IXRKeyEvent {
    /**
     * -1 marks no native object; finalize ignores any value that is not above 0.
     */
    private long mNativePtr = -1;
    /**
     * True by default, so events built with the no-argument constructor are owned and freed by
     * finalize.
     */
    private boolean mReleaseByGC = true;


    public IXRKeyEvent() {
        mNativePtr = nativeCreate();
    }

    /**
     * Wraps an existing native pointer without copying; pass false when this wrapper must not
     * destroy the event in finalize.
     */
    public IXRKeyEvent(long nativePtr, boolean releaseByGC) {
        mNativePtr = nativePtr;
        mReleaseByGC = releaseByGC;
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    public int getType() {
        return nativeGetType(mNativePtr);
    }

    /**
     * Setters return void, so no status comes back from the native write.
     */
    public void setType(int type) {
        nativeSetType(mNativePtr, type);
    }

    public int getDeviceId() {
        return nativeGetDeviceId(mNativePtr);
    }

    public void setDeviceId(int deviceId) {
        nativeSetDeviceId(mNativePtr, deviceId);
    }

    public int getSource() {
        return nativeGetSource(mNativePtr);
    }

    public void setSource(int source) {
        nativeSetSource(mNativePtr, source);
    }

    public int getAction() {
        return nativeGetAction(mNativePtr);
    }

    public void setAction(int action) {
        nativeSetAction(mNativePtr, action);
    }

    public int getFlags() {
        return nativeGetFlags(mNativePtr);
    }

    public void setFlags(int flags) {
        nativeSetFlags(mNativePtr, flags);
    }

    /**
     * Key code, scan code, meta state and repeat count are plain ints passed through unchanged.
     */
    public int getKeyCode() {
        return nativeGetKeyCode(mNativePtr);
    }

    public void setKeyCode(int keyCode) {
        nativeSetKeyCode(mNativePtr, keyCode);
    }

    public int getScanCode() {
        return nativeGetScanCode(mNativePtr);
    }

    public void setScanCode(int scanCode) {
        nativeSetScanCode(mNativePtr, scanCode);
    }

    public int getMetaState() {
        return nativeGetMetaState(mNativePtr);
    }

    public void setMetaState(int metaState) {
        nativeSetMetaState(mNativePtr, metaState);
    }

    public int getRepeatCount() {
        return nativeGetRepeatCount(mNativePtr);
    }

    public void setRepeatCount(int repeatCount) {
        nativeSetRepeatCount(mNativePtr, repeatCount);
    }

    /**
     * Down and event times travel as longs, with no conversion in Java.
     */
    public long getDownTime() {
        return nativeGetDownTime(mNativePtr);
    }

    public void setDownTime(long downTime) {
        nativeSetDownTime(mNativePtr, downTime);
    }

    public long getEventTime() {
        return nativeGetEventTime(mNativePtr);
    }

    public void setEventTime(long eventTime) {
        nativeSetEventTime(mNativePtr, eventTime);
    }

    /**
     * Calls the superclass finalizer, then destroys the native event only for a positive pointer
     * owned by this wrapper.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        if (mNativePtr > 0 && mReleaseByGC)
            nativeDestroy(mNativePtr);
    }

    /**
     * Every native method except nativeCreate takes the event pointer first.
     */
    private native long nativeCreate();
    private native void nativeDestroy(long nativePtr);

    private native int nativeGetType(long nativePtr);
    private native void nativeSetType(long nativePtr, int type);

    private native int nativeGetDeviceId(long nativePtr);
    private native void nativeSetDeviceId(long nativePtr, int deviceId);

    private native int nativeGetSource(long nativePtr);
    private native void nativeSetSource(long nativePtr, int source);

    private native int nativeGetAction(long nativePtr);
    private native void nativeSetAction(long nativePtr, int action);

    private native int nativeGetFlags(long nativePtr);
    private native void nativeSetFlags(long nativePtr, int flags);

    private native int nativeGetKeyCode(long nativePtr);
    private native void nativeSetKeyCode(long nativePtr, int keyCode);

    private native int nativeGetScanCode(long nativePtr);
    private native void nativeSetScanCode(long nativePtr, int scanCode);

    private native int nativeGetMetaState(long nativePtr);
    private native void nativeSetMetaState(long nativePtr, int metaState);

    private native int nativeGetRepeatCount(long nativePtr);
    private native void nativeSetRepeatCount(long nativePtr, int repeatCount);

    private native long nativeGetDownTime(long nativePtr);
    private native void nativeSetDownTime(long nativePtr, long downTime);

    private native long nativeGetEventTime(long nativePtr);
    private native void nativeSetEventTime(long nativePtr, long eventTime);


}
