/*
 * Runs queued ExecuteTask objects one at a time on a pooled thread and reports each outcome on the
 * main thread. A singleton owns a two-thread scheduled pool, and its constructor hands run() to
 * that pool. run() polls the queue, calls doInBackground, and posts a message carrying the task to
 * a main-looper Handler. The Handler drops results for tasks marked invalid and otherwise calls
 * onTaskDone with OK or ERROR. The execute overloads use the same pool for plain or delayed
 * Runnables.
 */
package com.pelvovik.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecuteTaskManager implements Runnable {

    private static final int COMMON_EXECUTE_TASK_OK = 0;
    private static final int COMMON_EXECUTE_TASK_ERROR = 1;
    private static ExecuteTaskManager sInstance;
    /**
     * newExecuteTask may offer from any thread, and the loop in run() is the only consumer shown,
     * so tasks finish in the order they were submitted.
     */
    private final ConcurrentLinkedQueue<ExecuteTask> mAllExecuteTask = new ConcurrentLinkedQueue<>();
    /**
     * volatile so that doDestroy, called on another thread, stops the loop at its next check.
     */
    public volatile boolean mIsRunning = true;
    private ScheduledExecutorService mPool;
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COMMON_EXECUTE_TASK_OK) {
                if (msg.obj instanceof ExecuteTask) {
                    ExecuteTask executeTask = (ExecuteTask) msg.obj;
                    // Validity is checked here on the main thread, so a task invalidated after its
                    // work finished but before this message ran still gets no onTaskDone.
                    if (!executeTask.isValid()) {
                        return;
                    }

                    executeTask.onTaskDone(ExecuteTask.TASK_RESULT.TASK_RESULT_OK, executeTask.getT());
                }
            } else if (msg.what == COMMON_EXECUTE_TASK_ERROR) {
                if (msg.obj instanceof ExecuteTask) {
                    ExecuteTask executeTask = (ExecuteTask) msg.obj;
                    if (!executeTask.isValid()) {
                        return;
                    }

                    executeTask.onTaskDone(ExecuteTask.TASK_RESULT.TASK_RESULT_ERROR, executeTask.getT());
                }
            }
        }
    };

    private ExecuteTaskManager() {
        mPool = Executors.newScheduledThreadPool(2);
        // The polling loop in run() takes one of the pool's two threads for as long as mIsRunning
        // is true; the other runs the execute() runnables.
        mPool.execute(this);
    }

    public static ExecuteTaskManager getInstance() {
        // Only the first call creates the manager, and with it the polling thread.
        if (sInstance == null) {
            synchronized (ExecuteTaskManager.class) {
                if (sInstance == null) {
                    sInstance = new ExecuteTaskManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Tasks still in the queue are discarded without any onTaskDone. A task already running
     * finishes, then the loop exits. The next getInstance makes a new manager.
     */
    public void doDestroy() {
        sInstance = null;
        mIsRunning = false;
        mAllExecuteTask.clear();
        if (mPool != null) {
            mPool.shutdown();
            mPool = null;
        }
    }

    public void newExecuteTask(ExecuteTask et) {
        if (et == null) return;
        LogUtil.i(et.toString());

        mAllExecuteTask.offer(et);
    }

    @Override
    public void run() {
        while (mIsRunning) {
            ExecuteTask executeTask = mAllExecuteTask.poll();
            if (executeTask == null) {
                try {
                    // An empty queue waits 100 ms, so a new task can start up to that long after
                    // it is offered.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            try {
                doExecuteTask(executeTask);
            } catch (Exception e) {
                e.printStackTrace();
                // When run() is driven by the pool, as the constructor arranges, this is false and
                // the error goes through the Handler to the main thread.
                if (executeTask.isMainThread()) {
                    executeTask.onTaskDone(ExecuteTask.TASK_RESULT.TASK_RESULT_ERROR, executeTask.getT());
                } else {
                    Message msg = Message.obtain();
                    msg.what = COMMON_EXECUTE_TASK_ERROR;
                    msg.obj = executeTask;
                    mHandler.sendMessage(msg);
                }
            }

        }
    }

    private void doExecuteTask(ExecuteTask executeTask) {
        // The result is stored on the task before posting, because the Handler reads it back
        // through getT.
        executeTask.setT(executeTask.doInBackground());
        if (executeTask.isMainThread()) {
            executeTask.onTaskDone(ExecuteTask.TASK_RESULT.TASK_RESULT_OK, executeTask.getT());
        } else {
            Message msg = Message.obtain();
            msg.what = COMMON_EXECUTE_TASK_OK;
            msg.obj = executeTask;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The polling loop occupies one pool thread, so these Runnables share the remaining one and
     * wait for each other.
     */
    public void execute(Runnable task) {
        mPool.execute(task);
    }

    public void execute(Runnable task, long delay) {
        // The delay is in milliseconds.
        mPool.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public void execute(Runnable task, long delay, TimeUnit unit) {
        mPool.schedule(task, delay, unit);
    }
}
