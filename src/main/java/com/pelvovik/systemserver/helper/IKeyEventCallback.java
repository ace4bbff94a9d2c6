/*
 * Callback contract that takes an Android KeyEvent and returns a boolean.
 */
package com.pelvovik.systemserver.helper;

import android.view.KeyEvent;

public interface IKeyEventCallback {
    boolean onKeyEvent(KeyEvent event);
}
