// Stand-in for a Minecraft armor stand (stubs/).
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

/**
 * Stores visibility and marker flags but ignores setCanPickupItems, unlike Bukkit, which records
 * it.
 */
class StandInArmorStand extends StandInEntity implements ArmorStand {
    private boolean visible = true;
    private boolean marker;

    StandInArmorStand(Location location) {
        super(UUID.randomUUID(), location);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isMarker() {
        return marker;
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        // There are no items in the stand-in world.
    }
}
