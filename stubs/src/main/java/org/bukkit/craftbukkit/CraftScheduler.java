// Server stand-in: the main thread's tick clock and the async worker pool.
package org.bukkit.craftbukkit;

import java.util.concurrent.*;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks on the "Server thread" at 20 ticks a second (50 ms a tick), or on a worker pool. */
final class CraftScheduler implements BukkitScheduler {

    /** The main thread; console lines run here too. */
    final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(daemon("Server worker"));

    private static final class Task implements BukkitTask {
        volatile boolean cancelled;
        volatile Future<?> future;

        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) future.cancel(false);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task();
        t.future = async.submit(guard(plugin, task, t));
        return t;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    /** Period -1 runs once; the main thread keeps the time, the pool runs async ones. */
    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean onPool) {
        Task t = new Task();
        Runnable run = guard(plugin, task, t);
        Runnable fire = onPool ? () -> async.execute(run) : run;
        // A delay of 0 still means the next tick, as on a real server.
        long ms = Math.max(1, delay) * 50;
        t.future = period < 0 ? main.schedule(fire, ms, TimeUnit.MILLISECONDS)
                : main.scheduleAtFixedRate(fire, ms, Math.max(1, period) * 50, TimeUnit.MILLISECONDS);
        return t;
    }

    /** Logs a failure instead of letting it end a timer. */
    private static Runnable guard(Plugin plugin, Runnable task, Task t) {
        return () -> {
            if (t.cancelled) return;
            try {
                task.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "A task threw an exception", e);
            }
        };
    }

    /** Drops waiting tasks, interrupts running ones and waits a little for them to end. */
    void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
        try {
            main.awaitTermination(5, TimeUnit.SECONDS);
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true); // a test that forgets stop() does not keep the JVM alive
            return t;
        };
    }
}
