package com.pelvovik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps one SharedPreferences file per name, cached for the life of the process.
 */
public class SPUtil {

    /**
     * Keyed by file name, so two different names give two independent files.
     */
    private static final Map<String, SPUtil> SP_UTILS_MAP = new ConcurrentHashMap<>();

    private static String DEFAULT_SP_NAME = "spUtils";

    /**
     * 获取 SPUtils 实例
     *
     * @return {@link SPUtil}
     */
    public static SPUtil getInstance(String spName) {
        return getInstance(spName, Context.MODE_PRIVATE);
    }

    /**
     * A null or empty name maps to "spUtils". The flag only matters the first time a name is
     * requested. Later calls return the cached instance whatever flag they pass.
     */
    public static SPUtil getInstance(String spName, int flag) {
        if (TextUtils.isEmpty(spName)) spName = DEFAULT_SP_NAME;
        SPUtil spUtils = SP_UTILS_MAP.get(spName);
        if (spUtils == null) {
            synchronized (SPUtil.class) {
                spUtils = SP_UTILS_MAP.get(spName);
                if (spUtils == null) {
                    spUtils = new SPUtil(spName, flag);
                    SP_UTILS_MAP.put(spName, spUtils);
                }
            }
        }
        return spUtils;
    }

    private SharedPreferences sp;

    private SPUtil(String spName, int flag) {
        // The file is opened through the application returned by Utils.getApp(), so callers pass
        // no Context.
        sp = Utils.getApp().getSharedPreferences(spName, flag);
    }

    /**
     * SP 中写入 String 类型 value
     *
     * @param key   键
     * @param value 值
     */
    public void put(final String key, final String value) {
        // The short put forms always use apply, so the call returns before the value is on disk.
        put(key, value, false);
    }

    /**
     * SP 中写入 String 类型 value
     *
     * @param key      键
     * @param value    值
     * @param isCommit 是否同步提交
     */
    public void put(final String key, final String value, final boolean isCommit) {
        // commit writes on the calling thread and its boolean result is discarded. apply updates
        // memory at once and writes in the background.
        if (isCommit) {
            sp.edit().putString(key, value).commit();
        } else {
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * SP 中读取 String
     *
     * @param key 键
     * @return 存在返回对应值，不存在返回空字符串""
     */
    public String getString(final String key) {
        return getString(key, "");
    }

    /**
     * SP 中读取 int
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 存在返回对应值，不存在返回默认值{@code defaultValue}
     */
    public int getInt(final String key, final int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    /**
     * SP 中读取 String
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 存在返回对应值，不存在返回默认值{@code defaultValue}
     */
    public String getString(final String key, final String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    /**
     * SP 中读取 boolean
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 存在返回对应值，不存在返回默认值{@code defaultValue}
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * SP 中读取 long
     *
     * @param key 键
     * @return 存在返回对应值，不存在返回默认值-1L
     */
    public long getLong(final String key) {
        return getLong(key, -1L);
    }

    /**
     * SP 中读取 long
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 存在返回对应值，不存在返回默认值{@code defaultValue}
     */
    public long getLong(final String key, final long defaultValue) {
        return sp.getLong(key, defaultValue);

    }

    /**
     * SP 中写入 long 类型 value
     *
     * @param key   键
     * @param value 值
     */
    public void put(final String key, final long value) {
        put(key, value, false);
    }


    /**
     * SP 中写入 long 类型 value
     *
     * @param key      键
     * @param value    值
     * @param isCommit 是否同步提交
     */
    public void put(final String key, final long value, final boolean isCommit) {
        if (isCommit) {
            sp.edit().putLong(key, value).commit();
        } else {
            sp.edit().putLong(key, value).apply();
        }
    }

    /**
     * SP 中写入 int 类型 value
     *
     * @param key   键
     * @param value 值
     */
    public void put(final String key, final int value) {
        put(key, value, false);
    }

    /**
     * SP 中写入 int 类型 value
     *
     * @param key      键
     * @param value    值
     * @param isCommit 是否同步提交
     */
    public void put(final String key, final int value, final boolean isCommit) {
        if (isCommit) {
            sp.edit().putInt(key, value).commit();
        } else {
            sp.edit().putInt(key, value).apply();
        }
    }

    /**
     * SP 中写入 boolean 类型 value
     *
     * @param key   键
     * @param value 值
     */
    public void put(final String key, final boolean value) {
        put(key, value, false);
    }

    /**
     * SP 中写入 boolean 类型 value
     *
     * @param key      键
     * @param value    值
     * @param isCommit 是否同步提交
     */
    public void put(final String key, final boolean value, final boolean isCommit) {
        if (isCommit) {
            sp.edit().putBoolean(key, value).commit();
        } else {
            sp.edit().putBoolean(key, value).apply();
        }
    }

}
