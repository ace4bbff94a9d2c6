/*
 * Keeps simulated access points and Bluetooth peers in static maps, updates Robolectric's Wi-Fi,
 * Bluetooth, telephony and connectivity shadows, and posts the matching broadcasts on the main
 * looper, where watch polls Bluetooth state in an endless loop.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device's radios and the system services that own them. Robolectric's
 * WifiManager, BluetoothAdapter/BluetoothDevice, TelephonyManager and ConnectivityManager hold the
 * state; this class holds what is in the air (access points and their passwords, Bluetooth devices
 * and how they pair, the cell network) and sends the system broadcasts Android's Wi-Fi, Bluetooth,
 * telephony and connectivity services send when that state changes. Calls files set host state
 * with "host Radio.METHOD args" lines; HelperApp calls the Wi-Fi part for what the helper asks.
 */
public class Radio {
    /** How long an inquiry (Bluetooth discovery) and a Wi-Fi scan or association take. */
    static final long INQUIRY_MS = 100;
    static final long WIFI_MS = 20;

    static final class Ap {
        ScanResult scan;
        String password;
    }

    static final class Peer {
        BluetoothDevice device;
        String pairing;
        int bond = BluetoothDevice.BOND_NONE;
        boolean connected;
    }

    private static final Map<String, Ap> APS = new LinkedHashMap<>();
    private static final Map<String, Peer> PEERS = new LinkedHashMap<>();
    private static Handler sMain;
    private static int sBtState;
    private static boolean sDiscovering;
    private static int sWifiNetId = -1;
    private static boolean sMobileData;

