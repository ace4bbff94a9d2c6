/*
 * getEncoderSurface starts a private HandlerThread, builds the window there, and blocks until its
 * SurfaceView reports a Surface or the wait times out. All view work, pausing and teardown then
 * run on that thread through mHandler, while caller threads only post tasks and read mSurface.
 * mHandlerThread doubles as the started flag: start, pause and stop answer -1 until
 * getEncoderSurface has made it, and stopEncode clears it at once, so a second stop also answers
 * -1. mDisplayListener sees removal of the display on the cast thread and tears the window down.
 */
package com.pelvovik.xrenv.media;

import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pelvovik.utils.ExternalScreen;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 投屏编码: the encoder surface is a SurfaceView shown full screen on the display named at
 * construction (the connected Wi-Fi display, or the built-in screen). The system's Wi-Fi display
 * session encodes that display and sends it to the sink, so bitRate, fps and audioSource are not
 * used here. If the display goes away while casting, the static disconnect callback is called.
 */
public class XRTvCast extends XREncoder {
    private static final String TAG = "XRTvCast";

    private static final long SURFACE_WAIT_MS = 3000;

    /**
     * Static, so one callback serves every instance; it must be set before casting for a removal
     * to be reported.
     */
    private static ICastDisconnectCallback sDisconnectCallback;

    private final String mName;
    private final boolean mBuiltIn;
    /**
     * Zero or negative leaves the buffer at the view's laid-out size; showScreen reads it on the
     * cast thread.
     */
    private int mWidth;
    private int mHeight;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private ExternalScreen mScreen;
    private View mPauseCover;
    private int mDisplayId = Display.INVALID_DISPLAY;
    /**
     * Counted down once by surfaceCreated; a new latch comes only with a new handler thread.
     */
    private CountDownLatch mSurfaceLatch;

    /**
     * @param name : 目标显示屏名称 (Display.getName())
     * @param builtIn : true 时在所有显示屏中查找, 否则只在 presentation 显示屏中查找
     */
    public XRTvCast(String name, boolean builtIn) {
        mName = name;
        mBuiltIn = builtIn;
    }

    public static void setDisconnectCallback(ICastDisconnectCallback callback) {
        sDisconnectCallback = callback;
    }

    /**
     * outputFile, bitRate, fps and audioSource do not apply to a cast. width and height, when
     * positive, become the fixed buffer size of the encoder surface. Returns -1 if the display is
     * not present.
     */
    @Override
    public int configEncoder(String outputFile, int width, int height, int bitRate, int fps, int audioSource) {
        LogUtil.d(TAG, "configEncoder: name=" + mName + " width:" + width + " height:" + height, true);
        // Only presence is checked here; getEncoderSurface looks the display up again.
        if (findDisplay() == null) {
            LogUtil.e(TAG, "configEncoder: display " + mName + " not found");
            return -1;
        }
        mWidth = width;
        mHeight = height;
        return 0;
    }

