/*
 * Checks both batch processors by their results: an optional preprocessor shrinks the list before
 * counting, each item's outcome goes to a success or failure callback, and the returned JSON holds
 * the counts. A timing probe measures how many items run at once per task type, and
 * LogicBatchTaskProcessor also lists per-item error messages under errors.
 */
package com.af.v4.system.common.plugins.concurrent;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.plugins.concurrent.BatchTaskProcessor.TaskType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BatchTaskProcessorTest {

    @Test
    void processRunsPreprocessedItemsWithCallbacksAndCounts() {
        Map<Integer, Integer> results = new ConcurrentHashMap<>();
        Map<Integer, Exception> failures = new ConcurrentHashMap<>();
        // The preprocessor cuts items 1–5 to 1–4 and item 3 throws, so three values reach
        // results::put and one exception reaches failures::put.
        JSONObject result = new BatchTaskProcessor<Integer>().process(List.of(1, 2, 3, 4, 5), TaskType.IO_INTENSIVE,
                item -> {
                    if (item == 3) {
                        throw new IllegalStateException("bad item");
                    }
                    return item * 10;
                },
                items -> items.subList(0, 4), results::put, failures::put);
        // similar requires the same key set, so this result holds exactly these three counts.
        assertTrue(new JSONObject("{\"totalItems\":4,\"successCount\":3,\"failureCount\":1}").similar(result));
        assertEquals(Map.of(1, 10, 2, 20, 4, 40), results);
        assertEquals("bad item", failures.get(3).getMessage());
        // The two-argument form takes no preprocessor or callbacks; both strings succeed.
        assertEquals(2, new BatchTaskProcessor<String>().process(List.of("a", "b"), String::length).getInt("successCount"));
    }

    @Test
    void cpuTasksAreBoundedByProcessorCountAndIoTasksAreNot() {
        // Four more items than processors, so a cap at the processor count shows up as a peak
        // below the item count.
        int tasks = Runtime.getRuntime().availableProcessors() + 4;
        List<Integer> items = java.util.stream.IntStream.range(0, tasks).boxed().toList();
        assertEquals(Runtime.getRuntime().availableProcessors(), peakConcurrency(items, TaskType.CPU_INTENSIVE));
        assertEquals(tasks, peakConcurrency(items, TaskType.IO_INTENSIVE));
    }

    private static int peakConcurrency(List<Integer> items, TaskType type) {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger peak = new AtomicInteger();
        // The three nulls after the task show that process accepts a missing preprocessor and
        // missing callbacks.
        new BatchTaskProcessor<Integer>().process(items, type, item -> {
            // Each running item raises the shared counter and folds it into the peak; the 200 ms
            // sleep keeps items overlapping so the peak reflects the limit.
            peak.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return running.decrementAndGet();
        }, null, null, null);
        return peak.get();
    }

    @Test
    void logicProcessorReportsBusinessMessagesAndHidesOtherErrors() {
        JSONArray items = new JSONArray("[{\"id\":1},{\"id\":2},{\"id\":3},{\"id\":4},{\"id\":5}]");
        // The preprocessor gets a JSONObject whose items key holds the input array and returns the
        // filtered array; dropping id 5 leaves four items.
        Function<JSONObject, Object> preProcessor = params -> {
            JSONArray kept = new JSONArray();
            params.getJSONArray("items").forEach(item -> {
                if (((JSONObject) item).getInt("id") != 5) {
                    kept.put(item);
                }
            });
            return kept;
        };
        AtomicInteger succeeded = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        JSONObject result = new LogicBatchTaskProcessor().process(items, "cpu", item -> switch (item.getInt("id")) {
            case 2 -> throw new LogicException("余额不足");
            // A business exception wrapped as a cause is still reported with its own message.
            case 3 -> throw new RuntimeException(new LogicException("表具已停用"));
            // Any other exception is expected under the generic server-error message, not its own
            // detail.
            case 4 -> throw new IllegalStateException("NPE detail");
            default -> item;
        }, preProcessor, (item, value) -> succeeded.incrementAndGet(), (item, e) -> failed.incrementAndGet());
        assertEquals(4, result.getInt("totalItems"));
        assertEquals(1, result.getInt("successCount"));
        assertEquals(3, result.getInt("failureCount"));
        assertEquals(1, succeeded.get());
        assertEquals(3, failed.get());
        Map<Integer, String> messages = new ConcurrentHashMap<>();
        result.getJSONArray("errors").forEach(error -> messages.put(
                ((JSONObject) error).getJSONObject("item").getInt("id"), ((JSONObject) error).getString("msg")));
        assertEquals(Map.of(2, "余额不足", 3, "表具已停用", 4, "服务器内部错误"), messages);
        // Without a preprocessor all five items are processed.
        assertEquals(5, new LogicBatchTaskProcessor().process(items, item -> item).getInt("successCount"));
    }
}
