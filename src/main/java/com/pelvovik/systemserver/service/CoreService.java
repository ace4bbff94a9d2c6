/*
 * Answers XR clients through one lazily created binder, shared by onBind and the service registry.
 * StatusReceiver moves the static boot status forward as the system server and compositor report
 * in, and getXRServiceStatus reads it from binder threads, which is why it is volatile. Every
 * config query rereads xrenv.json from the component directory, so edits take effect on the next
 * call. getLibsFd resolves names through getNameList before opening files under lib/<abi>. The
 * window calls identify the app by the binder caller's uid.
 */
package com.pelvovik.systemserver.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.pelvovik.manager.ServiceManager;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.systemserver.virtualdisplay.VirtualDisplayProxy;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;
import com.pelvovik.xrenv.ICoreService;
import com.pelvovik.xrenv.XRConnectUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The core service XR apps bind (com.xr.action.bindIrisCoreService) or get from the service
 * registry ("core_service"): the system's boot status, and from the component directory
 * (NativeUtil.nativeGetRootDir) its version, the preload config and, for each library type, the
 * library names and descriptors of lib/<abi>/<name> (xrenv.json there holds version, preload and
 * libs). Surfaces for native code, and the caller's window shown or hidden.
 */
public class CoreService extends Service {
    private static final String TAG = "CoreService";
    private static final String CONFIG_FILE = "xrenv.json";
    public static final String ACTION_IRIS_SERVICE_READY = "xr.intent.action.ACTION_IRIS_SERVICE_READY";
    public static final String ACTION_IRIS_COMPOSITOR_READY = "xr.intent.action.ACTION_IRIS_COMPOSITOR_READY";
    public static final String ACTION_IRIS_SERVICE_DESTROY = "xr.intent.action.ACTION_IRIS_SERVICE_DESTROY";

    /**
     * UN_BOOT until the system server reports ready, BOOTING until the compositor is ready, then
     * BOOT_COMPLETED; UN_BOOT again on destroy (XRConnectUtil.SYSTEM_STATUS).
     */
    private static volatile int sStatus = XRConnectUtil.UN_BOOT;
    /**
     * Created on the first getBinder() call, then shared by onBind and the registry entry; guarded
     * by the class lock.
     */
    private static CoreServiceImpl sBinder;

