package org.bukkit.configuration.file;

/** Stand-in for the server API's configuration options, not the real one. */
public class FileConfigurationOptions {
    public char pathSeparator() { return '.'; }
}
