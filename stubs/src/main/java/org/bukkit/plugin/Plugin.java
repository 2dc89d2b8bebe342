// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit.plugin;

/** A loaded plugin, as the scheduler and the plugin manager take it. */
public interface Plugin {
}
