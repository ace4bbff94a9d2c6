/*
 * Measures elapsed wall-clock time for named tasks arranged as a tree and logs the timings. Root
 * tasks live in rootTaskList. Children are kept per parent name in mTaskListMap, and mTaskIndexMap
 * numbers each parent's children so they print in start order. begin records a start time and end
 * records an end time. Ending a root logs it and then, depth first, every child reachable by name,
 * giving any child without an end time the current time. Tasks are looked up by name only, so
 * names act as keys across the whole tree.
 */
package com.pelvovik.systemserver.manager;

import android.text.TextUtils;

import com.pelvovik.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IPTimeStatisticsManager {
    private static final String TAG = "IPTimeStatisticsManager";

    private static volatile IPTimeStatisticsManager sInstance;

    public static final String TASK_SYSTEM_BOOT = "system boot";

    /**
     * Parent name mapped to that parent's children in insertion order; printSubTaskInfo sorts each
     * list in place by index.
     */
    private final Map<String, List<TaskInfo>> mTaskListMap = new HashMap<>();
    /**
     * Last child index handed out per parent name, starting at 0.
     */
    private final Map<String, Integer> mTaskIndexMap = new ConcurrentHashMap<>();
    private final List<TaskInfo> rootTaskList = new ArrayList<>();

    public static IPTimeStatisticsManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (IPTimeStatisticsManager.class) {
            if (sInstance == null) {
                sInstance = new IPTimeStatisticsManager();
            }
        }
        return sInstance;
    }

    private IPTimeStatisticsManager() {

    }

    /**
     * Empties only the child maps. Root tasks stay in rootTaskList, so a root name remains taken.
     * Child indexes restart at 0.
     */
    public void clear() {
        mTaskListMap.clear();
        mTaskIndexMap.clear();
    }

    public void begin(String taskName) {
        begin(taskName, null);
    }

    /**
     * An empty parentName starts a root task. A child needs at least one root and an existing
     * parent, and a repeated child name under the same parent is ignored, as is a child named as
     * its parent or one of the parent's ancestors (printing by name would then never end).
     */
    public void begin(String taskName, String parentName) {
        if (TextUtils.isEmpty(taskName)) {
            return;
        }

        // A root's parentTask is the empty or null parentName, and its longName is just its own
        // name.
        if (TextUtils.isEmpty(parentName)) {
            if (getRootTask(taskName) != null) {
                LogUtil.e(TAG, String.format("root task: %s alread exits", taskName));
                return;
            }
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.task = taskName;
            taskInfo.parentTask = parentName;
            taskInfo.beginTime = System.currentTimeMillis();
            taskInfo.longName = taskName;
            rootTaskList.add(taskInfo);
            return;
        }

        // Children are refused until at least one root exists.
        if (rootTaskList.size() == 0) {
            LogUtil.e(TAG, "add task : "+taskName+" failed: root task not exit");
            return;
        }

        TaskInfo parent = getParentTask(parentName);
        if (parent == null) {
            LogUtil.e(TAG, String.format(" parent task %s not exit", parentName));
            return;
        }
        // Example: with tasks A→B→C, begin("A", "C") is refused. isInSubtree("C", "A") walks A's
        // children to B and then to C, which matches.
        if (isInSubtree(parentName, taskName)) {
            LogUtil.e(TAG, String.format("task: %s is %s or above it", taskName, parentName));
            return;
        }
        List<TaskInfo> taskInfoList = mTaskListMap.get(parentName);
        if (taskInfoList == null) {
            taskInfoList = new ArrayList<>();
            mTaskListMap.put(parentName, taskInfoList);
        }
        for (TaskInfo info : taskInfoList) {
            if (TextUtils.equals(info.task, taskName)) {
                LogUtil.e(TAG, String.format("task: %s alread exits", taskName));
                return;
            }
        }
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.task = taskName;
        taskInfo.parentTask = parentName;
        taskInfo.beginTime = System.currentTimeMillis();
        // longName chains ancestor names with "-". For example, child "net" under root "boot" gets
        // "boot-net".
        taskInfo.longName = parent.longName + "-" + taskName;
        // The first child of a parent gets index 0 and the next gets 1. The counter keeps counting
        // until clear, so it also counts children whose parent name was reused elsewhere.
        int index = 0;
        if (mTaskIndexMap.get(parentName) != null) {
            index = mTaskIndexMap.get(parentName) + 1;
        }
        mTaskIndexMap.put(parentName, index);
        taskInfo.index = index;
        taskInfoList.add(taskInfo);
    }

    /**
     * Searches roots first, then every child list in the map's iteration order, and returns the
     * first task with the name. If a name appears in several branches, the one found first becomes
     * the parent.
     */
    private TaskInfo getParentTask(String parentTask) {
        for (TaskInfo taskInfo : rootTaskList) {
            if (TextUtils.equals(taskInfo.task, parentTask)) {
                return taskInfo;
            }
        }

        for (List<TaskInfo> taskInfoList : mTaskListMap.values()) {
            for (TaskInfo task : taskInfoList) {
                if (TextUtils.equals(task.task, parentTask)) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Whether name is taskName or a task below it, following children by name as printing does.
     */
    private boolean isInSubtree(String name, String taskName) {
        if (TextUtils.equals(name, taskName)) {
            return true;
        }
        List<TaskInfo> list = mTaskListMap.get(taskName);
        if (list != null) {
            for (TaskInfo info : list) {
                if (isInSubtree(name, info.task)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ends one task and then begins the next. begin still applies all of its checks, so the new
     * task may be refused after the old one has ended.
     */
    public void endAndBegin(String endTask, String beginTask, String parentName) {
        end(endTask);
        begin(beginTask, parentName);
    }

    public void end(String taskName) {
        if (TextUtils.isEmpty(taskName)) {
            return;
        }
        // Ending a root stamps its end time and prints its whole subtree. Ending a child only
        // stamps the first child found with that name and logs nothing.
        TaskInfo rootTask = getRootTask(taskName);
        if (rootTask != null) {
            // Ending a root again overwrites its end time and prints the subtree again.
            rootTask.endTime = System.currentTimeMillis();
            printTaskInfo(rootTask);
            return;
        }
        for (List<TaskInfo> taskInfoList : mTaskListMap.values()) {
            for (TaskInfo task : taskInfoList) {
                if (TextUtils.equals(task.task, taskName)) {
                    task.endTime = System.currentTimeMillis();
                    return;
                }
            }
        }
        LogUtil.e(TAG, String.format("task %s  not exist", taskName));
    }

    private TaskInfo getRootTask(String taskName) {
        for (TaskInfo taskInfo : rootTaskList) {
            if (TextUtils.equals(taskName, taskInfo.task)) {
                return taskInfo;
            }
        }
        return null;
    }

    private void printTaskInfo(final TaskInfo info) {
        LogUtil.i(TAG, String.format("%s cost time : %d ms", info.longName, (info.endTime - info.beginTime)), true);
        printSubTaskInfo(info.task);
    }

    private void printSubTaskInfo(final String parentName) {
        List<TaskInfo> list = mTaskListMap.get(parentName);

        if (list != null) {
            // Orders children by start order. Indexes are small non-negative counters, so the
            // subtraction cannot overflow.
            Collections.sort(list, new Comparator<TaskInfo>() {
                @Override
                public int compare(TaskInfo o1, TaskInfo o2) {
                    return o1.index - o2.index;
                }
            });
            for (TaskInfo taskInfo : list) {
                // Children still open when their root ends are closed at print time, so their cost
                // runs up to that moment. A later end call on such a child overwrites that end
                // time.
                if (taskInfo.endTime == 0) {
                    taskInfo.endTime = System.currentTimeMillis();
                }
                LogUtil.i(TAG, String.format("%s cost time : %d ms", taskInfo.longName, (taskInfo.endTime - taskInfo.beginTime)), true);
                printSubTaskInfo(taskInfo.task);
            }
        }
    }

    /**
     * An endTime of 0 means the task has not ended. Times are milliseconds from
     * System.currentTimeMillis.
     */
    private static class TaskInfo {
        int index;
        long beginTime;
        long endTime;
        String longName;
        String parentTask;
        String task;
    }
}
