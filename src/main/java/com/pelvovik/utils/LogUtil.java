package com.pelvovik.utils;

import android.text.TextUtils;

import java.io.File;

public final class LogUtil {

    /**
     * Only whether this file exists is checked, and only once when CONFIG is created. Adding or
     * removing it later has no effect until the process restarts.
     */
    private static final String CONFIG_FILE = "/sdcard/iris/.log_config";

    private static final String FILE_SEP = System.getProperty("file.separator");

    private static final Config CONFIG = new Config();


    private LogUtil() {
    }


    /**
     * Same frame rule as Log: index 2 is the caller of the public wrapper. e(msg) computes the tag
     * itself for this reason. Moving that call into e(tag, msg) would shift the frame to e(msg).
     */
    public static String genTagFromClsAndMethodName() {
        StackTraceElement[] stacks = (new Exception()).getStackTrace();
        if (stacks.length < 3) {
            return "DefaultTag";
        }
        StackTraceElement target = stacks[2];
        return target.getClassName() + "." + target.getMethodName();
    }


    public static void i(String msg) {
        if (logEnabled()) {
            android.util.Log.i(genTagFromClsAndMethodName(), msg);
        }
    }


    public static void i(String tag, String msg) {
        if (logEnabled()) {
            android.util.Log.i(tag, msg);
        }
    }


    /**
     * isForce bypasses mLogSwitch and the config file, but not mEnableSilence.
     */
    public static void i(String tag, String msg, boolean isForce) {
        if (logEnabled(isForce)) {
            android.util.Log.i(tag, msg);
        }
    }


    public static void d(String msg) {
        if (logEnabled()) {
            android.util.Log.d(genTagFromClsAndMethodName(), msg);
        }
    }


    public static void d(String tag, String msg) {
        if (logEnabled()) {
            android.util.Log.d(tag, msg);
        }
    }


    public static void d(String tag, String msg, boolean isForce) {
        if (logEnabled(isForce)) {
            android.util.Log.d(tag, msg);
        }
    }


    public static void v(String msg) {
        if (logEnabled()) {
            android.util.Log.v(genTagFromClsAndMethodName(), msg);
        }
    }


    public static void v(String tag, String msg) {
        if (logEnabled()) {
            android.util.Log.v(tag, msg);
        }
    }


    public static void v(String tag, String msg, boolean isForce) {
        if (logEnabled(isForce)) {
            android.util.Log.v(tag, msg);
        }
    }


    public static void w(String msg) {
        if (logEnabled()) {
            android.util.Log.w(genTagFromClsAndMethodName(), msg);
        }
    }


    public static void w(String tag, String msg) {
        if (logEnabled()) {
            android.util.Log.w(tag, msg);
        }
    }


    public static void w(String tag, String msg, boolean isForce) {
        if (logEnabled(isForce)) {
            android.util.Log.w(tag, msg);
        }
    }


    public static void e(String msg) {
        e(genTagFromClsAndMethodName(), msg);
    }


    public static void e(String tag, String msg) {
        // Errors are only suppressed in product builds, not by the silence switch
        if (!CONFIG.mEnableProduct) {
            android.util.Log.e(tag, msg);
        }
    }


    public static Config getConfig() {
        return CONFIG;
    }


    public static final class Config {

        private String mDefaultDir;
        private String mDir;
        private String mFilePrefix = "util";
        private String mFileExtension = ".txt";
        private boolean mLogSwitch = false;
        private boolean mLog2ConsoleSwitch = true;
        private String mGlobalTag = "";
        private boolean mTagIsSpace = true;
        private boolean mLogHeadSwitch = true;
        private boolean mLog2FileSwitch = false;
        private boolean mLogBorderSwitch = true;
        private boolean mSingleTagSwitch = true;
        /**
         * Defaults to true, so logEnabled returns false for every i, d, v and w call whatever the
         * other switches say. Only e ignores it.
         */
        private boolean mEnableSilence = true;
        /**
         * 发布版本 默认是false
         */
        private boolean mEnableProduct = false;
        /**
         * Evaluated at field initialisation, before the constructor body runs.
         */
        private boolean mEnabledByFile = new File(CONFIG_FILE).exists();

        private Config() {
            if (Utils.isSDCardEnableByEnvironment() && Utils.getApp().getExternalFilesDir(null) != null) {
                mDefaultDir = Utils.getApp().getExternalFilesDir(null) + FILE_SEP + "log" + FILE_SEP;
            } else {
                mDefaultDir = Utils.getApp().getFilesDir() + FILE_SEP + "log" + FILE_SEP;
            }

        }

        /**
         * Set the tag of log.
         *
         * @param tag The tag of log.
         * @return the single {@link Config} instance
         */
        public final Config setGlobalTag(final String tag) {
            if (TextUtils.isEmpty(tag)) {
                mGlobalTag = "";
                mTagIsSpace = true;
            } else {
                mGlobalTag = tag;
                mTagIsSpace = false;
            }
            return this;
        }

        /**
         * Set whether config log's switch.
         *
         * @param logSwitch True to config log's switch, false otherwise.
         * @return the single {@link Config} instance
         */
        public final Config setLogSwitch(final boolean logSwitch) {
            mLogSwitch = logSwitch;
            return this;
        }

        /**
         * Set whether config log to file's switch.
         *
         * @param log2FileSwitch True to config log to file's switch, false otherwise.
         * @return the single {@link Config} instance
         */
        public final Config setLog2FileSwitch(final boolean log2FileSwitch) {
            mLog2FileSwitch = log2FileSwitch;
            return this;
        }

        /**
         * Set the directory for saving log when the {@code mLog2FileSwitch} is true.
         *
         * @param dir The directory's name.
         * @return the single {@link Config} instance
         */
        public final Config setDir(final String dir) {
            if (TextUtils.isEmpty(dir)) {
                mDir = null;
            } else {
                mDir = dir.endsWith(FILE_SEP) ? dir : dir + FILE_SEP;
            }
            return this;
        }

        /**
         * Set the directory for saving log when the {@code mLog2FileSwitch} is true.
         *
         * @param dir The directory.
         * @return the single {@link Config} instance
         */
        public final Config setDir(final File dir) {
            mDir = dir == null ? null : dir.getAbsolutePath() + FILE_SEP;
            return this;
        }
    }

    /**
     * Plain calls are never forced. They log only if mLogSwitch or the config file enables them.
     */
    private static boolean logEnabled() {
        return logEnabled(false);
    }

    private static boolean logEnabled(boolean isForce) {
        // Silence is checked first and overrides isForce, mLogSwitch and the config file alike.
        if (CONFIG.mEnableSilence) {
            return false;
        } else {
            // Any one of the three is enough to enable output.
            return isForce || CONFIG.mLogSwitch || CONFIG.mEnabledByFile;
        }

    }

}
