/*
 * Shows a non-cancelable alert with a title, a message and one button that kills the current
 * process. The dialog is shown only when it has a window; otherwise the call returns without
 * showing anything.
 */
package com.pelvovik.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.view.Window;

public class DialogUtil {

  /**
   * 显示一个弹框
   *
   * @param context 上下文环境
   * @param tip 提示信息
   * @param message 弹框中心信息
   */
  public static void showPopMessage(Context context, String tip, String message) {

    Dialog dialog =
        new AlertDialog.Builder(context)
            .setCancelable(false)
            .setIcon(android.R.mipmap.sym_def_app_icon)
            .setTitle(tip)
            .setMessage(message)
            .setPositiveButton(
                "知道了",
                (dialogInterface, i) -> {
                  Process.killProcess(Process.myPid());
                })
            .create();

    Window window = dialog.getWindow();
    if (window == null) {
      return;
    }
    dialog.show();
  }
}
