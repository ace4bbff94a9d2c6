package com.pelvovik.systemserver.manager.pkg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CExploreTest {
    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo("/tmp/C/alpha.apk", PackageManager.GET_PERMISSIONS);
        System.out.println("archive " + pi + " " + (pi == null ? "" : pi.packageName + " " + pi.versionCode + " " + java.util.Arrays.toString(pi.requestedPermissions) + " flags " + java.util.Arrays.toString(pi.requestedPermissionsFlags) + " ai " + pi.applicationInfo + " src " + pi.applicationInfo.sourceDir));
        PackageInfo p0 = pm.getPackageArchiveInfo("/tmp/C/alpha.apk", 0);
        System.out.println("archive0 " + p0.requestedPermissions);
        try {
            PermissionInfo info = pm.getPermissionInfo("android.permission.CAMERA", 0);
            System.out.println("perm " + info + " group " + info.group + " prot " + info.getProtection() + " label " + info.loadLabel(pm) + " icon " + info.loadIcon(pm));
        } catch (Exception e) { System.out.println("perm " + e); }
        java.lang.reflect.Field fld = org.robolectric.shadows.ShadowPackageManager.class.getDeclaredField("AOSP_PLATFORM_PERMISSIONS"); fld.setAccessible(true);
        System.out.println("aosp " + ((java.util.Map) fld.get(null)).keySet());
        PackageInfo fw = pm.getPackageArchiveInfo("/usr/share/android-framework-res/framework-res.apk", PackageManager.GET_PERMISSIONS);
        System.out.println("fw " + fw + " perms " + (fw == null || fw.permissions == null ? -1 : fw.permissions.length));
        if (fw != null) for (PermissionInfo p : fw.permissions) if (p.name.contains("CAMERA")) System.out.println(p + " g=" + p.group + " prot=" + p.getProtection() + " label=" + p.labelRes + " " + p.nonLocalizedLabel);
        shadowOf(pm).installPackage(pi);
        PackageInfo in = pm.getPackageInfo("com.example.alpha", PackageManager.GET_PERMISSIONS);
        System.out.println("installed " + java.util.Arrays.toString(in.requestedPermissions) + " dataDir " + in.applicationInfo.dataDir + " uid " + in.applicationInfo.uid + " " + in.firstInstallTime);
        System.out.println("check " + pm.checkPermission("android.permission.CAMERA", "com.example.alpha"));
        pm.grantRuntimePermission("com.example.alpha", "android.permission.CAMERA", android.os.Process.myUserHandle());
        pm.getGroupOfPlatformPermission("android.permission.CAMERA", Runnable::run, g -> System.out.println("group " + g));
        System.out.println("check2 " + pm.checkPermission("android.permission.CAMERA", "com.example.alpha"));
        System.out.println("sig " + pm.getPackageInfo("com.example.alpha", PackageManager.GET_SIGNING_CERTIFICATES).signingInfo);
        System.out.println("label " + pm.getApplicationLabel(pm.getApplicationInfo("com.example.alpha", 128)));
    }
}
