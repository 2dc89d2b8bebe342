// Stand-in for a Minecraft entity (stubs/): a place in the world and a custom name.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * Keeps id, place, custom name and dead state in fields; setGravity ignores its argument, unlike
 * Bukkit, which stores it.
 */
class StandInEntity implements Entity {
    private final UUID uuid;
    private final StandInWorld world;
    Location location;
    private boolean dead;
    private String customName;
    private boolean customNameVisible;

    StandInEntity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
        world = (StandInWorld) location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public void remove() {
        dead = true;
        world.remove(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public void setGravity(boolean gravity) {
        // Nothing falls in the stand-in world.
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }
}
