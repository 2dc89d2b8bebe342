// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server thread, counted in ticks. */
public interface BukkitScheduler {
    /** Runs task on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs task after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
