package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/** Stand-in for PlaceholderAPI's expansion, not the real plug-in: answers %identifier_params% once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    /**
     * Always returns true here, while PlaceholderAPI's register can return false when it fails.
     */
    public boolean register() {
        PlaceholderAPI.EXPANSIONS.put(getIdentifier(), this);
        return true;
    }
}