    /**
     * Shows the cast window on the display (once) and waits for its surface. Returns null if the
     * display is not present or the surface was not created in time.
     */
    @Override
    public Surface getEncoderSurface() {
        // The cached Surface is returned without rechecking the window; stopEncode and display
        // removal clear it.
        if (mSurface != null) {
            return mSurface;
        }
        final Display display = findDisplay();
        if (display == null) {
            LogUtil.e(TAG, "getEncoderSurface: display " + mName + " not found");
            return null;
        }
        // The thread and latch are made once per cast, so a retry after a timeout waits on the
        // same latch instead of posting a second showScreen.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("XRTvCast");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
            mSurfaceLatch = new CountDownLatch(1);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showScreen(display);
                }
            });
        }
        try {
            // The await result is not checked: after a timeout or interrupt, mSurface may still be
            // null, and that null is returned.
            mSurfaceLatch.await(SURFACE_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "getEncoderSurface: " + mSurface);
        return mSurface;
    }

    @Override
    public int startEncode() {
        if (mHandlerThread == null) {
            return -1;
        }
        setPaused(false);
        return 0;
    }

    /**
     * Covers the encoder surface with black until the next startEncode.
     */
    @Override
    public int pauseEncode() {
        if (mHandlerThread == null) {
            return -1;
        }
        setPaused(true);
        return 0;
    }

    @Override
    public int stopEncode() {
        if (mHandlerThread == null) {
            return -1;
        }
        // The local keeps the old thread for quitSafely after the field is cleared, so a new
        // getEncoderSurface can start a fresh thread while this one tears down.
        final HandlerThread thread = mHandlerThread;
        mHandlerThread = null;
        // release runs on the cast looper after any setPaused tasks already queued, and the looper
        // then quits once its queue drains.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                release();
                thread.quitSafely();
            }
        });
        // Cleared at once on the caller's thread, while the posted task dismisses the window
        // later.
        mSurface = null;
        return 0;
    }

    private Display findDisplay() {
        DisplayManager displayManager = (DisplayManager) Utils.getApp().getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mBuiltIn ? displayManager.getDisplays()
                : displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // The first display whose name matches wins, so if two displays share a name, the earlier
        // one in the array is used.
        for (Display display : displays) {
            if (display.getName().equals(mName)) {
                return display;
            }
        }
        return null;
    }

    /**
     * Runs on the cast thread: shows a full-screen presentation on the display holding the
     * SurfaceView, and watches the display for removal.
     */
    private void showScreen(Display display) {
        mDisplayId = display.getDisplayId();
        final Context context = Utils.getApp();
        SurfaceView surfaceView = new SurfaceView(context);
        if (mWidth > 0 && mHeight > 0) {
            surfaceView.getHolder().setFixedSize(mWidth, mHeight);
        }
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                LogUtil.d(TAG, "surfaceCreated: ");
                // Written on the cast thread and read by the waiting caller; counting down after
                // the write makes it visible to the thread leaving await.
                mSurface = holder.getSurface();
                mSurfaceLatch.countDown();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                LogUtil.d(TAG, "surfaceChanged: " + width + "x" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogUtil.d(TAG, "surfaceDestroyed: ");
            }
        });
        mPauseCover = new View(context);
        mPauseCover.setBackgroundColor(Color.BLACK);
        mPauseCover.setVisibility(View.GONE);
        final FrameLayout layout = new FrameLayout(context);
        layout.addView(surfaceView);
        // Added second, so the black cover sits above the SurfaceView; it starts hidden.
        layout.addView(mPauseCover);

        mScreen = new ExternalScreen(context, display, -1);
        mScreen.setPresentationListener(new ExternalScreen.PresentationListener() {
            @Override
            public void onPresentationReady(ExternalScreen presentation) {
                presentation.setContentView(layout);
            }
        });
        ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .registerDisplayListener(mDisplayListener, mHandler);
        // The listener is registered with mHandler before show, so removals arrive on this thread.
        // If show throws, release unregisters the listener and the latch is never counted down, so
        // getEncoderSurface times out.
        try {
            mScreen.show();
        } catch (WindowManager.InvalidDisplayException | WindowManager.BadTokenException e) {
            LogUtil.e(TAG, "showScreen: " + e.toString());
            release();
        }
    }

    /**
     * Posted so the views are touched only on the thread that made them; before showScreen runs or
     * after release, mPauseCover is null and the post does nothing.
     */
    private void setPaused(final boolean paused) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPauseCover != null) {
                    mPauseCover.setVisibility(paused ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void release() {
        ((DisplayManager) Utils.getApp().getSystemService(Context.DISPLAY_SERVICE))
                .unregisterDisplayListener(mDisplayListener);
        if (mScreen != null) {
            mScreen.dismiss();
            mScreen = null;
        }
        mPauseCover = null;
    }

    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // Removals of other displays are ignored.
            if (displayId != mDisplayId) {
                return;
            }
            LogUtil.i(TAG, "onDisplayRemoved: cast display " + mName + " removed", true);
            release();
            // mHandlerThread stays set, so until stopEncode, a later getEncoderSurface finds the
            // latch already counted and returns null at once.
            mSurface = null;
            if (sDisconnectCallback != null) {
                sDisconnectCallback.onCastDisconnect();
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    };

    public interface ICastDisconnectCallback {
        void onCastDisconnect();
    }
}
