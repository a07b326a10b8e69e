/*
 * Builds named thread pools for callers. A static counter numbers each pool, and a per-pool
 * counter numbers its threads. The caller owns the returned pool and shuts it down.
 */
package kd.imc.sim.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工具：创建业务查询用的线程池，使用完由调用方 shutdown
 */
public class ExecutorServiceHelper {

    /**
     * Shared by all calls, so each pool gets a distinct name prefix, such as sim-pool-1 and then
     * sim-pool-2.
     */
    private static final AtomicInteger POOL_SEQ = new AtomicInteger(1);

    /**
     * 创建线程池。任务先由核心线程处理，其余排队等待；线程空闲 60 秒后回收（核心线程除外）。
     *
     * @param corePoolSize 核心线程数
     * @param maxPoolSize  最大线程数，小于核心线程数时取核心线程数
     */
    public static ExecutorService newFixedExcecutorService(int corePoolSize, int maxPoolSize) {
        // Bounds are clamped: (0, 0) gives a core of 1 and a max of 1, and (4, 2) gives a core of
        // 4 and a max of 4.
        int core = Math.max(1, corePoolSize);
        int max = Math.max(core, maxPoolSize);
        String prefix = "sim-pool-" + POOL_SEQ.getAndIncrement() + "-thread-";
        AtomicInteger threadSeq = new AtomicInteger(1);
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, prefix + threadSeq.getAndIncrement());
            // Daemon threads do not keep the JVM alive, so unfinished tasks may be dropped at JVM
            // exit.
            thread.setDaemon(true);
            return thread;
        };
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core
        // count only when an offer to the queue fails. Extra tasks therefore wait in the queue
        // while core threads run. Core threads do not time out by default.
        return new ThreadPoolExecutor(core, max, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);
    }
}
