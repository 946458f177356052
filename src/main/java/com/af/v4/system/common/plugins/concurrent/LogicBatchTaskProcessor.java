/*
 * Adapts the batch runner to JSONArray input, takes the task type as the string "io" or "cpu", and
 * adds a per-item error list to the result. The preprocessor receives an object that wraps the
 * array under "items" and must return a JSONArray. Each element is cast to JSONObject and run as
 * its own asynchronous task under the chosen global semaphore. Once every task has been joined,
 * the result holds totalItems, successCount, failureCount and errors, where each error pairs an
 * item with a message.
 */
package com.af.v4.system.common.plugins.concurrent;

import com.af.v4.system.common.core.context.GlobalSemaphore;
import com.af.v4.system.common.core.context.GlobalVisualThreadContext;
import com.af.v4.system.common.core.exception.LogicException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务批量任务处理器
 * 封装BatchTaskProcessor，提供JSONArray/JSONObject/taskType(String)版本
 */
public class LogicBatchTaskProcessor extends BatchTaskProcessor<JSONObject> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicBatchTaskProcessor.class);

    /**
     * 批量处理任务（带预处理和后处理）- JSONArray/JSONObject版本
     *
     * @param items           待处理项列表（JSONArray）
     * @param taskType        任务类型（"io" 或 "cpu"）
     * @param taskHandler     每个项的处理函数（接收JSONObject）
     * @param preProcessor    预处理函数（接收JSONObject参数： {items: JSONArray}，返回JSONArray）
     * @param successCallback 成功回调（接收JSONObject）
     * @param failureCallback 失败回调（接收JSONObject）
     * @return 包含处理结果的JSONObject
     */
    public JSONObject process(
            JSONArray items,
            String taskType,
            Function<JSONObject, Object> taskHandler,
            Function<JSONObject, Object> preProcessor,
            BiConsumer<JSONObject, Object> successCallback,
            BiConsumer<JSONObject, Exception> failureCallback
    ) {
        // 预处理
        JSONArray processedItems;
        if (preProcessor != null) {
            JSONObject params = new JSONObject();
            params.put("items", items);
            // The return value is cast directly, so a preprocessor that returns anything but a
            // JSONArray throws ClassCastException before any task starts.
            processedItems = (JSONArray) preProcessor.apply(params);
        } else {
            processedItems = items;
        }
        // 转换任务类型
        TaskType taskTypeEnum = TaskType.toType(taskType);
        // 获取信号量
        Semaphore semaphore = taskTypeEnum == TaskType.IO_INTENSIVE
                ? GlobalSemaphore.IO_SEMAPHORE
                : GlobalSemaphore.CPU_SEMAPHORE;
        // 创建结果对象
        JSONObject result = new JSONObject();
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failureCount = new AtomicInteger(0);
        // All tasks share this array, and an org.json JSONArray does no locking of its own, so
        // appends below synchronize on the array itself.
        JSONArray errors = new JSONArray();
        // 创建异步任务
        List<CompletableFuture<Void>> futures = new ArrayList<>(processedItems.length());
        processedItems.forEach(itemObj -> {
            CompletableFuture<Void> future = GlobalVisualThreadContext.runAsync(() -> {
                // This cast comes before the try below, so a failure here is neither counted nor
                // recorded in errors.
                JSONObject item = (JSONObject) itemObj;
                // 获取信号量
                try {
                    semaphore.acquire();
                    try {
                        // 执行任务
                        Object resultValue = taskHandler.apply(item);
                        // As in the parent class, an exception from successCallback is caught
                        // below after this increment, so the item counts as both a success and a
                        // failure.
                        successCount.incrementAndGet();
                        if (successCallback != null) {
                            successCallback.accept(item, resultValue);
                        }
                    } finally {
                        // 释放信号量
                        semaphore.release();
                    }
                } catch (InterruptedException e) {
                    // An interrupted item gets no entry in errors and adds to neither count.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    failureCount.incrementAndGet();
                    JSONObject errObj = new JSONObject();
                    String msg;
                    // A LogicException exposes its own message only when it is thrown directly or
                    // is the immediate cause. For example, a RuntimeException whose cause is a
                    // LogicException uses the cause's message, while a NullPointerException gets
                    // the fixed generic text.
                    if (e instanceof LogicException) {
                        msg = e.getMessage();
                    } else if (e.getCause() instanceof LogicException) {
                        msg = e.getCause().getMessage();
                    } else {
                        msg = "服务器内部错误";
                    }
                    errObj.put("msg", msg);
                    errObj.put("item", item);
                    // Locking on the same errors instance makes concurrent failing tasks append
                    // one at a time.
                    synchronized (errors) {
                        errors.put(errObj);
                    }
                    if (failureCallback != null) {
                        failureCallback.accept(item, e);
                    }
                    LOGGER.error("Error processing task: {}", item, e);
                }
            });
            futures.add(future);
        });
        // 等待所有任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // 构建结果JSONObject
        result.put("totalItems", processedItems.length());
        result.put("successCount", successCount.get());
        result.put("failureCount", failureCount.get());
        result.put("errors", errors);

        LOGGER.info("Batch task processing completed: {}", result);
        return result;
    }

    /**
     * 批量处理任务（简单版本）- JSONArray/JSONObject版本
     *
     * @param items       待处理项列表（JSONArray）
     * @param taskHandler 每个项的处理函数（接收JSONObject）
     * @return 包含处理结果的JSONObject
     */
    public JSONObject process(
            JSONArray items,
            Function<JSONObject, Object> taskHandler
    ) {
        // Passing "io" lets toType map it back to IO_INTENSIVE, which selects the IO semaphore.
        return process(items, TaskType.IO_INTENSIVE.getValue(), taskHandler, null, null, null);
    }
}
