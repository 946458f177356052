package com.af.v4.system.common.core.context;

import java.util.concurrent.Semaphore;

/**
 * 全局信号量，限制同时执行的批量任务数
 */
public class GlobalSemaphore {

    /**
     * IO密集型任务信号量
     */
    public static final Semaphore IO_SEMAPHORE = new Semaphore(200);

    /**
     * CPU密集型任务信号量，许可数为处理器核数
     */
    public static final Semaphore CPU_SEMAPHORE = new Semaphore(Runtime.getRuntime().availableProcessors());
}
