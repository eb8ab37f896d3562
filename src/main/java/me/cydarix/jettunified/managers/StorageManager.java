/*
 * Supplies a module's storage YAML. A missing file is filled from the plugin jar resource at the
 * given path, or created empty when no such resource exists. reload only logs a message, because
 * storage is read again when modules reload.
 */
package me.cydarix.jettunified.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads module storage files, creating them from bundled resources when missing.
 */
public class StorageManager {
    private final JettUnified plugin;

    public StorageManager(JettUnified plugin) {
        this.plugin = plugin;
    }

    public YamlConfiguration loadStorage(File storageFile, String resourcePath) {
        // While the plugin is shutting down nothing is created on disk: an existing file is read,
        // and otherwise an empty in-memory configuration is returned.
        if (plugin.isShuttingDown()) {
            return storageFile.exists()
                ? YamlConfiguration.loadConfiguration(storageFile)
                : new YamlConfiguration();
        }
        if (!storageFile.exists()) {
            try (InputStream resourceStream = plugin.getResource(resourcePath)) {
                if (resourceStream != null) {
                    Files.copy(resourceStream, storageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else if (!storageFile.createNewFile()) {
                    plugin.getLogger().warning("Failed to create storage file " + storageFile.getAbsolutePath());
                }
            } catch (IOException exception) {
                plugin.getLogger().severe("Failed to prepare storage file " + storageFile.getAbsolutePath() + ": " + exception.getMessage());
            }
        }

        // Reached even after a logged failure, and loading a file that is still missing then gives
        // an empty configuration.
        return YamlConfiguration.loadConfiguration(storageFile);
    }

    public void reload() {
        plugin.getLogger().info("StorageManager: All storage files will be reloaded as part of module reload process.");
    }
}
