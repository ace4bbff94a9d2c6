package com.pelvovik.systemserver.manager.netservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Host;
import standin.ScreenDevices;

@RunWith(RobolectricTestRunner.class)
public class NetServiceJobTest {

    private static boolean reached(String part) {
        return Host.callbacks().stream().anyMatch(l -> l.startsWith("native <- nativeHandleNetServiceEventCallback") && l.contains(part));
    }

    /** Job 28: Miracast through netservice_manager, its events reach native. */
    @Test
    public void miracastScanConnectDisconnect() throws Exception {
        ShadowLog.stream = System.out;
        Host.start();
        Host.call("setNetServiceEventCallback", "7");
        ScreenDevices.wifiDisplay("Room", "02:00:00:00:00:01");
        ScreenDevices.wifiDisplay("Hall", "02:00:00:00:00:02");
        assertEquals(0, Host.call("startProtocolScan", "4"));
        String room = "\"presentation:Room (02:00:00:00:00:01)\"";
        assertTrue(waitFor(() -> reached("0, 0, " + room) && reached("Hall")));
        Host.call("connect", room, "\"\"", "\"\"", "0", "4", "0", "0", "0");
        assertTrue(waitFor(() -> reached("0, 2, " + room)));
        Host.call("disConnect", room, "\"\"", "\"\"", "0", "4", "0", "0", "0");
        assertTrue(waitFor(() -> reached("0, 3, " + room)));
        assertEquals(-1, Host.call("startProtocolScan", "9"));
        Host.quit();
    }

    static boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
        Host.call("hashCode");
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
