/*
 * Mutable record of one notification, filled by IPNotificationManager from a Bundle and handed
 * whole to the native notification call. Event type, display style and category are plain ints,
 * and the manager tests the event type against EventType ordinals. mPendingPackageName carries the
 * "owner,notifyId=N" string that is later parsed back, and mIcon holds the converted thumbnail
 * bytes, sized by mIconW and mIconH. toString omits the icon bytes, which printIcon renders
 * together with their length.
 */
package com.pelvovik.systemserver.manager.notification;

import java.util.Arrays;

public class IPNotification {
    public String mOwnerPkg;
    public int mNotifyId;
    public int mEventType;
    public String mContentTitle;
    public String mSubTitle;
    public String mContentText;
    public String mBriefText;
    public String mPendingPackageName;
    public boolean mAutoCancel;
    public int mDisplayStyle;
    public int mCategory;
    public byte[] mIcon;
    public int mIconW;
    public int mIconH;

    @Override
    public String toString() {
        return "IPNotification{" +
                "ownerPkg='" + mOwnerPkg + '\'' +
                ", notifyId=" + mNotifyId +
                ", eventType=" + mEventType +
                ", contentTitle='" + mContentTitle + '\'' +
                ", subTitle='" + mSubTitle + '\'' +
                ", contentText='" + mContentText + '\'' +
                ", briefText='" + mBriefText + '\'' +
                ", pendingPackageName='" + mPendingPackageName + '\'' +
                ", autoCancel=" + mAutoCancel +
                ", displayStyle=" + mDisplayStyle +
                ", category=" + mCategory +
                ", iconW=" + mIconW +
                ", iconH=" + mIconH +
                '}';
    }

    public String printIcon() {
        return "iconLen=" + mIcon.length +
                "icon=" + Arrays.toString(mIcon);
    }
}
