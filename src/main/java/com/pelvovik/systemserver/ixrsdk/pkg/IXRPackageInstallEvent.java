/*
 * Describes one install event by its type, its app name and a value, delivered through
 * IXRPackageInstallEventCallback. eventType holds one of the EVENT_TYPE constants below, and
 * toString prints all three fields.
 */
package com.pelvovik.systemserver.ixrsdk.pkg;

/**
 * IRIS-X APP安装事件.
 */
public class IXRPackageInstallEvent {

    public static final int EVENT_TYPE_START = 0;

    public static final int EVENT_TYPE_FINISH = 1;

    public static final int EVENT_TYPE_PROGRESS_UPGRADE = 2;

    private int eventType;

    private String name;

    private int value;

    public String getName() {
        return name;
    }

    public int getEventType() {
        return eventType;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "IXRPackageInstallEvent{" +
                "eventType=" + eventType +
                ", name='" + name + '\'' +
                ", value=" + value +
                '}';
    }
}
