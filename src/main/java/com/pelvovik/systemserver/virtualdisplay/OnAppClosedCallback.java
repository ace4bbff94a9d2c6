package com.pelvovik.systemserver.virtualdisplay;

/**
 * @FileDes 显示辅屏的应用被销毁的回调接口
 */
public interface OnAppClosedCallback {
  /**
   * @param pkgName 被销毁的app包名
   * @param className 被销毁的app主activity类名
   */
  void onAppClosed(String pkgName, String className);
}
