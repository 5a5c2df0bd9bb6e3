// Stand-in for the Bukkit API (not the real server).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Bukkit's Plugin also extends TabExecutor, while this one does not.
 */
public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    FileConfiguration getConfig();
    void saveConfig();
    void saveDefaultConfig();
    void saveResource(String path, boolean replace);
    InputStream getResource(String path);
    void reloadConfig();
    boolean isEnabled();
    Server getServer();
    void onEnable();
    void onDisable();
}
