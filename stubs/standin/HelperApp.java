package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.pelvovik.androidhelper.IAndroidHelperCallback;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the privileged helper app (package and provider authority com.pelvovik.androidhelper)
 * that com.pelvovik.systemserver.helper.AndroidHelper talks to through ContentResolver.call.
 * It answers the Bundle protocol with Robolectric's services, keeps the IAndroidHelperCallback
 * binder registered for each monitor and sends that monitor's events. It also keeps the build
 * properties the device's getprop(1) reads: they are written to target/standin/build.prop, which
 * stubs/bin/getprop serves (SysUtils.getSystemProperty runs "getprop NAME").
 */
public class HelperApp extends ContentProvider {
    private static final String TAG = "HelperApp";
    public static final String AUTHORITY = "com.pelvovik.androidhelper";
    static final File PROP_FILE = new File("target/standin/build.prop");

    private final Map<String, IBinder> mCallbacks = new ConcurrentHashMap<>();
    private final Map<String, String> mProps = new ConcurrentHashMap<>();
    private int mVdMonitorMode;
    private int mFactoryResets;

    /** Makes the helper package installed and registers this provider for its authority. */
    public static void install(Application app) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = AUTHORITY;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = AUTHORITY;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = AUTHORITY;
        info.name = HelperApp.class.getName();
        info.exported = true;
        Robolectric.buildContentProvider(HelperApp.class).create(info);
    }

    @Override
    public boolean onCreate() {
        // Build properties are what the run was told: -Dro.xxx=value on the command line.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("ro.")) {
                mProps.put(name, System.getProperty(name));
            }
        }
        writeProps();
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.d(TAG, "call " + method + " " + extras);
        Bundle reply = new Bundle();
        switch (method) {
            case "handshake":
                mVdMonitorMode = extras.getInt("vdMonitorMode");
                return reply;
            case "registerCallback":
                mCallbacks.put(extras.getString("monitor"), extras.getBinder("callback"));
                return reply;
            case "unregisterCallback":
                mCallbacks.remove(extras.getString("monitor"), extras.getBinder("callback"));
                return reply;
            case "setPriority":
                try {
                    Process.setThreadPriority(extras.getInt("tid"), extras.getInt("pri"));
                    reply.putInt("result", 0);
                } catch (IllegalArgumentException | SecurityException e) {
                    Log.w(TAG, "setPriority: " + e.getMessage());
                    reply.putInt("result", -1);
                }
                return reply;
            case "factoryReset": {
                // What a privileged app does to wipe the device: ask the system to master-clear.
                mFactoryResets++;
                Intent intent = new Intent(Intent.ACTION_FACTORY_RESET);
                intent.setPackage("android");
                intent.putExtra(Intent.EXTRA_REASON, AUTHORITY);
                getContext().sendBroadcast(intent);
                Log.i(TAG, "factoryReset requested (" + mFactoryResets + ")");
                return reply;
            }
            case "updateRom": {
                String path = extras.getString("filePath");
                new Thread(() -> updateRom(path), "helper-updateRom").start();
                return reply;
            }
            default:
                return super.call(method, arg, extras);
        }
    }

    /**
     * Reads the update package (a zip, checked entry by entry), reporting onUpdateRom status 0
     * begin, 2 with percent read, then 1 done or -1 failed. The package's
     * META-INF/com/android/metadata "post-timestamp" becomes ro.build.date.utc, as the build it
     * installs would report after the reboot.
     */
    private void updateRom(String path) {
        sendUpdateRom(0, 0);
        File file = new File(path);
        try (FileInputStream in = new FileInputStream(file);
             ZipInputStream zip = new ZipInputStream(in)) {
            String timestamp = null;
            int entries = 0;
            int sent = 0;
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries++;
                if ("META-INF/com/android/metadata".equals(entry.getName())) {
                    Properties metadata = new Properties();
                    metadata.load(zip);
                    timestamp = metadata.getProperty("post-timestamp");
                } else {
                    while (zip.read(buf) > 0) {
                    }
                }
                int progress = (int) (in.getChannel().position() * 100 / file.length());
                if (progress > sent) {
                    sendUpdateRom(2, sent = progress);
                }
            }
            if (entries == 0) {
                throw new ZipException("not an update package: " + path);
            }
            if (timestamp != null) {
                mProps.put("ro.build.date.utc", timestamp);
                writeProps();
            }
            sendUpdateRom(1, 100);
        } catch (IOException e) {
            Log.w(TAG, "updateRom failed: " + e);
            sendUpdateRom(-1, 0);
        }
    }

    private void sendUpdateRom(int status, int progress) {
        Bundle params = new Bundle();
        params.putInt("status", status);
        params.putInt("progress", progress);
        send("UpdateRom", "onUpdateRom", params);
    }

    /** Calls the binder registered for the monitor, if any. */
    private void send(String monitor, String method, Bundle params) {
        IBinder binder = mCallbacks.get(monitor);
        if (binder == null) {
            Log.d(TAG, "no " + monitor + " callback for " + method);
            return;
        }
        try {
            IAndroidHelperCallback.Stub.asInterface(binder).onCallback(method, params);
        } catch (RemoteException e) {
            Log.w(TAG, method + ": " + e);
        }
    }

    private void writeProps() {
        List<String> lines = new ArrayList<>();
        mProps.forEach((name, value) -> lines.add(name + "=" + value));
        try {
            PROP_FILE.getParentFile().mkdirs();
            Files.write(PROP_FILE.toPath(), lines);
        } catch (IOException e) {
            Log.w(TAG, "writeProps: " + e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
