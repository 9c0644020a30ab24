package org.bukkit.plugin;

/** Stand-in for the server API's plug-in, not the real one. */
public interface Plugin {
}
