package org.bukkit.event;

/** Stand-in for the server API's handler priorities, not the real one: handlers run in this order. */
public enum EventPriority {
    LOWEST, NORMAL
}
