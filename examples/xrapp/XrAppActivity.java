/*
 * Runs an XR app under Robolectric. main installs a package record with XR meta-data into the
 * shadow package manager, then builds and sets up the activity, adding cloud-render address extras
 * when they are given. onCreate starts the connection, and the listener callbacks do the rest: on
 * success the activity asks for a surface and, when an ip extra is present, starts the cloud
 * render on it. Every callback line is added to EVENTS as well as printed.
 */
package xrapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Surface;

import com.pelvovik.xrenv.XRConnectUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceApps;

/**
 * Example XR app (the part an app plays on the project's xrenv library): an activity that connects
 * to the core service through XRConnectUtil, then asks for a surface as its native code does and,
 * if told, shows a cloud render stream on it. "run xrapp.XrAppActivity [IP PORT]" installs the app
 * (package com.pelvovik.demo.xrapp, its manifest's XR meta-data) and starts the activity; what it
 * hears is printed as "xrapp: ...".
 */
public class XrAppActivity extends Activity implements XRConnectUtil.ConnectListener {
    static final String PACKAGE = "com.pelvovik.demo.xrapp";
    /** What the running app heard, for tests. */
    public static final List<String> EVENTS = new ArrayList<>();

    private XRConnectUtil mXRConnectUtil;

    public static void main(String[] args) {
        PackageInfo info = DeviceApps.newPackage(PACKAGE);
        info.applicationInfo.nonLocalizedLabel = "XR demo";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("XRAppMode", "immersive");
        info.applicationInfo.metaData.putString("XRAppType", "popup");
        info.applicationInfo.metaData.putString("XRShutdownMode", "OnLastWindowClose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Events from an earlier run in the same process are dropped first.
        EVENTS.clear();
        Intent intent = new Intent();
        // Extras are added only when there are exactly two arguments; without them the app stops
        // after creating the surface.
        if (args.length == 2) {
            intent.putExtra("ip", args[0]).putExtra("port", Integer.parseInt(args[1]));
        }
        // setup takes the activity through create, start and resume, so onCreate has started
        // connecting before main returns.
        Robolectric.buildActivity(XrAppActivity.class, intent).setup();
    }

    /** The app runs as its own package. */
    @Override
    public String getPackageName() {
        return PACKAGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connector gets this activity both as its host and as its listener, and asks for the
        // immersive library type.
        mXRConnectUtil = new XRConnectUtil(this, this, XRConnectUtil.XR_LIB_TYPE_IMMERSIVE);
        mXRConnectUtil.connectXRService();
    }

    @Override
    public void onConnectSuccess() {
        print("onConnectSuccess");
        // createSurface fills this one-element array with the surface handle.
        int[] handle = new int[1];
        Surface surface = mXRConnectUtil.createSurface(320, 240, 1, handle);
        print("createSurface 320x240 = " + surface + " handle " + handle[0]);
        String ip = getIntent().getStringExtra("ip");
        if (ip != null) {
            // The port is 0 if the extra is missing.
            int port = getIntent().getIntExtra("port", 0);
            print("startCloudRender " + ip + ":" + port + " = "
                    + mXRConnectUtil.startCloudRender(surface, ip, port, 320, 240, 1));
        }
    }

    @Override
    public void onConnectFail(ErrorCode errorCode, String errorMsg) {
        print("onConnectFail " + errorCode + " " + errorMsg);
    }

    @Override
    public void onDisconnect() {
        print("onDisconnect");
    }

    private static void print(String event) {
        EVENTS.add(event);
        System.out.println("xrapp: " + event);
    }
}
