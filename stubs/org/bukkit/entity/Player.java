package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

/** Stand-in for the server API's player, not the real one. */
public interface Player extends Entity, CommandSender {
    String getName();

    boolean isOnline();

    boolean hasPermission(String name);

    Spigot spigot();

    /** What a player is sent as chat components. */
    abstract class Spigot {
        public abstract void sendMessage(BaseComponent component);
    }
}
