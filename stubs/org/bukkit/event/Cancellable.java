package org.bukkit.event;

/** Stand-in for the server API's cancellable event, not the real one. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
