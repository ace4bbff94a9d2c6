package com.pelvovik.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued ExecuteTasks one at a time on a single thread and delivers results through a
 * main-looper Handler.
 */
public class ExecuteTaskManager implements Runnable {

    private static final int COMMON_EXCUSE_TASK_OK = 0;
    private static final int COMMON_EXCUSE_TASK_ERROR = 1;
    private static ExecuteTaskManager sInstance;
    private final ConcurrentLinkedQueue<ExecuteTask> mAllExecuteTask = new ConcurrentLinkedQueue<>();
    public volatile boolean mIsRunning = true;
    private ScheduledExecutorService mSinglePool;
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Invalid tasks are dropped here, on the main thread, so invalid() can still cancel
            // delivery after doInBackground has finished.
            if (msg.what == COMMON_EXCUSE_TASK_OK) {
                if (msg.obj instanceof ExecuteTask) {
                    ExecuteTask executeTask = (ExecuteTask) msg.obj;
                    if (!executeTask.isValid()) {
                        return;
                    }

                    executeTask.onTaskDone(ExecuteTask.TASK_RESULT.TASK_RESULT_OK, executeTask.getT());
                }
            } else if (msg.what == COMMON_EXCUSE_TASK_ERROR) {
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
        mSinglePool = Executors.newScheduledThreadPool(2);
        // The polling loop in run() takes one of the pool's two threads for as long as mIsRunning
        // is true; the other runs the execute() runnables.
        mSinglePool.execute(this);
    }

    public static ExecuteTaskManager getInstance() {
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
        if (mSinglePool != null) {
            mSinglePool.shutdown();
            mSinglePool = null;
        }
    }

    /**
     * Null tasks are ignored. Tasks run in the order they were offered.
     */
    public void newExecuteTask(ExecuteTask et) {
        if (et == null) return;
        LogUtil.i(et.toString());

        mAllExecuteTask.offer(et);
    }

    @Override
    public void run() {
        while (mIsRunning) {
            ExecuteTask execuseTask = mAllExecuteTask.poll();
            if (execuseTask == null) {
                try {
                    // With an empty queue, a new task waits up to about 100 ms before it is picked
                    // up.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            try {
                doExecuteTask(execuseTask);
            } catch (Exception e) {
                e.printStackTrace();
                if (execuseTask.isMainThread()) {
                    execuseTask.onTaskDone(ExecuteTask.TASK_RESULT.TASK_RESULT_ERROR, execuseTask.getT());
                } else {
                    Message msg = Message.obtain();
                    msg.what = COMMON_EXCUSE_TASK_ERROR;
                    msg.obj = execuseTask;
                    mHandler.sendMessage(msg);
                }
            }

        }
    }

    private void doExecuteTask(ExecuteTask execuseTask) {
        execuseTask.setT(execuseTask.doInBackground());
        if (execuseTask.isMainThread()) {
            execuseTask.onTaskDone(ExecuteTask.TASK_RESULT.TASK_RESULT_OK, execuseTask.getT());
        } else {
            Message msg = Message.obtain();
            msg.what = COMMON_EXCUSE_TASK_OK;
            msg.obj = execuseTask;
            mHandler.sendMessage(msg);
        }
    }

    public void execute(Runnable task) {
        mSinglePool.execute(task);
    }

    public void execute(Runnable task, long delay) {
        mSinglePool.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public void execute(Runnable task, long delay, TimeUnit unit) {
        mSinglePool.schedule(task, delay, unit);
    }
}
