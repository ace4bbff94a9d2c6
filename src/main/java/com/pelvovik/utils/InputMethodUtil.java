/*
 * Reads and writes the system default input method through Settings.Secure; the constants give the
 * pinyin IME as a component id. Writing needs permission to change secure settings; without it,
 * putString throws.
 */
package com.pelvovik.utils;

import android.content.Context;
import android.provider.Settings;

public class InputMethodUtil {

    public static final String IrisImPkgName = "com.android.inputmethod.pinyin";
    public static final String IrisInputMethod = IrisImPkgName + "/.PinyinIME";

    private static final String TAG = "InputMethodUtil";
    private static final boolean DEBUG = false;

    // 设置默认输入法
    public static void setDefaultInputMethod(Context context, String imId) {
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, imId);// 设置默认输入法
    }

    // 获取默认输入法
    public static String getDefaultInputMethod(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
    }

}