    /** Called by the host at install: starts the Bluetooth service's watch of the adapter. */
    public static void install(Application app) {
        APS.clear();
        PEERS.clear();
        sWifiNetId = -1;
        sMobileData = false;
        sMain = new Handler(Looper.getMainLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(adapter.isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        sBtState = adapter.getState();
        sDiscovering = false;
        sMain.post(Radio::watch);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    private static void send(Intent intent) {
        System.out.println("radio: " + intent.getAction() + " " + intent.getExtras());
        app().sendBroadcast(intent);
    }

    // ---- Wi-Fi ----

    /** An access point in range: SSID, capabilities such as [WPA2-PSK-CCMP][ESS], dBm, password. */
    public static void wifiAp(String ssid, String caps, String dbm, String password) {
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        // BSSIDs are made up from the count of access points added so far, rather than being the
        // access point's own address as in a real scan.
        scan.BSSID = String.format("02:00:00:00:00:%02x", APS.size() + 1);
        scan.capabilities = caps;
        scan.level = Integer.parseInt(dbm);
        // Every access point reports 2437 MHz, whereas a real scan gives each access point's own
        // channel frequency.
        scan.frequency = 2437;
        Ap ap = new Ap();
        ap.scan = scan;
        ap.password = password;
        APS.put(ssid, ap);
    }

    /** The signal of the joined network changes. */
    public static void wifiRssi(String dbm) {
        WifiInfo info = wifi().getConnectionInfo();
        shadowOf(info).setRssi(Integer.parseInt(dbm));
        send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, info.getRssi()));
    }

    /** Turns Wi-Fi on or off (leaving the joined network when off); false if nothing changed. */
    static boolean wifiEnable(boolean enabled) {
        int before = wifi().getWifiState();
        wifi().setWifiEnabled(enabled);
        int after = wifi().getWifiState();
        if (before == after) {
            return false;
        }
        sMain.post(() -> {
            if (!enabled) {
                wifiLeave(sWifiNetId);
            }
            // Android first broadcasts the ENABLING or DISABLING state before the final one; here
            // only the final state goes out, with the state before the call as the previous state.
            send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, after)
                    .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, before));
        });
        return true;
    }

    /** A scan: after a moment the access points in range become the scan results. */
    static boolean wifiScan() {
        if (!wifi().isWifiEnabled()) {
            return false;
        }
        sMain.postDelayed(() -> {
            List<ScanResult> results = new ArrayList<>();
            for (Ap ap : APS.values()) {
                results.add(ap.scan);
            }
            shadowOf(wifi()).setScanResults(results);
            send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        }, WIFI_MS);
        return true;
    }

    /**
     * Joins a configured network: CONNECTING (authenticating), then CONNECTED when the access
     * point is in range and the key matches its password, else DISCONNECTED (authentication
     * failed). False if the network is not configured or not in range.
     */
    static boolean wifiJoin(int netId) {
        WifiConfiguration config = shadowOf(wifi()).getWifiConfiguration(netId);
        if (config == null || !wifi().isWifiEnabled()) {
            return false;
        }
        Ap ap = APS.get(config.SSID.replace("\"", ""));
        if (ap == null) {
            return false;
        }
        sMain.post(() -> {
            if (sWifiNetId != -1) {
                wifiLeave(sWifiNetId);
            }
            networkState(NetworkInfo.DetailedState.AUTHENTICATING, NetworkInfo.State.CONNECTING);
        });
        sMain.postDelayed(() -> {
            String key = config.preSharedKey != null ? config.preSharedKey : config.wepKeys[0];
            boolean open = !ap.scan.capabilities.contains("WPA") && !ap.scan.capabilities.contains("WEP");
            if (!open && !("\"" + ap.password + "\"").equals(key)) {
                networkState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
                return;
            }
            networkState(NetworkInfo.DetailedState.OBTAINING_IPADDR, NetworkInfo.State.CONNECTING);
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo shadow = shadowOf(info);
            shadow.setSSID(ap.scan.SSID);
            shadow.setBSSID(ap.scan.BSSID);
            shadow.setRssi(ap.scan.level);
            shadow.setNetworkId(netId);
            try {
                shadow.setInetAddress(InetAddress.getByName("192.168.1." + (10 + netId)));
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(wifi()).setConnectionInfo(info);
            sWifiNetId = netId;
            networkState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
            connectivity();
        }, WIFI_MS);
        return true;
    }

    /** Leaves the network if it is the joined one (disabled, removed, or Wi-Fi turned off). */
    static void wifiLeave(int netId) {
        if (netId == -1 || netId != sWifiNetId) {
            return;
        }
        sWifiNetId = -1;
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        networkState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        connectivity();
    }

    private static void networkState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        System.out.println("radio: Wi-Fi " + detailed + " " + wifi().getConnectionInfo().getSSID());
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    // ---- connectivity and telephony ----

    /** The active network follows Wi-Fi, then mobile data; CONNECTIVITY_ACTION tells of it. */
    private static void connectivity() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean onWifi = sWifiNetId != -1;
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(
                onWifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                onWifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(
                sMobileData ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                sMobileData ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(cm).setActiveNetworkInfo(onWifi ? wifiInfo : sMobileData ? mobileInfo : null);
        // This broadcast carries no extras, whereas Android adds the network info and, when
        // nothing is connected, a no-connectivity flag.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static TelephonyManager phone() {
        return (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The phone line: 0 idle, 1 ringing (with the caller's number), 2 off-hook. */
    public static void callState(String state, String number) {
        // No ACTION_PHONE_STATE_CHANGED broadcast goes out here, unlike Android, which sends one
        // whenever the call state changes.
        shadowOf(phone()).setCallState(Integer.parseInt(state), number);
    }

    /** The cell network's type (a TelephonyManager.NETWORK_TYPE_*; 0 for none): data follows it. */
    public static void cell(String type) {
        int networkType = Integer.parseInt(type);
        shadowOf(phone()).setNetworkType(networkType);
        sMobileData = networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN;
        connectivity();
        shadowOf(phone()).setServiceState(ServiceStateBuilder.newBuilder()
                .setVoiceRegState(sMobileData ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_OUT_OF_SERVICE)
                .setDataRegState(sMobileData ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_OUT_OF_SERVICE).build());
    }

    /** LTE signal power (RSRP, dBm). */
    public static void signal(String rsrp) {
        shadowOf(phone()).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(
                        CellSignalStrengthLteBuilder.newBuilder().setRsrp(Integer.parseInt(rsrp)).build()))
                .build());
    }

    /** Number of SIM slots (active modems). */
    public static void slots(String count) {
        shadowOf(phone()).setActiveModemCount(Integer.parseInt(count));
        shadowOf(phone()).setPhoneCount(Integer.parseInt(count));
    }

    /** A SIM card's state in a slot (a TelephonyManager.SIM_STATE_*: 1 absent, 5 ready). */
    public static void sim(String slot, String state) {
        int slotIndex = Integer.parseInt(slot);
        shadowOf(phone()).setSimState(slotIndex, Integer.parseInt(state));
        send(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, slotIndex));
    }

    // ---- Bluetooth ----

    /** This device's adapter name and address. */
    public static void btLocal(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName(name);
        shadowOf(adapter).setAddress(address);
    }

    /**
     * A Bluetooth device in range: address, name and how it pairs: "none" (just works),
     * "confirm:KEY" (passkey confirmation) or "pin:PIN".
     */
    public static void btDevice(String address, String name, String pairing) {
        Peer peer = new Peer();
        peer.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        peer.pairing = pairing;
        ShadowBluetoothDevice shadow = shadowOf(peer.device);
        shadow.setName(name);
        shadow.setCreatedBond(true);
        PEERS.put(address, peer);
    }

    static boolean inRange(String address) {
        return PEERS.containsKey(address);
    }

    /**
     * The Bluetooth service: each main-looper tick it compares the adapter and the devices in range
     * with what it last told and sends the broadcasts for what changed. A discovery ends by itself
     * after INQUIRY_MS; a bond asked for with createBond goes through pairing when the device
     * needs it.
     */
    private static void watch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int state = adapter.getState();
        if (state != sBtState) {
            if (state == BluetoothAdapter.STATE_OFF) {
                for (Peer peer : PEERS.values()) {
                    shadowOf(peer.device).setConnected(false);
                }
            }
            send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, sBtState)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
            sBtState = state;
        }
        boolean discovering = adapter.isDiscovering();
        if (discovering != sDiscovering) {
            sDiscovering = discovering;
            if (discovering) {
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                for (Peer peer : PEERS.values()) {
                    // All devices in range are reported at once when discovery starts, and without
                    // EXTRA_CLASS or EXTRA_RSSI, whereas Android reports each device as it is
                    // found and always includes its class.
                    send(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, peer.device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, peer.device.getName()));
                }
                // Discovery ends after 100 ms here, whereas a real inquiry runs for about twelve
                // seconds.
                sMain.postDelayed(adapter::cancelDiscovery, INQUIRY_MS);
            } else {
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (Peer peer : PEERS.values()) {
            pair(peer);
            int bond = peer.device.getBondState();
            if (bond != peer.bond) {
                send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, peer.device)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, peer.bond)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond));
                peer.bond = bond;
                if (bond == BluetoothDevice.BOND_NONE) {
                    shadowOf(peer.device).setCreatedBond(true);
                }
            }
            if (bond == BluetoothDevice.BOND_BONDED) {
                bonded.add(peer.device);
            }
            boolean connected = peer.device.isConnected();
            if (connected != peer.connected) {
                int now = connected ? BluetoothAdapter.STATE_CONNECTED : BluetoothAdapter.STATE_DISCONNECTED;
                send(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, peer.device)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE,
                                peer.connected ? BluetoothAdapter.STATE_CONNECTED : BluetoothAdapter.STATE_DISCONNECTED)
                        .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, now));
                peer.connected = connected;
            }
        }
        shadowOf(adapter).setBondedDevices(bonded);
        // State is polled every 10 ms, so each broadcast comes up to one tick after the change,
        // while Android sends it as the change happens.
        sMain.postDelayed(Radio::watch, 10);
    }

    /**
     * A createBond on a device that needs pairing (seen as BONDED straight from NONE) becomes
     * BONDING with a pairing request; the user's answer (setPairingConfirmation, or setPin with
     * the device's PIN) then makes it BONDED, a refusal or a wrong PIN makes it NONE.
     */
    private static void pair(Peer peer) {
        if (peer.pairing.equals("none")) {
            return;
        }
        ShadowBluetoothDevice shadow = shadowOf(peer.device);
        boolean pin = peer.pairing.startsWith("pin:");
        String secret = peer.pairing.substring(peer.pairing.indexOf(':') + 1);
        int bond = peer.device.getBondState();
        if (bond == BluetoothDevice.BOND_BONDED && peer.bond == BluetoothDevice.BOND_NONE) {
            shadow.setBondState(BluetoothDevice.BOND_BONDING);
            ReflectionHelpers.setField(shadow, "pairingConfirmation", null);
            ReflectionHelpers.setField(shadow, "pin", null);
            Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, peer.device)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, pin
                            ? BluetoothDevice.PAIRING_VARIANT_PIN : BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
            if (!pin) {
                request.putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.parseInt(secret));
            }
            send(request);
        } else if (bond == BluetoothDevice.BOND_BONDING) {
            Boolean answer = pin
                    ? (shadow.getPin() == null ? null : Arrays.equals(shadow.getPin(), secret.getBytes()))
                    : shadow.getPairingConfirmation();
            if (answer != null) {
                shadow.setBondState(answer ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            }
        }
    }
}
