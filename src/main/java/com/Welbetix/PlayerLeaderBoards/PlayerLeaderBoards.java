/*
 * Tracks three per-player statistics: kills credited to the killing player, playtime in
 * milliseconds, and chat messages. Each is kept in a map keyed by UUID and saved as "uuid:value"
 * lines in its own file in the plugin's data folder. Top-ten tables are sent to players in chat,
 * or shown as "holograms": stacks of invisible marker armor stands whose visible custom names are
 * the text lines. On enable the stats and saved board anchors are loaded, and the boards are
 * rebuilt after a delay. Timers then save, refresh and sweep stray stands. Event handlers update
 * the maps and rebuild the matching board.
 */
package com.Welbetix.PlayerLeaderBoards;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerLeaderBoards extends JavaPlugin implements Listener {

    /**
     * Kill counts per killer UUID. onPlayerJoin seeds a 0 entry for every joining player, so zero
     * rows can appear in the top ten.
     */
    private Map<UUID, Integer> playerKills = new ConcurrentHashMap<>();
    /**
     * Join timestamp in System.currentTimeMillis() milliseconds for each player who joined while
     * the plugin was enabled. An entry exists from join until quit; it is the live session that
     * getCurrentPlaytimeData adds on top of totalPlaytime.
     */
    private Map<UUID, Long> playerJoinTime = new ConcurrentHashMap<>();
    /**
     * Finished sessions only, in milliseconds, until onDisable adds the live ones before saving.
     * getCurrentPlaytimeData adds the live sessions for display.
     */
    private Map<UUID, Long> totalPlaytime = new ConcurrentHashMap<>();
    /**
     * Message counts per UUID. This map is written from the asynchronous chat event, while the
     * board code reads it on the main thread.
     */
    private Map<UUID, Integer> totalMessages = new ConcurrentHashMap<>();

    /**
     * Stands of the live kills board, in spawn order: the title first, then one per rank.
     * Membership here is what the sweeps use to spare a stand, so each list must hold exactly the
     * stands currently shown.
     */
    private List<ArmorStand> killsHolograms = new ArrayList<>();
    private List<ArmorStand> playtimeHolograms = new ArrayList<>();
    private List<ArmorStand> messagesHolograms = new ArrayList<>();

    /**
     * Anchor of each board; null means that board has never been placed. The title stand sits at
     * the anchor, and rank i sits 0.3 * i blocks below it. These anchors are kept when the stands
     * are removed, so saving and rebuilding still know where each board belongs.
     */
    private Location killsHologramLocation = null;
    private Location playtimeHologramLocation = null;
    private Location messagesHologramLocation = null;
    /** World names of locations read while their world was not loaded, so saving keeps them. */
    private Map<Location, String> unloadedWorldNames = new IdentityHashMap<>();

    /**
     * Set by createDataFiles; every load and save method reads these, so createDataFiles must run
     * first.
     */
    private File killsFile;
    private File playtimeFile;
    private File messagesFile;
    private File hologramLocationsFile;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet.
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);

        // Creates the files before loading so each reader opens an existing, possibly empty file
        // instead of failing.
        createDataFiles();
        loadData();
        loadHologramLocations();

        // Runs 100 ticks later, about five seconds at 20 ticks per second. A board whose world is
        // still not loaded then is skipped by recreateHolograms and logged.
        new BukkitRunnable() {
            @Override
            public void run() {
                recreateHolograms();
            }
        }.runTaskLater(this, 100L);

        // Every 6000 ticks (five minutes) both stats and anchors are written. totalPlaytime holds
        // only finished sessions at this point, so live sessions are not part of these periodic
        // saves.
        new BukkitRunnable() {
            @Override
            public void run() {
                saveData();
                saveHologramLocations();
            }
        }.runTaskTimer(this, 6000L, 6000L);

        // Every 600 ticks (30 seconds) each board that currently has stands is torn down and
        // respawned with fresh numbers. For playtime this is the only refresh apart from quits.
        new BukkitRunnable() {
            @Override
            public void run() {
                updateAllHolograms();
            }
        }.runTaskTimer(this, 600L, 600L);

        // Every 1200 ticks (60 seconds) untracked look-alike stands within 10 blocks of each
        // anchor are removed.
        new BukkitRunnable() {
            @Override
            public void run() {
                autoCleanupOrphanedHolograms();
            }
        }.runTaskTimer(this, 1200L, 1200L);

        getLogger().info("PlayerLeaderBoards has been enabled!");
    }

    @Override
    public void onDisable() {
        // Saving comes before removal, so the locations stay on disk and the boards come back on
        // the next enable. A stop or reload fires no quit, so live sessions are added first.
        totalPlaytime.putAll(getCurrentPlaytimeData());
        saveData();
        saveHologramLocations();
        // Removes the stands from the world; the anchors stay set and were saved just above.
        removeAllHolograms();
        getLogger().info("PlayerLeaderBoards has been disabled!");
    }

    /**
     * Makes the data folder and the four files if absent. An IOException is only printed; the
     * matching loader then logs a warning and its map stays empty.
     */
    private void createDataFiles() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        killsFile = new File(getDataFolder(), "kills.yml");
        playtimeFile = new File(getDataFolder(), "playtime.yml");
        messagesFile = new File(getDataFolder(), "messages.yml");
        hologramLocationsFile = new File(getDataFolder(), "hologram_locations.yml");

        try {
            if (!killsFile.exists()) killsFile.createNewFile();
            if (!playtimeFile.exists()) playtimeFile.createNewFile();
            if (!messagesFile.exists()) messagesFile.createNewFile();
            if (!hologramLocationsFile.exists()) hologramLocationsFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Heuristic match against the text of the leaderboard lines this plugin spawns
    private boolean isLikelyHologram(String text) {
        // A stand with no custom name is never treated as a board line.
        if (text == null) return false;

        // Colour codes sit between the fields of every line, so they are stripped first, or "#1"
        // and " kills" would not be found in one piece.
        String cleanText = ChatColor.stripColor(text);

        // matches() must match the whole string, hence the .* around each pattern. The last
        // pattern accepts any digit directly followed by "m", so "5m" or "12mobs" both pass. Every
        // playtime row passes through it, including "0m".
        return cleanText.contains("TOP KILLS") ||
                cleanText.contains("TOP PLAYTIME") ||
                cleanText.contains("TOP MESSAGES") ||
                cleanText.matches(".*#\\d+.*") ||
                cleanText.contains(" kills") ||
                cleanText.contains(" messages") ||
                cleanText.matches(".*\\d+h \\d+m.*") ||
                cleanText.matches(".*\\d+m.*");
    }

    /**
     * A stand counts as live if it is in any of the three lists, checked with List.contains.
     */
    private boolean isTrackedHologram(ArmorStand armorStand) {
        return killsHolograms.contains(armorStand) ||
                playtimeHolograms.contains(armorStand) ||
                messagesHolograms.contains(armorStand);
    }

    /**
     * Silently does nothing for non-operators. Only entities in loaded chunks are returned by
     * World.getEntities, so stands in unloaded areas survive. A stand is removed only if it is
     * invisible, a marker, shows its name, has text passing isLikelyHologram, and is not in a
     * tracked list. Per-world counts go to the player, followed by the total.
     */
    private void cleanupOrphanedHologramsGlobal(Player player) {
        if (player == null || !player.isOp()) return;

        int totalRemoved = 0;

        for (World world : Bukkit.getWorlds()) {
            int worldRemoved = 0;

            for (Entity entity : world.getEntities()) {
                if (entity instanceof ArmorStand) {
                    ArmorStand armorStand = (ArmorStand) entity;
                    if (!armorStand.isVisible() && armorStand.isMarker() && armorStand.isCustomNameVisible()) {
                        String name = armorStand.getCustomName();
                        if (name != null && isLikelyHologram(name)) {
                            if (!isTrackedHologram(armorStand)) {
                                armorStand.remove();
                                worldRemoved++;
                            }
                        }
                    }
                }
            }

            if (worldRemoved > 0) {
                player.sendMessage(ChatColor.GRAY + "Removed " + worldRemoved + " orphaned holograms from world: " + world.getName());
            }
            totalRemoved += worldRemoved;
        }

        player.sendMessage(ChatColor.GREEN + "Global cleanup complete! Total removed: " + totalRemoved + " orphaned holograms.");
    }

    /**
     * Unlike the sweeps that call isTrackedHologram, this removes every matching stand in the box,
     * tracked or not. Every caller therefore also clears or rebuilds the affected list. With
     * radius 10 the box is 20 blocks on each side, centred on the location.
     */
    private void cleanupArmorStandsNearLocation(Location location, double radius) {
        if (location == null || location.getWorld() == null) return;

        Chunk chunk = location.getChunk();
        boolean wasLoaded = chunk.isLoaded();

        // The anchor's chunk is loaded so the stands in it are present for getNearbyEntities. The
        // chunk is not unloaded afterwards.
        if (!wasLoaded) {
            chunk.load(true);
            getLogger().info("Force-loaded chunk at " + chunk.getX() + ", " + chunk.getZ() + " for hologram cleanup");
        }

        int removed = 0;
        for (Entity entity : location.getWorld().getNearbyEntities(location, radius, radius, radius)) {
            if (entity instanceof ArmorStand) {
                ArmorStand armorStand = (ArmorStand) entity;
                if (!armorStand.isVisible() && armorStand.isMarker() && armorStand.isCustomNameVisible()) {
                    String name = armorStand.getCustomName();
                    if (name != null && isLikelyHologram(name)) {
                        armorStand.remove();
                        removed++;
                    }
                }
            }
        }

        if (removed > 0) {
            getLogger().info("Cleaned up " + removed + " old holograms near " + formatLocation(location));
        }

    }

    /**
     * FileWriter truncates the file, so it always holds exactly the non-null anchors, one per
     * line, e.g. "kills:world,10.5,67.0,-3.2,90.0,0.0".
     */
    private void saveHologramLocations() {
        try (PrintWriter writer = new PrintWriter(new FileWriter(hologramLocationsFile))) {
            if (killsHologramLocation != null) {
                writer.println("kills:" + locationToString(killsHologramLocation));
            }
            if (playtimeHologramLocation != null) {
                writer.println("playtime:" + locationToString(playtimeHologramLocation));
            }
            if (messagesHologramLocation != null) {
                writer.println("messages:" + locationToString(messagesHologramLocation));
            }
        } catch (IOException e) {
            getLogger().severe("Could not save hologram locations: " + e.getMessage());
        }
    }

    /**
     * Reads lines written by saveHologramLocations. Lines without a colon or with an unparsable
     * location are skipped. An unknown type is ignored, and a later line of the same type replaces
     * an earlier one.
     */
    private void loadHologramLocations() {
        try (BufferedReader reader = new BufferedReader(new FileReader(hologramLocationsFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 splits only at the first colon, so the whole location text stays
                // in parts[1].
                String[] parts = line.split(":", 2);
                if (parts.length == 2) {
                    String type = parts[0];
                    Location location = stringToLocation(parts[1]);

                    if (location != null) {
                        if (location.getWorld() == null) {
                            // Bukkit.getWorld returned null for this name, so the name exists only
                            // in the raw text. It is kept so locationToString and the warnings can
                            // still write it.
                            unloadedWorldNames.put(location, parts[1].split(",")[0]);
                        }
                        switch (type) {
                            case "kills":
                                killsHologramLocation = location;
                                break;
                            case "playtime":
                                playtimeHologramLocation = location;
                                break;
                            case "messages":
                                messagesHologramLocation = location;
                                break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            getLogger().warning("Could not load hologram locations: " + e.getMessage());
        }
    }

    /**
     * Produces "world,x,y,z,yaw,pitch" using Java's default number formatting, which is the exact
     * layout stringToLocation parses back.
     */
    private String locationToString(Location loc) {
        // A world that was not loaded when the location was read keeps the name it was read with.
        return (loc.getWorld() == null ? unloadedWorldNames.get(loc) : loc.getWorld().getName()) + "," +
                loc.getX() + "," +
                loc.getY() + "," +
                loc.getZ() + "," +
                loc.getYaw() + "," +
                loc.getPitch();
    }

    /**
     * Needs exactly six comma-separated fields, otherwise null. Parse errors are caught, logged
     * and also give null. An unloaded or unknown world name gives a Location with a null world
     * rather than null, which callers check with getWorld() == null.
     */
    private Location stringToLocation(String str) {
        try {
            String[] parts = str.split(",");
            if (parts.length != 6) return null;

            return new Location(
                    Bukkit.getWorld(parts[0]),
                    Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]),
                    Float.parseFloat(parts[4]),
                    Float.parseFloat(parts[5])
            );
        } catch (Exception e) {
            getLogger().warning("Invalid location format: " + str);
            return null;
        }
    }

    /**
     * First removes every look-alike stand in all loaded worlds. Then, for each anchor whose world
     * is loaded, it loads the chunk, sweeps 10 blocks around the anchor and spawns a fresh board.
     * The lists are not cleared here; the only shown caller is the delayed enable task, when all
     * three are still empty. A board whose world is missing is skipped, and the timed refresh
     * never builds it, because its list stays empty.
     */
    private void recreateHolograms() {
        getLogger().info("Starting hologram recreation process...");

        cleanupAllOrphanedHolograms();

        if (killsHologramLocation != null) {
            if (killsHologramLocation.getWorld() == null) {
                // The world name comes from the first field of locationToString, which falls back
                // to unloadedWorldNames.
                getLogger().warning("World '" + locationToString(killsHologramLocation).split(",")[0] + "' for kills hologram not loaded yet, skipping recreation");
            } else {
                if (!killsHologramLocation.getChunk().isLoaded()) {
                    killsHologramLocation.getChunk().load(true);
                    getLogger().info("Force-loaded chunk for kills hologram");
                }
                cleanupArmorStandsNearLocation(killsHologramLocation, 10);
                createKillsHologramContent(killsHologramLocation);
                getLogger().info("✓ Recreated kills hologram at " + formatLocation(killsHologramLocation));
            }
        } else {
            getLogger().info("No kills hologram location saved");
        }

        if (playtimeHologramLocation != null) {
            if (playtimeHologramLocation.getWorld() == null) {
                getLogger().warning("World '" + locationToString(playtimeHologramLocation).split(",")[0] + "' for playtime hologram not loaded yet, skipping recreation");
            } else {
                if (!playtimeHologramLocation.getChunk().isLoaded()) {
                    playtimeHologramLocation.getChunk().load(true);
                    getLogger().info("Force-loaded chunk for playtime hologram");
                }
                cleanupArmorStandsNearLocation(playtimeHologramLocation, 10);
                createPlaytimeHologramContent(playtimeHologramLocation);
                getLogger().info("✓ Recreated playtime hologram at " + formatLocation(playtimeHologramLocation));
            }
        } else {
            getLogger().info("No playtime hologram location saved");
        }

        if (messagesHologramLocation != null) {
            if (messagesHologramLocation.getWorld() == null) {
                getLogger().warning("World '" + locationToString(messagesHologramLocation).split(",")[0] + "' for messages hologram not loaded yet, skipping recreation");
            } else {
                if (!messagesHologramLocation.getChunk().isLoaded()) {
                    messagesHologramLocation.getChunk().load(true);
                    getLogger().info("Force-loaded chunk for messages hologram");
                }
                cleanupArmorStandsNearLocation(messagesHologramLocation, 10);
                createMessagesHologramContent(messagesHologramLocation);
                getLogger().info("✓ Recreated messages hologram at " + formatLocation(messagesHologramLocation));
            }
        } else {
            getLogger().info("No messages hologram location saved");
        }

        getLogger().info("Hologram recreation process completed!");
    }

    /**
     * Chunk coordinates are block coordinates shifted right by 4 (16 blocks per chunk). The shift
     * floors, so block x -1 lies in chunk -1 and block x 31 in chunk 1.
     */
    private boolean isWorldLoaded(Location location) {
        if (location == null || location.getWorld() == null) return false;
        return location.getWorld().isChunkLoaded(
                location.getBlockX() >> 4,
                location.getBlockZ() >> 4
        );
    }

    /**
     * Only the null Location is handled. Every shown caller passes a location whose world is
     * loaded, because getWorld().getName() is called directly.
     */
    private String formatLocation(Location loc) {
        if (loc == null) return "null";
        return String.format("%s (%.1f, %.1f, %.1f)",
                loc.getWorld().getName(),
                loc.getX(),
                loc.getY(),
                loc.getZ());
    }

    /**
     * Despite the name this does not consult the tracked lists; every matching stand in every
     * loaded world is removed. recreateHolograms calls it before any board exists, so nothing live
     * is lost there.
     */
    private void cleanupAllOrphanedHolograms() {
        getLogger().info("Cleaning up all orphaned holograms from all worlds...");
        int totalRemoved = 0;

        for (World world : Bukkit.getWorlds()) {
            int worldRemoved = 0;

            for (Entity entity : world.getEntities()) {
                if (entity instanceof ArmorStand) {
                    ArmorStand armorStand = (ArmorStand) entity;
                    if (!armorStand.isVisible() && armorStand.isMarker() && armorStand.isCustomNameVisible()) {
                        String name = armorStand.getCustomName();
                        if (name != null && isLikelyHologram(name)) {
                            armorStand.remove();
                            worldRemoved++;
                        }
                    }
                }
            }

            if (worldRemoved > 0) {
                getLogger().info("Removed " + worldRemoved + " orphaned holograms from world: " + world.getName());
            }
            totalRemoved += worldRemoved;
        }

        getLogger().info("Total orphaned holograms removed: " + totalRemoved);
    }

    /**
     * Each loader fills its map independently, so a failure in one file leaves the other two
     * loaded.
     */
    private void loadData() {
        loadKillsData();
        loadPlaytimeData();
        loadMessagesData();
    }

    /**
     * Expects "uuid:count" lines; lines with any other number of colon-separated fields are
     * skipped. A bad UUID or number throws IllegalArgumentException (NumberFormatException is a
     * subclass). That ends the whole loop, so entries read before the bad line are kept and later
     * ones are not.
     */
    private void loadKillsData() {
        try (BufferedReader reader = new BufferedReader(new FileReader(killsFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(":");
                if (parts.length == 2) {
                    UUID uuid = UUID.fromString(parts[0]);
                    int kills = Integer.parseInt(parts[1]);
                    playerKills.put(uuid, kills);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            getLogger().warning("Could not load kills data: " + e.getMessage());
        }
    }

    /**
     * Same format and failure behaviour as loadKillsData, with the value parsed as milliseconds of
     * finished sessions.
     */
    private void loadPlaytimeData() {
        try (BufferedReader reader = new BufferedReader(new FileReader(playtimeFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(":");
                if (parts.length == 2) {
                    UUID uuid = UUID.fromString(parts[0]);
                    long playtime = Long.parseLong(parts[1]);
                    totalPlaytime.put(uuid, playtime);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            getLogger().warning("Could not load playtime data: " + e.getMessage());
        }
    }

    /**
     * Same format and failure behaviour as loadKillsData, for message counts.
     */
    private void loadMessagesData() {
        try (BufferedReader reader = new BufferedReader(new FileReader(messagesFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(":");
                if (parts.length == 2) {
                    UUID uuid = UUID.fromString(parts[0]);
                    int messages = Integer.parseInt(parts[1]);
                    totalMessages.put(uuid, messages);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            getLogger().warning("Could not load messages data: " + e.getMessage());
        }
    }

    /**
     * Each file is rewritten in full from its map, in the map's iteration order.
     */
    private void saveData() {
        saveKillsData();
        savePlaytimeData();
        saveMessagesData();
    }

    private void saveKillsData() {
        try (PrintWriter writer = new PrintWriter(new FileWriter(killsFile))) {
            for (Map.Entry<UUID, Integer> entry : playerKills.entrySet()) {
                writer.println(entry.getKey() + ":" + entry.getValue());
            }
        } catch (IOException e) {
            getLogger().severe("Could not save kills data: " + e.getMessage());
        }
    }

    /**
     * Writes totalPlaytime as it stands: only onDisable merges the live sessions in before saving.
     */
    private void savePlaytimeData() {
        try (PrintWriter writer = new PrintWriter(new FileWriter(playtimeFile))) {
            for (Map.Entry<UUID, Long> entry : totalPlaytime.entrySet()) {
                writer.println(entry.getKey() + ":" + entry.getValue());
            }
        } catch (IOException e) {
            getLogger().severe("Could not save playtime data: " + e.getMessage());
        }
    }

    private void saveMessagesData() {
        try (PrintWriter writer = new PrintWriter(new FileWriter(messagesFile))) {
            for (Map.Entry<UUID, Integer> entry : totalMessages.entrySet()) {
                writer.println(entry.getKey() + ":" + entry.getValue());
            }
        } catch (IOException e) {
            getLogger().severe("Could not save messages data: " + e.getMessage());
        }
    }

    /**
     * The chat event may run off the main thread, so only the counter is touched here. The board
     * rebuild, which spawns entities, is handed to the main thread with runTask. Each message
     * schedules one rebuild.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        int currentMessages = totalMessages.getOrDefault(uuid, 0);
        totalMessages.put(uuid, currentMessages + 1);

        Bukkit.getScheduler().runTask(this, () -> {
            if (messagesHologramLocation != null) {
                updateMessagesHologram();
            }
        });
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Starts the live session that getCurrentPlaytimeData and onPlayerQuit measure against.
        playerJoinTime.put(player.getUniqueId(), System.currentTimeMillis());

        // Seeds zero entries so that every player who has joined appears in the files and can
        // appear on the boards.
        if (!playerKills.containsKey(player.getUniqueId())) {
            playerKills.put(player.getUniqueId(), 0);
        }

        if (!totalPlaytime.containsKey(player.getUniqueId())) {
            totalPlaytime.put(player.getUniqueId(), 0L);
        }

        if (!totalMessages.containsKey(player.getUniqueId())) {
            totalMessages.put(player.getUniqueId(), 0);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Without a join time there is no session to add, which happens for players who were
        // online before the plugin was enabled.
        if (playerJoinTime.containsKey(uuid)) {
            // Example: joined at 1,000,000 ms and quit at 4,600,000 ms gives 3,600,000 ms,
            // displayed by formatTime as "1h 0m".
            long sessionTime = System.currentTimeMillis() - playerJoinTime.get(uuid);
            long currentTotal = totalPlaytime.getOrDefault(uuid, 0L);
            totalPlaytime.put(uuid, currentTotal + sessionTime);
            // Removed after adding, so getCurrentPlaytimeData does not count this session a second
            // time.
            playerJoinTime.remove(uuid);

            if (playtimeHologramLocation != null) {
                updatePlaytimeHologram();
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // getKiller is non-null only when the death is credited to a player; other deaths change
        // nothing, and the victim's stats are not touched.
        Player killer = event.getEntity().getKiller();
        if (killer != null) {
            UUID killerUuid = killer.getUniqueId();
            int currentKills = playerKills.getOrDefault(killerUuid, 0);
            playerKills.put(killerUuid, currentKills + 1);

            if (killsHologramLocation != null) {
                updateKillsHologram();
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // All branches below act on or report to a Player, so console and command blocks are
        // turned away.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // Dispatches on the registered command name, not the typed label, so aliases reach the
        // same case. The only operator check is inside cleanupOrphanedHologramsGlobal. Unknown
        // names fall through, and returning true in every case stops Bukkit from printing a usage
        // message.
        switch (command.getName().toLowerCase()) {
            case "spawnkillshologram":
                spawnKillsHologram(player);
                break;
            case "spawnplaytimehologram":
                spawnPlaytimeHologram(player);
                break;
            case "spawnmessageshologram":
                spawnMessagesHologram(player);
                break;
            case "removeholograms":
                // The anchors stay set, so the next chat message, kill or quit rebuilds the
                // matching board, and the next enable rebuilds all three. The 30-second refresh
                // skips them while their lists are empty.
                removeAllHolograms();
                player.sendMessage(ChatColor.GREEN + "All holograms removed!");
                break;
            case "cleanuporphanedholograms":
                cleanupOrphanedHolograms(player);
                break;
            case "cleanuporphanedhologramsglobal":
                cleanupOrphanedHologramsGlobal(player);
                break;
            case "leaderboard":
                if (args.length == 0) {
                    showLeaderboardHelp(player);
                } else {
                    showLeaderboard(player, args[0]);
                }
                break;
        }
        return true;
    }

    /**
     * Covers a 200-block box centred on the player, i.e. 100 blocks in each direction. Stands in
     * the tracked lists are spared, so live boards keep working.
     */
    private void cleanupOrphanedHolograms(Player player) {
        if (player.getWorld() == null) {
            player.sendMessage(ChatColor.RED + "World not found!");
            return;
        }

        int removedCount = 0;
        double searchRadius = 100;

        for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), searchRadius, searchRadius, searchRadius)) {
            if (entity instanceof ArmorStand) {
                ArmorStand armorStand = (ArmorStand) entity;
                if (!armorStand.isVisible() && armorStand.isMarker() && armorStand.isCustomNameVisible()) {
                    String name = armorStand.getCustomName();
                    if (name != null && isLikelyHologram(name)) {
                        if (!isTrackedHologram(armorStand)) {
                            armorStand.remove();
                            removedCount++;
                        }
                    }
                }
            }
        }

        player.sendMessage(ChatColor.GREEN + "Cleanup complete! Removed " + removedCount + " orphaned holograms within " + (int)searchRadius + " blocks.");

        if (removedCount > 0) {
            player.sendMessage(ChatColor.YELLOW + "Note: Active holograms were preserved and will continue to update.");
        }
    }

    private void spawnKillsHologram(Player player) {
        // Location.add mutates and returns the player's location copy, so the anchor is three
        // blocks above the player's feet.
        Location loc = player.getLocation().add(0, 3, 0);

        // Clears leftover look-alike stands around the new spot before the old board is removed
        // and the new one is spawned.
        cleanupArmorStandsNearLocation(loc, 10);

        for (ArmorStand as : new ArrayList<>(killsHolograms)) {
            if (as != null && !as.isDead()) {
                as.remove();
            }
        }
        killsHolograms.clear();

        // Cloned so the stored anchor is a separate object from loc.
        killsHologramLocation = loc.clone();

        createKillsHologramContent(loc);
        // Saved at once so the new anchor survives a crash before the five-minute save.
        saveHologramLocations();
        player.sendMessage(ChatColor.GREEN + "Kills leaderboard hologram spawned! It will persist through restarts and update in real-time.");
    }

    /**
     * Appends to killsHolograms without clearing it, so callers must empty the list first. Example
     * spacing: rank 1 is 0.3 blocks below the title and rank 10 is 3.0 blocks below it. Fewer than
     * ten entries give fewer lines.
     */
    private void createKillsHologramContent(Location loc) {
        ArmorStand title = createHologramLine(loc, ChatColor.GOLD + "≡ TOP KILLS ≡");
        killsHolograms.add(title);

        List<Map.Entry<UUID, Integer>> topKills = getTopPlayers(playerKills, 10);
        for (int i = 0; i < topKills.size(); i++) {
            Map.Entry<UUID, Integer> entry = topKills.get(i);
            // The name is looked up from the server's player cache for each row.
            String playerName = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            String line = ChatColor.YELLOW + "#" + (i + 1) + " " +
                    ChatColor.WHITE + playerName +
                    ChatColor.GRAY + " - " +
                    ChatColor.RED + entry.getValue() + " kills";

            ArmorStand hologram = createHologramLine(loc.clone().subtract(0, 0.3 * (i + 1), 0), line);
            killsHolograms.add(hologram);
        }
    }

    /**
     * Tears down and respawns the whole board rather than editing names in place. Does nothing if
     * there is no anchor or its world is not loaded.
     */
    private void updateKillsHologram() {
        if (killsHologramLocation == null || killsHologramLocation.getWorld() == null) return;

        if (!killsHologramLocation.getChunk().isLoaded()) {
            killsHologramLocation.getChunk().load();
        }

        // The list is copied and cleared before removal, so it is already empty while the old
        // stands are being removed.
        List<ArmorStand> toRemove = new ArrayList<>(killsHolograms);
        killsHolograms.clear();

        for (ArmorStand as : toRemove) {
            if (as != null && !as.isDead()) {
                as.remove();
            }
        }

        // The new stands are spawned one tick later, using the anchor field's value at that time.
        // Until then the list is empty, so updateAllHolograms skips this board in that tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                createKillsHologramContent(killsHologramLocation);
            }
        }.runTaskLater(this, 1L);
    }

    /**
     * Same steps as spawnKillsHologram, for the playtime board.
     */
    private void spawnPlaytimeHologram(Player player) {
        Location loc = player.getLocation().add(0, 3, 0);

        cleanupArmorStandsNearLocation(loc, 10);

        for (ArmorStand as : new ArrayList<>(playtimeHolograms)) {
            if (as != null && !as.isDead()) {
                as.remove();
            }
        }
        playtimeHolograms.clear();

        playtimeHologramLocation = loc.clone();

        createPlaytimeHologramContent(loc);
        saveHologramLocations();
        player.sendMessage(ChatColor.GREEN + "Playtime leaderboard hologram spawned! It will persist through restarts and update in real-time.");
    }

    /**
     * Same layout as the kills board, but values come from getCurrentPlaytimeData, so the people
     * online are ranked with their running session included.
     */
    private void createPlaytimeHologramContent(Location loc) {
        ArmorStand title = createHologramLine(loc, ChatColor.AQUA + "≡ TOP PLAYTIME ≡");
        playtimeHolograms.add(title);

        List<Map.Entry<UUID, Long>> topPlaytime = getTopPlayers(getCurrentPlaytimeData(), 10);

        for (int i = 0; i < topPlaytime.size(); i++) {
            Map.Entry<UUID, Long> entry = topPlaytime.get(i);
            String playerName = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            String timeFormatted = formatTime(entry.getValue());
            String line = ChatColor.YELLOW + "#" + (i + 1) + " " +
                    ChatColor.WHITE + playerName +
                    ChatColor.GRAY + " - " +
                    ChatColor.AQUA + timeFormatted;

            ArmorStand hologram = createHologramLine(loc.clone().subtract(0, 0.3 * (i + 1), 0), line);
            playtimeHolograms.add(hologram);
        }
    }

    /**
     * Same teardown and one-tick-delayed rebuild as updateKillsHologram.
     */
    private void updatePlaytimeHologram() {
        if (playtimeHologramLocation == null || playtimeHologramLocation.getWorld() == null) return;

        if (!playtimeHologramLocation.getChunk().isLoaded()) {
            playtimeHologramLocation.getChunk().load();
        }

        List<ArmorStand> toRemove = new ArrayList<>(playtimeHolograms);
        playtimeHolograms.clear();

        for (ArmorStand as : toRemove) {
            if (as != null && !as.isDead()) {
                as.remove();
            }
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                createPlaytimeHologramContent(playtimeHologramLocation);
            }
        }.runTaskLater(this, 1L);
    }

    /**
     * Works on a HashMap copy, so adding live sessions never changes totalPlaytime. Example:
     * 7,200,000 ms stored and joined 1,800,000 ms ago gives 9,000,000 ms, shown as "2h 30m". A
     * player with no stored total starts from 0.
     */
    private Map<UUID, Long> getCurrentPlaytimeData() {
        Map<UUID, Long> currentData = new HashMap<>(totalPlaytime);

        for (Map.Entry<UUID, Long> entry : playerJoinTime.entrySet()) {
            UUID uuid = entry.getKey();
            long sessionTime = System.currentTimeMillis() - entry.getValue();
            long totalTime = currentData.getOrDefault(uuid, 0L) + sessionTime;
            currentData.put(uuid, totalTime);
        }

        return currentData;
    }

    /**
     * Same steps as spawnKillsHologram, for the messages board.
     */
    private void spawnMessagesHologram(Player player) {
        Location loc = player.getLocation().add(0, 3, 0);

        cleanupArmorStandsNearLocation(loc, 10);

        for (ArmorStand as : new ArrayList<>(messagesHolograms)) {
            if (as != null && !as.isDead()) {
                as.remove();
            }
        }
        messagesHolograms.clear();

        messagesHologramLocation = loc.clone();

        createMessagesHologramContent(loc);
        saveHologramLocations();
        player.sendMessage(ChatColor.GREEN + "Messages leaderboard hologram spawned! It will persist through restarts and update in real-time.");
    }

    /**
     * Same layout as the kills board, with counts from totalMessages.
     */
    private void createMessagesHologramContent(Location loc) {
        ArmorStand title = createHologramLine(loc, ChatColor.GREEN + "≡ TOP MESSAGES ≡");
        messagesHolograms.add(title);

        List<Map.Entry<UUID, Integer>> topMessages = getTopPlayers(totalMessages, 10);
        for (int i = 0; i < topMessages.size(); i++) {
            Map.Entry<UUID, Integer> entry = topMessages.get(i);
            String playerName = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            String line = ChatColor.YELLOW + "#" + (i + 1) + " " +
                    ChatColor.WHITE + playerName +
                    ChatColor.GRAY + " - " +
                    ChatColor.GREEN + entry.getValue() + " messages";

            ArmorStand hologram = createHologramLine(loc.clone().subtract(0, 0.3 * (i + 1), 0), line);
            messagesHolograms.add(hologram);
        }
    }

    /**
     * Same teardown and one-tick-delayed rebuild as updateKillsHologram.
     */
    private void updateMessagesHologram() {
        if (messagesHologramLocation == null || messagesHologramLocation.getWorld() == null) return;

        if (!messagesHologramLocation.getChunk().isLoaded()) {
            messagesHologramLocation.getChunk().load();
        }

        List<ArmorStand> toRemove = new ArrayList<>(messagesHolograms);
        messagesHolograms.clear();

        for (ArmorStand as : toRemove) {
            if (as != null && !as.isDead()) {
                as.remove();
            }
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                createMessagesHologramContent(messagesHologramLocation);
            }
        }.runTaskLater(this, 1L);
    }

    /**
     * The three flags set here (invisible, marker, name visible) are exactly the checks every
     * sweep uses to recognise a board line, together with the text test. Requires loc to have a
     * loaded world.
     */
    private ArmorStand createHologramLine(Location loc, String text) {
        ArmorStand armorStand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
        armorStand.setGravity(false);
        armorStand.setCanPickupItems(false);
        armorStand.setCustomName(text);
        armorStand.setCustomNameVisible(true);
        armorStand.setVisible(false);
        armorStand.setMarker(true);
        return armorStand;
    }

    /**
     * Sorts entries by value, largest first, and keeps the first limit. Example: {a=5, b=9, c=1}
     * with limit 2 gives [b=9, a=5]. Equal values keep the order the stream met them in, which is
     * the map's iteration order. An empty map gives an empty list.
     */
    private <T extends Comparable<T>> List<Map.Entry<UUID, T>> getTopPlayers(Map<UUID, T> playerMap, int limit) {
        return playerMap.entrySet().stream()
                .sorted(Map.Entry.<UUID, T>comparingByValue().reversed())
                .limit(limit)
                .collect(ArrayList::new, (list, entry) -> list.add(entry), ArrayList::addAll);
    }

    /**
     * First sweeps 10 blocks around each anchor, which also catches untracked look-alikes there.
     * Then it removes any tracked stand wherever it is, and empties the lists. The anchor fields
     * are left unchanged.
     */
    private void removeAllHolograms() {
        if (killsHologramLocation != null) {
            cleanupArmorStandsNearLocation(killsHologramLocation, 10);
        }
        if (playtimeHologramLocation != null) {
            cleanupArmorStandsNearLocation(playtimeHologramLocation, 10);
        }
        if (messagesHologramLocation != null) {
            cleanupArmorStandsNearLocation(messagesHologramLocation, 10);
        }

        for (ArmorStand as : new ArrayList<>(killsHolograms)) {
            if (as != null && !as.isDead()) {
                as.remove();
            }
        }
        for (ArmorStand as : new ArrayList<>(playtimeHolograms)) {
            if (as != null && !as.isDead()) {
                as.remove();
            }
        }
        for (ArmorStand as : new ArrayList<>(messagesHolograms)) {
            if (as != null && !as.isDead()) {
                as.remove();
            }
        }

        killsHolograms.clear();
        playtimeHolograms.clear();
        messagesHolograms.clear();
    }

    /**
     * Worlds that are not loaded are skipped.
     */
    private void autoCleanupOrphanedHolograms() {
        if (killsHologramLocation != null && killsHologramLocation.getWorld() != null) {
            cleanupOrphanedHologramsAtLocation(killsHologramLocation, 10);
        }
        if (playtimeHologramLocation != null && playtimeHologramLocation.getWorld() != null) {
            cleanupOrphanedHologramsAtLocation(playtimeHologramLocation, 10);
        }
        if (messagesHologramLocation != null && messagesHologramLocation.getWorld() != null) {
            cleanupOrphanedHologramsAtLocation(messagesHologramLocation, 10);
        }
    }

    /**
     * Unlike cleanupArmorStandsNearLocation, this never forces a chunk load and spares tracked
     * stands, so it can run on a timer without touching live boards.
     */
    private void cleanupOrphanedHologramsAtLocation(Location location, double radius) {
        if (location == null || location.getWorld() == null) return;

        if (!location.getChunk().isLoaded()) return;

        for (Entity entity : location.getWorld().getNearbyEntities(location, radius, radius, radius)) {
            if (entity instanceof ArmorStand) {
                ArmorStand armorStand = (ArmorStand) entity;
                if (!armorStand.isVisible() && armorStand.isMarker() && armorStand.isCustomNameVisible()) {
                    if (!isTrackedHologram(armorStand)) {
                        String name = armorStand.getCustomName();
                        if (name != null && isLikelyHologram(name)) {
                            armorStand.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only boards that currently have stands are refreshed. A board removed by command, or skipped
     * at enable, stays absent until something else rebuilds it.
     */
    private void updateAllHolograms() {
        if (killsHologramLocation != null && !killsHolograms.isEmpty()) {
            updateKillsHologram();
        }
        if (playtimeHologramLocation != null && !playtimeHolograms.isEmpty()) {
            updatePlaytimeHologram();
        }
        if (messagesHologramLocation != null && !messagesHolograms.isEmpty()) {
            updateMessagesHologram();
        }
    }

    /**
     * Integer division drops the remainder at each step. Example: 5,430,000 ms is 5430 s, giving 1
     * hour and 1830 s left, which is 30 minutes: "1h 30m". Anything under 60 s shows "0m". Hours
     * are not rolled into days.
     */
    private String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;

        if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else {
            return minutes + "m";
        }
    }

    private void showLeaderboard(Player player, String type) {
        // Matching ignores case, so "Kills" works. Any other word shows the help text instead.
        switch (type.toLowerCase()) {
            case "kills":
                showKillsLeaderboard(player);
                break;
            case "playtime":
                showPlaytimeLeaderboard(player);
                break;
            case "messages":
                showMessagesLeaderboard(player);
                break;
            default:
                showLeaderboardHelp(player);
                break;
        }
    }

    /**
     * Same ranking and row format as the kills board, sent as chat lines.
     */
    private void showKillsLeaderboard(Player player) {
        player.sendMessage(ChatColor.GOLD + "≡≡≡ TOP KILLS ≡≡≡");
        List<Map.Entry<UUID, Integer>> topKills = getTopPlayers(playerKills, 10);
        for (int i = 0; i < topKills.size(); i++) {
            Map.Entry<UUID, Integer> entry = topKills.get(i);
            String playerName = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            player.sendMessage(ChatColor.YELLOW + "#" + (i + 1) + " " +
                    ChatColor.WHITE + playerName +
                    ChatColor.GRAY + " - " +
                    ChatColor.RED + entry.getValue() + " kills");
        }
    }

    private void showPlaytimeLeaderboard(Player player) {
        player.sendMessage(ChatColor.AQUA + "≡≡≡ TOP PLAYTIME ≡≡≡");
        // Includes running sessions, like the playtime board.
        List<Map.Entry<UUID, Long>> topPlaytime = getTopPlayers(getCurrentPlaytimeData(), 10);
        for (int i = 0; i < topPlaytime.size(); i++) {
            Map.Entry<UUID, Long> entry = topPlaytime.get(i);
            String playerName = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            String timeFormatted = formatTime(entry.getValue());
            player.sendMessage(ChatColor.YELLOW + "#" + (i + 1) + " " +
                    ChatColor.WHITE + playerName +
                    ChatColor.GRAY + " - " +
                    ChatColor.AQUA + timeFormatted);
        }
    }

    /**
     * Same ranking and row format as the messages board, sent as chat lines.
     */
    private void showMessagesLeaderboard(Player player) {
        player.sendMessage(ChatColor.GREEN + "≡≡≡ TOP MESSAGES ≡≡≡");
        List<Map.Entry<UUID, Integer>> topMessages = getTopPlayers(totalMessages, 10);
        for (int i = 0; i < topMessages.size(); i++) {
            Map.Entry<UUID, Integer> entry = topMessages.get(i);
            String playerName = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            player.sendMessage(ChatColor.YELLOW + "#" + (i + 1) + " " +
                    ChatColor.WHITE + playerName +
                    ChatColor.GRAY + " - " +
                    ChatColor.GREEN + entry.getValue() + " messages");
        }
    }

    /**
     * Shown for /leaderboard with no argument and for an unknown type.
     */
    private void showLeaderboardHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "≡≡≡ LEADERBOARD HELP ≡≡≡");
        player.sendMessage(ChatColor.YELLOW + "/leaderboard kills " + ChatColor.GRAY + "- Show kills leaderboard");
        player.sendMessage(ChatColor.YELLOW + "/leaderboard playtime " + ChatColor.GRAY + "- Show playtime leaderboard");
        player.sendMessage(ChatColor.YELLOW + "/leaderboard messages " + ChatColor.GRAY + "- Show messages leaderboard");
    }
}
