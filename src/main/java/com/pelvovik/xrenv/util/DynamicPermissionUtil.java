/*
 * Works out which runtime permissions this app should hold, and asks for them. The candidate set
 * is the manifest's requested permissions filtered by DynamicPermissionList, topped up with the
 * two storage permissions in NECESSARY_PERMISSIONS whenever the package lookup succeeds. The
 * request methods check the set first and call Activity.requestPermissions only when something is
 * missing, returning false so the caller waits for the result callback with the same request code.
 * allGranted and necessaryGranted then read that callback's arrays.
 */
package com.pelvovik.xrenv.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvovik.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DynamicPermissionUtil {

    private static final String TAG = "DynamicPermissionUtil";
    /**
     * Read and write external storage. These are added to every list built from a successful
     * lookup, and they are the only permissions whose denial necessaryGranted reports.
     */
    private static final List<String> NECESSARY_PERMISSIONS = Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /**
     * Returns true when nothing needs asking and false when a system request was issued. If
     * getPackageInfo throws, the list stays empty and the method returns true without requesting
     * anything.
     */
    public static boolean requestDynamicPermissions(Activity act, int requestCode) {
        // check request permissions
        List<String> permissions = new ArrayList<>();
        List<String> list = DynamicPermissionList.getDynamicPermissionList();
        try {
            PackageInfo packageInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_PERMISSIONS);
            if(packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    LogUtil.d(TAG, "request permission " + permission);

                    if (list.contains(permission)) {
                        permissions.add(permission);
                    }
                }
            }
            // containsAll fails if either storage permission is missing, and then both are
            // appended, so one that is already listed appears twice. For example, a manifest with
            // only READ gives [READ, READ, WRITE].
            if (!permissions.containsAll(NECESSARY_PERMISSIONS)) {
                permissions.addAll(NECESSARY_PERMISSIONS);
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int requestPermissionSize = permissions.size();
        for (String s : permissions) {
            LogUtil.d(TAG, "request dynamic permission " + s);
        }

        if (requestPermissionSize > 0) {
            // check request permissions
            String[] requestPermissions = permissions.toArray(new String[requestPermissionSize]);
            boolean allGranted = true;
            for (String permission : requestPermissions) {
                // Stops at the first permission not granted. One miss is enough to request the
                // whole array, including the permissions already granted.
                if (act.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {
                for (String permission : requestPermissions) {
                    LogUtil.d(TAG, "requestPermissions " + permission);
                }
                // The request is asynchronous, and the answer arrives in the activity's permission
                // result callback under requestCode, so false here means pending, not denied.
                act.requestPermissions(requestPermissions, requestCode);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Uses the same filtering as requestDynamicPermissions but only builds and returns the list,
     * for use with isPermissionsGranted. On lookup failure it returns an empty list.
     */
    public static List<String> getDynamicPermissionList(Context context) {
        // check request permissions
        List<String> permissions = new ArrayList<>();
        List<String> list = DynamicPermissionList.getDynamicPermissionList();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    LogUtil.d(TAG, "request permission " + permission);

                    if (list.contains(permission)) {
                        permissions.add(permission);
                    }
                }
            }
            if (!permissions.containsAll(NECESSARY_PERMISSIONS)) {
                permissions.addAll(NECESSARY_PERMISSIONS);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        for (String s : permissions) {
            LogUtil.d(TAG, "request dynamic permission " + s);
        }
        return permissions;
    }

    /**
     * Returns true only when every listed permission passes checkSelfPermission, and an empty list
     * returns true at once.
     */
    public static boolean isPermissionsGranted(Context context, List<String> permissions) {
        // check request permissions
        int requestPermissionSize = permissions.size();
        if (requestPermissionSize == 0) {
            return true;
        }

        String[] requestPermissions = permissions.toArray(new String[requestPermissionSize]);
        boolean allGranted = true;
        for (String permission : requestPermissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }

    /**
     * Checks and requests only the two storage permissions. The return meaning matches
     * requestDynamicPermissions: true if both are already granted, false once a request is sent.
     */
    public static boolean requestNecessaryPermissions(Activity act, int requestCode) {
        int requestPermissionSize = NECESSARY_PERMISSIONS.size();
        for (String s : NECESSARY_PERMISSIONS) {
            LogUtil.d(TAG, "request necessary permission " + s);
        }

        if (requestPermissionSize > 0) {
            // check request permissions
            String[] requestPermissions = NECESSARY_PERMISSIONS.toArray(new String[requestPermissionSize]);
            boolean allGranted = true;
            for (String permission : requestPermissions) {
                if (act.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {
                act.requestPermissions(requestPermissions, requestCode);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Only grantResults is read, and an empty array yields true. For example, results [GRANTED,
     * DENIED] return false at the second entry.
     */
    public static boolean allGranted(String[] permissions, int[] grantResults) {
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }

    /**
     * Matches results to permissions by index, so permissions must be at least as long as
     * grantResults. A denied permission outside NECESSARY_PERMISSIONS is ignored, so [CAMERA
     * denied, READ granted] returns true.
     */
    public static boolean necessaryGranted(String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && NECESSARY_PERMISSIONS.contains(permissions[i])) {
                return false;
            }
        }
        return true;
    }
}
