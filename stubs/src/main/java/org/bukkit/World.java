// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface World {
    String getName();

    /** A copy, so entities may be removed while it is walked. */
    List<Entity> getEntities();

    /** The entities in the box of half-sizes x, y and z around location, as a copy. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Entity spawnEntity(Location location, EntityType type);

    Chunk getChunkAt(Location location);

    boolean isChunkLoaded(int x, int z);
}
