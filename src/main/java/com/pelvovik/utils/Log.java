/*
 * Wraps android.util.Log so that each info, debug, verbose, warn or error message is forwarded
 * only while logEnabled() is true, which holds unless the shared Config's mEnableProduct flag is
 * set; that flag defaults to false, so logging starts on. The one-argument variants build their
 * tag from the calling class and method. A single Config is created when the class loads. Its
 * constructor calls Utils.getApp(), so the first use of Log performs that lookup. Its setters
 * return the same instance so calls can be chained.
 */
package com.pelvovik.utils;

import android.text.TextUtils;

import java.io.File;

/**
 * log utils
 */

public final class Log {

    private Log() {
    }

    private static final String FILE_SEP = System.getProperty("file.separator");

    private static final Config CONFIG = new Config();

    public static String genTagFromClsAndMethodName() {
        // Frame 0 is this method and frame 1 is the Log wrapper, so frame 2 is the wrapper's
        // caller. For example, Log.d("x") from Foo.bar gives the tag "Foo.bar" with the package
        // prefix. Called directly, frame 2 is one level higher, the caller's caller.
        StackTraceElement[] stacks = (new Exception()).getStackTrace();
        // A stack shorter than three frames has no caller frame to name, so a fixed tag is used.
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


    /**
     * Only the tag-and-message form exists for errors, so callers must supply a tag.
     */
    public static void e(String tag, String msg) {
        if (logEnabled()) {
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
        private boolean mLog2ConsoleSwitch = true;

        private String mGlobalTag = "";
        private boolean mTagIsSpace = true;
        private boolean mLogHeadSwitch = true;

        private boolean mLog2FileSwitch = false;
        private boolean mLogBorderSwitch = true;
        private boolean mSingleTagSwitch = true;

        /**
         * 发布版本 默认是false
         */
        private boolean mEnableProduct = false;

        /**
         * The default directory is the external files directory plus "log" and a separator when
         * the SD card is available and that directory is non-null; otherwise the internal files
         * directory is used.
         */
        private Config() {
            if (Utils.isSDCardEnableByEnvironment() && Utils.getApp().getExternalFilesDir(null) != null) {
                mDefaultDir = Utils.getApp().getExternalFilesDir(null) + FILE_SEP + "log" + FILE_SEP;
            } else {
                mDefaultDir = Utils.getApp().getFilesDir() + FILE_SEP + "log" + FILE_SEP;
            }
        }

        public final Config setGlobalTag(final String tag) {
            // Null or empty input resets to an empty tag and sets mTagIsSpace, keeping the two
            // fields consistent.
            if (TextUtils.isEmpty(tag)) {
                mGlobalTag = "";
                mTagIsSpace = true;
            } else {
                mGlobalTag = tag;
                mTagIsSpace = false;
            }
            return this;
        }


        public final Config setLog2FileSwitch(final boolean log2FileSwitch) {
            mLog2FileSwitch = log2FileSwitch;
            return this;
        }


        public final Config setDir(final String dir) {
            if (TextUtils.isEmpty(dir)) {
                mDir = null;
            } else {
                // A trailing separator is added so that later path joins work: "/data/logs"
                // becomes "/data/logs/", and an already-terminated path is left unchanged.
                mDir = dir.endsWith(FILE_SEP) ? dir : dir + FILE_SEP;
            }
            return this;
        }


        public final Config setDir(final File dir) {
            // A null File clears the custom directory, matching the empty-string case of the
            // String overload.
            mDir = dir == null ? null : dir.getAbsolutePath() + FILE_SEP;
            return this;
        }
    }

    private static boolean logEnabled() {
        if (CONFIG.mEnableProduct) {
            return false;
        } else {
            return true;
        }
    }

}
