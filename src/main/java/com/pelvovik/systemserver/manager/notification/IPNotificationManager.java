/*
 * Relays Android notifications to a native listener and handles the actions that come back from
 * it. The native side registers a pointer pair. transmitNotification turns a Bundle into an
 * IPNotification, hands it with those pointers to NativeUtil, and records each notifyId's owner
 * package and pending component. Later consume and cancel requests carry the "owner,notifyId=N"
 * string built here, and each is checked against the recorded owner before it acts.
 */
package com.pelvovik.systemserver.manager.notification;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.manager.app.IPAppManager;
import com.pelvovik.systemserver.utils.BitmapUtil;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class IPNotificationManager {
    private static final String TAG = "IPNotificationManager";

    private static volatile IPNotificationManager mIPNotificationManager;

    /**
     * Zero means no listener is registered, and every transmit path then returns -1.
     */
    private long mCallerPtr = 0L;
    private long mDataPtr = 0L;

    /**
     * Both maps are keyed by notifyId: the component to launch on consume, and the posting package
     * used to check incoming owner strings.
     */
    private Map<Integer, ComponentName> mComponents = new HashMap<>();
    private Map<Integer, String> mOwners = new HashMap<>();

    public static IPNotificationManager getInstance() {
        if (mIPNotificationManager != null) {
            return mIPNotificationManager;
        }
        synchronized (IPNotificationManager.class) {
            if (mIPNotificationManager == null) {
                mIPNotificationManager = new IPNotificationManager();
            }
        }
        return mIPNotificationManager;
    }

    public void init() {
        AndroidHelper.getInstance().registerNotificationCallback();
    }

    public void exit() {
        AndroidHelper.getInstance().unregisterNotificationCallback();
    }

    /**
     * Only one listener is allowed at a time: while mCallerPtr is nonzero, a second call returns
     * -1 and keeps the first pair.
     */
    public int registerNotificationEventListener(long callerPtr, long dataPtr) {
        if (mCallerPtr != 0) {
            return -1;
        }
        LogUtil.d(TAG, "registerNotificationEventListener: " + callerPtr);
        mCallerPtr = callerPtr;
        mDataPtr = dataPtr;
        return 0;
    }

    public int unregisterNotificationEventListener() {
        if (mCallerPtr == 0) {
            return -1;
        }
        mCallerPtr = 0;
        mDataPtr = 0;
        return 0;
    }

    public int notification(int notId) {
        LogUtil.d(TAG, "notification: ");
        return 0;
    }

    /**
     * For "pkg.a,notifyId=7" the split gives "pkg.a" and "7", and id 7 must be recorded for pkg.a.
     * Its component, if one is stored, is launched and the id is cancelled. Null, empty or
     * malformed input and owner mismatches return -1 and cancel nothing.
     */
    public int notificationConsume(String pendingPackageName) {
        LogUtil.d(TAG, "notificationConsume: pending " + pendingPackageName);
        if (pendingPackageName == null ||
                pendingPackageName.length() == 0 ||
                !pendingPackageName.contains("notifyId="))  {
            return -1;
        }
        String[] split = pendingPackageName.split(",notifyId=");
        if (split.length != 2)  {
            return -1;
        }
        int notifyId = Integer.parseInt(split[1]);
        String owner = mOwners.get(notifyId);
        if (owner == null || !owner.equals(split[0])) {
            LogUtil.d(TAG, "notificationConsume: not equal packagename ");
            return -1;
        }
        ComponentName pending = mComponents.get(notifyId);
        if (pending != null) {
            LogUtil.d(TAG, "notificationConsume: start " + pending);
            IPAppManager.getInstance().startActivity(pending, "notifyId=" + notifyId);
        }
        // Cancelling also drops the id from both maps, so consuming the same string again fails
        // the owner check.
        notificationCancel(notifyId);
        return 0;
    }

    /**
     * Uses the same format as notificationConsume, but the owner "ALL" skips the check, so
     * "ALL,notifyId=7" cancels id 7 even with no recorded owner.
     */
    public int notificationCancel(String pendingPackageName) {
        LogUtil.i(TAG, "notificationCancel pending " + pendingPackageName);
        if (pendingPackageName == null || pendingPackageName.length() == 0 || !pendingPackageName.contains("notifyId="))  {
            return -1;
        }
        String[] items = pendingPackageName.split(",notifyId=");
        if (items.length != 2)  {
            return -1;
        }
        LogUtil.i(TAG, "notificationCancel items1 " + items[1]);
        int notifyId = Integer.parseInt(items[1]);
        if ("ALL".equals(items[0])) {
            notificationCancel(notifyId);
            return 0;
        }
        String owner = mOwners.get(notifyId);
        if (owner == null || !owner.equals(items[0])) {
            return -1;
        }
        notificationCancel(notifyId);
        return 0;
    }

    /**
     * Does no ownership check of its own; the string overloads do that before calling it.
     */
    public int notificationCancel(int id) {
        AndroidHelper.getInstance().cancelNotification(id);

        mComponents.remove(id);
        mOwners.remove(id);
        return 0;
    }

    /**
     * Missing keys default to "" for the owner and -1 for notifyId and eventType, and the
     * IPNotification overload rejects those with -2.
     */
    public int transmitNotification(Bundle bundle) {
        if (mCallerPtr == 0) {
            LogUtil.d(TAG, mCallerPtr + "call ptr is null ");
            return -1;
        }
        IPNotification info = new IPNotification();
        String ownerPackageName = bundle.getString("ownerPackageName", "");
        int notifyId = bundle.getInt("notifyId", -1);
        int eventType = bundle.getInt("eventType", -1);
        LogUtil.d(TAG, ownerPackageName + "," + notifyId + "," + eventType);

        mOwners.put(notifyId, ownerPackageName);

        info.mOwnerPkg = ownerPackageName;
        info.mNotifyId = notifyId;
        info.mEventType = eventType;
        // Event types arrive as enum ordinals, so 1 is a cancel. A cancel forwards only owner, id
        // and type, and forgets the id's component and owner.
        if (eventType == EventType.EVENT_TYPE_CANCEL.ordinal()) {
            mComponents.remove(notifyId);
            mOwners.remove(notifyId);
            return transmitNotification(info);
        }

        ComponentName pendingComponent = bundle.getParcelable("pendingComponent");
        if (pendingComponent != null) {
            mComponents.put(notifyId, pendingComponent);
        }

        // extractThumbnail scales and centre-crops to 100x100, so the width and height stored
        // below are the thumbnail's, not the original's.
        Bitmap bitmap = bundle.getParcelable("icon");
        if (bitmap != null) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
        }
        if (bitmap != null) {
            try {
                byte[] rgb = BitmapUtil.bitmap2RGB(bitmap);
                info.mIcon = rgb;
                info.mIconW = bitmap.getWidth();
                info.mIconH = bitmap.getHeight();
                LogUtil.d(TAG, "transmitNotification mIconW " + info.mIconW + " mIconH " + info.mIconH);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }

        info.mContentTitle = bundle.getString("contentTitle", "");
        info.mSubTitle = bundle.getString("contentSubTitle", "");
        info.mContentText = bundle.getString("contentText", "");
        info.mBriefText = bundle.getString("briefText", "");
        // This is the string that notificationConsume and notificationCancel later parse back,
        // e.g. "pkg.a,notifyId=7".
        info.mPendingPackageName = ownerPackageName + ",notifyId=" + notifyId;
        info.mAutoCancel = bundle.getBoolean("autoCancel", true);
        info.mDisplayStyle = bundle.getInt("displayStyle", 0);
        info.mCategory = bundle.getInt("category", 0);
        LogUtil.d(TAG, "transmitNotification: " + info.toString());
        return transmitNotification(info);
    }

    /**
     * Returns -1 with no listener, -2 for an empty owner or a notifyId or eventType of -1, and
     * otherwise 0 once the native call is made.
     */
    public int transmitNotification(IPNotification notification) {
        if (mCallerPtr == 0) {
            LogUtil.d(TAG, mCallerPtr + ",call ptr is null ");
            return -1;
        }
        if (TextUtils.isEmpty(notification.mOwnerPkg)) {
            return -2;
        }
        if (notification.mNotifyId == -1) {
            return -2;
        }
        if (notification.mEventType == -1) {
            return -2;
        }
        if (notification.mEventType == EventType.EVENT_TYPE_CANCEL.ordinal()) {
            NativeUtil.nativeCallNotificationCancelFunction(mCallerPtr, mDataPtr, notification.mOwnerPkg, notification.mNotifyId);
        } else {
            NativeUtil.nativeCallNotificationFunction(mCallerPtr, mDataPtr, notification);
        }
        return 0;
    }
}
