/*
 * Opens USB devices through a bound service in another package, which hands back a file descriptor
 * for each device. Callers bind first, wait for XRUsbServiceCallback.onServiceConnected, and then
 * call openDevice. The IUsb binder saved by the connection is how openDevice gets the descriptor.
 * The descriptor is wrapped into a UsbDeviceConnection by reflecting the framework's device
 * constructor and its open(String, ParcelFileDescriptor, Context) method, which is made accessible
 * first.
 */
package com.pelvovik.xrenv.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelvovik.androidcontainer.IUsb;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class XRUsbUtil {

    private static final String TAG = "XRUsbUtil";

    private static final String ACTION_ANDROID_CONTAINER_USB_SERVICE = "com.pelvovik.androidcontainer.UsbService";

    private static final String ANDROID_CONTAINER_PKG_NAME = "com.pelvovik.androidcontainer";

    /**
     * This is set from bindService's return value, which arrives before onServiceConnected stores
     * mUsb.
     */
    private final AtomicBoolean mIsBind = new AtomicBoolean(false);

    private IUsb mUsb;

    private final Context mContext;
    private final XRUsbServiceCallback mCallback;

    public XRUsbUtil(Context context, XRUsbServiceCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mUsb = IUsb.Stub.asInterface(service);
            mCallback.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUsb = null;
            // Unbinding on disconnect ends the binding rather than leaving it in place, so a new
            // bindXRUsbService call is needed afterwards.
            unbindXRUsbService();
            mCallback.onServiceDisconnected();
        }
    };

    public synchronized boolean bindXRUsbService() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ANDROID_CONTAINER_USB_SERVICE);
        intent.setPackage(ANDROID_CONTAINER_PKG_NAME);
        // The action plus the explicit package target the service. A false result means nothing
        // was bound, and unbind then does nothing.
        mIsBind.set(mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE));
        return mIsBind.get();
    }

    public synchronized void unbindXRUsbService() {
        // getAndSet makes unbindService run at most once per successful bind, even when both the
        // disconnect path and a caller unbind.
        if (mIsBind.getAndSet(false)) {
            mContext.unbindService(mServiceConnection);
        }
    }

    public synchronized UsbDeviceConnection openDevice(UsbDevice device) {
        if (!mIsBind.get()) {
            Log.e(TAG, "openDevice: before onServiceConnection !");
            return null;
        }
        if (device == null) {
            Log.e(TAG, "openDevice: with null UsbDevice !");
            return null;
        }
        ParcelFileDescriptor fd = null;
        try {
            // If mUsb is still null because the connection has not arrived yet, the resulting
            // exception is caught below and null is returned.
            fd = mUsb.getFileDiscription(device);
            if (fd == null) {
                return null;
            }

            Class<?> clazz = Class.forName("android.hardware.usb.UsbDeviceConnection");
            Constructor<?> con = clazz.getConstructor(UsbDevice.class);
            UsbDeviceConnection connection = (UsbDeviceConnection) con.newInstance(device);
            Method method = clazz.getDeclaredMethod("open", String.class, ParcelFileDescriptor.class, Context.class);
            method.setAccessible(true);
            boolean opened = (Boolean) method.invoke(connection, device.getDeviceName(), fd, mContext);
            // The descriptor is closed once open has run, whether or not it succeeded; on
            // exceptions the catch block closes it instead.
            fd.close();
            return opened ? connection : null;

        } catch (Exception e) {
            e.printStackTrace();
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    public interface XRUsbServiceCallback {

        void onServiceConnected();

        void onServiceDisconnected();
    }
}
