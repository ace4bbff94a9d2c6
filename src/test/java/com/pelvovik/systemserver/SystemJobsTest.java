/*
 * Runs one Host.start of the system server and takes it through its jobs in order: the ready
 * broadcast and receivers, thread priority through the helper, compositor readiness, a layer
 * surface and vsync timestamps, and screen and glass events. It then sends XR system messages,
 * including a ROM update from a zip, and finally quits. Every step shares the same process
 * singletons, so later steps rely on what earlier ones set up, such as the system.ini written
 * before the start and the display listener registered before the broadcasts. Broadcasts are read
 * back from Robolectric's shadow application.
 */
package com.pelvovik.systemserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Choreographer;
import android.view.Surface;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.manager.IPSystemInfoManager;
import com.pelvovik.systemserver.manager.IPVSyncManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Host;

/** Start, quit, broadcasts, priority, compositor, system messages and layers through the start. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lists the actions of every broadcast the application has sent so far. The checks use
     * contains, so repeats and order don't matter.
     */
    private static List<String> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }

    /** One start for all of them: the managers are process singletons. */
    @Test
    public void startCompositorLayersEventsMessagesAndQuit() throws Exception {
        // the ROM version stored before a ROM update (the device then starts with a newer build)
        Files.write(new File(CoreConfig.getSystemEtcPath(), "system.ini").toPath(),
                "romVer=14.old\n".getBytes(StandardCharsets.UTF_8));
        // ready broadcast, both receivers registered
        Host.start();
        assertTrue(broadcasts().contains("xr.intent.action.ACTION_IRIS_SERVICE_READY"));
        List<String> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .map(w -> w.broadcastReceiver.getClass().getSimpleName()).collect(Collectors.toList());
        // Receivers are compared by simple class name, and containsAll allows extra receivers
        // beyond these two.
        assertTrue(receivers.containsAll(List.of("IPDeviceInfoReceiver", "IPPermissionBroadReceiver")));

        // the helper sets the priority
        assertEquals(0, Host.call("setThreadPriority", "1", "2", "10"));

        // compositor ready: properties, bound services, broadcast
        assertEquals(0, Host.call("onCompositorReady"));
        assertTrue(broadcasts().contains("xr.intent.action.ACTION_IRIS_COMPOSITOR_READY"));

        // a layer of the asked size, vsync timestamps
        Surface surface = (Surface) Host.call("createLayerSurface", "0", "0", "640", "480");
        assertNotNull(surface);
        // Destroying the layer must release the Surface returned above, which the next line checks
        // through isValid.
        Host.call("destroyLayer", "$");
        assertFalse(surface.isValid());
        Host.call("startVSync");
        // The timestamp comes back boxed. Any positive value shows that at least one vsync was
        // recorded between startVSync and the read.
        assertTrue((Long) Host.call("getTimeStamp") > 0);
        Host.call("stopVSync");
        // a stop asked in the frame before the vsync callback's still stops the timestamps
        Choreographer.getInstance().postFrameCallback(t -> IPVSyncManager.getInstance().stopVSync());
        // The frame callback posted above runs at the first frame after this start, so stopVSync
        // is asked for before the vsync callback has recorded much.
        IPVSyncManager.getInstance().startVSync();
        Host.replay("wait 100");
        // mVSyncQueue is private, so reflection reads the live collection. Clearing it after the
        // first wait drops whatever was queued before the stop took hold, and the second wait
        // shows that nothing more arrives.
        Field field = IPVSyncManager.class.getDeclaredField("mVSyncQueue");
        field.setAccessible(true);
        Collection<?> timestamps = (Collection<?>) field.get(IPVSyncManager.getInstance());
        timestamps.clear();
        Host.replay("wait 100");
        assertTrue(timestamps.isEmpty());

        // screen and glass events reach the display listener; the top app resumes
        Host.call("registerDisplayInfoListener", "5", "6");
        // The display listener registered with 5, 6 receives these broadcasts. The two checks
        // below expect event 0 once with 0.0 and once with 1.0, one for the screen broadcast and
        // one for the glass broadcast.
        Host.replay("broadcast android.intent.action.SCREEN_OFF",
                "broadcast xr.intent.action.GLASS_ON",
                "broadcast xr.intent.action.RESUME_TOP_APP topPackage=com.example.one");
        assertTrue(Host.called("nativeCallDisplayFunction(5, 6, 0, 0.0)"));
        assertTrue(Host.called("nativeCallDisplayFunction(5, 6, 0, 1.0)"));
        assertTrue(Host.called("XR_SYSTEM_RESUME_AFTER_EXTERNAL_FULLSCREEN\",\"package_name\":\"android://com.example.one"));

        // system messages: fullscreen answer, ROM version with the build date, ROM update progress
        File rom = tmp.newFile("rom.zip");
        // A zip holding a single 4096-byte payload.bin entry serves as the update file that the
        // cmd 3 message points at.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rom))) {
            zip.putNextEntry(new ZipEntry("payload.bin"));
            zip.write(new byte[4096]);
        }
        Host.replay("handleXRSystemMessage {\"action\":\"XRSystem\",\"extras\":{\"action\":\"XR_SYSTEM_REQUEST_FOR_IF_EXTERNAL_FULLSCREEN\",\"package_name\":\"web://x\"}}",
                "handleXRSystemMessage {\"action\":\"android-rom-ota\",\"extras\":{\"cmd\":1}}",
                "handleXRSystemMessage {\"action\":\"android-rom-ota\",\"extras\":{\"cmd\":3,\"path\":\"" + rom + "\"}}",
                "handleXRSystemMessage {\"action\":\"XRSystem\",\"extras\":{\"action\":\"XR_SYSTEM_ACTION_FORCE_REBOOT\"}}",
                "wait 2000");
        // the messages are handled on the message handler's thread, the update on the helper's
        for (String part : new String[]{"\"fullscreen\":false", "{\"cmd\":2,\"version\":\"",
                "\"cmd\":4,\"status\":2", "\"cmd\":4,\"status\":1,\"progress\""}) {
            // Each fragment is waited for up to 5 s while Host pumps the app. The fragment doubles
            // as the assertion message, so a failure names the reply that is missing.
            assertTrue(part, Host.pumpUntil(() -> Host.called(part), 5000));
        }
        // the new ROM version is stored and its success message goes out once
        assertTrue(Host.pumpUntil(() -> Host.callbacks().stream().filter(l -> l.equals(
                "native <- nativeBroadcastStickyMessage({\"action\":\"android-rom-ota\",\"extras\":{\"cmd\":4,\"status\":1}})")).count() == 1, 5000));
        // The cmd 2 reply must carry exactly the ROM version that IPSystemInfoManager reports at
        // this point.
        assertTrue(Host.called("\"cmd\":2,\"version\":\"" + IPSystemInfoManager.getInstance().getRomVersion() + "\""));
        // The forced reboot ends in an ACTION_REQUEST_SHUTDOWN broadcast, which can arrive late,
        // so this check pumps instead of reading once.
        assertTrue(Host.pumpUntil(() -> broadcasts().contains("xr.intent.action.ACTION_REQUEST_SHUTDOWN"), 5000));

        // quit: destroy
        Host.quit();
        // This check does not pump, so the destroy broadcast must already have been sent by the
        // time quit returns.
        assertTrue(broadcasts().contains("xr.intent.action.ACTION_IRIS_SERVICE_DESTROY"));
    }
}
