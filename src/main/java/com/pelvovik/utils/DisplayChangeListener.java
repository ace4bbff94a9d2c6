/*
 * Callback that receives the id of a changed display.
 */
package com.pelvovik.utils;

public interface DisplayChangeListener {
  void onDisplayChanged(int displayId);
}
