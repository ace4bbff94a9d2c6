/*
 * Starts Host once and takes the device managers through their native-facing jobs in sequence. It
 * covers notifications, battery, display, settings, accounts in Room, language and time format,
 * bus and profile queries, task nesting, and the package whitelist. A property.json written before
 * the start supplies the backlight maximum that the property manager later reports. Later steps
 * rely on earlier ones: settings callback 11, set for put, also receives the time format change,
 * and battery level 20 shows up again in the bus data.
 */
package com.pelvovik.systemserver.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.room.Room;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.config.DBConfig;
import com.pelvovik.systemserver.room.IPRoomDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Host;

/** Battery, display, notifications, settings, accounts, language and system info through the start. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * One start for all seven: the managers are process singletons, so a second start in the
     * same sandbox would find the first one's listeners.
     */
    @Test
    public void batteryDisplayNotificationsSettingsAccountsLanguageAndSystemInfo() throws Exception {
        // an overlay device's property file, with no presentation display attached
        File property = new File(CoreConfig.getPropertyPath(RuntimeEnvironment.getApplication()), "property.json");
        // CoreConfig's property folder may not exist yet in a fresh sandbox, so it is created
        // before the write.
        property.getParentFile().mkdirs();
        // Backlight maximum 255 is read back later through getBacklightMax, and height 1080 must
        // still be in the file at the end of the run.
        Files.write(property.toPath(), ("{\"ro.display.id\":\"0\",\"ro.display.width\":\"1920\",\"ro.display.height\":\"1080\","
                + "\"ro.display.vsync.source\":\"0\",\"ro.displaymanager.bl.min\":\"1\",\"ro.displaymanager.bl.max\":\"255\","
                + "\"api.native_activity.ime.enable\":\"1\",\"ro.build.device.vendor\":\"overlay\"}").getBytes(StandardCharsets.UTF_8));
        Host.start();
        Host.call("onCompositorReady");
        Host.call("appManagerInit");
        // a second notification listener is refused
        assertEquals(0, Host.call("registerNotificationEventListener", "1", "2"));
        // Only one notification listener may be registered, so the second one, with other ids, is
        // answered -1.
        assertEquals(-1, Host.call("registerNotificationEventListener", "9", "10"));

        // a battery drop onto 20 reaches native with the low-battery notice
        Host.call("registerBatteryInfoListener", "3", "4");
        // Level 21 and then 20 out of 100. Status 3 is Android's discharging status, so getLevel
        // reads 20 and isCharging reads false afterwards.
        Host.replay("broadcast android.intent.action.BATTERY_CHANGED level=21 scale=100 status=2",
                "broadcast android.intent.action.BATTERY_CHANGED level=20 scale=100 status=3");
        assertEquals(20, Host.call("getLevel"));
        assertEquals(false, Host.call("isCharging"));
        assertTrue(Host.called("nativeCallBatteryFunction(3, 4, 20)"));
        // The notice text is matched as a substring of the recorded native calls.
        assertTrue(Host.called("低电量：20% !"));

        // brightness and power mode events reach native
        Host.call("registerDisplayInfoListener", "5", "6");
        Host.call("setBrightness", "128");
        assertEquals(128, Host.call("getBrightness"));
        Host.call("setPowerMode", "0");
        assertEquals(0, Host.call("getPowerMode"));
        // Display event 2 carries the brightness as a float, 128.0.
        assertTrue(Host.called("nativeCallDisplayFunction(5, 6, 2, 128.0)"));
        // the screen-off broadcast that follows reaches the receiver on the main looper later
        assertTrue(Host.pumpUntil(() -> Host.called("nativeCallDisplayFunction(5, 6, 0, 0.0)"), 5000));

        // a posted notification reaches native; only its owner may cancel it
        Host.replay("broadcast standin.action.POST_NOTIFICATION ownerPackageName=com.example.mail notifyId=3 contentTitle=Hi");
        // The pending package name joins the owner and notifyId with a comma, which is the same
        // key that notifyConsume and notifyCancel take.
        assertTrue(Host.called("\"mPendingPackageName\":\"com.example.mail,notifyId=3\""));
        // Another package may not consume it, the owner's cancel succeeds once, and the repeated
        // cancel finds nothing and answers -1.
        assertEquals(-1, Host.call("notifyConsume", "com.example.other,notifyId=3"));
        assertEquals(0, Host.call("notifyCancel", "com.example.mail,notifyId=3"));
        assertEquals(-1, Host.call("notifyCancel", "com.example.mail,notifyId=3"));
        // its owner consumes it: its pending activity starts and the notification is gone
        Host.replay("run standin.DeviceApps com.example.mail", "broadcast standin.action.POST_NOTIFICATION"
                + " ownerPackageName=com.example.mail notifyId=4 pendingComponent=com.example.mail/.MainActivity");
        // DeviceApps has installed com.example.mail first, so the consume can start the pending
        // component.
        assertEquals(0, Host.call("notifyConsume", "com.example.mail,notifyId=4"));
        // getNextStartedActivity takes the earliest activity started and not yet read, which must
        // be the one the consume launched.
        assertEquals("com.example.mail/.MainActivity", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().flattenToShortString());
        assertEquals(-1, Host.call("notifyConsume", "com.example.mail,notifyId=4"));

        // native hears a put only when the value changes; unknown and empty keys
        Host.call("setSettingChangedCallback", "11");
        // The second put of an unchanged value must not reach native, so only one event for k is
        // counted below.
        Host.call("put", "k", "v");
        Host.call("put", "k", "v");
        assertEquals("v", Host.call("get", "k"));
        // An unknown key reads as an empty string, not null.
        assertEquals("", Host.call("get", "unknown"));
        assertEquals(-1, Host.call("put", "\"\"", "v"));
        // The count covers every recorded native line, so a second event for k would make it 2.
        assertEquals(1, Host.callbacks().stream().filter(l -> l.contains("nativeHandleSettingChangedEvent(11, \"k\"")).count());
        // 255 comes from ro.displaymanager.bl.max in the property file written before the start.
        assertEquals(255, IPPropertyManager.getInstance().getBacklightMax());
        // its configured resolution stays in the file
        assertEquals(1080, new JSONObject(new String(Files.readAllBytes(property.toPath()), StandardCharsets.UTF_8)).getInt("ro.display.height"));

        // accounts are in the database file that a new process opens
        Host.call("addAccount", "mail", "alice");
        Host.call("setToken", "mail", "alice", "t1");
        assertEquals("t1", Host.call("getToken", "mail", "alice"));
        // An unknown account name gives an empty token, not null.
        assertEquals("", Host.call("getToken", "mail", "nobody"));
        // A second Room instance opened on DBConfig.DB_NAME reads the database file itself, which
        // shows the account was written through to the file. Main-thread queries are allowed only
        // for this check, and the instance is closed right after.
        IPRoomDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), IPRoomDatabase.class,
                DBConfig.DB_NAME).allowMainThreadQueries().build();
        assertNotNull(db.accountInfoDao().getByTypeAndName("mail", "alice"));
        db.close();

        // a language outside the list, and an empty one, are refused
        assertEquals(-2, Host.call("setLanguage", "fr"));
        // The empty code answers -1, while an unsupported code such as fr answers -2.
        assertEquals(-1, Host.call("setLanguage", "\"\""));
        // zh reaches native's locale callback; the package manager then re-describes native's apps
        Host.call("setLocaleChangedCallback", "12");
        // 0 means accepted, but the language changes asynchronously, so the next line pumps for up
        // to 5 s until IPSystemInfoManager reports zh.
        assertEquals(0, Host.call("setLanguage", "zh"));
        Host.pumpUntil(() -> "zh".equals(IPSystemInfoManager.getInstance().getLanguage()), 5000);
        // The locale callback receives both the code and its display name.
        assertTrue(Host.called("nativeCallLocaleChangedFunction(12, \"zh\", \"简体中文\")"));
        assertEquals("zh", IPSystemInfoManager.getInstance().getLanguage());
        // a time change with the 24-hour choice reaches native as the time format setting
        Host.replay("broadcast android.intent.action.TIME_SET android.intent.extra.TIME_PREF_24_HOUR_FORMAT=1", "wait 100");
        // The 24-hour extra reaches settings callback 11, set earlier, as key
        // xr.setting.time.format with value 24.
        assertTrue(Host.called("nativeHandleSettingChangedEvent(11, \"xr.setting.time.format\", \"24\")"));

        // the bus sends to its handler; an unknown type gives no keys
        assertTrue(((String) Host.call("sendBusData", "Battery", "0", "{}")).contains("\"level\":20"));
        // An unknown bus type gets an answer with an empty allkeys field rather than an error.
        assertEquals("{\"allkeys\":\"\"}", Host.call("sendBusData", "Nothing", "0", "{}"));
        // Profiles 1 and 2 both start with total:. For profile 2 the figure is the data
        // directory's total space in bytes, followed by B and a comma.
        assertTrue(((String) Host.call("getProfile", "1")).startsWith("total:"));
        // the system server's own version; the data partition's size is the machine's
        assertEquals("{\"version\":\"1.0.0\",\"desc\":\"\",\"icon\":\"\"}", Host.call("getOtaVersionInfo", "0"));
        assertTrue(((String) Host.call("getProfile", "2")).startsWith(
                "total:" + RuntimeEnvironment.getApplication().getDataDir().getTotalSpace() + "B,"));
        // a task begun under a parent of its own name is refused, and its root still ends
        Host.call("beginTask", "\"boot\"", "\"\"");
        Host.call("beginTask", "\"a\"", "\"boot\"");
        // Here the parent and the name are equal, which is the refused case; the earlier a under
        // boot still stands.
        Host.call("beginTask", "\"a\"", "\"a\"");
        assertEquals(0, Host.call("endTask", "\"boot\""));

        // an installed app joins the notification whitelist, stored though no row was there
        Host.call("registerPackageInfoListener", "13", "0");
        // The package listener (13, 0) and the package manager are set up before DeviceApps
        // installs com.example.xr and Host announces it through DeviceApps.added.
        Host.call("packageManagerInit");
        Host.replay("run standin.DeviceApps com.example.xr:libxrdl.so", "host DeviceApps.added com.example.xr");
        assertTrue(Host.pumpUntil(() -> ((String) Host.call("get", "\"xr.setting.notification.whitelist\"")).contains("android://com.example.xr"), 2000));
    }
}
