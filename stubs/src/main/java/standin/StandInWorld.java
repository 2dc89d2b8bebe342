// Stand-in for a Minecraft world (stubs/): entities held in memory, every chunk loaded.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

class StandInWorld implements World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // Ignores the requested type and always creates an armor stand, unlike Bukkit, which
        // spawns an entity of the given type.
        Entity entity = new StandInArmorStand(location.clone());
        entities.add(entity);
        return entity;
    }

    void remove(Entity entity) {
        entities.remove(entity);
    }

    @Override
    public Chunk getChunkAt(Location location) {
        int x = location.getBlockX() >> 4;
        int z = location.getBlockZ() >> 4;
        return new Chunk() {
            @Override
            public int getX() {
                return x;
            }

            @Override
            public int getZ() {
                return z;
            }

            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public boolean load(boolean generate) {
                return true;
            }

            @Override
            public boolean load() {
                return true;
            }
        };
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        // Always reports the chunk as loaded, unlike Bukkit, which reports whether it actually is.
        return true;
    }
}
