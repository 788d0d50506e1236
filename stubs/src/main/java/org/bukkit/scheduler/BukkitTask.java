// Stand-in for the Paper API: only what EvveVel calls.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    /** Stops the task; a run already going finishes. */
    void cancel();

    /** Whether the task was cancelled. */
    boolean isCancelled();
}
