package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;

/** A player on the stand-in server, not a real client: keeps what it receives and prints it as "[NAME] text". */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    public final List<String> messages = new ArrayList<>();

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    /** The offline-mode UUID, so the same name finds the same teams after a restart. */
    @Override
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return server.getPlayer(name) == this; }

    /** A permission set for this player, else plugin.yml's default. */
    @Override
    public boolean hasPermission(String node) {
        return permissions.getOrDefault(node, server.permissionDefault(node, op));
    }

    void setPermission(String node, boolean value) { permissions.put(node, value); }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[" + name + "] " + message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) { StandInPlayer.this.sendMessage(component.toLegacyText()); }
        };
    }
}
