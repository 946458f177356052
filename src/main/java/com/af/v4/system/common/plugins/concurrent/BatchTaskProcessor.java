/*
 * Runs one handler per list item as separate asynchronous tasks, blocks until every task has
 * finished, then reports the counts in a JSONObject. An optional preprocessor can replace the list
 * first. The task type picks one of two global semaphores, and each task holds a permit only while
 * its handler and success callback run, so concurrency is bounded across every caller sharing that
 * semaphore. The tasks share atomic success and failure counters, which are read only after the
 * join.
 */
package com.af.v4.system.common.plugins.concurrent;

import com.af.v4.system.common.core.context.GlobalSemaphore;
import com.af.v4.system.common.core.context.GlobalVisualThreadContext;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量任务处理器
 * 支持IO密集型和CPU密集型任务
 */
public class BatchTaskProcessor<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchTaskProcessor.class);

    /**
     * 批量处理任务（带预处理和后处理）- JSONObject版本
     *
     * @param items           待处理项列表
     * @param taskType        任务类型（IO密集型/CPU密集型）
     * @param taskHandler     每个项的处理函数
     * @param preProcessor    预处理函数
     * @param successCallback 成功回调
     * @param failureCallback 失败回调
     * @param <V>             返回值类型
     * @return 包含处理结果的JSONObject
     */
    public <V> JSONObject process(
            List<T> items,
            TaskType taskType,
            Function<T, V> taskHandler,
            Function<List<T>, List<T>> preProcessor,
            BiConsumer<T, V> successCallback,
            BiConsumer<T, Exception> failureCallback
    ) {
        // 预处理
        List<T> processedItems = preProcessor != null ? preProcessor.apply(items) : items;
        // 获取信号量
        Semaphore semaphore = taskType == TaskType.IO_INTENSIVE ? GlobalSemaphore.IO_SEMAPHORE : GlobalSemaphore.CPU_SEMAPHORE;
        // 创建结果对象
        JSONObject result = new JSONObject();
        // These are atomic because each task increments them from its own thread; they are read
        // only after allOf(...).join() returns.
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failureCount = new AtomicInteger(0);
        // 创建异步任务
        List<CompletableFuture<Void>> futures = processedItems.stream()
                .map(item -> GlobalVisualThreadContext.runAsync(() -> {
                    // 获取信号量
                    try {
                        // The permit is taken inside the task, so all tasks are submitted at once
                        // and queue here; with 3 permits and 10 items, at most 3 handlers run
                        // together.
                        semaphore.acquire();
                        try {
                            // 执行任务
                            V resultValue = taskHandler.apply(item);
                            // An exception thrown by successCallback reaches the outer catch after
                            // this increment, so that item is counted in both successCount and
                            // failureCount.
                            successCount.incrementAndGet();
                            if (successCallback != null) {
                                successCallback.accept(item, resultValue);
                            }
                        } finally {
                            // 释放信号量
                            semaphore.release();
                        }
                    } catch (InterruptedException e) {
                        // This restores the interrupt flag. An interrupted item is counted as
                        // neither success nor failure, so totalItems can exceed the sum of the two
                        // counts.
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        // Handler exceptions arrive here after the inner finally has already
                        // released the permit.
                        failureCount.incrementAndGet();
                        if (failureCallback != null) {
                            failureCallback.accept(item, e);
                        }
                        LOGGER.error("Error processing task: {}", item, e);
                    }
                }))
                .toList();
        // 等待所有任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // 构建结果JSONObject
        result.put("totalItems", processedItems.size());
        result.put("successCount", successCount.get());
        result.put("failureCount", failureCount.get());

        LOGGER.info("Batch task processing completed: {}", result);
        return result;
    }

    /**
     * 批量处理任务（简单版本）- JSONObject版本
     *
     * @param items       待处理项列表
     * @param taskHandler 每个项的处理函数
     */
    public <V> JSONObject process(
            List<T> items,
            Function<T, V> taskHandler
    ) {
        // This defaults to IO_INTENSIVE with no preprocessing and no callbacks; an empty list
        // completes at once and reports zero for all three counts.
        return process(items, TaskType.IO_INTENSIVE, taskHandler, null, null, null);
    }

    /**
     * 任务类型枚举
     */
    public enum TaskType {

        // IO密集型
        IO_INTENSIVE("io"),

        // CPU密集型
        CPU_INTENSIVE("cpu");

        /**
         * This is the lower-case key that toType matches exactly, "io" or "cpu".
         */
        final String value;

        TaskType(String value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive, so "IO", an unknown string or null all return
         * null.
         */
        public static TaskType toType(String value) {
            return Stream
                    .of(TaskType.values())
                    .filter(p -> p.value.equals(value))
                    .findAny()
                    .orElse(null);
        }

        public static boolean is(String value) {
            return toType(value) != null;
        }

        public String getValue() {
            return this.value;
        }
    }

}
