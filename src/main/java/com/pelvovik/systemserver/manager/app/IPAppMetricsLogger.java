/*
 * Times app launches per app name. notifyAppOpening records the start time, and the bind, XR-init
 * and window-drawn notifications add stage delays to that entry. notifyAppOpened removes the entry
 * and logs the total and stage costs. Calls for a name with no open entry do nothing, and a new
 * opening replaces an earlier unfinished one.
 */
package com.pelvovik.systemserver.manager.app;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IPAppMetricsLogger {
    private static final String TAG = "IPAppMetricsLogger";

    private final class MetricsInfo {
        private String appName;
        private long   beginTime;
        private long   endTime;
        private int    result;
        private long   bindServiceDelayMs;
        private long   initXRDelayMs;
        private long   windowDrawnDelayMs;
    }

    private Map<String, MetricsInfo> metricsInfoMap = new ConcurrentHashMap<>();
    private final StringBuilder mStringBuilder = new StringBuilder();

    public IPAppMetricsLogger() {
    }

    public void notifyAppOpening(String appName) {
        MetricsInfo metrics = new MetricsInfo();
        metrics.appName = appName;
        metrics.beginTime = System.currentTimeMillis();
        metricsInfoMap.put(appName, metrics);
    }

    public void notifyAppOpened(String appName, int result) {
        MetricsInfo metrics = metricsInfoMap.remove(appName);
        if (metrics != null) {
            metrics.result = result;
            metrics.endTime = System.currentTimeMillis();
            logAppMetrics(metrics);
        }
    }

    /**
     * For example, 1234 gives "1s234ms" and 850 gives "850ms".
     */
    private String formatDuration(long ms) {
        int sec = (int)ms / 1000;
        ms %= 1000;
        if (sec > 0) {
            return String.format("%ds%dms", sec, ms);
        } else {
            return String.format("%dms", ms);
        }
    }

    private void logAppMetrics(MetricsInfo metrics) {
        String log = String.format("Display %s cost: %s (bind service cost:%s; initXR cost:%s)",
            metrics.appName, formatDuration(metrics.endTime - metrics.beginTime),
            formatDuration(metrics.bindServiceDelayMs), formatDuration(metrics.initXRDelayMs));

        Log.d(TAG, log);
    }

    public void notifyServiceBound(String appName) {
        MetricsInfo metrics = metricsInfoMap.get(appName);
        if (metrics != null) {
            metrics.bindServiceDelayMs = System.currentTimeMillis() - metrics.beginTime;
        }
    }

    public void notifyXRInit(String appName) {
        MetricsInfo metrics = metricsInfoMap.get(appName);
        if (metrics != null) {
            // Measured from service binding. Starting at 0, a bind at 300 ms and XR init at 800 ms
            // give 500 ms. If no bind was recorded, the delay counts from the start.
            metrics.initXRDelayMs = System.currentTimeMillis() - metrics.beginTime - metrics.bindServiceDelayMs;
        }
    }

    public void notifyWindowDrawn(String appName) {
        MetricsInfo metrics = metricsInfoMap.get(appName);
        if (metrics != null) {
            metrics.windowDrawnDelayMs = System.currentTimeMillis() - metrics.beginTime;
        }
    }
}
