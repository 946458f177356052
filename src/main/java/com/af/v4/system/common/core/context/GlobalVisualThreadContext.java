/*
 * Gives callers a CompletableFuture for a Runnable run on one shared executor that starts a new
 * virtual thread per task. An exception in the task completes the future exceptionally.
 */
package com.af.v4.system.common.core.context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局虚拟线程上下文
 */
public class GlobalVisualThreadContext {

    private static final ExecutorService EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * 在虚拟线程中异步执行任务
     *
     * @param task 任务
     * @return 任务的 CompletableFuture
     */
    public static CompletableFuture<Void> runAsync(Runnable task) {
        return CompletableFuture.runAsync(task, EXECUTOR);
    }
}
