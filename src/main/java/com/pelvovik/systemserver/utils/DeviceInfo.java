/*
 * Holds the device description that DeviceUtil reads from the GlassManager module by reflection.
 * Its fields are public and are set directly. toString prints every field for logging.
 */
package com.pelvovik.systemserver.utils;

import java.util.Set;

public class DeviceInfo {
    public Set<String> property;
    public String applist;
    public Set<String> moduleSet;
    public Set<String> appSet;
    public boolean showOnGlass;
    public String meshDataPath;
    public boolean isVRDevice;
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "property=" + property +
                ", applist='" + applist + '\'' +
                ", moduleSet=" + moduleSet +
                ", appSet=" + appSet +
                ", showOnGlass=" + showOnGlass +
                ", meshDataPath='" + meshDataPath + '\'' +
                ", isVRDevice=" + isVRDevice +
                '}';
    }
}
