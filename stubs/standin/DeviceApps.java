/*
 * Installs packages only into Robolectric's shadow package manager, not as a device install would:
 * each native library is an empty file, and the signature holds the UTF-8 bytes of the
 * certificate's name rather than an encoded certificate.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Android apps installed on the device. "run standin.DeviceApps PKG[:LIB]...[@CERT]..."
 * installs each package through Robolectric's package manager with a launcher activity
 * PKG.MainActivity; each LIB (libxrdl.so makes an XR app) is put in the app's nativeLibraryDir;
 * CERT names the certificate the app is signed with ("platform": the system server's).
 */
public class DeviceApps {
    private static int sNextUid = 10100;

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] signed = arg.split("@");
            String[] parts = signed[0].split(":");
            install(parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
            if (signed.length > 1) {
                sign(parts[0], signed[1]);
            }
        }
    }

    public static void install(String pkg, String... libs) throws IOException, PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        File libDir = new File(app.getDir("apps", Context.MODE_PRIVATE), pkg + "/lib");
        libDir.mkdirs();
        for (String lib : libs) {
            new File(libDir, lib).createNewFile();
        }
        PackageInfo info = newPackage(pkg);
        info.applicationInfo.uid = sNextUid++;
        info.applicationInfo.nativeLibraryDir = libDir.getPath();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        System.out.println("host: installed " + pkg + " uid " + info.applicationInfo.uid
                + (libs.length > 0 ? " with " + String.join(",", libs) : ""));
    }

    /** The package's info, with its application's, to fill in before it is installed. */
    public static PackageInfo newPackage(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        return info;
    }

    /** Signs the installed package with the certificate named CERT, as its archive was signed. */
    static void sign(String pkg, String cert) {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(cert.getBytes(StandardCharsets.UTF_8))});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signingInfo = signing;
    }

    /** What the device sends once a package is installed: "host DeviceApps.added PKG". */
    public static void added(String pkg) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.fromParts("package", pkg, null)));
    }
}
