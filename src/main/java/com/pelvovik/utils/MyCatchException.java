/*
 * Catches uncaught exceptions for the whole process. init() saves the previous default handler and
 * installs this singleton. On a crash, the stack trace and its cause chain are written through
 * LogUtil.d, which applies LogUtil's enable checks. The process then waits three seconds, kills
 * itself and exits with status 10.
 */
package com.pelvovik.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 全局异常捕获
 */
public class MyCatchException implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultHandler;//系统默认的异常处理类
    private static MyCatchException mInstance = null;

    private MyCatchException() {

    }

    /**
     * 获取MyCatchException实例 ,单例模式
     */
    public static MyCatchException getInstance() {
        // The instance is created lazily, at most once under the class lock, and later calls skip
        // the lock.
        if (mInstance == null) {
            synchronized (MyCatchException.class) {
                if (mInstance == null) {
                    mInstance = new MyCatchException();
                }
            }
        }
        return mInstance;
    }

    public void init() {
        // Run init once: a second call would record this handler itself as the previous default.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();//获取系统默认的UncaughtException处理器
        Thread.setDefaultUncaughtExceptionHandler(this);//设置该处理器为程序的默认处理器
    }


    /**
     * 自定义异常处理函数
     *
     * @param ex 捕获到的异常
     * @return true:如果处理了该异常信息;否则返回false
     */
    private boolean handlerException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        // 关闭流
        pw.close();

        LogUtil.d("handlerException", sw.toString());
        return true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handlerException returns false only for a null throwable, so only then is the previous
        // handler reached; any real exception takes the shutdown path.
        if (!handlerException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The process pauses 3000 ms before it is killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                LogUtil.d("2635", "uncaughtException: " + e.getMessage());
            } catch (Exception e) {
                LogUtil.d("2635", "Exception: " + e.getMessage());
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);//退出程序
        }
    }
}
