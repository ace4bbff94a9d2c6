/*
 * Shares one process-wide cached thread pool, so callers reuse idle threads instead of each
 * creating their own.
 */
package com.pelvovik.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    /**
     * One pool for the whole process. It is unbounded, so long-running loops submitted together
     * (the net-service scans) all run at once.
     */
    private static final ExecutorService sCachedPool = Executors.newCachedThreadPool();

    public static ExecutorService getCachedPool() {
        return sCachedPool;
    }
}
