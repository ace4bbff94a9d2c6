/*
 * Carries a process id and a user id across Binder as a Parcelable, and RunnerManager returns it
 * under the "appInfo" key when answering a getAppProcessInfo command.
 */
package com.pelvovik.runner;

import android.os.Parcel;
import android.os.Parcelable;

public class AppProcessInfo implements Parcelable {

    public int pid;
    public int uid;

    public AppProcessInfo(int pid, int uid) {
        this.pid = pid;
        this.uid = uid;
    }

    /**
     * Reads pid and then uid, the same order writeToParcel writes them, so changing one order
     * without the other would swap the two values.
     */
    protected AppProcessInfo(Parcel in) {
        pid = in.readInt();
        uid = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pid);
        dest.writeInt(uid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppProcessInfo> CREATOR = new Creator<AppProcessInfo>() {
        @Override
        public AppProcessInfo createFromParcel(Parcel in) {
            return new AppProcessInfo(in);
        }

        @Override
        public AppProcessInfo[] newArray(int size) {
            return new AppProcessInfo[size];
        }
    };
}
