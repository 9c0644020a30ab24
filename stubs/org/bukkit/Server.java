/*
 * Declares only six of the many methods on the server API's interface.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for the server API's server, not the real one. */
public interface Server {
    PluginManager getPluginManager();

    ConsoleCommandSender getConsoleSender();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();
}
