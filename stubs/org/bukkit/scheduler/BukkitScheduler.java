package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the server API's scheduler, not the real one. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
}
