package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the server API's quit event, not the real one. */
public class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
