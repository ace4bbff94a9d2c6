/*
 * Answers the helper's ContentResolver.call protocol by method name with Robolectric's services,
 * replying in a Bundle that is empty where a method has no result. install must run first: it
 * installs the helper package and creates the provider, which registers its broadcast receivers
 * and reads the "ro." build properties. A "registerCallback" call keeps a binder per monitor name
 * in mCallbacks. Every event (notifications, Bluetooth, install, update and permission progress)
 * then goes through send, which drops it with a log line when no binder is registered. Long jobs
 * run on their own threads, and mProps is rewritten to PROP_FILE as name=value lines whenever it
 * changes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.pelvovik.androidhelper.IAndroidHelperCallback;
import com.pelvovik.utils.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the privileged helper app (package and provider authority com.pelvovik.androidhelper)
 * that com.pelvovik.systemserver.helper.AndroidHelper talks to through ContentResolver.call.
 * It answers the Bundle protocol with Robolectric's services, keeps the IAndroidHelperCallback
 * binder registered for each monitor and sends that monitor's events. It also keeps the build
 * properties the device's getprop(1) reads: they are written to the file $STANDIN_PROPS (set in
 * pom.xml, in the build folder), which stubs/bin/getprop serves (SysUtils.getSystemProperty runs "getprop NAME").
 */
public class HelperApp extends ContentProvider {
    private static final String TAG = "HelperApp";
    public static final String AUTHORITY = "com.pelvovik.androidhelper";
    static final File PROP_FILE = new File(System.getenv("STANDIN_PROPS"));

    private final Map<String, IBinder> mCallbacks = new ConcurrentHashMap<>();
    private final Map<String, String> mProps = new ConcurrentHashMap<>();
    private int mFactoryResets;
    private int mNextPid = 20000;
    private int mNextUid = 100;

    /** Makes the helper package installed and registers this provider for its authority. */
    public static void install(Application app) {
        shadowOf(app.getPackageManager()).installPackage(DeviceApps.newPackage(AUTHORITY));
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = AUTHORITY;
        info.name = HelperApp.class.getName();
        info.exported = true;
        ScreenDevices.reset();
        Robolectric.buildContentProvider(HelperApp.class).create(info);
    }

    /**
     * An app posting a notification, as the helper's notification listener sees it: the host
     * sends ACTION_POST_NOTIFICATION with ownerPackageName, notifyId, contentTitle, contentText and
     * pendingComponent "pkg/class"; the helper posts it and sends it to the "NotificationManager"
     * monitor as notificationMessage.
     */
    public static final String ACTION_POST_NOTIFICATION = "standin.action.POST_NOTIFICATION";

