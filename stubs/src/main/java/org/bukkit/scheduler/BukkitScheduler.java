// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread or on worker threads; times are in ticks (20 a second). */
public interface BukkitScheduler {

    /** Runs on the main thread on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs on the main thread after the delay. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs on the main thread after the delay, then every period. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs on a worker thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs on a worker thread after the delay, then every period. */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
