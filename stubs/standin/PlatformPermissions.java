/*
 * Registers the permissions declared in the framework jar's manifest with Robolectric's package
 * manager, each under the package name android.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the platform package ("android") declaring its permissions, which Robolectric's
 * package manager doesn't know: the permissions declared in the framework's own manifest (in the
 * android-all jar Robolectric runs, so their label and description resources resolve) are added
 * to the package manager.
 */
public class PlatformPermissions {

    public static void install(Context context) {
        PackageManager pm = context.getPackageManager();
        String framework = RuntimeEnvironment.getAndroidFrameworkJarPath().toString();
        PackageInfo platform = pm.getPackageArchiveInfo(framework, PackageManager.GET_PERMISSIONS);
        if (platform == null || platform.permissions == null) {
            System.out.println("host: no platform permissions in " + framework);
            return;
        }
        for (PermissionInfo info : platform.permissions) {
            info.packageName = "android";
            shadowOf(pm).addPermissionInfo(info);
        }
    }
}
