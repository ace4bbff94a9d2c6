/*
 * Single-method listener that IPInputMethodManager accepts through setKeyboardHideCallback.
 */
package com.pelvovik.systemserver.manager.inputmethod;

/**
 * desc: 键盘隐藏回调接口
 *
 */
public interface OnKeyboardHideCallback {
    void onHide();
}
