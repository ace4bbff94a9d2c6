package com.pelvovik.xrenv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import standin.CloudStream;
import standin.DeviceDecoder;
import standin.Host;
import xrapp.XrAppActivity;

/** Job 33 through the start: the example XR app connects, gets a surface and a cloud render stream; shutdown reaches it. */
@RunWith(RobolectricTestRunner.class)
public class XRConnectJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appConnectsDecodesAndHearsShutdown() throws Exception {
        File dir = tmp.getRoot();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File calls = new File(dir, "calls.txt");
        Files.write(calls.toPath(), ("run xrapp.XrAppActivity\nonCompositorReady\n"
                + "run standin.CloudStream make " + dir + "/s.h264 10 64 64\n"
                + "run standin.CloudStream " + dir + "/s.h264 " + port + "\n"
                + "run xrapp.XrAppActivity 127.0.0.1 " + port + "\n").getBytes("UTF-8"));
        Host.start();
        Host.replay(calls);
        Host.pumpUntil(() -> CloudStream.reports >= 10, 5000);
        Host.quit();
        // before the boot completed, then connected
        assertTrue(XrAppActivity.EVENTS.toString(), XrAppActivity.EVENTS.contains("onConnectSuccess"));
        assertTrue(Host.callbacks().contains("native <- nativeSetXRAppInfo(0, 5, \"android://com.pelvovik.demo.xrapp\")"));
        assertTrue(Host.callbacks().stream().anyMatch(l -> l.contains("nativePrepareLibraryLoader") && l.endsWith("libirisutils.so\")")));
        assertTrue(XrAppActivity.EVENTS.get(1).endsWith("handle 1"));
        assertEquals(10, DeviceDecoder.pictures);
        assertTrue(CloudStream.reports >= 10);
        assertEquals("onDisconnect", XrAppActivity.EVENTS.get(XrAppActivity.EVENTS.size() - 1));
    }
}
