/*
 * Decides whether an environment version string may connect to a server version string by
 * comparing their major and minor numbers. isMatch parses both strings with Version and writes a
 * reason into the caller's StringBuffer.
 */
package com.pelvovik.xrenv.util;

import android.text.TextUtils;
import android.util.Log;

public class XRVersionUtil {

    private static final String TAG = "XRVersionUtil";

    /**
     * Env与Server版本匹配规则
     * 情况1：已有Server版本返回，对比版本匹配环境
     * <p>
     * 1.1 Env和Server版本一致将直接连接
     * <p>
     * 1.2 匹配规则1. x.y.z与a.y.z 不同大版本，不接入
     * 匹配规则2. 大版本相同，Env的二级版本高于Server，不接入
     * 匹配规则3. x.2.1与x.2.2 相同版本，但三级patch不同，视为相同环境，需要接入
     *
     * <p>
     * 情况2：无版本返回匹配环境
     * 2.1 可能Server端出现异常，拒绝连接
     *
     * @param verEnv 环境版本
     * @param verServer Server版本
     * @return true 表示可以连接。
     */
    public static boolean isMatch(String verEnv, String verServer, StringBuffer msg) {
        // 2.1 禁止连接。
        if (TextUtils.isEmpty(verServer)) {
            msg.append(" XRServer refuse connect !");
            return false;
        }

        // 1.1. 版本一致直接连接。
        if (TextUtils.equals(verEnv, verServer)) {
            // Exact string equality, with any v prefix included, returns true before any parsing.
            return true;
        }

        // 先对v 进行排除，再做比较。
        // String 转 version, 并对版本号粗颗粒度比较
        verEnv = verEnv.replace("v", "");
        // replace removes every v, not just a leading one; for example, "v1.2.3" becomes "1.2.3".
        verServer = verServer.replace("v", "");
        Version envVersion = new Version(verEnv);
        Version serverVersion = new Version(verServer);

        Log.i(TAG, "env " + envVersion.toString());
        Log.i(TAG, "system " + serverVersion.toString());

        // 设置异常信息
        msg.append("Env version (").append(verEnv).append(") and server version(").append(verServer).append(") do not matched !");

        // 1.2.1 大版本不匹配，返回。
        if (envVersion.getMajor() != serverVersion.getMajor()) {
            // By this point the mismatch text has already been appended, and it stays in msg on
            // the true path below as well.
            return false;
        }
        // 1.2.2 大版本匹配，但Env版本高于Server，返回。
        if (envVersion.getMinor() > serverVersion.getMinor()) {
            // For example, env 1.3.0 against server 1.2.9 returns false, while env 1.2.7 against
            // server 1.4.0 returns true, since patch is never compared.
            return false;
        }
        // 1.2.3 大版本匹配，Env版本小于等于Server，直接允许连接不再对patch号进行限制。
        return true;
    }

    /**
     * Immutable triple of integers; isMatch compares only major and minor.
     */
    public static class Version {
        /**
         * major: x.0.0
         */
        private final int major;

        /**
         * minor: 0.x.0
         */
        private final int minor;

        /**
         * patch: 0.0.x
         */
        private final int patch;

        /**
         * 解析版本号
         * 例如：0.6.8
         *
         * @param verInfo 版本信息
         */
        public Version(String verInfo) {
            int first = verInfo.indexOf(".");
            int last = verInfo.lastIndexOf(".");
            major = Integer.parseInt(verInfo.substring(0, first));
            minor = Integer.parseInt(verInfo.substring(first + 1, last));
            patch = Integer.parseInt(verInfo.substring(last + 1));
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getPatch() {
            return patch;
        }

        @Override
        public String toString() {
            return "Version{" +
                    "major=" + major +
                    ", minor=" + minor +
                    ", patch=" + patch +
                    '}';
        }
    }
}
