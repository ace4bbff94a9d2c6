/*
 * Carries a package record (names, text, several icon strings, version, integer flags, permission
 * names and raw icon bytes) across process boundaries as a Parcelable. writeToParcel flattens the
 * public fields in a fixed order. The Parcel constructor, reached through CREATOR, reads them back
 * in that same order to rebuild the object. equals and hashCode use only name, so hashed
 * collections treat two beans with the same name as one entry.
 */
package com.pelvovik.runner;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class RunnerPackageBean implements Parcelable {
    public String name;
    public String desc;
    public String icon;
    public int versionCode;
    /**
     * These string fields start as empty strings, while name, desc and icon start as null;
     * writeString and readString carry null through a round trip unchanged.
     */
    public String versionName = "";
    public String modelIcon = "";
    public String runningIcon = "";
    public String previewIcon = "";
    public String bgIcon = "";
    public String fgIcon = "";
    public String signature = "";

    public int visible = 1;
    public int persist = 0;
    public int autoLaunch = 0;
    public int type = 0;
    public int mode = 1;

    /**
     * Starts as a one-byte array rather than null, so a freshly built bean always writes a
     * non-null byte array.
     */
    public byte[] raw_icon = new byte[1];
    public ArrayList<String> permissionList = new ArrayList<>();

    public RunnerPackageBean() {

    }

    /**
     * Fields are read purely by position, in exactly the order writeToParcel writes them. Adding,
     * removing or reordering a field on only one side shifts every later read.
     */
    protected RunnerPackageBean(Parcel in) {
        name = in.readString();
        desc = in.readString();
        icon = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        modelIcon = in.readString();
        runningIcon = in.readString();
        previewIcon = in.readString();
        bgIcon = in.readString();
        fgIcon = in.readString();
        signature = in.readString();
        visible = in.readInt();
        persist = in.readInt();
        autoLaunch = in.readInt();
        type = in.readInt();
        mode = in.readInt();
        // The list is read before the byte array because writeToParcel writes permissionList
        // before raw_icon.
        permissionList = in.createStringArrayList();
        raw_icon = in.createByteArray();
    }

    public static final Creator<RunnerPackageBean> CREATOR = new Creator<RunnerPackageBean>() {
        @Override
        public RunnerPackageBean createFromParcel(Parcel in) {
            return new RunnerPackageBean(in);
        }

        @Override
        public RunnerPackageBean[] newArray(int size) {
            return new RunnerPackageBean[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(icon);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(modelIcon);
        dest.writeString(runningIcon);
        dest.writeString(previewIcon);
        dest.writeString(bgIcon);
        dest.writeString(fgIcon);
        dest.writeString(signature);
        dest.writeInt(visible);
        dest.writeInt(persist);
        dest.writeInt(autoLaunch);
        dest.writeInt(type);
        dest.writeInt(mode);
        dest.writeStringList(permissionList);
        dest.writeByteArray(raw_icon);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RunnerPackageBean that = (RunnerPackageBean) o;
        // Equality rests on name alone: beans that differ only in version, icons or flags compare
        // equal, and two beans with null names are also equal.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hash(name);
    }
}
