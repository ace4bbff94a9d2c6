/*
 * Carries one service's identity and address across binder calls. The Parcel constructor and
 * writeToParcel must keep the same field order, three strings then five ints, because values are
 * read back by position and not by name. equals and hashCode cover all eight fields, so two infos
 * match only when every value does, which lets them serve as set or map keys.
 */
package com.pelvovik.netservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A net service found on the LAN or offered by a net service plug-in. It travels in the Bundles of
 * INetService.handleCommand and INetServiceCallback.onEvent under "netserviceinfo".
 */
public class NetServiceInfo implements Parcelable {
    public String name;
    public String desc;
    public String ip;
    public int port;
    public int protocol;
    public int screen_width;
    public int screen_height;
    public int tcp_port;

    /**
     * The strings start as null and the ints as 0; the caller fills in the fields afterwards.
     */
    public NetServiceInfo() {
    }

    /**
     * This reads in exactly the order writeToParcel writes. Adding a field means changing both
     * methods in the same way.
     */
    protected NetServiceInfo(Parcel in) {
        name = in.readString();
        desc = in.readString();
        ip = in.readString();
        port = in.readInt();
        protocol = in.readInt();
        screen_width = in.readInt();
        screen_height = in.readInt();
        tcp_port = in.readInt();
    }

    /**
     * Parcelable lookups, such as Bundle.getParcelable, rebuild instances through this field.
     */
    public static final Creator<NetServiceInfo> CREATOR = new Creator<NetServiceInfo>() {
        @Override
        public NetServiceInfo createFromParcel(Parcel in) {
            return new NetServiceInfo(in);
        }

        @Override
        public NetServiceInfo[] newArray(int size) {
            return new NetServiceInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string is written as null and read back as null.
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(ip);
        dest.writeInt(port);
        dest.writeInt(protocol);
        dest.writeInt(screen_width);
        dest.writeInt(screen_height);
        dest.writeInt(tcp_port);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NetServiceInfo that = (NetServiceInfo) o;
        // The ints are compared first. The nullable strings go through Objects.equals, so two null
        // names count as equal.
        return port == that.port && protocol == that.protocol
                && screen_width == that.screen_width && screen_height == that.screen_height
                && tcp_port == that.tcp_port && Objects.equals(name, that.name)
                && Objects.equals(desc, that.desc) && Objects.equals(ip, that.ip);
    }

    @Override
    public int hashCode() {
        // This uses the same eight fields as equals, so equal objects always get equal hashes.
        return Objects.hash(name, desc, ip, port, protocol, screen_width, screen_height, tcp_port);
    }

    @Override
    public String toString() {
        return "NetServiceInfo{" +
                "name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", protocol=" + protocol +
                ", screen_width=" + screen_width +
                ", screen_height=" + screen_height +
                ", tcp_port=" + tcp_port +
                '}';
    }
}
