/*
 * Static display helpers. They hide the system bars on an Activity window, read the screen
 * density, detect an external display by its name, and convert between dp, sp and px. A display
 * counts as external when its name contains "HDMI", "Overlay" or "叠加视图". Conversions use the
 * system resources' metrics rather than a given Activity's, and round to the nearest integer by
 * adding 0.5 before truncating to int.
 */
package com.pelvovik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class ScreenUtil {
    /**
     * 副屏（叠加视图）的英文名称
     */
    private static final String SECONDARY_DISPLAY_NAME = "Overlay";
    /**
     * 副屏（叠加视图）的中文名称
     */
    private static final String SECONDARY_DISPLAY_NAME_ZH = "叠加视图";
    /**
     * hdmi屏幕的名称
     */
    private static final String HDMI_DISPLAY_NAME = "HDMI";

    /**
     * 设置全屏显示
     */

    public static void requestFullscreen(Activity activity) {
        // Replaces any earlier system UI flags on the decor view. Without IMMERSIVE_STICKY, the
        // next touch brings the bars back and clears these flags.
        final int uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * 设置全屏显示，同时防止息屏
     */
    public static void requestFullScreenAndKeepScreenOn(Activity activity) {
        // The LAYOUT_* flags lay the content out behind the bars so it does not jump when they
        // appear. IMMERSIVE_STICKY makes a swipe show the bars only briefly.
        final int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        // Keeps the screen on only while this window is visible.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 获取当前屏幕密度
     */
    public static int getDisplayDensity(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the Activity window's default display, not an external one.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.densityDpi;
    }

    /**
     * 检测是否存在眼镜或者HDMI屏幕
     */
    public static boolean checkGlassPluggedIn(Context context) {
        final DisplayManager displayManager = (DisplayManager) context
                .getSystemService(Context.DISPLAY_SERVICE);
        final Display[] displays = displayManager.getDisplays();
        boolean pluggedIn = false;
        for (Display display : displays) {
            String displayName = display.getName();
            // Null or empty names are skipped, and the first matching display ends the loop.
            if (!TextUtils.isEmpty(displayName) && (displayName.contains(HDMI_DISPLAY_NAME) || displayName.contains(SECONDARY_DISPLAY_NAME) || displayName.contains(SECONDARY_DISPLAY_NAME_ZH))) {
                pluggedIn = true;
                break;
            }
        }
        return pluggedIn;
    }

    /**
     * 获取名称含HDMI的屏幕的displayId，没有时返回0
     */
    public static int getExternalDisplayId(Context context) {
        final DisplayManager displayManager = (DisplayManager) context
                .getSystemService(Context.DISPLAY_SERVICE);
        final Display[] displays = displayManager.getDisplays();
        // Starts at 0, the default display's id, and keeps that value when no display name
        // contains HDMI.
        int secondaryDisplay = 0;
        for (Display display : displays) {
            String displayName = display.getName();

            if (!TextUtils.isEmpty(displayName) && displayName.contains(HDMI_DISPLAY_NAME)) {
                // There is no break, so the last HDMI display in the array wins.
                secondaryDisplay = display.getDisplayId();
            }
        }
        return secondaryDisplay;
    }

    public static int dp2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // At density 2.75, 10dp gives 27.5 + 0.5 = 28px. The added 0.5 rounds only non-negative
        // values; negative ones truncate toward zero.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dp(float pxValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // At density 2.75, 100px gives 36.36 + 0.5, which truncates to 36dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int sp2px(float spValue) {
        // scaledDensity includes the user's font scale: density 2 with font scale 1.15 gives 2.3,
        // so 14sp becomes 32.2 + 0.5 = 32px.
        final float scale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    public static int px2sp(float pxValue) {
        // At scaledDensity 2.3, 46px gives 20 + 0.5, which truncates to 20sp.
        final float scale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }
}
