package org.bukkit.command;

/** Stand-in for the server API's console, not the real one. */
public interface ConsoleCommandSender extends CommandSender {
}
