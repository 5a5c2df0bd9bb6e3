// Stand-in for the server's scheduler (not the real server): one main thread, where a tick is 50 ms,
// and a pool for asynchronous tasks.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class MainThreadScheduler implements BukkitScheduler {
    private static final long TICK_MS = 50;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicLong ran = new AtomicLong();
    private final AtomicInteger waiting = new AtomicInteger();
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> {
        mainThread = new Thread(r, "Server thread");
        return mainThread;
    });
    private final ThreadPoolExecutor async = (ThreadPoolExecutor) Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    private Runnable counted(Runnable task) {
        waiting.incrementAndGet();
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.getLogger("Minecraft").log(Level.WARNING, "Task threw an exception", t);
            } finally {
                ran.incrementAndGet();
                waiting.decrementAndGet();
            }
        };
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return new Task(main.submit(counted(task)), true);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return new Task(main.schedule(counted(task), delayTicks * TICK_MS, TimeUnit.MILLISECONDS), true);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Runnable safe = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.getLogger("Minecraft").log(Level.WARNING, "Task threw an exception", t);
            }
        };
        return new Task(main.scheduleAtFixedRate(safe, delayTicks * TICK_MS, Math.max(1, periodTicks) * TICK_MS,
                TimeUnit.MILLISECONDS), false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new Task(async.submit(counted(task)), true);
    }

    /** Runs the task on the main thread (at once when called from it) and waits for it. */
    public void callSync(Runnable task) {
        if (isPrimaryThread()) {
            task.run();
            return;
        }
        try {
            main.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
        }
    }

    /**
     * Waits until no one-shot task is waiting or has run on the main thread or the async pool, and
     * the common pool is quiet, for two checks 100 ms apart (at most ten seconds).
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 10_000;
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < deadline) {
            long before = ran.get();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            callSync(() -> {});
            boolean idle = ran.get() == before && waiting.get() == 0 && async.getActiveCount() == 0
                    && ForkJoinPool.commonPool().isQuiescent();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Future<?> future;
        private final boolean oneShot;

        Task(Future<?> future, boolean oneShot) {
            this.future = future;
            this.oneShot = oneShot;
        }

        public int getTaskId() { return id; }
        public boolean isCancelled() { return future.isCancelled(); }
        public void cancel() {
            if (future.cancel(false) && oneShot) waiting.decrementAndGet();
        }
    }
}
