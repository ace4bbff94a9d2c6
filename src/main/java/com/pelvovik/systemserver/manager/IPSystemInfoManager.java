/*
 * Keeps device settings and preparation flags in a properties file, system.ini under the system
 * etc path, loaded once by an eagerly created single instance. Construction first reads the file
 * into fields, then compares this package's last update time with the stored one. A newer package
 * time marks the app updated and clears the lib and resource prepared flags in memory. Setters
 * change a field and rewrite the whole file, and saveXRUpdateTime writes the new update time only
 * when an update was detected.
 */
package com.pelvovik.systemserver.manager;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class IPSystemInfoManager {

    private static final String TAG = "IPSystemInfoManager";

    private static final String KEY_UPDATETIME = "updateTime";

    private static final String KEY_LANGUAGE = "language";

    private static final String KEY_XROS_VERSION = "xrosVer";

    private static final String KEY_ROM_VERSION = "romVer";

    private static final String KEY_LIB_PREPARED = "libPrepared";

    private static final String KEY_RESOURCE_PREPARED = "resourcePrepared";

    /**
     * Created when the class loads, so the file read and the package check run on first access to
     * this class.
     */
    private static IPSystemInfoManager sInstance = new IPSystemInfoManager();

    private String mConfigFile;

    private Properties mProperties;

    private long mUpdateTime = 0;

    private String mLanguage = "";

    private String mXROsVersion = "";

    private String mRomVersion = "";

    private boolean mXRAppUpdated = false;

    private boolean mLibPrepared = false;

    private boolean mResourcePrepared = false;

    public static IPSystemInfoManager getInstance() {
        return sInstance;
    }

    private IPSystemInfoManager() {
        initSystemInfo();
        checkXRAppUpdated();
    }

    private void checkXRAppUpdated() {
        try {
            Context context = Utils.getApp();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            long packageTime = packageInfo.lastUpdateTime;
            // A missing file leaves mUpdateTime at 0, so the first run always counts as updated.
            // The cleared flags exist only in memory; the file keeps its old prepared values until
            // setLibPrepared or setResourcePrepared writes them.
            if (packageTime > mUpdateTime) {
                mXRAppUpdated = true;
                mUpdateTime = packageTime;

                mLibPrepared = false;
                mResourcePrepared = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSystemInfo() {
        mProperties = new Properties();
        try {
            // mConfigFile is set even when the file is absent, so a later save creates the file.
            mConfigFile = CoreConfig.getSystemEtcPath() + "/system.ini";
            File file = new File(mConfigFile);
            if (file.exists()) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(mConfigFile))) {
                    mProperties.load(in);
                }
                // A non-numeric updateTime throws here, and the catch leaves every field read
                // after it at its default.
                mUpdateTime = Long.valueOf(mProperties.getProperty(KEY_UPDATETIME, "0"));
                mLanguage = mProperties.getProperty(KEY_LANGUAGE, "");
                mXROsVersion = mProperties.getProperty(KEY_XROS_VERSION, "");
                mRomVersion = mProperties.getProperty(KEY_ROM_VERSION, "");
                // Only the text true, in any letter case, turns a flag on.
                mLibPrepared = mProperties.getProperty(KEY_LIB_PREPARED, "false").equalsIgnoreCase("true");
                mResourcePrepared = mProperties.getProperty(KEY_RESOURCE_PREPARED, "false").equalsIgnoreCase("true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
        saveProperty(KEY_LANGUAGE, language);
    }

    public String getRomVersion() {
        return mRomVersion;
    }

    public void setRomVersion(String version) {
        mRomVersion = version;
        saveProperty(KEY_ROM_VERSION, version);
    }

    private void saveProperty(String key, String value) {
        mProperties.setProperty(key, value);
        saveProperty();
    }

    private void saveProperty() {
        // Writes every property held in memory, not only the changed key, and replaces the file's
        // contents. Write errors are printed and otherwise ignored.
        try {
            FileOutputStream oFile = new FileOutputStream(mConfigFile);
            mProperties.store(oFile, "save properties");
            oFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isXRAppUpdated() {
        return mXRAppUpdated;
    }

    public void saveXRUpdateTime() {
        // Nothing is written unless the constructor saw a newer package time.
        if (!mXRAppUpdated) {
            return;
        }
        mProperties.setProperty(KEY_UPDATETIME, String.valueOf(mUpdateTime));
        saveProperty();
    }

    public boolean isLibPrepared() {
        return mLibPrepared;
    }

    public void setLibPrepared(boolean libPrepared) {
        mLibPrepared = libPrepared;
        saveProperty(KEY_LIB_PREPARED, mLibPrepared ? "true" : "false");
    }

    public boolean isResourcePrepared() {
        return mResourcePrepared;
    }

    public void setResourcePrepared(boolean resourcePrepared) {
        mResourcePrepared = resourcePrepared;
        saveProperty(KEY_RESOURCE_PREPARED, mResourcePrepared ? "true" : "false");
    }
}
