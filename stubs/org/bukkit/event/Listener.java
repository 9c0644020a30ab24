package org.bukkit.event;

/** Stand-in for the server API's listener, not the real one: a class whose @EventHandler methods get events. */
public interface Listener {
}
