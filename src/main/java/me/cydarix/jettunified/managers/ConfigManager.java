/*
 * Owns the plugin-wide modules.yml that records which modules are switched on. Building the
 * manager creates the data folder if needed and loads the file, first copying the bundled default
 * when it is absent. saveModulesConfig writes the in-memory copy back, and reloadModulesConfig
 * reads it again from disk.
 */
package me.cydarix.jettunified.managers;

import java.io.File;
import java.io.IOException;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private static final String CONFIG_FILE_NAME = "modules.yml";

    private final JettUnified plugin;
    private final File configDirectory;
    /**
     * Stays null if the plugin was already shutting down when this manager was built, because
     * initialize then returns before anything is loaded.
     */
    private YamlConfiguration modulesConfig;

    public ConfigManager(JettUnified plugin) {
        this.plugin = plugin;
        this.configDirectory = plugin.getDataFolder();
        this.initialize();
    }

    private void initialize() {
        if (plugin.isShuttingDown()) {
            return;
        }
        if(!configDirectory.exists()) {
            if (!configDirectory.mkdirs()) {
                plugin.getLogger().severe("Failed to create config directory");
            }
        }

        loadModulesConfig();
    }

    private void loadModulesConfig() {
        if (plugin.isShuttingDown()) {
            return;
        }
        File configFile = new File(configDirectory, CONFIG_FILE_NAME);
        if (!configFile.exists()) {
            // The false flag keeps an existing file from being overwritten, and this call is only
            // reached when the file is missing.
            plugin.saveResource(CONFIG_FILE_NAME, false);
        }
        modulesConfig = YamlConfiguration.loadConfiguration(configFile);
    }

    public YamlConfiguration getModulesConfig() {
        return modulesConfig;
    }

    public void saveModulesConfig() {
        if (plugin.isShuttingDown()) {
            return;
        }
        try {
            modulesConfig.save(new File(configDirectory, CONFIG_FILE_NAME));
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save " + CONFIG_FILE_NAME + ": " + e.getMessage());
        }
    }

    public File getConfigDirectory() {
        return configDirectory;
    }

    public void reloadModulesConfig() {
        loadModulesConfig();
    }
}
