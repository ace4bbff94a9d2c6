/*
 * Calls the ixrsdk managers one after another on one thread, after IXRSdk.init. It covers the
 * installed-app list, typed property writes each followed by a read of the same name, a message
 * broadcast, text and key input, and then the math helpers, printing every return value. The
 * listener is registered before the writes, so changes to demo.fps and demo.on can reach it, while
 * the other names are not watched.
 */
package ixrsdkclient;

import com.pelvovik.systemserver.ixrsdk.IXRSdk;
import com.pelvovik.systemserver.ixrsdk.app.IXRMessage;
import com.pelvovik.systemserver.ixrsdk.app.IXRPackageInfo;
import com.pelvovik.systemserver.ixrsdk.input.IXRInputMethod;
import com.pelvovik.systemserver.ixrsdk.input.IXRKeyEvent;
import com.pelvovik.systemserver.ixrsdk.manager.IXRAppManager;
import com.pelvovik.systemserver.ixrsdk.manager.IXRPackageManager;
import com.pelvovik.systemserver.ixrsdk.manager.IXRPropertyManager;
import com.pelvovik.systemserver.ixrsdk.mathhelper.QuatMath;
import com.pelvovik.systemserver.ixrsdk.mathhelper.UnitConvert;

import java.util.Arrays;

/**
 * Example in-process caller of the ixrsdk classes (the part an SDK user plays): lists the installed
 * apps, sets and reads properties (with a listener on two of them), broadcasts an app message,
 * commits text and a key event, and uses QuatMath/UnitConvert. "run ixrsdkclient.IxrSdkClient
 * [PROPERTY...]" also reads each named property (unset ones give the default). Results are printed
 * as "ixrsdkclient: ...".
 */
public class IxrSdkClient {
    public static void main(String[] args) {
        IXRSdk.init();
        for (IXRPackageInfo app : IXRPackageManager.getInstance().getInstalledAppList()) {
            print("app " + app.getName() + " pkg " + app.getPkg() + " version " + app.getVersionName()
                    + " xr " + app.isXrApp());
        }

        IXRPropertyManager.getInstance().registerListener(name -> print("onPropertyChanged " + name),
                Arrays.asList("demo.fps", "demo.on"));
        // Each set prints its return value, and the following get reads back with a default that
        // differs from the written value, so a write that didn't take shows up as the default.
        print("setInt demo.fps = " + IXRPropertyManager.setInt("demo.fps", 90));
        print("getInt demo.fps = " + IXRPropertyManager.getInt("demo.fps", -1));
        print("setBoolean demo.on = " + IXRPropertyManager.setBoolean("demo.on", true));
        print("getBoolean demo.on = " + IXRPropertyManager.getBoolean("demo.on", false));
        // demo.unset is never written here, so this shows what a read of an unset name gives, with
        // -7 as the default.
        print("getLong demo.unset = " + IXRPropertyManager.getLong("demo.unset", -7));
        print("setString demo.greeting = " + IXRPropertyManager.setString("demo.greeting", "hello"));
        print("getString demo.greeting = " + IXRPropertyManager.getString("demo.greeting", "none"));
        print("setIntArray demo.size = " + IXRPropertyManager.setIntArray("demo.size", new int[]{1920, 1080}));
        // Reads back with an empty array as the default.
        print("getIntArray demo.size = " + Arrays.toString(IXRPropertyManager.getIntArray("demo.size", new int[0])));
        // Each extra argument is read as a string, with (default) as the fallback.
        for (String name : args) {
            print("getString " + name + " = " + IXRPropertyManager.getString(name, "(default)"));
        }

        IXRMessage message = new IXRMessage();
        message.setAction("demo.action.HELLO");
        message.setPackageName("ixrsdkclient");
        message.setIntExtra("count", 3);
        message.setStringExtra("text", "hello");
        // Reads the action and the int extra back from the message before it is broadcast.
        print("message " + message.getAction() + " count " + message.getIntExtra("count"));
        print("broadcastMessage = " + IXRAppManager.getInstance().broadcastMessage(message));

        IXRInputMethod.getInstance().commitText("hello");
        IXRKeyEvent event = new IXRKeyEvent();
        // Action, key code and both times are set before the event is committed, and then read
        // back afterwards.
        event.setAction(0);
        event.setKeyCode(66);
        event.setDownTime(1000);
        event.setEventTime(1000);
        IXRInputMethod.getInstance().commitKeyEvent(event);
        print("key event action " + event.getAction() + " code " + event.getKeyCode());

        // Axis (0, 0, 1) and angle 90; the resulting quaternion is then applied to the unit x
        // vector.
        float[] quat = QuatMath.fromAxisAngle(0, 0, 1, 90);
        print("fromAxisAngle z 90 = " + Arrays.toString(quat));
        print("rotate x by it = " + Arrays.toString(QuatMath.rotate(quat, new float[]{1, 0, 0})));
        print("dp2Px 480dpi 10dp = " + UnitConvert.dp2Px(480, 10));
    }

    private static void print(String line) {
        System.out.println("ixrsdkclient: " + line);
    }
}
