/*
 * Exercises package install and uninstall, permission requests and grants, and the OTA bundle
 * commands through one started host, using real archives built by the aapt tool. A pending
 * OtaUpdateInfo row is stored before Host.start so that the startup path installs it. Listeners 1
 * to 4 are registered and packageManagerInit is called before any install. Results come from
 * return codes, from native callbacks via await, from the HelperApp log tag, from
 * HelperApp.PERMISSION_REPLIES and from the Room table. Each step relies on state left by earlier
 * ones; for example, alpha version 2 must be installed before the downgrade to version 1.
 */
package com.pelvovik.systemserver.manager.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.pelvovik.systemserver.room.IPRoomBuilder;
import com.pelvovik.systemserver.room.OtaUpdateInfo;
import com.pelvovik.systemserver.room.OtaUpdateInfoDao;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.DeviceApps;
import standin.HelperApp;
import standin.Host;

/** Packages, permissions and the OTA bundle through the start, with the archives built by aapt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackageJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A minimal package PKG of version V asking for CAMERA, built with aapt. */
    private static File apk(File dir, String pkg, int v) throws Exception {
        // Each package and version gets its own subfolder, so the two alpha manifests don't
        // overwrite each other.
        File manifest = new File(dir, pkg + v + "/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + v + "\"><uses-sdk android:minSdkVersion=\"26\"/>"
                + "<uses-permission android:name=\"android.permission.CAMERA\"/><application/></manifest>").getBytes("UTF-8"));
        File apk = new File(dir, pkg + v + ".apk");
        // Needs aapt on the PATH and the framework resources at this fixed path. -f overwrites an
        // existing output, and inheritIO sends the tool's output to the test log.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A nonzero exit fails the test before a missing or partial archive can be used.
        assertEquals(0, p.waitFor());
        return apk;
    }

    /** Lets the app run until a callback line into native contains LINE (at most 5 s). */
    private static void await(String line) {
        assertTrue(line, Host.pumpUntil(() -> Host.called(line), 5000));
    }

    private static String msg(int cmd, String path) {
        // Builds an irisos-ota message from a numeric cmd and a path placed inside a JSON string;
        // below, cmd 1 is sent with an empty path and cmd 3 with a zip path.
        return "{\"action\":\"irisos-ota\",\"extras\":{\"cmd\":" + cmd + ",\"path\":\"" + path + "\"}}";
    }

    /** One start for all three: the managers are process singletons. */
    @Test
    public void packagesPermissionsAndOtaBundle() throws Exception {
        File dir = tmp.getRoot();
        File alpha1 = apk(dir, "com.example.alpha", 1);
        File alpha2 = apk(dir, "com.example.alpha", 2);
        // a row an earlier bundle left pending is installed at the start and marked done
        OtaUpdateInfoDao dao = IPRoomBuilder.getInstance().getRoomInstance().getOtaUpdateInfoDao();
        OtaUpdateInfo pending = new OtaUpdateInfo();
        // parseUpdateInfo fills the row from the delta archive and returns true on success; the
        // row keeps that archive's path, which getInfoByPath looks up after the start.
        assertTrue(pending.parseUpdateInfo(RuntimeEnvironment.getApplication(), apk(dir, "com.example.delta", 1).getPath()));
        dao.insert(pending);
        Host.start();
        // The sticky broadcast with status 1 signals that the pending install finished, after
        // which the row reads isUpdated.
        await("nativeBroadcastStickyMessage({\"action\":\"irisos-ota\",\"extras\":{\"cmd\":4,\"status\":1}})");
        assertTrue(dao.getInfoByPath(pending.filePath).isUpdated);
        Host.call("registerPackageInfoListener", "1", "0");
        Host.call("registerPackageInstallEventListener", "2");
        Host.call("registerPackageUninstallEventListener", "3");
        Host.call("setPermissionEventCallback", "4");
        Host.call("packageManagerInit");

        // install: begin, finish 0, and the new app added to native's list
        Host.call("installPackage", alpha2.getPath());
        // The install event is followed by a package-list callback to listener 1 with second
        // argument 0; the uninstall further down sends 1 in that position.
        await("nativeHandlePackageInstallEvent(2, \"android://com.example.alpha\", 1, 0)");
        await("nativeCallPackageFunction(1, 0, ");
        // a downgrade, a file that isn't an archive, an uninstalled package, a name without android://
        Host.call("installPackage", alpha1.getPath());
        // Installing version 1 over the installed version 2 reports -10001 in the event's result
        // field.
        await("nativeHandlePackageInstallEvent(2, \"android://com.example.alpha\", 1, -10001)");
        // A missing file is refused with -10000 as the return value, not through an event.
        assertEquals(-10000, Host.call("installPackage", dir.getPath() + "/none.apk"));
        assertEquals(-6, Host.call("uninstallPackage", "android://com.example.missing"));
        assertEquals(-21, Host.call("clearData", "android://com.example.missing"));
        assertEquals(false, Host.call("isSystemSignature", "com.example.missing"));
        assertEquals(0, Host.call("clearData", "com.example.alpha"));
        assertTrue(Host.pumpUntil(() -> ShadowLog.getLogsForTag("HelperApp").stream()
                .anyMatch(l -> l.msg.startsWith("clearData com.example.alpha")), 5000));
        // an xr package broadcast without its packageName extra is ignored
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("xr.intent.action.PACKAGE_ADDED",
                Uri.parse("package:com.example.alpha")));
        // A condition that is never true makes pumpUntil just run the app for 50 ms so the
        // broadcast gets handled; nothing is asserted, so this only shows that handling it causes
        // no failure.
        Host.pumpUntil(() -> false, 50);

        // an app's request is answered after SystemUI's answer, not before; each icon is drawn to its own file
        Host.replay("host HelperApp.permissionRequest com.example.alpha android.permission.CAMERA");
        // Runs the app for 200 ms; the reply list is still empty afterwards, so the request is
        // held until SystemUI's answer arrives.
        Host.pumpUntil(() -> false, 200);
        assertTrue(HelperApp.PERMISSION_REPLIES.isEmpty());
        String camera = new JSONObject((String) Host.call("getPermissionInfo", "android://com.example.alpha",
                "android.permission.CAMERA")).getString("permIcon");
        // Two different permissions of the same app must have different icon paths.
        assertNotEquals(camera, new JSONObject((String) Host.call("getPermissionInfo", "android://com.example.alpha",
                "android.permission.RECORD_AUDIO")).getString("permIcon"));
        Bitmap icon = BitmapFactory.decodeFile(camera);
        // The centre pixel must not be 0 (transparent black), which shows the icon was actually
        // drawn; NATIVE graphics mode is what gives BitmapFactory real pixels here.
        assertNotEquals(0, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        // grant through the helper, then the event carries the granted state; unknown package: -21
        Host.call("grantPermission", "android://com.example.alpha", "android.permission.CAMERA");
        await("nativeHandlePermissionGrantEvent(4, 0, \"com.example.alpha\", {\"packageName\":\"com.example.alpha\"");
        // SystemUI's answer for the package releases the held request, and the helper then records
        // the reply "com.example.alpha [0]".
        Host.call("handleXRSystemMessage", "{\"action\":\"XR_ACTION_SYSTEM_RESPONSE_PERMISSIONS\",\"extras\":{\"package\":\"com.example.alpha\"}}");
        assertTrue(Host.pumpUntil(() -> HelperApp.PERMISSION_REPLIES.contains("com.example.alpha [0]"), 5000));
        assertTrue(((String) Host.call("getPermissionInfo", "android://com.example.alpha",
                "android.permission.CAMERA")).contains("\"state\":0"));
        Host.call("grantPermission", "android://com.example.alpha", "android.permission.CAMERA");
        await("nativeHandlePermissionGrantEvent(4, 0, \"android://com.example.alpha\", {\"packageName\":\"com.example.alpha\"");
        Host.call("grantPermission", "com.example.alpha", "android.permission.CAMERA");
        await("nativeHandlePermissionGrantEvent(4, -21, \"com.example.alpha\", null)");
        Host.call("requestPermission", "android://com.example.alpha", "android.permission.CAMERA");
        // The permission list is a JSON string nested inside the message, which is why its quotes
        // are escaped.
        await("\"package\":\"com.example.alpha\",\"permissionsInfo\":\"[{\\\"permName\\\":\\\"android.permission.CAMERA\\\"}]\"");

        // a bundle of two apks: cmd 1 answered with 2; cmd 3 installs both, records them, succeeds
        File zip = new File(dir, "ota.zip");
        // The bundle holds the gamma archive and version 2 of the helper package, each stored
        // under its own file name.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : new File[]{apk(dir, "com.example.gamma", 1), apk(dir, "com.pelvovik.androidhelper", 2)}) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        Host.call("handleXRSystemMessage", msg(1, ""));
        await("{\"action\":\"irisos-ota\",\"extras\":{\"cmd\":2}}");
        Host.call("handleXRSystemMessage", msg(3, zip.getPath()));
        // Waits until exactly two identical success broadcasts have been recorded.
        assertTrue(Host.pumpUntil(() -> Host.callbacks().stream().filter(l -> l.equals("native <- nativeBroadcastStickyMessage("
                + "{\"action\":\"irisos-ota\",\"extras\":{\"cmd\":4,\"status\":1}})")).count() == 2, 5000));
        List<OtaUpdateInfo> rows = dao.getUpdateInfos();
        // getUpdateInfos returns two rows, and all of them must be marked updated.
        assertEquals(2, rows.size());
        assertTrue(rows.stream().allMatch(r -> r.isUpdated));
        Host.call("handleXRSystemMessage", msg(3, dir.getPath() + "/none.zip"));
        // A bundle path that doesn't exist reports status -2.
        await("{\"cmd\":4,\"status\":-2}");

        // uninstall: the event, and REMOVE names the app so native drops it
        assertEquals(0, Host.call("uninstallPackage", "android://com.example.alpha"));
        await("nativeHandlePackageUninstallEvent(3, \"android://com.example.alpha\", 0)");
        await("nativeCallPackageFunction(1, 1, {\"icon\":\"\",\"runningIcon\":\"\",\"desc\":\"\",\"name\":\"android://com.example.alpha\"");
        assertFalse((Boolean) Host.call("isSystemSignature", "com.example.gamma"));
        DeviceApps.main(new String[]{"com.example.platform@platform"});
        // After DeviceApps.main adds com.example.platform with the @platform suffix,
        // isSystemSignature returns true for it, unlike for gamma.
        assertTrue((Boolean) Host.call("isSystemSignature", "com.example.platform"));
        Host.quit();
    }
}
