/*
 * Stores named string settings in a Room table through mSettingDao, seeds that table on first run
 * and upgrades it when the stored version is older than DB_VERSION. Construction happens once
 * through the Holder class: it registers a package-event callback and runs the version check
 * before any get or put. get, put and the listener set share the instance lock. put and the
 * package-add callback report changes through handleSettingChangedEvent, which calls a native
 * callback and then every registered Java listener. Package whitelists are kept as Gson JSON
 * strings under fixed keys.
 */
package com.pelvovik.systemserver.manager;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.systemserver.manager.app.bean.IPAppPackageInfo;
import com.pelvovik.systemserver.manager.app.bean.PACKAGE_EVENT;
import com.pelvovik.systemserver.manager.pkg.IPPackageManager;
import com.pelvovik.systemserver.room.IPRoomBuilder;
import com.pelvovik.systemserver.room.Setting;
import com.pelvovik.systemserver.room.SettingDao;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.systemserver.utils.PackageUtil;
import com.pelvovik.utils.FileIOUtil;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class IPSettings {

    private static final String TAG = "IPSettings";

    /**
     * Key whose value is whatever path string setAppList was given.
     */
    private static final String NAME_APP_LIST = "xr.setting.app.list";
    private static final String NAME_PACKAGE_WHITELIST = "xr.setting.package.whitelist";

    /**
     * 用于控制应用的通知权限，该配置为格式化的json字符串(NotificationSettingList)
     */
    private static final String NAME_NOTIFICATION_WHITELIST = "xr.setting.notification.whitelist";
    /**
     * Key holding "left:right" background paths, built by initOrUpdateCompositorBgPath.
     */
    private static final String NAME_COMPOSITOR_BG_PATH = "xr.setting.compositor.background_path";

    /**
     * Key of the row storing the schema version as a decimal string; checkDBVersion compares it
     * with DB_VERSION.
     */
    private final static String NAME_DB_VERSION = "version";
    private static final int DB_VERSION = 4;

    /**
     * Native callback handle set by setSettingChangedCallback; 0 means no native notification is
     * sent.
     */
    private long mCallbackPtr;
    private final PackageWhiteList mPackageWhiteList;
    /**
     * Guards init() so the stored notification whitelist is loaded at most once.
     */
    private final AtomicBoolean mInited;
    /**
     * Null until init(), a package-add event or initWhiteList fills it; changed by the package-add
     * callback and saved back as JSON.
     */
    private NotificationSettingList mNotificationSettingList;
    private final SettingDao mSettingDao;
    /**
     * Plain HashSet, so every access is made while holding the lock on this instance.
     */
    private Set<ISettingChangedListener> mListenerList;


    /**
     * Order matters here: mSettingDao must exist before checkDBVersion reads it. mPackageWhiteList
     * must exist because a first run calls initWhiteList from checkDBVersion.
     * mPackageEventCallback is a field initializer, so it is already set when it is registered.
     */
    private IPSettings() {
        mCallbackPtr = 0;
        mListenerList = new HashSet<>();
        mPackageWhiteList = new PackageWhiteList();
        mInited = new AtomicBoolean(false);
        mSettingDao = IPRoomBuilder.getInstance().getRoomInstance().getSettingDao();
        // init packageEventListener
        IPPackageManager.getInstance().registerPackageEventCallback(mPackageEventCallback);

        checkDBVersion();
    }

    /**
     * With no version row the table is treated as new and fully seeded. For an older version, e.g.
     * "2", updateDB(2, 4) runs updateDB_2_3 and updateDB_3_4 and then stores "4". A version equal
     * to or above DB_VERSION changes nothing.
     */
    private void checkDBVersion() {
        Setting setting = mSettingDao.findByName(NAME_DB_VERSION);
        if (setting == null) {
            initSettingTB();
        } else {
            try {
                int version = Integer.parseInt(setting.value);
                LogUtil.d(TAG, "checkDBVersion db version: " + version + " DB_VERSION:" + DB_VERSION);
                if (version < DB_VERSION) {
                    updateDB(version, DB_VERSION);
                    mSettingDao.update(new Setting(NAME_DB_VERSION, String.valueOf(DB_VERSION)));
                }
            } catch (Exception e) {
                Log.e(TAG, "invalid db version:" + setting.value);
                mSettingDao.update(new Setting(NAME_DB_VERSION, String.valueOf(DB_VERSION)));
            }
        }
    }

    /**
     * Runs each updateDB_x_y step between the two versions by reflection.
     */
    private void updateDB(int oldVersion, int newVersion) {
        for (int version = oldVersion; version < newVersion; version++) {
            // Builds names such as "updateDB_3_4". A step whose method does not exist throws
            // inside the try, is printed, and the loop goes on with the next version.
            String methodName = String.format(Locale.CHINESE, "updateDB_%d_%d", version, version + 1);
            try {
                Method method = this.getClass().getDeclaredMethod(methodName);
                method.invoke(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Upgrade steps are found only by name through updateDB, so a new DB_VERSION needs a matching
     * private updateDB_x_y method here.
     */
    private void updateDB_0_1() {
        LogUtil.d(TAG, "updateDB_0_1");
    }

    private void updateDB_1_2() {
        LogUtil.d(TAG, "updateDB_1_2");
        // Rewrites the background row so it matches the current property values.
        initOrUpdateCompositorBgPath();
    }

    private void updateDB_2_3() {
        LogUtil.d(TAG, "updateDB_2_3");
    }

    private void updateDB_3_4() {
        LogUtil.d(TAG, "updateDB_3_4");
        initOrUpdateCompositorBgPath();
    }

    /**
     * Runs for events sent by IPPackageManager. On an add, it appends the package to the
     * notification whitelist with enable "1" unless an entry with that exact name is already
     * there. Nothing changes on a remove.
     */
    private IPPackageManager.IPackageEventCallback mPackageEventCallback = new IPPackageManager.IPackageEventCallback() {
        @Override
        public void onPackageEvent(String packageName, PACKAGE_EVENT event) {
            // add to notification whiteList
            if (event == PACKAGE_EVENT.IPPACKAGEINFO_EVENT_ADD) {
                // The list is null if init() never ran or no whitelist row was stored: the stored
                // whitelist is loaded first, and a fresh list starts empty only when there is none.
                if (mNotificationSettingList == null) {
                    loadNotificationSetting();
                }
                if (mNotificationSettingList == null) {
                    mNotificationSettingList = new NotificationSettingList();
                }
                List<NotificationSettingBean> notificationSettingBeans = mNotificationSettingList.notification_whitelist;

                boolean exist = false;
                for (NotificationSettingBean bean : notificationSettingBeans) {
                    if (bean.name.equals(packageName)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    NotificationSettingBean bean = new NotificationSettingBean();
                    bean.name = packageName;
                    bean.enable = "1";
                    notificationSettingBeans.add(bean);
                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(mNotificationSettingList, NotificationSettingList.class);
                    // putInternal sends no event, so the change is announced on the next line.
                    putInternal(NAME_NOTIFICATION_WHITELIST, jsonStr);
                    handleSettingChangedEvent(NAME_NOTIFICATION_WHITELIST, jsonStr);
                }
            } else if (event == PACKAGE_EVENT.IPPACKAGEINFO_EVENT_REMOVE) {
                LogUtil.d(TAG, "onPackageRemoveEvent ");
            }
        }
    };

    /**
     * The JVM creates INSTANCE once, on the first getInstance() call, so the constructor and its
     * database work run lazily on that calling thread.
     */
    private static class Holder {

        private static final IPSettings INSTANCE = new IPSettings();
    }

    /**
     * Leaves mNotificationSettingList as it was when the row is missing, empty or not valid JSON.
     */
    private void loadNotificationSetting() {
        Gson gson = new Gson();
        Setting setting = mSettingDao.findByName(NAME_NOTIFICATION_WHITELIST);
        if (setting == null) {
            return;
        }
        String jsonStr = setting.value;
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                mNotificationSettingList = gson.fromJson(jsonStr, NotificationSettingList.class);
            } catch (Exception e) {
                LogUtil.e(TAG, "loadNotificationSetting invalid jsonStr: " + jsonStr);
            }
        }
    }

    public static IPSettings getInstance() {
        return Holder.INSTANCE;
    }

    public void init() {
        // getAndSet makes this load happen once even when init() is called more than once or from
        // several threads.
        if (!mInited.getAndSet(true)) {
            loadNotificationSetting();
        }
    }

    /**
     * Seeds a new table: whitelists first, then background paths, then provider files. The version
     * row is written last.
     */
    public void initSettingTB() {
        initWhiteList();
        initOrUpdateCompositorBgPath();
        initFromSettingProvider();
        mSettingDao.insert(new Setting(NAME_DB_VERSION, String.valueOf(DB_VERSION)));
    }

    private void initFromSettingProvider() {
        LogUtil.i(TAG, "initFromSettingProvider");
        Application app = Utils.getApp();
        // Each component directory is handled separately. The vendor-specific space-2.2 file is
        // preferred, the default file is the fallback, and the directory is skipped if neither
        // exists.
        for (String componentDir : CoreConfig.getComponentDirs()) {
            String dirPath = CoreConfig.getResourceRootPath(app) + "SettingProvider" + "/" + componentDir + "/";
            //load space-2.2_[vendor].json
            String targetFilePath = dirPath + "space-2.2_" + IPPropertyManager.getInstance().getVendor() + ".json";
            File settingFile = new File(targetFilePath);

            if (!settingFile.exists()) {
                //load space-2.2_default.json as default
                targetFilePath = dirPath + "space-2.2_default.json";
                settingFile = new File(targetFilePath);
            }
            if (!settingFile.exists()) {
                continue;
            }
            LogUtil.i(TAG, "init setting from " + componentDir + "/" + settingFile.getName(), true);
            String json = FileIOUtil.readFile2String(targetFilePath);
            if (!TextUtils.isEmpty(json)) {
                try {
                    // Every top-level key becomes one setting row, with its value read as a
                    // string.
                    JSONObject jsonObject = new JSONObject(json);Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.getString(key);
                        LogUtil.i(TAG, "init setting insert " + key + ":" + value);
                        mSettingDao.insert(new Setting(key, value));
                    }
                } catch (JSONException e) {
                    // Malformed JSON is rethrown unchecked, so it leaves initSettingTB and, on a
                    // first run, the constructor.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Turns the package list JSON into two stored rows, a package whitelist and a notification
     * whitelist, with one entry per non-null app in each. Any exception is printed and stops
     * further writes.
     */
    private void initWhiteList() {
        try {
            String whiteAppJson = PackageUtil.getPackageList(Utils.getApp());
            if (TextUtils.isEmpty(whiteAppJson)) {
                LogUtil.w(TAG, "initSettingTB whiteAppJson is empty");
                return;
            }

            Gson gson = new Gson();
            IPAppPackageInfo packageInfo = gson.fromJson(whiteAppJson, IPAppPackageInfo.class);
            if (packageInfo == null) {
                return;
            }
            List<IPAppPackageInfo.AppBean> appList = packageInfo.getAppList();
            if (appList == null) {
                return;
            }
            if (mNotificationSettingList == null) {
                mNotificationSettingList = new NotificationSettingList();
            }

            for (IPAppPackageInfo.AppBean appBean : appList) {
                PackageBean whiteBean = new PackageBean();
                if (appBean == null) {
                    continue;
                }
                String packageName = appBean.getName();
                packageName = convertNameIfNeeded(packageName);
                whiteBean.name = packageName;
                // isShow() true gives 1 and false gives 0.
                whiteBean.visible = appBean.isShow() ? 1 : 0;
                mPackageWhiteList.package_whitelist.add(whiteBean);

                NotificationSettingBean settingWrapper = new NotificationSettingBean();
                settingWrapper.name = packageName;
                settingWrapper.enable = "1";
                mNotificationSettingList.notification_whitelist.add(settingWrapper);
            }

            String packageNameWhiteListJson = gson.toJson(mPackageWhiteList, PackageWhiteList.class);
            mSettingDao.insert(new Setting(NAME_PACKAGE_WHITELIST, packageNameWhiteListJson));
            String notifiJson = gson.toJson(mNotificationSettingList, NotificationSettingList.class);
            mSettingDao.insert(new Setting(NAME_NOTIFICATION_WHITELIST, notifiJson));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each non-empty property path is prefixed with the resource root. For example, a left path
     * "bg/l.png" and an empty right path give root + "bg/l.png:". An existing row is updated and a
     * missing one inserted.
     */
    private void initOrUpdateCompositorBgPath() {
        Application app = Utils.getApp();
        String bg_left_path = IPPropertyManager.getInstance().getBgLeftPath();
        String bg_right_path = IPPropertyManager.getInstance().getBgRightPath();
        if (!TextUtils.isEmpty(bg_left_path)) {
            bg_left_path = CoreConfig.getResourceRootPath(app) + bg_left_path;
        }
        if (!TextUtils.isEmpty(bg_right_path)) {
            bg_right_path = CoreConfig.getResourceRootPath(app) + bg_right_path;
        }
        String background_path = bg_left_path + ":" + bg_right_path;
        if (mSettingDao.findByName(NAME_COMPOSITOR_BG_PATH) == null) {
            mSettingDao.insert(new Setting(NAME_COMPOSITOR_BG_PATH, background_path));
        } else {
            mSettingDao.update(new Setting(NAME_COMPOSITOR_BG_PATH, background_path));
        }
    }

    public void setAppList(String appListFilePath) {
        putInternal(NAME_APP_LIST, appListFilePath);
    }

    public String getAppList() {
        return get(NAME_APP_LIST);
    }

    /**
     * @param name key
     * @return value, return "" if no such property.
     */
    public synchronized String get(String name) {
        LogUtil.d(TAG, "get name:" + name);
        String value = "";
        if (!TextUtils.isEmpty(name)) {
            Setting setting = mSettingDao.findByName(name);
            if (setting != null && !TextUtils.isEmpty(setting.value)) {
                value = setting.value;
            }
        }

        return value;
    }

    /**
     * @param name  key
     * @param value value
     * @return 0, success;
     * -1, error;
     */
    public synchronized int put(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        Setting setting = mSettingDao.findByName(name);
        if (setting == null) {
            mSettingDao.insert(new Setting(name, value));
            handleSettingChangedEvent(name, value);
        } else if (!TextUtils.equals(value, setting.value)) {
            mSettingDao.update(new Setting(name, value));
            handleSettingChangedEvent(name, value);
        }
        return 0;
    }

    /**
     * Same write rules as put, but it sends no change event and gives no result.
     */
    private void putInternal(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Setting setting = mSettingDao.findByName(name);
        if (setting == null) {
            mSettingDao.insert(new Setting(name, value));
        } else if (!TextUtils.equals(value, setting.value)) {
            mSettingDao.update(new Setting(name, value));
        }
    }

    private void handleSettingChangedEvent(String key, String value) {
        // Reads the handle once, so a concurrent setSettingChangedCallback cannot change it
        // between the check and the native call.
        long callbackPtr = mCallbackPtr;
        if (callbackPtr != 0) {
            NativeUtil.handleSettingChangedEvent(callbackPtr, key, value);
        }
        // Locks the instance so the set cannot be changed by register or unregister during
        // iteration. Calls that come from put already hold this lock, which is reentrant.
        synchronized (IPSettings.this) {
            for (ISettingChangedListener listener : mListenerList) {
                listener.onSettingChanged(key, value);
            }
        }
    }

    /**
     * 设置端监听SettingProvider设置的值
     *
     * @param callbackHandle callback addr
     */
    public int setSettingChangedCallback(long callbackHandle) {
        mCallbackPtr = callbackHandle;
        return 0;
    }

    /**
     * 注册监听，多个注册者使用同步方式去获取回调
     *
     * @param listener ISettingChangedListener
     */
    public void registerSettingChangedListener(ISettingChangedListener listener) {
        if (listener == null) return;
        synchronized (this) {
            // Being a HashSet, the set ignores a second registration of the same listener.
            mListenerList.add(listener);
        }
    }

    /**
     * 取消注册监听
     *
     * @param listener ISettingChangedListener
     */
    public void unregisterSettingChangedListener(ISettingChangedListener listener) {
        if (listener == null) return;
        synchronized (this) {
            mListenerList.remove(listener);
        }
    }

    /**
     * convert android package name to android:// format. e.g:com.irisviewknowledge ==>
     * android://com.irisviewknowledge
     * @param packageName android package name
     * @return package name beginning with "android://", or unchanged if it already begins with "web://" or "android://"
     */
    private String convertNameIfNeeded(final String packageName) {
        if (packageName.startsWith("web://")
                || packageName.startsWith("android://")) {
            return packageName;
        }
        return "android://" + packageName;
    }

    /**
     * Called with the key and new value after each write that actually changes a value.
     */
    public interface ISettingChangedListener {
        /**
         * @param key   key
         * @param value value
         */
        void onSettingChanged(String key, String value);
    }

    /**
     * Field names become the JSON keys of each entry through Gson; enable holds "1" for every
     * entry created in this class.
     */
    private static class NotificationSettingBean {
        String name;
        String enable;

        @Override
        public String toString() {
            return "NotificationSettingBean{" +
                    "name='" + name + '\'' +
                    ", enable=" + enable +
                    '}';
        }
    }

    /**
     * Serialized by Gson as an object with a single notification_whitelist array.
     */
    private class NotificationSettingList {
        List<NotificationSettingBean> notification_whitelist;

        public NotificationSettingList() {
            notification_whitelist = new ArrayList<>();
        }
    }

    private static class PackageBean {
        String name;
        int visible;

        @Override
        public String toString() {
            return "PackageBean{" +
                    "name='" + name + '\'' +
                    ", visible=" + visible +
                    '}';
        }
    }

    /**
     * Serialized under NAME_PACKAGE_WHITELIST as an object with one package_whitelist array of
     * name/visible entries.
     */
    private static class PackageWhiteList {
        List<PackageBean> package_whitelist;

        private PackageWhiteList() {
            package_whitelist = new ArrayList<>();
        }
    }
}
