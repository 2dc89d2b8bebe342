// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit;

public interface OfflinePlayer {
    /** The name last seen for this player, or null if the server never saw it. */
    String getName();
}
