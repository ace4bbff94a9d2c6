/*
 * Declares a single no-argument notification, onLogdServiceStarted, for implementers to handle.
 */
package com.pelvovik.systemserver.manager.logd;

public interface ILogdServiceCallback {

    void onLogdServiceStarted();
}
