/*
 * Drives the app, window and runner managers through one started host and checks each outcome
 * against the callback lines recorded toward native, not only against return values. The steps
 * share process-wide state, so their order matters. The compositor-ready call, the init call and
 * the listener registrations come before any start. The demo package is installed before it is
 * started. The package listeners and packageManagerInit come before the runner registers, so the
 * packages already in its folder get reported. Waits use await, which pumps the host for up to
 * five seconds and fails with the awaited line as its message.
 */
package com.pelvovik.systemserver.manager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvovik.runner.RunnerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

import demorunner.DemoRunner;
import standin.DeviceApps;
import standin.Host;

/** Apps, virtual display windows and runners through the start. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Gives each run fresh folders for the runner's package directory and for the install source,
     * and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Lets the app run until a callback line into native contains LINE (at most 5 s). */
    private static void await(String line) {
        // pumpUntil's result is asserted, so a callback that never arrives fails the test and
        // names the expected line instead of hanging.
        assertTrue(line, Host.pumpUntil(() -> Host.called(line), 5000));
    }

    /** One start for all three: the managers are process singletons. */
    @Test
    public void appsWindowsAndRunners() throws Exception {
        Host.start();
        DeviceApps.install("com.demo.one");
        Host.call("onCompositorReady");
        Host.call("appManagerInit");
        // Registers listener 1, which is the first argument of every nativeCallAppFunction line
        // awaited below.
        Host.call("registerAppInfoListener", "1", "0");

        // started on the virtual display, found by its process, closed through its window
        Host.call("startAppWithMessage", "android://com.demo.one", "null", "false");
        // The trailing 0 is the result of a successful start; the uninstalled explicit class below
        // reports -1 in the same place.
        await("nativeCallAppFunction(1, 0, \"android://com.demo.one\", \"\", 0)");
        // Element 0 of getProcessInfo's array is used as the pid, and findAppInfo maps that pid
        // back to the package name.
        int pid = ((int[]) Host.call("getProcessInfo", "android://com.demo.one"))[0];
        assertEquals("com.demo.one", Host.call("findAppInfo", "" + pid, "1", "5"));
        // an explicit class that isn't installed is reported NO_APP_FOUND
        Host.call("startAppWithMessage", "android://com.demo.missing/.Main", "null", "false");
        await("nativeCallAppFunction(1, 0, \"android://com.demo.missing/.Main\", \"\", -1)");

        // HIDE_WINDOW / SHOW_WINDOW change the window; its close is a normal close (0, not -4)
        Host.replay("broadcast xr.intent.action.HIDE_WINDOW packageName=com.demo.one");
        // Element 2 of getWindowIndex's array follows visibility here: 0 after HIDE_WINDOW and 1
        // after SHOW_WINDOW.
        assertEquals(0, ((int[]) Host.call("getWindowIndex", "com.demo.one"))[2]);
        Host.replay("broadcast xr.intent.action.SHOW_WINDOW packageName=com.demo.one");
        assertEquals(1, ((int[]) Host.call("getWindowIndex", "com.demo.one"))[2]);
        Host.call("closeApp", "android://com.demo.one");
        await("nativeCallAppFunction(1, 1, \"android://com.demo.one\", \"\", 0)");
        // Once the window has closed, element 0 reads -1.
        assertEquals(-1, ((int[]) Host.call("getWindowIndex", "com.demo.one"))[0]);
        // a message's android_uri, action and extras go into the intent the app is started with
        Host.call("startAppWithMessage", "android://com.demo.one", "{\"key\":[\"android_uri\",\"name\"],"
                + "\"value\":[\"intent://page#Intent;scheme=demo;end\",\"v\"],\"datatype\":[\"11\",\"11\"],\"action\":\"demo.SHOW\"}", "false");
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Peeks at the next started activity without consuming it until one with a START_XRAPP
        // extra appears; getNextStartedActivity then takes that same intent.
        assertTrue(Host.pumpUntil(() -> shadowApp.peekNextStartedActivity().getStringExtra("START_XRAPP") != null, 5000));
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals("demo.SHOW demo://page v", started.getAction() + " " + started.getData() + " " + started.getStringExtra("name"));

        // the example runner registers once per prefix, and the packages already in its folder
        // reach native as it registers; then it installs, opens, uninstalls
        File dir = tmp.newFolder("demo");
        // Writes two package files, each holding a single name line, before the runner exists;
        // they must show up in listener 4's callbacks once it registers.
        for (String app : new String[]{"comet", "orbit"}) {
            Files.write(new File(dir, app + ".demo").toPath(), ("name=" + app + "\n").getBytes("UTF-8"));
        }
        Host.call("registerPackageInfoListener", "4", "0");
        Host.call("registerPackageInstallEventListener", "2");
        Host.call("registerPackageUninstallEventListener", "3");
        Host.call("packageManagerInit");
        DemoRunner runner = new DemoRunner(dir);
        // The first registration returns 0, and registering the same runner again returns -1.
        assertEquals(0, RunnerManager.getInstance().registerRunner(runner));
        assertEquals(-1, RunnerManager.getInstance().registerRunner(runner));
        for (String app : new String[]{"demo://comet", "demo://orbit"}) {
            assertTrue(app, Host.callbacks().stream().anyMatch(l -> l.startsWith("native <- nativeCallPackageFunction(4, 7, ")
                    && l.contains("\"name\":\"" + app + "\"")));
        }
        File pkg = new File(tmp.newFolder("pkg"), "hello.demo");
        Files.write(pkg.toPath(), "name=hello\nversionCode=2\n".getBytes("UTF-8"));
        // The path has no extension and no file behind it, and nothing is awaited for it; the next
        // install must still succeed.
        Host.call("installPackage", new File(dir, "hello").getPath()); // no file type: no runner takes it
        Host.call("installPackage", pkg.getPath());
        await("nativeHandlePackageInstallEvent(2, \"demo://hello\", 1, 0)");
        Host.call("startAppWithMessage", "demo://hello", "null", "false");
        // The second argument is 2 here, where the Android app start gave 0; the listener and
        // result positions stay the same.
        await("nativeCallAppFunction(1, 2, \"demo://hello\", \"\", 0)");
        Host.call("closeApp", "demo://hello");
        await("nativeCallAppFunction(1, 1, \"demo://hello\", \"\", 0)");
        Host.call("startAppWithMessage", "demo://nothere", "null", "false");
        // An unknown runner package fails with -1, like the missing Android class.
        await("nativeCallAppFunction(1, 0, \"demo://nothere\", \"\", -1)");
        // uninstallPackage returns 0 straight away, and the event then reaches listener 3.
        assertEquals(0, Host.call("uninstallPackage", "demo://hello"));
        await("nativeHandlePackageUninstallEvent(3, \"demo://hello\", 0)");
    }
}
