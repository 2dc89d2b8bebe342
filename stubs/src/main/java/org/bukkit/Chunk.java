// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    boolean isLoaded();

    boolean load(boolean generate);

    boolean load();
}
