/*
 * Keeps a process-wide Application, set by setApplication or else looked up reflectively through
 * ActivityThread, and getApp serves it to isIntentAvailable. Reads and writes Android system
 * properties through reflection on the hidden SystemProperties class. Turns a JSON message of
 * parallel key, value and datatype arrays plus an action into Intent content.
 * fillIntentWithMessage applies a URI, the action and typed extras to a caller's intent, while
 * createIntentWithMessage builds a new intent from the android_uri entry alone; both go through
 * toUriSchemeFlags. Smaller helpers set immersive full screen, check external storage, build an
 * app-settings intent, parse boolean words and check IPv4 text.
 */
package com.pelvovik.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 工具类, 提供当前应用的context, 以及操作activity的方法 */
public final class Utils {

    /**
     * Set by setApplication; while it is null, getApp repeats the reflective lookup on every call,
     * since that result is not stored here.
     */
    private static Application sApplication;

    /**
     * Keys in a message's key array that get special handling: the value paired with ANDROID_URI
     * is parsed as an intent URI, and the value paired with ANDROID_URI_FLAGS supplies the parse
     * flags.
     */
    public static final String ANDROID_URI = "android_uri"; // uri
    public static final String ANDROID_URI_FLAGS = "android_uri_flags"; // uri&flag

    private static final String TAG = "Utils";

    private Utils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 初始化工具类,在Application中初始化
     *
     * @param app 应用
     */
    public static void setApplication(final Application app) {
        sApplication = app;
    }

    /**
     * 获取 Application 全局的单例 context
     *
     * @return
     */
    public static Application getApp() {
        if (sApplication != null) return sApplication;
        return getApplicationByReflect();
    }

