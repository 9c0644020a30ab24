/*
 * Runs a team system for a Minecraft server. Players create, join and leave named teams, chat
 * privately, toggle friendly fire, and show a gradient-coloured team tag through PlaceholderAPI.
 * All team data lives in one YAML configuration loaded from teams.yml at enable. It is keyed by
 * team name, with owner, pvp, members (UUID strings) and colors entries, and every change is saved
 * to disk at once. onCommand dispatches subcommands and hands colour changes to
 * handleColorAssignment, whose stored hex lists createSafeGradient later turns into per-character
 * colour codes. Pending invites and the chat-toggle set exist only in memory, and the listeners
 * use getPlayerTeam to block same-team damage and reroute chat.
 */
package me.welsalin.duckteam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Plugin, command executor, tab completer and listener in one instance, so they all share the
 * single teamsConfig and the in-memory invite and toggle state. Methods that read or write
 * teamsConfig are mostly synchronized on this instance, because the chat listener calls
 * getPlayerTeam from an asynchronous chat thread.
 */
public final class DuckTeam extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Set once by setupTeamsStorage and used by both loading and saving.
     */
    private File teamsFile;
    /**
     * Holds every team as a top-level section; reads and writes all go through this one object,
     * and it is replaced only by reloadTeamsConfig.
     */
    private FileConfiguration teamsConfig;

    /**
     * Maps an invited player's UUID to the team name they were invited to, so each player holds at
     * most one pending invite and a newer invite overwrites the older one. Invites are not saved,
     * so a restart clears them.
     */
    private final Map<UUID, String> teamInvites = new HashMap<>();
    /**
     * Players whose plain chat is redirected to team chat. It is a concurrent set because the
     * asynchronous chat handler reads it while commands and the quit handler change it on the main
     * thread.
     */
    private final Set<UUID> toggleChatPlayers = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        // Storage is loaded before the command and listeners are registered, so teamsConfig is
        // already in place when the first command or event arrives.
        setupTeamsStorage();

        getCommand("team").setExecutor(this);
        getCommand("team").setTabCompleter(this);
        getServer().getPluginManager().registerEvents(this, this);

        // The placeholder expansion is registered only when PlaceholderAPI is enabled. Without it
        // the tag placeholder is unavailable, but commands and listeners still work.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new DuckTeamExpansion(this).register();
        }

        System.setProperty("file.encoding", "UTF-8");
        getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "======== [DuckTeam] Da sua triet de loi NullPointerException vinh vien ========");
    }

    /**
     * On first run, creates the data folder and an empty teams.yml so the loader always has a file
     * to read. A creation failure is only printed, and loading is still attempted.
     */
    private void setupTeamsStorage() {
        teamsFile = new File(getDataFolder(), "teams.yml");
        if (!teamsFile.exists()) {
            getDataFolder().mkdirs();
            try { teamsFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        reloadTeamsConfig();
    }

    /**
     * Reads the file through an explicit UTF-8 reader so non-ASCII team names load intact. If
     * opening the stream throws, it falls back to Bukkit's own file-based loader so teamsConfig is
     * still assigned.
     */
    private synchronized void reloadTeamsConfig() {
        try {
            FileInputStream fis = new FileInputStream(teamsFile);
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            teamsConfig = YamlConfiguration.loadConfiguration(isr);
        } catch (Exception e) {
            teamsConfig = YamlConfiguration.loadConfiguration(teamsFile);
        }
    }

    /**
     * Rewrites the whole file on every call, so each command that changes a team costs one full
     * save. The null checks let it be called before storage setup without throwing.
     */
    private synchronized void saveTeams() {
        if (teamsConfig != null && teamsFile != null) {
            try { teamsConfig.save(teamsFile); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Membership is stored as UUID strings, so the player's UUID is turned into a string and
     * searched for in each team's member list in turn. The first matching team is returned, or
     * null if there is none. The cost grows with the number of teams, and it runs twice per
     * player-on-player hit and once per redirected chat message.
     */
    public synchronized String getPlayerTeam(UUID uuid) {
        if (teamsConfig == null) return null;
        for (String teamName : teamsConfig.getKeys(false)) {
            List<String> members = teamsConfig.getStringList(teamName + ".members");
            if (members.contains(uuid.toString())) return teamName;
        }
        return null;
    }

    /**
     * A team with no colors entry yields an empty list rather than null. Null comes back only
     * while no configuration is loaded.
     */
    public synchronized List<String> getTeamColors(String teamName) {
        if (teamsConfig == null) return null;
        return teamsConfig.getStringList(teamName + ".colors");
    }

    /**
     * Replaces the whole colour list and saves at once. No format check happens here;
     * handleColorAssignment validates the input before calling.
     */
    public synchronized void setTeamCustomColors(String teamName, List<String> hexList) {
        if (teamsConfig == null) return;
        teamsConfig.set(teamName + ".colors", hexList);
        saveTeams();
    }

    /**
     * Builds one formatted line and sends it to each member who is currently online; offline
     * members are skipped. The message text is inserted exactly as typed.
     */
    public void sendTeamChatMessage(Player sender, String teamName, String message) {
        if (teamsConfig == null) return;
        String format = ChatColor.DARK_AQUA + "[" + teamName + " Chat] " + ChatColor.AQUA + sender.getName() + ChatColor.WHITE + ": " + message;
        for (String mUuid : teamsConfig.getStringList(teamName + ".members")) {
            Player p = Bukkit.getPlayer(UUID.fromString(mUuid));
            if (p != null && p.isOnline()) p.sendMessage(format);
        }
    }

    /**
     * Colours each character of text separately, spreading the valid colours evenly over its
     * length. With no text it returns an empty string. With no valid colours it falls back to
     * plain aqua, and with exactly one valid colour it gives solid text.
     */
    public static String createSafeGradient(String text, List<String> hexList) {
        if (text == null || text.isEmpty()) return "";
        if (hexList == null || hexList.isEmpty()) return ChatColor.AQUA + text;

        // Bad entries are dropped rather than rejected, so a stored list of "#ff0000", "red",
        // "#0000ff" still renders as a two-colour gradient.
        List<String> validHex = new ArrayList<>();
        for (String hex : hexList) {
            // Only "#" plus six hex digits is kept, the pattern handleColorAssignment checks.
            if (hex != null && hex.matches("#[0-9a-fA-F]{6}")) {
                validHex.add(hex);
            }
        }

        if (validHex.isEmpty()) return ChatColor.AQUA + text;
        if (validHex.size() == 1) return createSingleColorText(text, validHex.get(0));

        StringBuilder builder = new StringBuilder();
        int len = text.length();
        // N colours form N-1 segments; for example, three colours give two segments, first to
        // second and second to third.
        int divisions = validHex.size() - 1;

        // Each colour's red, green and blue channels are parsed from hex pairs once, before the
        // character loop.
        int[][] rgbMatrix = new int[validHex.size()][3];
        for (int i = 0; i < validHex.size(); i++) {
            String hex = validHex.get(i);
            rgbMatrix[i][0] = Integer.parseInt(hex.substring(1, 3), 16);
            rgbMatrix[i][1] = Integer.parseInt(hex.substring(3, 5), 16);
            rgbMatrix[i][2] = Integer.parseInt(hex.substring(5, 7), 16);
        }

        for (int i = 0; i < len; i++) {
            // Position of this character from 0.0 at the first to 1.0 at the last. A single
            // character gets 1.0, which takes it to the last colour.
            double globalProgress = len > 1 ? (double) i / (len - 1) : 1.0;
            double segmentPosition = globalProgress * divisions;
            // Which segment the character falls in. With 5 characters and 3 colours, i=1 gives
            // 0.25*2=0.5, so segment 0 at local progress 0.5, halfway between the first and second
            // colour.
            int segmentIndex = (int) Math.floor(segmentPosition);

            // The last character gives segmentPosition equal to divisions, which would index one
            // colour past the end. Clamping keeps it in the last segment with local progress 1.0,
            // so it gets exactly the final colour.
            if (segmentIndex >= divisions) {
                segmentIndex = divisions - 1;
            }

            double localProgress = segmentPosition - segmentIndex;

            // Linear blend between the segment's two end colours, truncated by the int cast. For
            // #ff0000 to #0000ff at 0.5, red is 255-127.5=127.5, which becomes 127.
            int r = (int) (rgbMatrix[segmentIndex][0] + localProgress * (rgbMatrix[segmentIndex + 1][0] - rgbMatrix[segmentIndex][0]));
            int g = (int) (rgbMatrix[segmentIndex][1] + localProgress * (rgbMatrix[segmentIndex + 1][1] - rgbMatrix[segmentIndex][1]));
            int b = (int) (rgbMatrix[segmentIndex][2] + localProgress * (rgbMatrix[segmentIndex + 1][2] - rgbMatrix[segmentIndex][2]));

            // Spigot's hex colour form: §x followed by each of the six hex digits with its own §
            // prefix, then §l for bold, then the character. Every character carries its own full
            // prefix.
            builder.append("§x")
                    .append("§").append(Integer.toHexString((r >> 4) & 15))
                    .append("§").append(Integer.toHexString(r & 15))
                    .append("§").append(Integer.toHexString((g >> 4) & 15))
                    .append("§").append(Integer.toHexString(g & 15))
                    .append("§").append(Integer.toHexString((b >> 4) & 15))
                    .append("§").append(Integer.toHexString(b & 15))
                    .append("§l")
                    .append(text.charAt(i));
        }
        return builder.toString();
    }

    /**
     * Callers pass only a hex string already matched against the six-digit pattern, so the
     * substring parsing cannot go out of range. The same bold colour prefix is built once and
     * repeated before every character.
     */
    private static String createSingleColorText(String text, String hex) {
        int r = Integer.parseInt(hex.substring(1, 3), 16);
        int g = Integer.parseInt(hex.substring(3, 5), 16);
        int b = Integer.parseInt(hex.substring(5, 7), 16);

        StringBuilder sb = new StringBuilder();
        String prefix = "§x§" + Integer.toHexString((r >> 4) & 15) + "§" + Integer.toHexString(r & 15) + "§" +
                Integer.toHexString((g >> 4) & 15) + "§" + Integer.toHexString(g & 15) + "§" +
                Integer.toHexString((b >> 4) & 15) + "§" + Integer.toHexString(b & 15) + "§l";
        for (char c : text.toCharArray()) {
            sb.append(prefix).append(c);
        }
        return sb.toString();
    }

    @Override
    public synchronized boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // The console may use only the colour subcommand. This check comes before the player-only
        // check, and it goes straight to handleColorAssignment with no owner check.
        if (args.length > 0 && args[0].equalsIgnoreCase("color") && !(sender instanceof Player)) {
            if (args.length < 3) {
                sender.sendMessage("Console syntax: /team color [tên_đội] [Hex1/Preset] [Hex2] [Hex3]...");
                return true;
            }
            handleColorAssignment(sender, args);
            return true;
        }

        // Binds the player through a pattern variable; every remaining subcommand needs one.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Chỉ người chơi mới có thể dùng lệnh này.");
            return true;
        }

        if (!player.hasPermission("duckteam.use")) {
            player.sendMessage(ChatColor.RED + "Bạn không có quyền hạn thực hiện lệnh tổ đội!");
            return true;
        }

        // A bare /team shows help only; nothing is changed.
        if (args.length == 0) {
            player.sendMessage(ChatColor.GOLD + "=== HƯỚNG DẪN HỆ THỐNG DUCKTEAM ===");
            player.sendMessage(ChatColor.YELLOW + "/team create [tên] " + ChatColor.GRAY + "- Tạo một tổ đội mới");
            player.sendMessage(ChatColor.YELLOW + "/team invite [tên_người] " + ChatColor.GRAY + "- Mời người chơi vào đội");
            player.sendMessage(ChatColor.YELLOW + "/team accept " + ChatColor.GRAY + "- Đồng ý gia nhập vào đội");
            player.sendMessage(ChatColor.YELLOW + "/team deny " + ChatColor.GRAY + "- Từ chối lời mời gia nhập");
            player.sendMessage(ChatColor.YELLOW + "/team leave " + ChatColor.GRAY + "- Rời khỏi tổ đội hiện tại");
            player.sendMessage(ChatColor.YELLOW + "/team pvp " + ChatColor.GRAY + "- Bật/Tắt sát thương nội bộ");
            player.sendMessage(ChatColor.YELLOW + "/team chat [văn_bản] " + ChatColor.GRAY + "- Bật/Tắt tự động khóa kênh Chat Đội");
            player.sendMessage(ChatColor.RED + "/team color [tên_đội] [Mã_Hex1] [Mã_Hex2] ... " + ChatColor.GRAY + "- Đổi dải Gradient vô hạn màu");
            return true;
        }

        // Lowercased, so subcommands are case-insensitive. An unrecognised subcommand matches no
        // case and does nothing.
        String sub = args[0].toLowerCase();
        UUID uuid = player.getUniqueId();
        // Looked up once up front. The create, invite, accept, chat, leave and pvp branches all
        // rely on this value rather than re-reading the file.
        String currentTeam = getPlayerTeam(uuid);

        switch (sub) {
            // Creating a team requires that the player is not already in one, so no UUID can end
            // up in two member lists.
            case "create" -> {
                if (currentTeam != null) {
                    player.sendMessage(ChatColor.RED + "Bạn đã ở trong đội " + currentTeam + " rồi, hãy rời đội trước!");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Vui lòng nhập tên đội muốn tạo!");
                    return true;
                }
                String newTeamName = args[1];
                // Names containing the path separator are refused, because such a key would create
                // nested sections instead of one team.
                if (teamsConfig != null && !isValidTeamName(newTeamName)) {
                    player.sendMessage(ChatColor.RED + "Tên đội không được chứa ký tự '" + teamsConfig.options().pathSeparator() + "'!");
                    return true;
                }
                if (teamsConfig != null && teamsConfig.contains(newTeamName)) {
                    player.sendMessage(ChatColor.RED + "Tên đội này đã có người đăng ký sử dụng!");
                    return true;
                }
                if (teamsConfig != null) {
                    // A new team starts with its creator as owner and only member, and with
                    // friendly fire off.
                    teamsConfig.set(newTeamName + ".owner", uuid.toString());
                    teamsConfig.set(newTeamName + ".pvp", false);
                    teamsConfig.set(newTeamName + ".members", Collections.singletonList(uuid.toString()));
                    saveTeams();
                    player.sendMessage(ChatColor.GREEN + "🎉 Tạo tổ đội " + ChatColor.AQUA + newTeamName + ChatColor.GREEN + " thành công!");
                }
            }

            case "invite" -> {
                if (currentTeam == null) {
                    player.sendMessage(ChatColor.RED + "Bạn phải ở trong một tổ đội mới có quyền mời thành viên!");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Vui lòng nhập tên người chơi muốn mời!");
                    return true;
                }
                // Looks up the target by name. If the target is offline or unknown, no invite is
                // stored.
                Player inviteTarget = Bukkit.getPlayer(args[1]);
                if (inviteTarget == null || !inviteTarget.isOnline()) {
                    player.sendMessage(ChatColor.RED + "Không tìm thấy người chơi này trực tuyến!");
                    return true;
                }

                // Invites are not checked against the target's current team here. Accept refuses
                // them if the player has joined a team in the meantime.
                teamInvites.put(inviteTarget.getUniqueId(), currentTeam);
                player.sendMessage(ChatColor.GREEN + "Đã gửi lời mời gia nhập đội " + currentTeam + " đến " + inviteTarget.getName());

                // The buttons run /team accept or /team deny as the clicked player, which reaches
                // the accept and deny cases below.
                TextComponent mainMessage = new TextComponent(ChatColor.GOLD + "✉️ Bạn nhận được lời mời vào Team " + ChatColor.AQUA + currentTeam + "\n");

                TextComponent acceptButton = new TextComponent(ChatColor.BOLD + "  [ĐỒNG Ý]  ");
                acceptButton.setColor(net.md_5.bungee.api.ChatColor.GREEN);
                acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team accept"));
                acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(ChatColor.GREEN + "Click để đồng ý gia nhập nhóm ngay!")));

                TextComponent denyButton = new TextComponent(ChatColor.BOLD + "  [TỪ CHỐI]  ");
                denyButton.setColor(net.md_5.bungee.api.ChatColor.RED);
                denyButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team deny"));
                denyButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(ChatColor.RED + "Click để từ chối lời mời này.")));

                mainMessage.addExtra(acceptButton);
                mainMessage.addExtra(new TextComponent(ChatColor.GRAY + "hoặc"));
                mainMessage.addExtra(denyButton);

                inviteTarget.spigot().sendMessage(mainMessage);
            }

            case "accept" -> {
                if (!teamInvites.containsKey(uuid)) {
                    player.sendMessage(ChatColor.RED + "Bạn không có lời mời gia nhập tổ đội nào hiện tại!");
                    return true;
                }
                // This check comes before the invite is removed, so a player who is already in a
                // team keeps the invite for later.
                if (currentTeam != null) {
                    player.sendMessage(ChatColor.RED + "Bạn đã ở trong đội " + currentTeam + " rồi, hãy rời đội trước!");
                    return true;
                }
                // The invite is used up whether or not the team still exists.
                String targetTeam = teamInvites.remove(uuid);
                // The team may have been disbanded since the invite was sent. In that case nothing
                // is written and the player is told so.
                if (teamsConfig != null && teamsConfig.contains(targetTeam)) {
                    List<String> members = teamsConfig.getStringList(targetTeam + ".members");
                    // The player is in no team here, so the UUID is appended only once.
                    members.add(uuid.toString());
                    teamsConfig.set(targetTeam + ".members", members);
                    saveTeams();

                    player.sendMessage(ChatColor.GREEN + "Gia nhập thành công vào nhóm " + ChatColor.AQUA + targetTeam);
                    // The loop runs over the updated list, so the new member also receives the
                    // join notice.
                    for (String mUuid : members) {
                        Player p = Bukkit.getPlayer(UUID.fromString(mUuid));
                        if (p != null && p.isOnline()) p.sendMessage(ChatColor.YELLOW + "Thành viên mới " + player.getName() + " đã gia nhập nhóm!");
                    }
                } else {
                    player.sendMessage(ChatColor.RED + "Tổ đội này hiện không còn tồn tại nữa!");
                }
            }

            case "deny" -> {
                if (!teamInvites.containsKey(uuid)) {
                    player.sendMessage(ChatColor.RED + "Bạn không có lời mời gia nhập tổ đội nào cần hủy bỏ!");
                    return true;
                }
                // Removing returns the team name, which is used to find the owner.
                String deniedTeam = teamInvites.remove(uuid);
                player.sendMessage(ChatColor.YELLOW + "Bạn đã từ chối lời mời gia nhập tổ đội " + ChatColor.AQUA + deniedTeam + ChatColor.YELLOW + ".");

                if (teamsConfig != null) {
                    // The owner is notified only if the team still has an owner entry and that
                    // player is online.
                    String ownerUuidStr = teamsConfig.getString(deniedTeam + ".owner");
                    if (ownerUuidStr != null) {
                        Player owner = Bukkit.getPlayer(UUID.fromString(ownerUuidStr));
                        if (owner != null && owner.isOnline()) {
                            owner.sendMessage(ChatColor.RED + "Đối tượng " + player.getName() + " đã bấm từ chối lời mời gia nhập tổ đội của bạn.");
                        }
                    }
                }
            }

            case "chat" -> {
                if (currentTeam == null) {
                    player.sendMessage(ChatColor.RED + "Bạn phải ở trong tổ đội mới có thể cấu hình hoặc chat kênh nội bộ!");
                    return true;
                }
                // With no message text, the subcommand flips the auto team-chat mode that
                // onPlayerToggleChat checks.
                if (args.length == 1) {
                    if (toggleChatPlayers.contains(uuid)) {
                        toggleChatPlayers.remove(uuid);
                        player.sendMessage(ChatColor.RED + "❌ Đã TẮT chế độ tự động Chat Đội. Tin nhắn gửi công cộng.");
                    } else {
                        toggleChatPlayers.add(uuid);
                        player.sendMessage(ChatColor.GREEN + "🟢 Đã BẬT chế độ tự động Chat Đội vào nhóm [" + currentTeam + "].");
                    }
                    return true;
                }

                // Any words after "chat" are joined with single spaces and sent once, without
                // changing the toggle.
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < args.length; i++) sb.append(args[i]).append(" ");
                sendTeamChatMessage(player, currentTeam, sb.toString().trim());
            }

            case "leave" -> {
                if (currentTeam == null) {
                    player.sendMessage(ChatColor.RED + "Bạn hiện tại không ở trong nhóm nào!");
                    return true;
                }
                if (teamsConfig != null) {
                    List<String> currentMembers = teamsConfig.getStringList(currentTeam + ".members");
                    // Removes the player's UUID string from the member list before deciding what
                    // happens to the team.
                    currentMembers.remove(uuid.toString());

                    // Setting the team key to null deletes the whole section, including owner, pvp
                    // and colors, so the last member leaving disbands the team.
                    if (currentMembers.isEmpty()) {
                        teamsConfig.set(currentTeam, null);
                        player.sendMessage(ChatColor.RED + "Đội đã được giải tán hoàn toàn.");
                    } else {
                        teamsConfig.set(currentTeam + ".members", currentMembers);
                        // If the leaving player was owner, ownership passes to whichever remaining
                        // member comes first in the list.
                        if (uuid.toString().equals(teamsConfig.getString(currentTeam + ".owner"))) {
                            teamsConfig.set(currentTeam + ".owner", currentMembers.get(0));
                        }
                        player.sendMessage(ChatColor.RED + "Bạn đã rời khỏi nhóm " + currentTeam);
                    }
                    // Turns off auto team chat so later messages from this player are not routed
                    // to a team they left.
                    toggleChatPlayers.remove(uuid);
                    saveTeams();
                }
            }

            // Only the owner can flip friendly fire. Every online member is told the new state.
            case "pvp" -> {
                if (currentTeam == null) {
                    player.sendMessage(ChatColor.RED + "Bạn không ở trong tổ đội nào cả!");
                    return true;
                }
                if (teamsConfig != null) {
                    String ownerUuidStr = teamsConfig.getString(currentTeam + ".owner");
                    if (!uuid.toString().equals(ownerUuidStr)) {
                        player.sendMessage(ChatColor.RED + "Chỉ có Đội Trưởng mới có quyền cấu hình PVP đội!");
                        return true;
                    }

                    // A missing pvp key reads as false, so friendly fire counts as off until it is
                    // first toggled.
                    boolean currentPvpState = teamsConfig.getBoolean(currentTeam + ".pvp");
                    teamsConfig.set(currentTeam + ".pvp", !currentPvpState);
                    saveTeams();

                    // The announced state is the new value, the opposite of the one just read.
                    String stateString = !currentPvpState ? ChatColor.GREEN + "BẬT" : ChatColor.RED + "TẮT";
                    for (String mUuid : teamsConfig.getStringList(currentTeam + ".members")) {
                        Player p = Bukkit.getPlayer(UUID.fromString(mUuid));
                        if (p != null && p.isOnline()) {
                            p.sendMessage(ChatColor.GOLD + "[DuckTeam] Đội trưởng đã " + stateString + " chế độ gây sát thương nội bộ!");
                        }
                    }
                }
            }

            case "color" -> {
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Cú pháp lệnh đổi màu:");
                    player.sendMessage(ChatColor.YELLOW + "• Preset: " + ChatColor.GRAY + "/team color [tên_đội] [TÊN_PRESET]");
                    player.sendMessage(ChatColor.YELLOW + "• Tùy chỉnh N màu: " + ChatColor.GRAY + "/team color [tên_đội] [Hex1] [Hex2] [Hex3]...");
                    return true;
                }

                String teamColorName = args[1];
                // The team must exist, whether or not the player belongs to it. Owners can change
                // their own team, and holders of duckteam.admin can change any team.
                if (teamsConfig == null || !isValidTeamName(teamColorName) || !teamsConfig.contains(teamColorName)) {
                    player.sendMessage(ChatColor.RED + "Tổ đội '" + teamColorName + "' không tồn tại!");
                    return true;
                }

                String teamOwnerUuid = teamsConfig.getString(teamColorName + ".owner");
                boolean isTeamOwner = teamOwnerUuid != null && teamOwnerUuid.equals(uuid.toString());
                boolean isServerAdmin = player.hasPermission("duckteam.admin");

                if (!isTeamOwner && !isServerAdmin) {
                    player.sendMessage(ChatColor.RED + "Bạn không phải chủ sở hữu (Owner) của đội này trên hệ thống!");
                    return true;
                }

                handleColorAssignment(player, args);
            }
        }
        return true;
    }

    /**
     * Rejects empty names and names containing the configuration's path separator, which is '.' by
     * default. It needs teamsConfig to be loaded, so callers check for null first.
     */
    private boolean isValidTeamName(String name) {
        return !name.isEmpty() && name.indexOf(teamsConfig.options().pathSeparator()) < 0;
    }

    /**
     * Shared by the console path and the player path. Both make sure args has at least three
     * entries: subcommand, team name and at least one colour or preset.
     */
    private void handleColorAssignment(CommandSender sender, String[] args) {
        String targetTeam = args[1];
        if (teamsConfig != null && (!isValidTeamName(targetTeam) || !teamsConfig.contains(targetTeam))) {
            sender.sendMessage(ChatColor.RED + "Tổ đội '" + targetTeam + "' không tồn tại!");
            return;
        }

        // The same ten presets appear again in tab completion and in the placeholder fallback. The
        // three lists are separate copies.
        Map<String, String[]> presetMap = new HashMap<>();
        presetMap.put("VIP", new String[]{"#FFE000", "#799F0C"});
        presetMap.put("PRO", new String[]{"#da22ff", "#9733ee"});
        presetMap.put("WARRIOR", new String[]{"#ff0055", "#000000"});
        presetMap.put("OCEAN", new String[]{"#00c6ff", "#0072ff"});
        presetMap.put("FARMER", new String[]{"#11998e", "#38ef7d"});
        presetMap.put("MAGMA", new String[]{"#f12711", "#f5af19"});
        presetMap.put("GALAXY", new String[]{"#8a2387", "#f27121"});
        presetMap.put("ICE", new String[]{"#E0EAFC", "#CFDEF3"});
        presetMap.put("SAKURA", new String[]{"#ff007f", "#ffb6c1"});
        presetMap.put("SHADOW", new String[]{"#0f2027", "#2c5364"});

        List<String> hexList = new ArrayList<>();

        // Exactly one value after the team name is taken as a preset name and uppercased. So
        // "ocean" selects OCEAN, while a lone "#ff0000" becomes "#FF0000", matches no preset and
        // is refused.
        if (args.length == 3) {
            String presetInput = args[2].toUpperCase();
            if (!presetMap.containsKey(presetInput)) {
                sender.sendMessage(ChatColor.RED + "Không tìm thấy Preset hệ màu mang tên '" + presetInput + "'!");
                return;
            }
            hexList.addAll(Arrays.asList(presetMap.get(presetInput)));
            setTeamCustomColors(targetTeam, hexList);
            sender.sendMessage(ChatColor.GREEN + "🛡 Đã đồng bộ màu Preset " + ChatColor.YELLOW + presetInput + ChatColor.GREEN + " cho nhóm " + targetTeam);
        } else {
            // Two or more values are all treated as hex codes. The first bad code stops the
            // command before anything is saved, so a team never stores a partly valid list.
            for (int i = 2; i < args.length; i++) {
                String hex = args[i];
                // Only "#" followed by six hex digits can be parsed when rendering the gradient
                if (!hex.matches("#[0-9a-fA-F]{6}")) {
                    sender.sendMessage(ChatColor.RED + "Mã Hex '" + hex + "' không chuẩn! Định dạng chuẩn: #ff0000");
                    return;
                }
                hexList.add(hex);
            }
            setTeamCustomColors(targetTeam, hexList);
            sender.sendMessage(ChatColor.GREEN + "🛡 Đã áp dải màu tùy chỉnh (" + hexList.size() + " màu) cho nhóm " + targetTeam);
        }
    }

    /**
     * LOWEST priority runs this before other chat handlers, and it skips events that are already
     * cancelled. It runs on an asynchronous chat thread.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerToggleChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;
        UUID uuid = player.getUniqueId();

        if (toggleChatPlayers.contains(uuid)) {
            // Looked up at chat time because a player's team may change after the toggle was
            // turned on.
            String currentTeam = getPlayerTeam(uuid);
            // A player who left a team by some other route loses the toggle here, and the message
            // goes to public chat unchanged.
            if (currentTeam == null) {
                toggleChatPlayers.remove(uuid);
                return;
            }
            // Cancelling stops the message from reaching public chat; it is then sent as team chat
            // instead.
            event.setCancelled(true);
            String text = event.getMessage();
            // Sending is scheduled on the main server thread. The team and text are captured now,
            // so the message goes to the team the player was in when they typed.
            Bukkit.getScheduler().runTask(this, () -> sendTeamChatMessage(player, currentTeam, text));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Dropping the toggle on quit means auto team chat is off again after the player
        // reconnects.
        toggleChatPlayers.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onTeamDamage(EntityDamageByEntityEvent event) {
        // Only fires when the damager itself is a player, so projectiles, whose damager is the
        // projectile entity, are not blocked by this check.
        if (event.getEntity() instanceof Player victim && event.getDamager() instanceof Player attacker) {
            String victimTeam = getPlayerTeam(victim.getUniqueId());
            String attackerTeam = getPlayerTeam(attacker.getUniqueId());

            // Both players must be in the same team; if either has no team, the damage goes
            // through. The pvp flag is read from the victim's team, which is also the attacker's.
            if (victimTeam != null && victimTeam.equals(attackerTeam) && teamsConfig != null) {
                boolean pvpEnabled = teamsConfig.getBoolean(victimTeam + ".pvp");
                if (!pvpEnabled) {
                    event.setCancelled(true);
                    attacker.sendMessage(ChatColor.RED + "❌ Bạn không thể tấn công đồng đội cùng nhóm!");
                }
            }
        }
    }

    /**
     * Suggestions are offered only to players. The first argument completes subcommand names, the
     * second completes online player names for invite or team names for color, and later color
     * arguments complete preset names and a few sample hex codes.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        List<String> suggestions = new ArrayList<>();
        if (!(sender instanceof Player)) return suggestions;

        if (args.length == 1) {
            String input = args[0].toLowerCase();
            for (String sub : Arrays.asList("create", "invite", "accept", "deny", "leave", "pvp", "chat", "color")) {
                if (sub.startsWith(input)) suggestions.add(sub);
            }
        } else if (args.length == 2) {
            String input = args[1].toLowerCase();
            if (args[0].equalsIgnoreCase("invite")) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // The sender is left out of invite suggestions, and names are matched
                    // case-insensitively by prefix.
                    if (!p.equals(sender) && p.getName().toLowerCase().startsWith(input)) suggestions.add(p.getName());
                }
            } else if (args[0].equalsIgnoreCase("color") && teamsConfig != null) {
                for (String teamName : teamsConfig.getKeys(false)) {
                    if (teamName.toLowerCase().startsWith(input)) suggestions.add(teamName);
                }
            }
        } else if (args.length >= 3 && args[0].equalsIgnoreCase("color")) {
            // Only the last argument being typed is completed, so each extra colour gets the same
            // list.
            String input = args[args.length - 1].toLowerCase();
            List<String> options = Arrays.asList("VIP", "PRO", "WARRIOR", "OCEAN", "FARMER", "MAGMA", "GALAXY", "ICE", "SAKURA", "SHADOW",
                    "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF");
            for (String opt : options) {
                if (opt.toLowerCase().startsWith(input)) suggestions.add(opt);
            }
        }
        return suggestions;
    }

    /**
     * Serves the PlaceholderAPI identifier "duckteam", which turns the "name" parameter into the
     * player's coloured team tag.
     */
    public static class DuckTeamExpansion extends PlaceholderExpansion {
        private final DuckTeam plugin;
        public DuckTeamExpansion(DuckTeam plugin) { this.plugin = plugin; }

        @NotNull
        @Override public String getAuthor() { return "ExampleAuthor"; }
        @NotNull
        @Override public String getIdentifier() { return "duckteam"; }
        @NotNull
        @Override public String getVersion() { return "1.6"; }
        /**
         * Returning true keeps the expansion registered when PlaceholderAPI reloads its
         * expansions.
         */
        @Override public boolean persist() { return true; }

        @Override
        public String onPlaceholderRequest(Player player, @NotNull String params) {
            // With no player there is no team to look up, so an empty string is returned.
            if (player == null || plugin == null) return "";

            if (params.equalsIgnoreCase("name")) {
                String teamName = plugin.getPlayerTeam(player.getUniqueId());
                // Players in no team get an empty string, so a chat format using the tag shows
                // nothing.
                if (teamName == null || teamName.isEmpty()) return "";

                List<String> hexColors = plugin.getTeamColors(teamName);
                String rawText = "[" + teamName + "]";

                // Colours stored by the color subcommand take priority. The tag is the name in
                // square brackets, followed by a trailing space to separate it from what follows.
                if (hexColors != null && !hexColors.isEmpty()) {
                    return createSafeGradient(rawText, hexColors) + " ";
                }

                // Without stored colours, a team whose name matches a preset, ignoring case, uses
                // that preset's pair. Any other team gets the default grey-to-dark gradient.
                return switch (teamName.toUpperCase()) {
                    case "VIP" -> createSafeGradient(rawText, Arrays.asList("#FFE000", "#799F0C")) + " ";
                    case "PRO" -> createSafeGradient(rawText, Arrays.asList("#da22ff", "#9733ee")) + " ";
                    case "WARRIOR" -> createSafeGradient(rawText, Arrays.asList("#ff0055", "#000000")) + " ";
                    case "OCEAN" -> createSafeGradient(rawText, Arrays.asList("#00c6ff", "#0072ff")) + " ";
                    case "FARMER" -> createSafeGradient(rawText, Arrays.asList("#11998e", "#38ef7d")) + " ";
                    case "MAGMA" -> createSafeGradient(rawText, Arrays.asList("#f12711", "#f5af19")) + " ";
                    case "GALAXY" -> createSafeGradient(rawText, Arrays.asList("#8a2387", "#f27121")) + " ";
                    case "ICE" -> createSafeGradient(rawText, Arrays.asList("#E0EAFC", "#CFDEF3")) + " ";
                    case "SAKURA" -> createSafeGradient(rawText, Arrays.asList("#ff007f", "#ffb6c1")) + " ";
                    case "SHADOW" -> createSafeGradient(rawText, Arrays.asList("#0f2027", "#2c5364")) + " ";
                    default -> createSafeGradient(rawText, Arrays.asList("#bdc3c7", "#2c3e50")) + " ";
                };
            }
            // Parameters other than "name" return null, which PlaceholderAPI treats as an unknown
            // placeholder.
            return null;
        }
    }
}
