/*
 * Implements an ApplicationRunner on top of a folder of properties files, one file per package,
 * named after the part of the package name that follows the prefix. Opening an app only records it
 * under a window id in this process. Installing and uninstalling change the folder and report to
 * RunnerManager through the binder last given to registerRunnerCallback; before that call, every
 * report carries null. The running table and the window counter are touched only under the object
 * lock, while listing and installing run without it.
 */
package demorunner;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.pelvovik.runner.AppProcessInfo;
import com.pelvovik.runner.ApplicationRunner;
import com.pelvovik.runner.RunnerManager;
import com.pelvovik.runner.RunnerPackageBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Example runner app (the part another app plays on the project's runner library): runs "demo://"
 * apps. A demo package is a ".demo" file of properties (name, versionCode, versionName, desc);
 * installing keeps it in the runner's folder, uninstalling deletes it, an opened app gets a window
 * id and runs in this process. "run demorunner.DemoRunner DIR" registers it with runner_manager.
 */
public class DemoRunner extends ApplicationRunner {
    private static final String PREFIX = "demo://";

    private final File mDir;
    /**
     * Maps each package name to its window id, in the order apps were first opened, so
     * getRunningAppList returns them in that order.
     */
    private final Map<String, Integer> mRunning = new LinkedHashMap<>();
    /**
     * Window ids only grow and are never reused: open a (1), open b (2), close a, then open a
     * again and it gets 3.
     */
    private int mNextWindow = 1;
    private IBinder mCallback;

    public DemoRunner(File dir) {
        mDir = dir;
        mDir.mkdirs();
    }

    public static void main(String[] args) {
        // args[0] is the package folder, which the constructor creates if it is missing; the
        // result of registering is only printed.
        DemoRunner runner = new DemoRunner(new File(args[0]));
        System.out.println("demorunner: registerRunner = " + RunnerManager.getInstance().registerRunner(runner));
    }

    @Override
    public String getName() {
        return "demo runner";
    }

    @Override
    public String getPackagePrefix() {
        return PREFIX;
    }

    @Override
    public String getInstallationFileType() {
        return ".demo";
    }

    @Override
    public void registerRunnerCallback(IBinder callback) {
        mCallback = callback;
    }

    @Override
    public ArrayList<RunnerPackageBean> getPackageList() {
        ArrayList<RunnerPackageBean> list = new ArrayList<>();
        // listFiles gives null when the folder can't be read, and that case yields an empty list;
        // a file that fails to read is skipped and the rest are still listed.
        File[] files = mDir.listFiles((d, n) -> n.endsWith(".demo"));
        for (File file : files == null ? new File[0] : files) {
            try (InputStream in = new FileInputStream(file)) {
                list.add(toBean(parse(in)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public synchronized int openApp(String packageName, Bundle extras) {
        // A package can be opened only while its file exists. Opening a running package again
        // keeps its window id but still reports onAppOpened. extras must not be null, since its
        // message is read for the log line.
        if (!packageFile(packageName).exists()) {
            return -1;
        }
        if (!mRunning.containsKey(packageName)) {
            mRunning.put(packageName, mNextWindow++);
        }
        System.out.println("demorunner: " + packageName + " open in window " + mRunning.get(packageName)
                + " message " + extras.getString("message"));
        RunnerManager.getInstance().onAppOpened(mCallback, packageName);
        return 0;
    }

    @Override
    public synchronized int closeApp(String packageName) {
        // Closing an app that isn't open returns -1 and sends no notice.
        if (mRunning.remove(packageName) == null) {
            return -1;
        }
        RunnerManager.getInstance().onAppClosed(mCallback, packageName);
        return 0;
    }

    @Override
    public synchronized String getAppName(int pid, int uid, int winId) {
        for (Map.Entry<String, Integer> app : mRunning.entrySet()) {
            // Only apps of this process can match, and uid is not looked at; when nothing matches,
            // the result is an empty string.
            if (pid == Process.myPid() && app.getValue() == winId) {
                return app.getKey();
            }
        }
        return "";
    }

    @Override
    public synchronized List<String> getRunningAppList() {
        return new ArrayList<>(mRunning.keySet());
    }

    @Override
    public synchronized AppProcessInfo getAppProcessInfo(String packageName) {
        // Every open app runs in this process, so all of them share its pid and uid; a package
        // that isn't open gives null.
        return mRunning.containsKey(packageName) ? new AppProcessInfo(Process.myPid(), Process.myUid()) : null;
    }

    @Override
    public int installPackage(ParcelFileDescriptor fd) {
        return install(new FileInputStream(fd.getFileDescriptor()));
    }

    @Override
    public int installPackage(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            return install(in);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private int install(InputStream in) {
        Properties props;
        byte[] data;
        try {
            // The bytes are read once and kept, so the same data is both parsed and written to the
            // package file.
            data = in.readAllBytes();
            props = parse(new java.io.ByteArrayInputStream(data));
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        String name = PREFIX + props.getProperty("name", "");
        // A missing or empty name leaves only the prefix, and such a package is refused before any
        // install event is sent.
        if (name.equals(PREFIX)) {
            return -1;
        }
        // Reports go in this order: START, then the file write, which overwrites an earlier
        // install of the same name, then onPackageAdded and FINISH with 0. A failed write sends
        // FINISH with -1 instead.
        RunnerManager.getInstance().onPackageInstallEvent(mCallback, name, RunnerManager.RUNNER_PACKAGE_INSTALL_EVENT_START, 0);
        try (FileOutputStream out = new FileOutputStream(packageFile(name))) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            RunnerManager.getInstance().onPackageInstallEvent(mCallback, name, RunnerManager.RUNNER_PACKAGE_INSTALL_EVENT_FINISH, -1);
            return 0;
        }
        RunnerManager.getInstance().onPackageAdded(mCallback, toBean(props));
        RunnerManager.getInstance().onPackageInstallEvent(mCallback, name, RunnerManager.RUNNER_PACKAGE_INSTALL_EVENT_FINISH, 0);
        return 0;
    }

    @Override
    public synchronized int uninstallPackage(String packageName) {
        // A package with no file, or whose file can't be deleted, gives -1. Otherwise it is also
        // dropped from the running table, and no onAppClosed notice is sent.
        if (!packageFile(packageName).delete()) {
            return -1;
        }
        mRunning.remove(packageName);
        RunnerManager.getInstance().onPackageRemoved(mCallback, packageName);
        RunnerManager.getInstance().onPackageUninstallEvent(mCallback, packageName, RunnerManager.RUNNER_PACKAGE_INSTALL_EVENT_FINISH, 0);
        return 0;
    }

    private File packageFile(String packageName) {
        return new File(mDir, packageName.substring(PREFIX.length()) + ".demo");
    }

    private static Properties parse(InputStream in) throws IOException {
        Properties props = new Properties();
        // Decoding as UTF-8 and loading through a Reader keeps non-Latin values intact, whereas
        // Properties.load on a raw stream reads bytes as ISO-8859-1.
        props.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        return props;
    }

    private static RunnerPackageBean toBean(Properties props) {
        RunnerPackageBean bean = new RunnerPackageBean();
        bean.name = PREFIX + props.getProperty("name");
        bean.desc = props.getProperty("desc", "");
        // versionCode defaults to 1 when it is absent, desc and versionName default to empty, and
        // no icon is set.
        bean.versionCode = Integer.parseInt(props.getProperty("versionCode", "1"));
        bean.versionName = props.getProperty("versionName", "");
        bean.raw_icon = null;
        return bean;
    }
}
