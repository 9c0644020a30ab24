package org.bukkit.command;

/** Stand-in for the server API's command, not the real one. */
public abstract class Command {
}
