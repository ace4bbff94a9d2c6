/*
 * Dispatches system broadcasts by action to singleton managers for audio, Wi-Fi, display power,
 * connectivity, locale, battery, time and Bluetooth. Intents with no action return at once, and
 * unmatched actions fall to default. Screen events become a display power-mode update with the
 * value 1 for screen on, 0 for screen off and 2 for user present. Bluetooth broadcasts reach
 * IPBluetoothManager only when AndroidHelper.checkHelper() returns false.
 */
package com.pelvovik.systemserver.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.manager.IPAudioManager;
import com.pelvovik.systemserver.manager.IPBatteryManager;
import com.pelvovik.systemserver.manager.IPBluetoothManager;
import com.pelvovik.systemserver.manager.IPConnectivityManager;
import com.pelvovik.systemserver.manager.IPDeviceManagerProxy;
import com.pelvovik.systemserver.manager.IPTimeZone;
import com.pelvovik.systemserver.manager.IPWifiManager;
import com.pelvovik.systemserver.manager.language.IPLanguageManager;
import com.pelvovik.systemserver.manager.pkg.IPPackageManager;
import com.pelvovik.utils.LogUtil;

public class IPDeviceInfoReceiver extends BroadcastReceiver {

    private static final String TAG = "DeviceInfoReceiverDebug";
    /**
     * The extra key is spelled out literally, matching the hidden constant named in the case
     * below.
     */
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            // hidden AudioManager.VOLUME_CHANGED_ACTION
            case "android.media.VOLUME_CHANGED_ACTION":
                // -1 when the intent carries no stream type. The type is stored as the last one
                // before the event is handled.
                int type = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);

                IPAudioManager.getInstance().setLastAudioType(type);
                IPAudioManager.getInstance().handleAudioEvent(type);
                break;
            // Four Wi-Fi actions share one handler, which receives the whole intent so it can tell
            // them apart.
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
            case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION:
            case WifiManager.RSSI_CHANGED_ACTION:
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                IPWifiManager.getInstance().handleWifiEvent(intent);
                break;
            // The mute handler takes no arguments, so nothing from the intent is passed on.
            case AudioManager.ACTION_MICROPHONE_MUTE_CHANGED:
                IPAudioManager.getInstance().handleMicrophoneMuteChanged();
                break;
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                IPWifiManager.getInstance().handleWifiAvailable();
                break;
            case Intent.ACTION_SCREEN_ON:
                LogUtil.d(TAG, "ACTION_SCREEN_ON ");
                // ordinal() sends the enum's position as an int, so reordering
                // IPDisplayInfoEventType changes the value the display handler receives.
                IPDeviceManagerProxy.getInstance().handleDisplayEvent(IPDeviceManagerProxy.IPDisplayInfoEventType
                        .IPDISPLAYINFO_EVENT_POWER_MODE_UPDATE.ordinal(), 1.0F);
                break;
            case Intent.ACTION_SCREEN_OFF:
                LogUtil.d(TAG, "ACTION_SCREEN_OFF "  );
                IPDeviceManagerProxy.getInstance().handleDisplayEvent(IPDeviceManagerProxy.IPDisplayInfoEventType
                        .IPDISPLAYINFO_EVENT_POWER_MODE_UPDATE.ordinal(), 0.0F);
                break;
            case Intent.ACTION_USER_PRESENT:
                LogUtil.d(TAG, "ACTION_USER_PRESENT" );
                IPDeviceManagerProxy.getInstance().handleDisplayEvent(IPDeviceManagerProxy.IPDisplayInfoEventType
                        .IPDISPLAYINFO_EVENT_POWER_MODE_UPDATE.ordinal(), 2.0F);
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                IPConnectivityManager.getInstance().handleNetworkChangedEvent();
                break;
            case Intent.ACTION_LOCALE_CHANGED:
                // A locale change notifies the language manager first, then the package manager.
                IPLanguageManager.getInstance().handleLocaleChangedEvent();
                IPPackageManager.getInstance().onLocaleChanged();
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                // The battery intent is passed whole so the handler can read its extras.
                IPBatteryManager.getInstance().handleBatteryEvent(intent);
                break;
            // Time zone and time changes go to two separate methods of the same IPTimeZone
            // singleton.
            case Intent.ACTION_TIMEZONE_CHANGED:
                IPTimeZone.getInstance().notifyTimeZone();
                break;
            case Intent.ACTION_TIME_CHANGED:
                IPTimeZone.getInstance().notifyTimeChanged();
                break;
            // Seven Bluetooth actions share the path below, which depends on the helper check.
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
            case BluetoothDevice.ACTION_FOUND:
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // Without a break this falls into default, which only breaks, so no other handler
                // runs. With the helper present its "BluetoothManager" monitor delivers these.
                if (AndroidHelper.getInstance().checkHelper()) break;
                IPBluetoothManager.getInstance().handleEvent(intent);
            default:
                break;
        }
    }
}
