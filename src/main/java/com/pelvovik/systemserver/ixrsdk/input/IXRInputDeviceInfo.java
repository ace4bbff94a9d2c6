/*
 * Read-only holder for an input device's id, source, name and size, with a toString for logging.
 * No code here assigns the fields, so a plain new instance reports zeros and a null name.
 */
package com.pelvovik.systemserver.ixrsdk.input;

public class IXRInputDeviceInfo {
    /**
     * Fixed device ids for two controllers and a virtual keyboard.
     */
    public static final int XR_INPUT_DEVICE_ID_CONTROLLER0 = 0x00000200;
    public static final int XR_INPUT_DEVICE_ID_CONTROLLER1 = 0x00000201;
    public static final int XR_INPUT_DEVICE_ID_VIRTUAL_KEYBOARD = 0x00000300;

    private int deviceId;
    private int source;
    private String name;
    private int deviceWidth;
    private int deviceHeight;

    public int getDeviceId() {
        return deviceId;
    }

    public int getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public String toString() {
        return "[IXRInputDeviceInfo ( deviceId: " + deviceId + " source:" + source + " name:" + name + " deviceWidth:" + deviceWidth + " deviceHeight:" + deviceHeight + ")]";
    }

}
