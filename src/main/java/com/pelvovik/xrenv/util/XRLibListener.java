/*
 * Callback with a single hook that signals a library is prepared.
 */
package com.pelvovik.xrenv.util;

public interface XRLibListener {

    void onLibPrepared();

}