    private final BroadcastReceiver mNotificationListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle params = new Bundle(intent.getExtras());
            params.putInt("eventType", 0);
            String pending = params.getString("pendingComponent");
            params.putParcelable("pendingComponent", pending == null ? null : ComponentName.unflattenFromString(pending));
            context.getSystemService(NotificationManager.class).notify(params.getInt("notifyId"),
                    new Notification.Builder(context, "default")
                            .setContentTitle(params.getString("contentTitle"))
                            .setContentText(params.getString("contentText")).build());
            send("NotificationManager", "notificationMessage", params);
        }
    };

    /** The answers requesting apps got: "PKG [result...]", one int (0 granted, -1 denied) a permission. */
    public static final List<String> PERMISSION_REPLIES = new CopyOnWriteArrayList<>();

    /**
     * An app asking for runtime permissions (PERMS joined by "|"), as the helper's permission
     * controller hook sees it: sent to the "PermissionEvent" monitor as onPermissionRequest with
     * the binder the app's answer goes to, which prints and keeps that answer.
     */
    public static void permissionRequest(String pkg, String perms) {
        String[] names = perms.split("\\|");
        Bundle params = new Bundle();
        params.putString("CallingPackage", pkg);
        params.putStringArray("RequestedPermissions", names);
        params.putBinder("Callback", new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                int[] results = new int[names.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = data.readInt();
                }
                PERMISSION_REPLIES.add(pkg + " " + Arrays.toString(results));
                System.out.println("helper: permission answer " + pkg + " " + Arrays.toString(results));
                return true;
            }
        });
        ((HelperApp) RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(AUTHORITY).getLocalContentProvider())
                .send("PermissionEvent", "onPermissionRequest", params);
    }

    private final BroadcastReceiver mBluetoothMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle params = new Bundle();
            params.putParcelable("intent", intent);
            send("BluetoothManager", "onBluetoothEvent", params);
        }
    };

    @Override
    public boolean onCreate() {
        getContext().registerReceiver(mNotificationListener, new IntentFilter(ACTION_POST_NOTIFICATION),
                Context.RECEIVER_EXPORTED);
        // The Bluetooth broadcasts (pairing requests need a privileged receiver) go to the
        // "BluetoothManager" monitor.
        IntentFilter bluetooth = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        for (String action : new String[]{BluetoothAdapter.ACTION_DISCOVERY_STARTED,
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED, BluetoothDevice.ACTION_FOUND,
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED, BluetoothDevice.ACTION_PAIRING_REQUEST,
                BluetoothDevice.ACTION_BOND_STATE_CHANGED}) {
            bluetooth.addAction(action);
        }
        getContext().registerReceiver(mBluetoothMonitor, bluetooth, Context.RECEIVER_EXPORTED);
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
            case "addStackListenerInfo":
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
            case "installPackage": {
                String path = extras.getString("filePath");
                new Thread(() -> installPackage(path), "helper-install").start();
                return reply;
            }
            case "uninstallPackage": {
                String pkg = extras.getString("packageName");
                new Thread(() -> uninstallPackage(pkg), "helper-uninstall").start();
                // The reply reports 0 at once, while the removal still runs on its thread; the
                // real outcome arrives later as onPackageUninstall with its success flag.
                reply.putInt("result", 0);
                return reply;
            }
            case "clearData":
                clearData(extras.getString("packageName"));
                return reply;
            case "grantPermission":
            case "revokePermission":
                reply.putInt("result", changePermission(method.equals("grantPermission"),
                        extras.getString("packagename"), extras.getString("permission")));
                return reply;
            case "getGroupOfPlatformPermission":
                getContext().getPackageManager().getGroupOfPlatformPermission(
                        extras.getString("permissionName"), Runnable::run, group -> reply.putString("group", group));
                return reply;
            case "startActivityWithMessage": {
                Intent intent = extras.getParcelable("intent");
                if (intent.getComponent() == null) {
                    intent.setPackage(extras.getString("packageName"));
                }
                getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return reply;
            }
            case "forceStopPackage":
                forceStop(extras.getString("packageName"));
                return reply;
            case "isRunning":
                reply.putBoolean("result", process(extras.getString("packageName")) != null);
                return reply;
            case "getPid": {
                ActivityManager.RunningAppProcessInfo p = process(extras.getString("packageName"));
                reply.putInt("result", p == null ? -1 : p.pid);
                return reply;
            }
            case "getProcessNameByPid":
                for (ActivityManager.RunningAppProcessInfo p : processes()) {
                    if (p.pid == extras.getInt("pid")) {
                        reply.putString("packageName", p.processName);
                    }
                }
                return reply;
            case "getMemoryInfo":
                // Every process of the stand-in runs in this JVM: its used heap is what they hold.
                for (ActivityManager.RunningAppProcessInfo p : processes()) {
                    if (p.pid == extras.getInt("pid")) {
                        Runtime rt = Runtime.getRuntime();
                        reply.putInt("result", (int) ((rt.totalMemory() - rt.freeMemory()) / 1024));
                    }
                }
                return reply;
            case "brightnessEvent": {
                // type 0 the brightness mode, 1 the brightness; action 0 reads, 1 writes value.
                String name = extras.getInt("type") == 0
                        ? Settings.System.SCREEN_BRIGHTNESS_MODE : Settings.System.SCREEN_BRIGHTNESS;
                if (extras.getInt("action") == 1) {
                    Settings.System.putInt(getContext().getContentResolver(), name, extras.getInt("value"));
                    reply.putInt("result", 0);
                } else {
                    reply.putInt("result", Settings.System.getInt(getContext().getContentResolver(), name, 0));
                }
                return reply;
            }
            case "setPowerMode":
                // Mode 0 turns the screen off, others on; the system then sends SCREEN_OFF/ON.
                shadowOf(getContext().getSystemService(PowerManager.class)).turnScreenOn(extras.getInt("mode") != 0);
                return reply;
            case "setRefreshRate":
                // The peak refresh rate setting; the settings provider tells its observers.
                Settings.System.putFloat(getContext().getContentResolver(), "peak_refresh_rate",
                        extras.getFloat("refreshRate"));
                return reply;
            case "getChargingStatus":
                reply.putBoolean("result", getContext().getSystemService(BatteryManager.class).isCharging());
                return reply;
            case "powerOff": {
                // What a privileged app does: ask the system to reboot or to shut down.
                Intent intent = new Intent(extras.getBoolean("isReboot") ? Intent.ACTION_REBOOT
                        : "com.android.internal.intent.action.REQUEST_SHUTDOWN");
                intent.setPackage("android");
                getContext().sendBroadcast(intent);
                reply.putBoolean("result", true);
                return reply;
            }
            case "getCpuProfile": {
                int total = Runtime.getRuntime().availableProcessors() * 100;
                double load = ((com.sun.management.OperatingSystemMXBean)
                        ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
                reply.putString("result", "total:" + total + "%,free:"
                        + Math.round(total * (1 - Math.max(load, 0))) + "%");
                return reply;
            }
            case "openNotificationPolicy":
                // The helper grants the system server Do Not Disturb access.
                shadowOf(getContext().getSystemService(NotificationManager.class))
                        .setNotificationPolicyAccessGranted(true);
                return reply;
            case "setLanguage":
                // Sets the system locale; the system then sends ACTION_LOCALE_CHANGED.
                Locale.setDefault(Locale.forLanguageTag(extras.getString("language")));
                getContext().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
                reply.putInt("result", 0);
                return reply;
            case "cancelNotification":
                getContext().getSystemService(NotificationManager.class).cancel(extras.getInt("notifyId"));
                return reply;
            case "getDataSize":
            case "getAppSize": {
                // The package's data folder or its installed code, as the storage stats count them.
                ApplicationInfo ai = installed(extras.getString("packagename")).applicationInfo;
                reply.putLong("size", size(method.equals("getDataSize") ? ai.dataDir : ai.sourceDir));
                return reply;
            }
            case "getSizeByCategory": {
                // The category is a MediaStore media type; the size of the media files of that type.
                long size = 0;
                try (Cursor c = getContext().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                        new String[]{MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.SIZE}, null, null, null)) {
                    while (c != null && c.moveToNext()) {
                        size += c.getInt(0) == extras.getInt("category") ? c.getLong(1) : 0;
                    }
                }
                reply.putLong("size", size);
                return reply;
            }
            // Wi-Fi: WifiManager does the work, Radio (the device's Wi-Fi service) what follows it.
            case "setWifiEnabled":
                reply.putBoolean("result", Radio.wifiEnable(extras.getBoolean("enabled")));
                return reply;
            case "startWifiScan":
                reply.putBoolean("result", Radio.wifi().startScan() && Radio.wifiScan());
                return reply;
            case "getWifiScanResults":
                reply.putParcelableArrayList("result", new ArrayList<>(Radio.wifi().getScanResults()));
                return reply;
            case "getWifiConnectionInfo":
                reply.putParcelable("result", Radio.wifi().getConnectionInfo());
                return reply;
            case "addWifiNetwork":
            case "updateWifiNetwork": {
                WifiConfiguration config = extras.getParcelable("config");
                reply.putInt("result", config == null ? -1 : method.equals("addWifiNetwork")
                        ? Radio.wifi().addNetwork(config) : Radio.wifi().updateNetwork(config));
                return reply;
            }
            case "enableWifiNetwork": {
                int netId = extras.getInt("netId");
                boolean known = shadowOf(Radio.wifi()).getWifiConfiguration(netId) != null;
                reply.putBoolean("result", known && Radio.wifi().enableNetwork(netId, extras.getBoolean("attemptConnect"))
                        && (!extras.getBoolean("attemptConnect") || Radio.wifiJoin(netId)));
                return reply;
            }
            case "disableWifiNetwork":
            case "removeWifiNetwork": {
                int netId = extras.getInt("netId");
                boolean known = shadowOf(Radio.wifi()).getWifiConfiguration(netId) != null;
                Radio.wifiLeave(netId);
                reply.putBoolean("result", known && (method.equals("disableWifiNetwork")
                        ? Radio.wifi().disableNetwork(netId) : Radio.wifi().removeNetwork(netId)));
                return reply;
            }
            // Bluetooth: a device connects when it is bonded, in range and the adapter is on.
            case "connectBtDevice":
            case "disconnectBtDevice":
            case "isBtDeviceConnected":
            case "setPairingConfirmation": {
                String address = extras.getString("address");
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = BluetoothAdapter.checkBluetoothAddress(address)
                        ? adapter.getRemoteDevice(address) : null;
                boolean result = false;
                if (device != null && method.equals("connectBtDevice")) {
                    result = adapter.isEnabled() && Radio.inRange(address)
                            && device.getBondState() == BluetoothDevice.BOND_BONDED;
                    shadowOf(device).setConnected(result || device.isConnected());
                } else if (device != null && method.equals("disconnectBtDevice")) {
                    result = device.isConnected();
                    shadowOf(device).setConnected(false);
                } else if (device != null && method.equals("isBtDeviceConnected")) {
                    result = device.isConnected();
                } else if (device != null) {
                    result = device.setPairingConfirmation(extras.getBoolean("confirm"));
                }
                reply.putBoolean("result", result);
                return reply;
            }
            case "getBtConnectedDevices": {
                StringBuilder list = new StringBuilder();
                for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                    if (device.isConnected()) {
                        list.append(device.getAddress()).append(";;;");
                    }
                }
                reply.putString("result", list.toString());
                return reply;
            }
            // Wi-Fi display and the screen encoder: ScreenDevices (the device's display side).
            case "startScanWifiDisplay":
            case "stopScanWifiDisplay":
            case "connectWifiDisplay":
            case "disconnectWifiDisplay":
            case "configEncoder":
            case "getEncoderSurface":
            case "startEncode":
            case "pauseEncode":
            case "stopEncode":
                return ScreenDevices.call(method, extras, (event, params) -> send("StartScanWifiDisplay", event, params));
            default:
                return super.call(method, arg, extras);
        }
    }

    /**
     * Reads the update package (a zip, checked entry by entry), reporting onUpdateRom status 0
     * begin, 2 with the percent read at each tenth, then 1 done or -1 failed. The package's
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
                    // Progress is the position of the raw file stream, not of the inflated bytes,
                    // so with an 80 MB file at 24 MB it is 30. A report is sent only when the tens
                    // digit rises, so 10, 20, 30 and so on are each sent at most once.
                    while (zip.read(buf) > 0) {
                        int progress = (int) (in.getChannel().position() * 100 / file.length());
                        if (progress / 10 > sent / 10) {
                            sendUpdateRom(2, sent = progress);
                        }
                    }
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

    /**
     * The system's part that Robolectric leaves out: each activity start it recorded gives the
     * activity's package a process (a new pid) in Robolectric's ActivityManager, if it has none.
     */
    private synchronized List<ActivityManager.RunningAppProcessInfo> processes() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = app.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>(am.getRunningAppProcesses());
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
            if (pkg != null && list.stream().noneMatch(p -> p.processName.equals(pkg))) {
                // The display id is only logged; every started package gets a process the same
                // way, whatever display it was started on.
                int display = started.options == null ? 0 : ActivityOptions.fromBundle(started.options).getLaunchDisplayId();
                list.add(new ActivityManager.RunningAppProcessInfo(pkg, mNextPid++, new String[] {pkg}));
                Log.i(TAG, pkg + " started on display " + display + " as pid " + (mNextPid - 1));
            }
        }
        shadowOf(am).setProcesses(list);
        return list;
    }

    private ActivityManager.RunningAppProcessInfo process(String pkg) {
        return processes().stream().filter(p -> p.processName.equals(pkg)).findFirst().orElse(null);
    }

    private synchronized void forceStop(String pkg) {
        ActivityManager am = getContext().getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> list = processes();
        list.removeIf(p -> p.processName.equals(pkg));
        shadowOf(am).setProcesses(list);
        am.forceStopPackage(pkg);
    }

    private void sendUpdateRom(int status, int progress) {
        Bundle params = new Bundle();
        params.putInt("status", status);
        params.putInt("progress", progress);
        send("UpdateRom", "onUpdateRom", params);
    }

    /**
     * Installs an archive as the system's installer does: parses it, copies it to
     * app/PKG/base.apk beside the app's data (onPackageInstall status 2 with the percent copied),
     * records the package with a new uid and data folder (an update keeps both), installed by
     * this helper, and sends PACKAGE_ADDED (an update: REMOVED, ADDED, REPLACED with
     * EXTRA_REPLACING). Status 0 begin, then 1 done or 3 failed (unparsable, downgrade, I/O).
     */
    private void installPackage(String path) {
        sendPackageInstall(path, 0, 0);
        PackageManager pm = getContext().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_PERMISSIONS);
        PackageInfo old = installed(info == null ? null : info.packageName);
        if (info == null || (old != null && old.getLongVersionCode() > info.getLongVersionCode())) {
            Log.w(TAG, "install failed: " + (info == null ? "unparsable " + path : "version downgrade"));
            sendPackageInstall(path, 3, 0);
            return;
        }
        File root = getContext().getDataDir().getParentFile();
        File apk = new File(root, "app/" + info.packageName + "/base.apk");
        File source = new File(path);
        try (FileInputStream in = new FileInputStream(source)) {
            apk.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    sendPackageInstall(path, 2, (int) (done * 100 / source.length()));
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "install failed: " + e);
            sendPackageInstall(path, 3, 0);
            return;
        }
        ApplicationInfo ai = info.applicationInfo;
        ai.sourceDir = ai.publicSourceDir = apk.getPath();
        ai.uid = old != null ? old.applicationInfo.uid : Process.FIRST_APPLICATION_UID + mNextUid++;
        ai.dataDir = new File(root, info.packageName).getPath();
        new File(ai.dataDir).mkdirs();
        info.firstInstallTime = old != null ? old.firstInstallTime : System.currentTimeMillis();
        info.lastUpdateTime = System.currentTimeMillis();
        shadowOf(pm).installPackage(info);
        pm.setInstallerPackageName(info.packageName, AUTHORITY);
        if (old != null) {
            sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, info.packageName, ai.uid, true);
            sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, info.packageName, ai.uid, true);
            sendPackageBroadcast(Intent.ACTION_PACKAGE_REPLACED, info.packageName, ai.uid, true);
        } else {
            sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, info.packageName, ai.uid, false);
        }
        sendPackageInstall(path, 1, 100);
    }

    /** Removes the package, its code and data, sends PACKAGE_REMOVED and onPackageUninstall. */
    private void uninstallPackage(String pkg) {
        PackageInfo old = installed(pkg);
        if (old != null) {
            shadowOf(getContext().getPackageManager()).deletePackage(pkg);
            FileUtil.delete(new File(getContext().getDataDir().getParentFile(), "app/" + pkg));
            if (old.applicationInfo.dataDir != null) {
                FileUtil.delete(new File(old.applicationInfo.dataDir));
            }
            sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, old.applicationInfo.uid, false);
        }
        Bundle params = new Bundle();
        params.putBoolean("success", old != null);
        params.putString("packageName", pkg);
        send("PackageUninstall", "onPackageUninstall", params);
    }

    /** Empties the package's data folder. */
    private void clearData(String pkg) {
        PackageInfo info = installed(pkg);
        File[] files = info == null || info.applicationInfo.dataDir == null
                ? null : new File(info.applicationInfo.dataDir).listFiles();
        Log.i(TAG, "clearData " + pkg + ": " + (files == null ? "no data folder" : files.length + " entries"));
        if (files != null) {
            for (File f : files) {
                FileUtil.delete(f);
            }
        }
    }

    /**
     * Grants or revokes a runtime permission through the package manager (a privileged app's
     * call) and sends OnGrantEvent / OnRevokeEvent; answers and sends error 0, or -1 when the
     * package manager refuses (package not installed, permission not requested).
     */
    private int changePermission(boolean grant, String pkg, String permission) {
        PackageManager pm = getContext().getPackageManager();
        int error = 0;
        try {
            if (grant) {
                pm.grantRuntimePermission(pkg, permission, Process.myUserHandle());
            } else {
                pm.revokeRuntimePermission(pkg, permission, Process.myUserHandle());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, (grant ? "grant " : "revoke ") + permission + " to " + pkg + ": " + e);
            error = -1;
        }
        Bundle params = new Bundle();
        params.putInt("error", error);
        params.putString("packageName", pkg);
        params.putString("permName", permission);
        send("PermissionEvent", grant ? "OnGrantEvent" : "OnRevokeEvent", params);
        return error;
    }

    private PackageInfo installed(String pkg) {
        try {
            return pkg == null ? null : getContext().getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void sendPackageInstall(String fileName, int status, int progress) {
        Bundle params = new Bundle();
        params.putInt("status", status);
        params.putString("fileName", fileName);
        params.putInt("progress", progress);
        send("PackageInstall", "onPackageInstall", params);
    }

    private void sendPackageBroadcast(String action, String pkg, int uid, boolean replacing) {
        Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
        intent.putExtra(Intent.EXTRA_UID, uid);
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        getContext().sendBroadcast(intent);
    }

    /** Bytes of the file, or of the regular files under the folder; 0 for none. */
    private static long size(String path) {
        File file = new File(path == null ? "" : path);
        File[] files = file.listFiles();
        long size = file.isFile() ? file.length() : 0;
        for (int i = 0; files != null && i < files.length; i++) {
            size += size(files[i].getPath());
        }
        return size;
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
