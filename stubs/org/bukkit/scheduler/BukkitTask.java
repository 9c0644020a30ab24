package org.bukkit.scheduler;

/** Stand-in for the server API's scheduled task, not the real one. */
public interface BukkitTask {
}
