/*
 * Checks that network-service discovery events reach native through callback 7. The first part
 * covers LAN announcements from a local UDP peer while startScan runs. The second covers wifi
 * displays under protocol 4 being found, connected, disconnected and timing out. Every observation
 * goes through event, which searches the recorded callback lines, so the test relies on the order
 * of starts and stops and on pumping the host between steps.
 */
package com.pelvovik.systemserver.manager.netservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.Host;
import standin.LanPeer;
import standin.ScreenDevices;

@RunWith(RobolectricTestRunner.class)
public class NetServiceJobTest {
    /**
     * Display names as they appear, quoted, in the callback lines: the name given to wifiDisplay
     * followed by its address.
     */
    private static final String ROOM = "\"presentation:Room (02:00:00:00:00:01)\"";
    private static final String HALL = "\"presentation:Hall (02:00:00:00:00:02)\"";

    /**
     * LAN announcements of a scanned protocol reach native once, others not at all;
     * Miracast through netservice_manager: found, connected, disconnected reach native; an unknown
     * protocol answers -1; a display gone out of range fails the connect after 30 s; a scan started
     * again after a stop finds displays again.
     */
    @Test
    public void lanAndMiracastEventsReachNative() throws Exception {
        Host.start();
        Host.call("setNetServiceEventCallback", "7");
        Host.call("startScan", "0");
        // The detector's socket opens on a pool thread: announce until it hears.
        for (int i = 0; i < 20 && !event("\"Study\""); i++) {
            LanPeer.main(new String[]{"udp", "Study", "render", "9000", "0"});
            Host.pumpUntil(() -> event("\"Study\""), 3000);
        }
        // Sent while the scan runs but with a different protocol string; the assertFalse below
        // shows it never reaches native.
        LanPeer.main(new String[]{"udp", "Other", "steam", "9100", "5"});
        LanPeer.main(new String[]{"udp", "Study", "render", "9000", "0"});
        // The event repeats the announcement's name, protocol and port, with the loopback address
        // as the sender.
        assertTrue(event("0, 0, \"Study\", \"render\", \"127.0.0.1\", 9000, 0"));
        Host.call("stopScan");
        // The detector's loop ends at the next packet.
        LanPeer.main(new String[]{"udp", "Study", "render", "9000", "0"});
        // Study is announced several times in all, yet only one callback names it, so repeated
        // announcements from a known peer are not reported again.
        assertEquals(1, Host.callbacks().stream().filter(l -> l.contains("\"Study\"")).count());
        assertFalse(event("Other"));
        ScreenDevices.wifiDisplay("Room", "02:00:00:00:00:01");
        ScreenDevices.wifiDisplay("Hall", "02:00:00:00:00:02");
        // Protocol 4 returns 0 and reports both displays added beforehand; protocol 9 returns -1
        // below.
        assertEquals(0, Host.call("startProtocolScan", "4"));
        assertTrue(Host.pumpUntil(() -> event("0, 0, " + ROOM) && event("0, 0, " + HALL), 3000));
        Host.call("connect", ROOM, "\"\"", "\"\"", "0", "4", "0", "0", "0");
        assertTrue(Host.pumpUntil(() -> event("0, 2, " + ROOM), 3000));
        Host.call("disConnect", ROOM, "\"\"", "\"\"", "0", "4", "0", "0", "0");
        assertTrue(Host.pumpUntil(() -> event("0, 3, " + ROOM), 3000));
        assertEquals(-1, Host.call("startProtocolScan", "9"));
        ScreenDevices.wifiDisplayGone("02:00:00:00:00:02");
        Host.call("connect", HALL, "\"\"", "\"\"", "0", "4", "0", "0", "0");
        // Moves the main looper 31 s ahead, past the 30 s connect limit, so the connect to the
        // removed Hall display fails with -20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(Host.pumpUntil(() -> event("-20, 2, " + HALL), 3000));
        // Stops the scan and starts it again; Lobby is added only after the restart, so finding it
        // shows the new scan works.
        Host.call("stopProtocolScan", "4");
        Host.call("startProtocolScan", "4");
        ScreenDevices.wifiDisplay("Lobby", "02:00:00:00:00:03");
        assertTrue(Host.pumpUntil(() -> event("0, 0, \"presentation:Lobby (02:00:00:00:00:03)\""), 3000));
        Host.quit();
    }

    /**
     * Matches callback-7 lines containing PART anywhere, so a short part such as "Other" is
     * searched across all fields.
     */
    private static boolean event(String part) {
        return Host.callbacks().stream().anyMatch(l -> l.startsWith("native <- nativeHandleNetServiceEventCallback(7, ") && l.contains(part));
    }
}
