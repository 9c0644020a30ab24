package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Stand-in for the server API's plug-in manager, not the real one. */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);
}
