// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    /** A copy: changing it does not move the entity. */
    Location getLocation();

    World getWorld();

    void remove();

    boolean isDead();

    void setGravity(boolean gravity);

    String getCustomName();

    void setCustomName(String name);

    boolean isCustomNameVisible();

    void setCustomNameVisible(boolean flag);
}
