/*
 * Finds the external glasses display and shows an ExternalScreen presentation on it, inflated from
 * the layout id passed to the constructor. initSecondDisplay first needs overlay permission. If
 * that is missing and the context is an Activity, it opens the system overlay-settings screen with
 * request code OVERLAY_PER and throws. The host Activity must forward its results to
 * onActivityResult, which retries the setup once permission is granted or finishes the Activity if
 * it is denied. A listener set before initSecondDisplay is attached to the new screen, and dismiss
 * closes the most recently created one.
 */
package com.pelvovik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelvovik.xrenv.R;

/**
 * 跟眼镜交交互相关的的工具类
 */
public class PresentationUtil {
    private static final String TAG = "PresentationUtilDebug";

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int OVERLAY_PER = 0x99;

    private int mLayoutId;
    /**
     * Only the screen from the latest successful initSecondDisplay is kept, so dismiss acts on
     * that one.
     */
    private ExternalScreen mExternalScreen;

    /**
     * Stays null until set; it is read only when initSecondDisplay builds a screen, so setting it
     * later does not reach an existing screen.
     */
    private ExternalScreen.PresentationListener mPresentationListener;

    public PresentationUtil(int layoutId) {
        this.mLayoutId = layoutId;
    }

    public void setPresentationListener(ExternalScreen.PresentationListener presentationListener) {
        this.mPresentationListener = presentationListener;
    }

    /**
     * 主要是获取当前的所有显示屏的Display，找到眼镜显示屏的Display
     */
    public void initSecondDisplay(Context context) throws WindowManager.InvalidDisplayException {
        LogUtil.d(TAG, "initSecondDisplay");
        if (!Settings.canDrawOverlays(context)) {
            // A non-Activity context cannot start the settings screen for a result, so it only
            // gets the exception below.
            if (context instanceof Activity) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                ((Activity) context).startActivityForResult(intent, OVERLAY_PER);
            }
            LogUtil.d(TAG, "initSecondDisplay can not drawOverlays");
            // Throws even after launching settings, because the permission answer arrives later
            // through onActivityResult.
            throw new WindowManager.InvalidDisplayException();
        }
        final DisplayManager displayManager = (DisplayManager) context
                .getSystemService(Context.DISPLAY_SERVICE);
        final Display[] displays = displayManager.getDisplays();
        // A single display means only the built-in screen is present.
        if (displays.length < 2) {
            Toast.makeText(context, context.getString(R.string.toast_none_glass), Toast.LENGTH_SHORT).show();
            LogUtil.e(TAG, "initSecondDisplay display num <2");
            throw new WindowManager.InvalidDisplayException();
        }
        Display targetDisplay = null;
        // HDMI ends the scan at once, but a 叠加 match keeps scanning, so a later HDMI display still
        // wins and the last of several 叠加 matches stays, e.g. [built-in, 叠加, HDMI] picks HDMI.
        // With exactly two displays, index 1 is taken without checking its name.
        if (displays.length > 2) {
            //优先选择 HDMI 屏幕，其次是名称含“叠加”的屏幕
            for (int i = 0, displaysLength = displays.length; i < displaysLength; i++) {
                Display display = displays[i];
                LogUtil.d(TAG, "initSecondDisplay display: " + display.toString());
                final String displayName = display.getName();
                if (displayName.contains("HDMI")) {
                    targetDisplay = display;
                    break;
                }
                if (displayName.contains("叠加")) {
                    targetDisplay = display;
                }
            }
        } else {
            targetDisplay = displays[1];
        }

        // Reached only with three or more displays when no name matched.
        if (targetDisplay == null) {
            LogUtil.e(TAG, "initSecondDisplay: invalid display targetDisplay is null ");
            throw new WindowManager.InvalidDisplayException();
        }

        // An InvalidDisplayException from building or showing the screen is logged and rethrown
        // unchanged.
        try {
            mExternalScreen = new ExternalScreen(context, targetDisplay, mLayoutId);
            if (mPresentationListener != null) {
                mExternalScreen.setPresentationListener(mPresentationListener);
            }
            mExternalScreen.show();
        } catch (WindowManager.InvalidDisplayException e) {
            LogUtil.e(TAG, "initSecondDisplay: invalid display ~ ");
            throw e;
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "initSecondDisplay onActivityResult");
        // Other request codes are ignored, so the host can pass all of its results here.
        if (requestCode == OVERLAY_PER) {
            if (Settings.canDrawOverlays(activity)) {
                // InvalidDisplayException is unchecked, so a failed retry propagates out of
                // onActivityResult.
                initSecondDisplay(activity);
            } else {
                Toast.makeText(activity, R.string.toast_per_overlay, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    }

    public void dismiss() {
        // Does nothing before any screen has been created.
        if (mExternalScreen != null) {
            mExternalScreen.dismiss();
        }
    }
}
