// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    /** The player who killed this one, or null. */
    Player getKiller();

    boolean isOp();
}
