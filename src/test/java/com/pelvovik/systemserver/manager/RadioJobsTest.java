/*
 * Starts Host once and drives Wi-Fi, Bluetooth, telephony and connectivity through replayed script
 * lines. Lines beginning "host Radio." set up the radio side, and the other lines are calls into
 * the system server. The radios answer on other threads, so each expected native callback is
 * awaited through awaitOnce, which also requires that it arrived exactly once. Steps build on each
 * other: Wi-Fi listener 1, 2 is dropped in the telephony step and registered again for the final
 * join.
 */
package com.pelvovik.systemserver.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** Wi-Fi, Bluetooth, telephony and connectivity through the start, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {

    /**
     * Splits a multi-line script so that each line becomes one replay step.
     */
    private static void replay(String lines) throws Exception {
        Host.replay(lines.split("\n"));
    }

    /**
     * Counts the recorded native lines that contain the fragment, so a duplicated callback counts
     * as 2.
     */
    private static long count(String line) {
        return Host.callbacks().stream().filter(l -> l.contains(line)).count();
    }

    /** Lets the app run until LINE has reached native once (at most 5 s): the radios answer on other threads. */
    private static void awaitOnce(String line) {
        // The wait stops as soon as the count is exactly 1. If the count jumps past 1 between
        // checks, the wait runs out and the assertion fails.
        assertTrue(line, Host.pumpUntil(() -> count(line) == 1, 5000));
    }

    /** One start for all of them: the managers are process singletons. */
    @Test
    public void wifiBluetoothTelephonyAndConnectivity() throws Exception {
        Host.start();
        // Wi-Fi: scan, add, join; a wrong key is an authentication failure (-28); unknown ids refused
        replay("host Radio.wifiAp Home \"[WPA2-PSK-CCMP][ESS]\" -55 secret\n"
                + "host Radio.wifiAp Office \"[WPA2-PSK-CCMP][ESS]\" -70 office\n"
                + "registerWifiInfoListener 1 2\nstartWifiScan\nwait 500\ngetWifiScanResults\n"
                + "addWifiNetwork Home secret\naddWifiNetwork Office wrong\nenableWifiNetwork 0 true\nwait 500\n");
        awaitOnce("nativeCallWifiFunction(1, 2, 0, \"Home\", 0, 0)");
        assertTrue(((String) Host.call("getWifiInfo")).contains("\"ssid\":\"Home\""));
        // The network type is 1 while on Wi-Fi and becomes 2 once Wi-Fi is off, which is checked
        // later.
        assertEquals(1, Host.call("getNetworkType"));
        replay("enableWifiNetwork 1 true\nwait 1000\n");
        // Event 6 with -28 is the failed join to Office, whose stored key is wrong.
        awaitOnce("nativeCallWifiFunction(1, 2, 6, \"Office\", 0, -28)");
        // No network has id 42, so enable answers false and update answers -1.
        assertEquals(false, Host.call("enableWifiNetwork", "42", "true"));
        assertEquals(-1, Host.call("updateNetwork", "42", "x"));

        // Bluetooth: a bond reaches native once (helper monitor only)
        replay("host Radio.btDevice 10:00:00:00:00:01 Headset none\nregisterBluetoothEventListener 5\n"
                + "setBluetoothEnabled true\nwait 200\naddBluetoothBondedDevice 10:00:00:00:00:01\nwait 200\n"
                + "connectDevice 10:00:00:00:00:01\nwait 200\n");
        // The three events awaited, 8, 10 and 2, follow the enable, bond and connect steps of the
        // script.
        awaitOnce("nativeCallBluetoothFunction(5, 8, \"\", 0)");
        awaitOnce("nativeCallBluetoothFunction(5, 10, \"10:00:00:00:00:01\", 0)");
        awaitOnce("nativeCallBluetoothFunction(5, 2, \"10:00:00:00:00:01\", 0)");
        // a PIN bond refused with a wrong PIN is a failed bond (flag -1), not an unbond
        replay("host Radio.btDevice 10:00:00:00:00:02 Keyboard pin:1234\naddBluetoothBondedDevice 10:00:00:00:00:02\n"
                + "wait 200\nsetBluetoothPin 10:00:00:00:00:02 \"0000\"\nwait 200\n");
        // Device 02 needs PIN 1234, so the PIN 0000 fails the bond and event 10 carries -1.
        awaitOnce("nativeCallBluetoothFunction(5, 10, \"10:00:00:00:00:02\", -1)");
        assertEquals(true, Host.call("setDiscoverable", "true"));
        assertEquals(true, Host.call("isDiscoverable"));

        // call state reaches the callback; answer/end only in a call; network type and SIM events
        replay("setTelephonyCallStateCallback 7\nregisterNetworkTypeChangeListener 8 9\n"
                + "registerSimCardStateChangeListener 10 11\nregisterConnectivityInfoListener 12 13\n"
                + "unregisterWifiInfoListener\nhost Radio.callState 1 \"+15550100\"\nhost Radio.sim 0 5\n"
                + "host Radio.cell 13\nhost Radio.slots 2\nhost Radio.sim 1 5\n");
        // The callback receives call state 1 and the number set by Radio.callState.
        awaitOnce("nativeCallTelephonyCallStateChangedFunction(7, 1, \"+15550100\")");
        // answerCall succeeds while the call is in state 1. After state 0 is set below, endCall
        // answers -1.
        assertEquals(0, Host.call("answerCall"));
        // Cell type 13 reaches native as network type 3.
        awaitOnce("nativeCallNetworkTypeChangeFunction(8, 9, 3)");
        // Each slot's SIM event is awaited separately, slot 0 and then slot 1.
        awaitOnce("nativeCallSimCardStateChangeFunction(10, 11, 0, 1)");
        awaitOnce("nativeCallSimCardStateChangeFunction(10, 11, 1, 1)");
        replay("host Radio.callState 0 \"\"\nsetWifiEnabled false\nwait 300\n");
        assertEquals(-1, Host.call("endCall"));
        // With Wi-Fi off, connectivity reports 2, matching getNetworkType below.
        awaitOnce("nativeCallConnectivityFunction(12, 13, 2)");
        assertEquals(2, Host.call("getNetworkType"));
        // a join the helper refuses (Wi-Fi off) is not left in flight; asked again, it joins
        replay("registerWifiInfoListener 1 2\nupdateNetwork 1 office\nenableWifiNetwork 1 true\n"
                + "setWifiEnabled true\nwait 300\nenableWifiNetwork 1 true\nwait 500\n");
        // Network 1 now has the right key from updateNetwork, so the enable after Wi-Fi is back on
        // joins Office with event 0.
        awaitOnce("nativeCallWifiFunction(1, 2, 0, \"Office\", 0, 0)");
        Host.quit();
    }
}
