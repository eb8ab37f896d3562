/*
 * Copies the bundled messages.yml into the data folder if absent, without overwriting an existing
 * file, and reads it once when constructed.
 */
package me.cydarix.jettunified.managers;

import java.io.File;

import me.cydarix.jettunified.JettUnified;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the plugin-wide messages from messages.yml in the data folder.
 */
public class MessageManager {
    private static final String MESSAGES_FILE_NAME = "messages.yml";

    private final YamlConfiguration messages;

    public MessageManager(JettUnified plugin) {
        File file = new File(plugin.getDataFolder(), MESSAGES_FILE_NAME);
        if (!file.exists()) {
            plugin.saveResource(MESSAGES_FILE_NAME, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String getMessage(String key) {
        // A missing key returns the key itself, so an absent entry shows as e.g.
        // "messages.no-permission" rather than null.
        return messages.getString(key, key);
    }
}