    /**
     * Asks the hidden android.app.ActivityThread for the current Application; a null result or any
     * reflection failure ends in a NullPointerException, so callers get either a non-null
     * Application or an exception.
     */
    private static Application getApplicationByReflect() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            Object app = activityThread.getMethod("getApplication").invoke(thread);
            if (app == null) {
                throw new NullPointerException("u should init first");
            }
            return (Application) app;
        } catch (NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException
                | ClassNotFoundException e) {
            e.printStackTrace();
        }
        throw new NullPointerException("u should init first");
    }

    /** 设置属性 */
    public static void setProperty(String key, String val) {
        try {
            @SuppressLint("PrivateApi")
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method setProperty = c.getMethod("set", String.class, String.class);
            // set is static, so the receiver argument is ignored; any exception, including one
            // from the property service wrapped by invoke, is printed and swallowed, leaving the
            // caller no sign of failure.
            setProperty.invoke(c, key, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取属性
     *
     * @param key
     * @param defaultValue
     * @return 如未找到 则返回 默认值
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally makes the method always return a value: defaultValue when the
            // reflective lookup fails, otherwise the looked-up value.
            return value;
        }
    }

    public static void requestFullScreenAndKeepScreenOn(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE // 防止系统栏隐藏时内容区域大小发生变化
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 防止系统栏隐藏时视图发生变化
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 全屏布局
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏虚拟按键
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 沉浸式，从屏幕边缘滑动时系统栏暂时显示
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
                );
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
    }

    /** 判断sd卡是否可用,系统环境判断, 不是以来当前应用的权限的那种. */
    public static boolean isSDCardEnableByEnvironment() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 判断当前Intent是否可用 */
    public static boolean isIntentAvailable(Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what
        // startActivity resolves against; this relies on getApp, which throws if no Application
        // can be found.
        return getApp()
                .getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Builds an intent for the system app-details settings screen, with data "package:" followed
     * by pkgName; pass isNewTask true when starting it from a non-Activity context, which needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent getLaunchAppDetailsSettingsIntent(String pkgName, boolean isNewTask) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + pkgName));
        return getIntent(intent, isNewTask);
    }

    private static Intent getIntent(Intent intent, boolean isNewTask) {
        return isNewTask ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent;
    }

    /** 仅保留 URI 解析方案相关的标志位 */
    private static int toUriSchemeFlags(int flags) {
        // Drops every other bit of the message-supplied flags, so options such as URI_ALLOW_UNSAFE
        // never reach Intent.parseUri.
        return flags & (Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
    }

    /**
     * set new intent
     */
    public static void fillIntentWithMessage(Intent intent, String content) {
        // The message is a JSON object with parallel arrays key, value and datatype plus a string
        // action, all required; index i of each array describes one entry. Null input leaves the
        // intent untouched.
        if (content == null || intent == null) {
            return;
        }
        LogUtil.d(TAG, "fillIntentWithMessage: message=" + content);
        try {
            // key, datatype, value, action
            JSONObject jsonObject = new JSONObject(content);
            JSONArray key = jsonObject.getJSONArray("key");
            JSONArray value = jsonObject.getJSONArray("value");
            String action = jsonObject.getString("action");
            JSONArray dataType = jsonObject.getJSONArray("datatype");
            String scheme = null;
            // Used unless an android_uri_flags entry supplies a number; if android_uri or
            // android_uri_flags appears more than once, the last occurrence wins.
            int flags = Intent.URI_INTENT_SCHEME;
            for (int i = 0; i < key.length(); i++) {
                LogUtil.d(TAG, "fillIntentWithMessage: key=" + key.get(i).toString());
                if (TextUtils.equals(key.getString(i), ANDROID_URI)) {
                    scheme = value.get(i).toString();
                } else if (TextUtils.equals(key.getString(i), ANDROID_URI_FLAGS)) {
                    flags = Integer.parseInt(value.get(i).toString());
                }
            }
            // The URI is applied before the action below, so a non-empty JSON action replaces any
            // action filled in from the URI.
            if (scheme != null) {
                Log.d(TAG, "fillIntentWithMessage: android_uri != null");
                // The URI's fields fill what the caller's intent leaves unset.
                intent.fillIn(Intent.parseUri(scheme, toUriSchemeFlags(flags)), 0);
            }
            for (int i = 0; i < value.length(); i++) {
                LogUtil.d(TAG, "fillIntentWithMessage: value=" + value.get(i).toString());
            }
            LogUtil.d(TAG, "fillIntentWithMessage: action=" + action);
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }
            // Extras follow datatype's length and read key and value at the same index; a shorter
            // key or value array raises JSONException, ending the method with only the extras
            // added so far. Codes 2 and 3 both give short and 4 and 5 both give int, while an
            // unknown code adds nothing. android_uri entries that have a datatype are added as
            // extras as well.
            int length = dataType.length();
            for (int i = 0; i < length; i++) {
                boolean result;
                // Computed for every entry but used only by code 0; e.g. value "ON" with datatype
                // "0" stores true.
                result = getBoolResult(value.get(i).toString());
                switch (dataType.get(i).toString()) {
                    case "0":
                        {
                            intent.putExtra(key.get(i).toString(), result);
                            break;
                        }
                    case "1":
                        {
                            byte value1 = Byte.parseByte(value.get(i).toString()); // byte
                            intent.putExtra(key.get(i).toString(), value1);
                            break;
                        }
                    case "2":
                    case "3":
                        {
                            short value1 = Short.parseShort(value.get(i).toString()); // short
                            intent.putExtra(key.get(i).toString(), value1);
                            break;
                        }
                    case "4":
                    case "5":
                        {
                            int value1 = Integer.parseInt(value.get(i).toString()); // int
                            intent.putExtra(key.get(i).toString(), value1);
                            break;
                        }
                    case "6":
                        {
                            // parseUnsignedInt accepts up to 4294967295 and keeps the same 32 bits
                            // in an int, so that value arrives as -1.
                            int value1 = Integer.parseUnsignedInt(value.get(i).toString()); // uint
                            intent.putExtra(key.get(i).toString(), value1);
                            break;
                        }
                    case "7":
                        {
                            long value1 = Long.parseLong(value.get(i).toString()); // long
                            intent.putExtra(key.get(i).toString(), value1);
                            break;
                        }
                    case "8":
                        {
                            long value1 = Long.parseUnsignedLong(value.get(i).toString()); // ulong
                            intent.putExtra(key.get(i).toString(), value1);
                            break;
                        }
                    case "9":
                        {
                            float value1 = Float.parseFloat(value.get(i).toString()); // float
                            intent.putExtra(key.get(i).toString(), value1);
                            break;
                        }
                    case "10":
                        {
                            double value1 = Double.parseDouble(value.get(i).toString()); // double
                            intent.putExtra(key.get(i).toString(), value1);
                            break;
                        }
                    case "11":
                        {
                            String value1 = value.get(i).toString(); // string
                            intent.putExtra(key.get(i).toString(), value1);
                            break;
                        }
                }
            }
        } catch (JSONException | URISyntaxException e) {
            // Only JSON and URI errors are caught here; a number that fails to parse for codes 1
            // to 10, or for android_uri_flags, throws NumberFormatException out to the caller.
            e.printStackTrace();
        }
    }

    /**
     * create new intent from msg
     */
    public static Intent createIntentWithMessage(String content) {
        // Returns an intent only when the message has an android_uri entry, and the action and
        // typed extras are not applied to it. Null input, a missing required field or a parse
        // error all give null.
        if (content == null) {
            return null;
        }
        // key, datatype, value, action
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray key = jsonObject.getJSONArray("key");
            JSONArray value = jsonObject.getJSONArray("value");
            // action 与 datatype 为必填字段
            jsonObject.getString("action");
            // Both lookups serve only as validation: a missing action or datatype throws
            // JSONException and the method returns null.
            jsonObject.getJSONArray("datatype");
            String scheme = null;
            int flags = Intent.URI_INTENT_SCHEME;
            for (int i = 0; i < key.length(); i++) {
                if (TextUtils.equals(key.getString(i), ANDROID_URI)) {
                    scheme = value.get(i).toString();
                } else if (TextUtils.equals(key.getString(i), ANDROID_URI_FLAGS)) {
                    flags = Integer.parseInt(value.get(i).toString());
                }
            }
            if (scheme != null) {
                Intent intent = Intent.parseUri(scheme, toUriSchemeFlags(flags));
                Log.d(TAG, "createIntentWithMessage: intent=" + intent.toString());
                return intent;
            }
        } catch (JSONException | URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, so lower-case "true" or "yes", like any unlisted text
     * or null, gives false; the first check returns the same false and only names the known false
     * words.
     */
    public static boolean getBoolResult(String message) {
        if ("0".equals(message)
                || "N".equals(message)
                || "NO".equals(message)
                || "FALSE".equals(message)
                || "OFF".equals(message)) {
            return false;
        }
        if ("1".equals(message)
                || "Y".equals(message)
                || "YES".equals(message)
                || "TRUE".equals(message)
                || "ON".equals(message)) {
            return true;
        }
        return false;
    }

    // 判断获取到的字符串是否是ip地址
    public static boolean isCorrectIp(String address) {
        if (address.length() < 7 || address.length() > 15) return false;
        String[] subAddress = address.split("\\.");
        if (subAddress.length != 4) return false;
        for (int i = 0; i < subAddress.length; i++) {
            try {
                int subIp = Integer.parseInt(subAddress[i]);
                if (subIp < 0 || subIp > 255) return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
}
