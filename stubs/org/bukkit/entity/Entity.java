package org.bukkit.entity;

import java.util.UUID;

/** Stand-in for the server API's entity, not the real one. */
public interface Entity {
    UUID getUniqueId();
}
