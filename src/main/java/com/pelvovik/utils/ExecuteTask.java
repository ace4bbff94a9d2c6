/*
 * Base for a unit of background work. The manager calls doInBackground on a worker thread and
 * stores its result through setT. It then delivers onTaskDone on the main thread, unless invalid
 * has been called first.
 */
package com.pelvovik.utils;

import android.os.Looper;

public abstract class ExecuteTask<T> { // T 执行任务的返回数据的类型

    private boolean mIsValid = true;
    private T mT;

    public void invalid() {
        mIsValid = false;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public void setT(T t) {
        mT = t;
    }

    public T getT() {
        return mT;
    }

    public abstract T doInBackground(); // 在子线程执行的任务

    public abstract void onTaskDone(TASK_RESULT result, T t);
    // 任务完成后在主线程回调

    public boolean isMainThread() { // 当前是否在主线程
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public enum TASK_RESULT {
        TASK_RESULT_OK, TASK_RESULT_ERROR
    }
}
