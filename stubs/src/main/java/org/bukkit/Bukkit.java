// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        // Replaces any server already set, where Bukkit throws once one is set.
        Bukkit.server = server;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
