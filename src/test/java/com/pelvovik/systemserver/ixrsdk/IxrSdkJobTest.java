/*
 * Exercises the ixrsdk and utils libraries. The first test starts Host, runs the ixrsdkclient
 * example, and checks that its broadcast and key event reach native and that its property is
 * stored. The second test runs under a plain Application and covers quaternion and vector math,
 * asset syncing, and reading a file through a provider registered for com.pelvovik.xr. It also
 * checks that ExecuteTaskManager keeps running work across doDestroy. XrFiles is that provider and
 * serves files below its root field.
 */
package com.pelvovik.systemserver.ixrsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelvovik.systemserver.ixrsdk.manager.IXRPropertyManager;
import com.pelvovik.utils.AssetFolderSync;
import com.pelvovik.utils.ExecuteTaskManager;
import com.pelvovik.utils.Quaternion;
import com.pelvovik.utils.StreamUtils;
import com.pelvovik.utils.Vector3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Host;

/** The ixrsdk library through the start: the example's calls reach the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IxrSdkJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exampleCallsReachNative() throws Exception {
        Host.start();
        // Host runs the ixrsdkclient.IxrSdkClient class and records its native calls as lines
        // starting with "native <-". The checks below match those lines exactly or by prefix.
        Host.replay("run ixrsdkclient.IxrSdkClient");
        assertTrue(Host.callbacks().contains("native <- nativeBroadcastMessage({\"action\":\"demo.action.HELLO\","
                + "\"packageName\":\"ixrsdkclient\",\"extras\":{\"count\":3,\"text\":\"hello\"}})"));
        // Only the prefix is fixed, action 0 with keyCode 66, so the rest of the event's JSON may
        // vary.
        assertTrue(Host.callbacks().stream().anyMatch(l -> l.startsWith("native <- nativeCommitKeyEvent({\"action\":0,\"keyCode\":66")));
        // The example must have set demo.greeting to hello; getting the "none" default would show
        // it hadn't.
        assertEquals("hello", IXRPropertyManager.getString("demo.greeting", "none"));
        // a property that isn't set gives the default
        assertEquals(-1, IXRPropertyManager.getInt("demo.not.set", -1));
        Host.quit();
    }

    /** The utils library needs no start (a plain Application). */
    @Test
    @Config(application = Application.class)
    public void utilsMathAssetsAndTasks() throws Exception {
        // the identity is no rotation; a quarter turn about z is the third angle
        assertArrayEquals(new double[]{0, 0, 0}, Quaternion.Identity().toEulerAngle(), 1e-9);
        // toEulerAngleYXZ is checked only at the identity, where every axis order gives zeros.
        assertArrayEquals(new double[]{0, 0, 0}, Quaternion.Identity().toEulerAngleYXZ(), 1e-9);
        // AngleAxis takes degrees here: 90 about z gives π/2 ≈ 1.5708 as the third angle, within
        // 1e-6.
        assertArrayEquals(new double[]{0, 0, Math.PI / 2}, Quaternion.AngleAxis(90, new Vector3(0, 0, 1)).toEulerAngle(), 1e-6);
        // (2,0,0) and (3,0,0) are parallel, so their angle is 0 whatever their lengths.
        assertEquals(0, new Vector3(2, 0, 0).Angle(new Vector3(3, 0, 0)), 1e-3);

        // a copied asset file is a success; the asset root ("") is checked file by file
        Context context = RuntimeEnvironment.getApplication();
        // The copy can only succeed if module.json is among the test application's assets.
        assertEquals(AssetFolderSync.SyncResult.SYNC_SUCCEED, AssetFolderSync.doSyncAssetFileToFile(context,
                context.getAssets(), "module.json", new File(tmp.getRoot(), "module.json")));
        // A new, empty folder holds none of the assets, so the asset root must report that a sync
        // is needed.
        assertTrue(AssetFolderSync.checkNeedSync(context, "", tmp.newFolder("root")));

        // a file read by its path through the com.pelvovik.xr provider
        Files.write(new File(tmp.getRoot(), "shared.txt").toPath(), "text".getBytes("UTF-8"));
        // Robolectric registers the provider under the com.pelvovik.xr authority. Its root is set
        // right after creation and before any openFile, pointing at the folder that holds
        // shared.txt.
        Robolectric.buildContentProvider(XrFiles.class).create("com.pelvovik.xr").get().root = tmp.getRoot();
        // The relative path is resolved through that provider, and the file's whole text comes
        // back.
        assertEquals("text", StreamUtils.get(context, "shared.txt"));

        // runnables run beside the task loop, and after doDestroy a new manager takes them
        CountDownLatch ran = new CountDownLatch(1);
        // The latch is counted down on whichever thread runs the runnable, and the test waits at
        // most 5 s for it.
        ExecuteTaskManager.getInstance().execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // After doDestroy, getInstance must hand out a manager that still runs work, here through
        // the two-argument execute.
        ExecuteTaskManager.getInstance().doDestroy();
        CountDownLatch again = new CountDownLatch(1);
        ExecuteTaskManager.getInstance().execute(again::countDown, 10);
        assertTrue(again.await(5, TimeUnit.SECONDS));
        ExecuteTaskManager.getInstance().doDestroy();
    }

    /** The outside app's com.pelvovik.xr provider: serves the files of a folder, read-only. */
    public static class XrFiles extends ContentProvider {
        /**
         * The folder that served paths are resolved under; it stays null until the test assigns it
         * after creation.
         */
        File root;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any mode other than plain read, such as "w" or "rw", is refused with
            // FileNotFoundException, the usual way a provider reports a file it won't open.
            if (ParcelFileDescriptor.parseMode(mode) != ParcelFileDescriptor.MODE_READ_ONLY) {
                throw new FileNotFoundException("read-only: " + mode);
            }
            return ParcelFileDescriptor.open(new File(root, uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The other provider operations do nothing; only openFile serves data.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
