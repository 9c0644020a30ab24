package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in Minecraft server, not a real one: it loads the plug-in that plugin.yml names, keeps the
 * online players, hands typed commands to the plug-in's commands and fires events at its
 * listeners. Its main is the console start: one typed line at a time (see README.md), printing
 * what each player receives as "[NAME] text" and the console's as "[console] text".
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File folder;
    private final Consumer<String> out;
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /** The plug-ins on this server: the loaded one, and PlaceholderAPI once the start or a test puts it here. */
    public final Set<String> plugins = new HashSet<>();

    private record Handler(Listener listener, Method method, EventHandler options) {}

    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        PrintStream stdout = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), stdout::println);
        server.plugins.add("PlaceholderAPI");
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) server.handle(line);
            } catch (RuntimeException e) {
                stdout.println("? " + e.getMessage());
            }
        }
    }

    /** Loads the plug-in as a server does: from plugin.yml, with its data folder plugins/NAME, then onEnable. */
    @SuppressWarnings("unchecked")
    public void load() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Object>) description.get("commands")).keySet().forEach(label -> commands.put(label, new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.get("permissions"))
                .forEach((node, permission) -> permissionDefaults.put(node, String.valueOf(permission.get("default"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
        plugins.add(name);
    }

    /** One console line, as README.md lists them. */
    public void handle(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split(" ", 2);
        switch (words[0]) {
            case "join", "op" -> online.put(rest.toLowerCase(), new StandInPlayer(this, rest, words[0].equals("op")));
            case "quit" -> {
                callEvent(new PlayerQuitEvent(player(rest)));
                online.remove(rest.toLowerCase());
            }
            case "perm" -> {
                String[] permission = args[1].split(" ");
                player(args[0]).setPermission(permission[0], Boolean.parseBoolean(permission[1]));
            }
            case "console" -> command(getConsoleSender(), rest, false);
            case "tab" -> print(String.join(" ", command(player(args[0]), args[1], true)));
            case "hit" -> print(callEvent(new EntityDamageByEntityEvent(player(args[0]), player(args[1]))).isCancelled() ? "hit cancelled" : "hit landed");
            case "papi" -> print(PlaceholderAPI.setPlaceholders(player(args[0]), args[1]));
            default -> {
                StandInPlayer player = player(words[0]);
                if (rest.startsWith("/")) command(player, rest, false);
                else if (!callEvent(new AsyncPlayerChatEvent(player, rest)).isCancelled()) {
                    online.values().forEach(receiver -> receiver.sendMessage("<" + player.getName() + "> " + rest));
                }
            }
        }
    }

    /** Hands "/label arg ..." to the command's executor, or with complete to its tab completer and gives the completions. */
    private List<String> command(CommandSender sender, String line, boolean complete) {
        String[] words = line.substring(1).split(" +", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) throw new IllegalArgumentException("unknown command: " + words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (complete) return command.tabComplete(sender, words[0], args);
        command.execute(sender, words[0], args);
        return null;
    }

    /** Runs the handlers that take the event, in priority order, then the tasks they scheduled. */
    private <T> T callEvent(T event) {
        for (Handler handler : handlers) {
            boolean skipped = handler.options().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled();
            if (!skipped && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        return event;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) getPlayer(name);
        if (player == null) throw new IllegalArgumentException("not online: " + name);
        return player;
    }

    void print(String line) { out.accept(line); }

    /** plugin.yml's default for the node: true for everyone, op for operators; op for a node it does not list. */
    boolean permissionDefault(String node, boolean op) {
        String value = permissionDefaults.getOrDefault(node, "op");
        return value.equals("true") || op && value.equals("op");
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return message -> print("[console] " + message); }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Only an exact, case-insensitive name is found here. The server API's getPlayer(String) also
     * matches an online player whose name starts with the given text.
     */
    @Override
    public Player getPlayer(String name) { return online.get(name.toLowerCase()); }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() { return online.values(); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler options = method.getAnnotation(EventHandler.class);
            if (options != null) handlers.add(new Handler(listener, method, options));
        }
        handlers.sort(Comparator.comparing(handler -> handler.options().priority()));
    }

    @Override
    public boolean isPluginEnabled(String name) { return plugins.contains(name); }

    /**
     * Tasks wait in a queue and run only once the current callEvent has finished its handlers, not
     * on the next server tick as the server API's runTask does. A task scheduled outside any event
     * waits for the next event.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
        return new BukkitTask() {};
    }
}