    /**
     * Static synchronized, so the receiver and onBind racing on first use cannot create two
     * binders.
     */
    static synchronized CoreServiceImpl getBinder() {
        if (sBinder == null) {
            sBinder = new CoreServiceImpl(Utils.getApp());
        }
        return sBinder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    /**
     * Follows the system server's boot (declared in the manifest, so it hears it before any app
     * binds): ready publishes "core_service", the compositor's ready completes the boot and tells
     * the apps (ACTION_BOOT_COMPLETED), destroy tells them ACTION_SHUTDOWN.
     */
    public static class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.i(TAG, "onReceive: " + action);
            if (ACTION_IRIS_SERVICE_READY.equals(action)) {
                sStatus = XRConnectUtil.BOOTING;
                // Registers the same instance that onBind returns, so registry clients and bound
                // clients reach one object.
                ServiceManager.getInstance().addService(XRConnectUtil.SERVICE_CORE, getBinder());
            } else if (ACTION_IRIS_COMPOSITOR_READY.equals(action)) {
                sStatus = XRConnectUtil.BOOT_COMPLETED;
                // Sent with a receiver permission, so only receivers holding
                // XR_PERMISSION_BROADCAST_MESSAGE get it.
                context.sendBroadcast(new Intent(XRConnectUtil.XR_ACTION_BOOT_COMPLETED),
                        XRConnectUtil.XR_PERMISSION_BROADCAST_MESSAGE);
            } else if (ACTION_IRIS_SERVICE_DESTROY.equals(action)) {
                sStatus = XRConnectUtil.UN_BOOT;
                context.sendBroadcast(new Intent(XRConnectUtil.XR_ACTION_SHUTDOWN),
                        XRConnectUtil.XR_PERMISSION_BROADCAST_MESSAGE);
            }
        }
    }

    static class CoreServiceImpl extends ICoreService.Stub {
        private final Context mContext;
        /**
         * Source of surface handles; starts at 1.
         */
        private int mNextSurfaceId = 1;

        CoreServiceImpl(Context context) {
            mContext = context;
        }

        private File getComponentDir() {
            // Rooted at whatever path the native side reports; the path is fetched again on every
            // call, not cached.
            return new File(NativeUtil.nativeGetRootDir());
        }

        /**
         * xrenv.json of the component directory; a missing or broken file reads as empty, so
         * every answer from it is null.
         */
        private JSONObject readConfig() {
            try {
                File file = new File(getComponentDir(), CONFIG_FILE);
                // Reads the whole file as UTF-8. An IOException covers a missing or unreadable
                // file, and a JSONException covers a body that is not a JSON object.
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                LogUtil.e(TAG, "readConfig failed: " + e);
                return new JSONObject();
            }
        }

        @Override
        public int getXRServiceStatus() {
            return sStatus;
        }

        @Override
        public String getXRServiceVsersion() {
            // A missing "version" key yields null rather than an empty string, because of the
            // explicit null fallback.
            return readConfig().optString("version", null);
        }

        /**
         * One read-only descriptor per name of getNameList(libType), in the same order; null if
         * the type is unknown or a library can't be opened.
         */
        @Override
        public ParcelFileDescriptor[] getLibsFd(String abiDir, String libType) {
            // An unknown libType, a missing libs object or an unreadable config all end up here as
            // null.
            String[] names = getNameList(libType);
            if (names == null) {
                return null;
            }
            // For example, abiDir "arm64-v8a" and the name "libfoo.so" open
            // <root>/lib/arm64-v8a/libfoo.so.
            File dir = new File(getComponentDir(), "lib" + File.separator + abiDir);
            ParcelFileDescriptor[] fds = new ParcelFileDescriptor[names.length];
            try {
                for (int i = 0; i < names.length; i++) {
                    // The first file that cannot be opened stops the loop, leaving later slots
                    // still null.
                    fds[i] = ParcelFileDescriptor.open(new File(dir, names[i]), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } catch (FileNotFoundException e) {
                LogUtil.e(TAG, "getLibsFd " + abiDir + " " + libType + ": " + e.getMessage());
                // Closes the descriptors opened before the failure so none stay open. Null slots
                // are skipped and close errors are ignored, so the cleanup itself cannot throw.
                for (ParcelFileDescriptor fd : fds) {
                    try {
                        if (fd != null) {
                            fd.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
                return null;
            }
            return fds;
        }

        @Override
        public String[] getNameList(String libType) {
            // Expects {"libs": {"<type>": ["name", ...]}}; a libType that is absent or not an
            // array gives null.
            JSONObject libs = readConfig().optJSONObject("libs");
            JSONArray list = libs == null ? null : libs.optJSONArray(libType);
            if (list == null) {
                return null;
            }
            String[] names = new String[list.length()];
            for (int i = 0; i < names.length; i++) {
                // Non-string entries are converted to their string form; for example, 3 becomes
                // "3".
                names[i] = list.optString(i);
            }
            return names;
        }

        @Override
        public String getPreloadConfig() {
            JSONObject preload = readConfig().optJSONObject("preload");
            // Returns the preload object re-serialized, so key order and whitespace may differ
            // from the file; null if the key is absent or not an object.
            return preload == null ? null : preload.toString();
        }

        @Override
        public String getPackageName() {
            // This is the service's own package, not the caller's.
            return mContext.getPackageName();
        }

        /**
         * A Surface over a new SurfaceTexture of width x height; handle[0] gets the texture's id.
         */
        @Override
        public Surface createSurface(int width, int height, int format, int pid, int uid, int[] handle) {
            LogUtil.d(TAG, "createSurface " + width + "x" + height + " format:" + format + " pid:" + pid + " uid:" + uid);
            // false means the texture is not in single-buffer mode; format, pid and uid are only
            // logged.
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(width, height);
            int id;
            // Binder calls arrive on several threads, so the counter is bumped under this object's
            // lock; each call gets the next id, 1, 2, 3 and so on.
            synchronized (this) {
                id = mNextSurfaceId++;
            }
            // handle is an out-array; when it is null or empty the id is simply not reported, and
            // the Surface is still returned.
            if (handle != null && handle.length > 0) {
                handle[0] = id;
            }
            return new Surface(texture);
        }

        /** Shows the calling app's window. */
        @Override
        public void showWindow() {
            // getNameForUid turns the binder caller's uid into the name used as the window key;
            // this has to run on the binder thread for getCallingUid to see the caller.
            VirtualDisplayProxy.getInstance().showWindow(mContext.getPackageManager().getNameForUid(Binder.getCallingUid()));
        }

        /** Hides the calling app's window. */
        @Override
        public void hideWindow() {
            VirtualDisplayProxy.getInstance().hideWindow(mContext.getPackageManager().getNameForUid(Binder.getCallingUid()));
        }
    }
}
