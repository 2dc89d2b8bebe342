// Stand-in for the Bukkit API (stubs/): only what the plugin and the stand-in server use.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** Creates the plugin's main class and gives it its server, data folder and logger. */
    public static JavaPlugin create(Server server, Class<?> main, File dataFolder, Logger logger)
            throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(server, dataFolder, logger);
        return plugin;
    }
}
