/*
 * Notification events; the manager compares ordinals, 0 notify and 1 cancel, with ints.
 */
package com.pelvovik.systemserver.manager.notification;

public enum EventType {
    EVENT_TYPE_NOTIFY,
    EVENT_TYPE_CANCEL,
}
