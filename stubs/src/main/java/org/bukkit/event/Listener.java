// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit.event;

public interface Listener {
}
