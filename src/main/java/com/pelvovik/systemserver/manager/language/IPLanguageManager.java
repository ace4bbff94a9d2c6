/*
 * Keeps the supported languages, parsed once from an embedded JSON array into a map keyed by short
 * name, and reports or changes the current language. When AndroidHelper.checkHelper() is true, the
 * system locale decides the language and changes go through AndroidHelper. Otherwise the choice is
 * kept under the "language" key in XRSPUtils, and a native function registered by pointer is told
 * of each change. init() reapplies the stored default language at startup, under the conditions it
 * checks.
 */
package com.pelvovik.systemserver.manager.language;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.manager.IPPropertyManager;
import com.pelvovik.systemserver.manager.IPSystemInfoManager;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.systemserver.utils.XRSPUtils;
import com.pelvovik.utils.LogUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IPLanguageManager {
    private static final String TAG = "IPLanguageManager";
    /**
     * Returned by setLanguage for a null or empty name; -2 below is returned when the name is not
     * a key of mLanguageMap.
     */
    private static final int IPLANGUAGE_LANGUAGE_EMPTY = -1;
    private static final int IPLANGUAGE_LANGUAGE_NOT_SUPPORTED = -2;

    /**
     * Each entry's name becomes a map key, and its tag is what AndroidHelper receives;
     * getSupportedLanguageList returns this text unchanged.
     */
    private static final String mLanguageJson = "[\n" +
            "  {\n" +
            "    \"name\": \"en\",\n" +
            "    \"desc\": \"English\",\n" +
            "    \"tag\" : \"en-US\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"name\": \"zh\",\n" +
            "    \"desc\": \"简体中文\",\n" +
            "    \"tag\" : \"zh-Hans-CN\"\n" +
            "  }\n" +
            "]";

    private Map<String, IPLanguage> mLanguageMap = new HashMap<>();
    /**
     * Native function pointer for locale change notifications; 0 means none is registered, and
     * handleLocaleChangedEvent then does nothing.
     */
    private long mLocaleChangedCallbackPtr = 0;
    private Gson mGson;
    private Context mContext;

    private IPLanguageManager() {
        // mGson must be set before initLanguageMap, which uses it to parse the embedded JSON.
        mGson = new Gson();
        mContext = IrisService.getAppContext();
        initLanguageMap();
    }

    public static IPLanguageManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init() {
        String defLanguage = IPPropertyManager.getInstance().getDefaultLanguage();
        // Both conditions must hold: a non-empty stored default and the updated flag from
        // IPSystemInfoManager.
        if (!TextUtils.isEmpty(defLanguage) && IPSystemInfoManager.getInstance().isXRAppUpdated()) {
            //当系统更新的时候，还原到上一次设置的语言
            setLanguage(defLanguage);
        }
    }

    public String getLanguageJson() {
        // Unknown languages still serialize, with empty desc and tag; for example, locale "fr"
        // gives {"name":"fr","desc":"","tag":""}.
        IPLanguage language = getIPLanguage();
        return new Gson().toJson(
                language,
                IPLanguage.class);
    }

    private IPLanguage getIPLanguage() {
        String name = Locale.getDefault().getLanguage();
        // Without the helper, the value saved by setLanguage wins, and the system locale is used
        // only when nothing is stored.
        if (!AndroidHelper.getInstance().checkHelper()) {
            name = XRSPUtils.getInstance().getString("language", name);
        }
        IPLanguage language = mLanguageMap.get(name);
        if (language != null) {
            return language;
        }
        return new IPLanguage(name, "", "");
    }

    public int setLanguage(String name) {
        LogUtil.d(TAG, "setLanguage :" + name);
        if (TextUtils.isEmpty(name)) {
            return IPLANGUAGE_LANGUAGE_EMPTY;
        }
        // For example, "fr" passes the empty check but is not in the map, so -2 is returned.
        IPLanguage language = mLanguageMap.get(name);
        if (language == null) {
            return IPLANGUAGE_LANGUAGE_NOT_SUPPORTED;
        }
        LogUtil.d(TAG, "setLanguage :" + language.tag);
        // With the helper, asking for the current system language returns 0 without a call;
        // otherwise the helper's own result is returned, e.g. "zh" passes "zh-Hans-CN".
        if (AndroidHelper.getInstance().checkHelper()) {
            String sysName = Locale.getDefault().getLanguage();
            if (name.equals(sysName)) {
                return 0;
            }
            return AndroidHelper.getInstance().setLanguage(language.tag);
        } else {
            //暂时先存储到XRSP中
            String oldLanguage =
                    XRSPUtils.getInstance().getString("language", "");
            // Only a real change is stored and announced, so setting the same name twice fires no
            // native callback.
            if (!TextUtils.equals(oldLanguage, name)) {
                XRSPUtils.getInstance().put("language", name, true);
                handleLocaleChangedEvent();
            }
        }
        return 0;
    }

    public int setLocaleChangedCallback(long funPtr) {
        mLocaleChangedCallbackPtr = funPtr;
        return 0;
    }

    public String getLanguage() {
        // Reads the system locale only, unlike getIPLanguage, so a value kept in XRSPUtils is not
        // reflected here.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Handle system locale changed event, call native function to tell that the system language
     * had changed
     */
    public void handleLocaleChangedEvent() {
        LogUtil.d(TAG, "handleLocaleChangedEvent: ");
        // The native side gets the name and desc of the language now in effect, not its tag.
        if (mLocaleChangedCallbackPtr != 0) {
            IPLanguage language = getIPLanguage();
            NativeUtil.nativeCallLocaleChangedFunction(mLocaleChangedCallbackPtr,
                    language.name, language.desc);
        }
    }

    private void initLanguageMap() {
        if (TextUtils.isEmpty(mLanguageJson)) {
            return;
        }

        IPLanguage[] languages = mGson.fromJson(mLanguageJson,  IPLanguage[].class);
        if (languages == null) {
            return;
        }
        for (IPLanguage language : languages) {
            // A repeated name would overwrite the earlier entry, so the last one in the JSON wins.
            mLanguageMap.put(language.name, language);
        }
    }

    /**
     * Supported language list data format is json string
     */
    public String getSupportedLanguageList() {
        return mLanguageJson;
    }

    private static class Holder {
        /**
         * Built on the first getInstance call; the JVM runs this class initializer once, giving
         * one shared manager.
         */
        static IPLanguageManager INSTANCE = new IPLanguageManager();
    }

}
