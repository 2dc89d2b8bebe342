/*
 * Stand-in for a Minecraft server (stubs/), to try and test the plugin without one. It loads the
 * plugin from its plugin.yml, holds one world, "world", and runs the lines typed to it, each one
 * thing the server or a player does. Ticks pass only when told.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final PrintStream out;
    private final StandInWorld world = new StandInWorld("world");
    private final Map<String, StandInPlayer> online = new HashMap<>();
    /** Names by UUID of everyone who has joined, kept in usercache.yml as a server's user cache. */
    private final Map<String, String> userCache = new HashMap<>();
    private final File userCacheFile;
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = message -> print("CONSOLE", message);
    private final JavaPlugin plugin;
    private long currentTick;

    /** Loads the plugin from jar, or from the class path when jar is null, and enables it. */
    public StandInServer(File folder, File jar, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        userCacheFile = new File(folder, "usercache.yml");
        if (userCacheFile.exists()) {
            try (Reader reader = Files.newBufferedReader(userCacheFile.toPath())) {
                userCache.putAll(new Yaml().<Map<String, String>>load(reader));
            }
        }

        ClassLoader loader = getClass().getClassLoader();
        if (jar != null) {
            loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, loader);
        }
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml in " + (jar == null ? "the class path" : jar));
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        for (String command : declared.keySet()) {
            commands.put(command.toLowerCase(), new Command(command) { });
        }

        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + ChatColor.stripColor(record.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Class<?> main = Class.forName((String) description.get("main"), true, loader);
        plugin = JavaPluginLoader.create(this, main, new File(folder, "plugins/" + name), logger);
        out.println("[INFO] Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
    }

    /** Usage: StandInServer PLUGIN.jar [SERVER-FOLDER], then one line per thing done. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: StandInServer PLUGIN.jar [SERVER-FOLDER]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "."), new File(args[0]), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.handle(line)) return;
        }
        server.stop();
    }

    /** Does what one line says; false after "stop". */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words.length > 1 && words[1].startsWith("/")) {
                dispatch(words[0].equals("console") ? console : player(words[0]), words);
                return true;
            }
            switch (words[0]) {
                case "join":
                    join(words[1]);
                    break;
                case "quit":
                    callEvent(new PlayerQuitEvent(player(words[1])));
                    online.remove(words[1]);
                    break;
                case "chat":
                    // Fires the chat event on the thread that calls handle, where a real server
                    // usually fires player chat off the main thread, so here listeners run on the
                    // same thread as ticks.
                    callEvent(new AsyncPlayerChatEvent(player(words[1])));
                    break;
                case "kill":
                case "die":
                    StandInPlayer victim = player(words[words.length - 1]);
                    victim.killer = words[0].equals("kill") ? player(words[1]) : null;
                    callEvent(new PlayerDeathEvent(victim));
                    break;
                case "op":
                    player(words[1]).op = true;
                    break;
                case "tp":
                    player(words[1]).location = at(words, 2);
                    break;
                case "stand":
                    // As left behind by a crash: the flags the plugin gives its own lines.
                    ArmorStand stand = (ArmorStand) world.spawnEntity(at(words, 1), EntityType.ARMOR_STAND);
                    stand.setVisible(false);
                    stand.setMarker(true);
                    stand.setCustomNameVisible(true);
                    stand.setCustomName(String.join(" ", Arrays.copyOfRange(words, 4, words.length)));
                    break;
                case "stands":
                    for (Entity entity : world.getEntities()) {
                        Location at = entity.getLocation();
                        out.println(String.format(Locale.ROOT, "%s, %.1f %.1f %.1f, %s", world.getName(),
                                at.getX(), at.getY(), at.getZ(), ChatColor.stripColor(entity.getCustomName())));
                    }
                    break;
                case "tick":
                    tick(Integer.parseInt(words[1]));
                    break;
                case "stop":
                    stop();
                    return false;
                case "":
                    break;
                default:
                    out.println("Unknown line: " + line);
            }
        } catch (RuntimeException e) {
            out.println("Could not do '" + line + "': " + e);
        }
        return true;
    }

    /** Disables the plugin. */
    public void stop() {
        // Only calls onDisable, so the plugin's scheduled tasks and registered listeners stay,
        // where Bukkit's disable also cancels the plugin's tasks and unregisters its listeners.
        plugin.onDisable();
    }

    /** Runs count ticks, each task due in a tick in the order it was scheduled. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due > currentTick) continue;
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    out.println("[WARNING] A task threw " + e);
                }
            }
        }
    }

    void print(String receiver, String message) {
        out.println("to " + receiver + ": " + ChatColor.stripColor(message));
    }

    private void join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Every player joins at 0 64 0 in the one world, where a real server places them at their
        // saved position or the world spawn.
        StandInPlayer player = new StandInPlayer(uuid, name, new Location(world, 0, 64, 0, 0, 0), this);
        online.put(name, player);
        if (!name.equals(userCache.put(uuid.toString(), name))) {
            try (Writer writer = new FileWriter(userCacheFile, StandardCharsets.UTF_8)) {
                new Yaml().dump(userCache, writer);
            } catch (IOException e) {
                out.println("Could not save " + userCacheFile + ": " + e);
            }
        }
        callEvent(new PlayerJoinEvent(player));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Location at(String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]), 0, 0);
    }

    private void dispatch(CommandSender sender, String[] words) {
        String label = words[1].substring(1);
        Command command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else {
            // The boolean onCommand returns is ignored and no permission is checked, where Bukkit
            // checks the declared permission and sends the command's usage from plugin.yml when it
            // returns false.
            plugin.onCommand(sender, command, label, Arrays.copyOfRange(words, 2, words.length));
        }
    }

    /** Calls each @EventHandler method of the registered listeners that takes this event. */
    private void callEvent(Event event) {
        for (Listener listener : listeners) {
            // Only public methods, inherited ones included, are found, where Bukkit also registers
            // non-public handlers declared in the listener's class; there is no handler priority,
            // so the call order follows getMethods.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        out.println("[SEVERE] Could not pass " + event.getClass().getSimpleName() + ": "
                                + (e.getCause() == null ? e : e.getCause()));
                    }
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, where Bukkit ties the handlers to the plugin and refuses
        // a plugin that is not enabled.
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return () -> userCache.get(id.toString());
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private long due;
        private final long period;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }
}
