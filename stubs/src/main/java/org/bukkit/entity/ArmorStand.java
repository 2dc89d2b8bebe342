// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit.entity;

public interface ArmorStand extends Entity {
    boolean isVisible();

    void setVisible(boolean visible);

    boolean isMarker();

    void setMarker(boolean marker);

    void setCanPickupItems(boolean pickup);
}
