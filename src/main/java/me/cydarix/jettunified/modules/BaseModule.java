/*
 * Shared lifecycle for modules that keep their files under modules/<folder> in the data folder.
 * enable, disable and reload are final and wrap the subclass hooks onEnable, onDisable and
 * onReload. Before a hook runs, config.yml, messages.yml and, when requested, storage.yml are
 * created from bundled resources if missing and then loaded. The enabled flag is set before
 * onEnable and cleared again if it throws, which is how ModuleManager detects a failed enable.
 */
package me.cydarix.jettunified.modules;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.managers.ConfigManager;
import me.cydarix.jettunified.managers.MessageManager;
import me.cydarix.jettunified.managers.StorageManager;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class BaseModule implements Module {
    protected final JettUnified plugin;
    protected final String name;
    private final String folderPath;
    protected final ConfigManager configManager;
    protected final MessageManager messageManager;
    protected final StorageManager storageManager;

    private final File moduleDirectory;
    private final File configFile;
    private final File messagesFile;
    private final File storageFile;
    /**
     * When false there is no storage file and storage stays null, so getStorage returns null and
     * both save methods do nothing.
     */
    private final boolean usesStorage;

    private YamlConfiguration config;
    private YamlConfiguration messages;
    private YamlConfiguration storage;
    private boolean enabled;
    /**
     * True only while reload is cycling a module that was enabled, which lets hooks tell a reload
     * from a real enable or disable through isReloading.
     */
    private boolean reloading;
    private String displayName;
    private String description;
    private List<String> commands;
    private Material icon;
    private String permission;
    private String configPath;

    protected BaseModule(JettUnified plugin, String name, boolean usesStorage) {
        this(plugin, name, name, usesStorage);
    }

    /**
     * folderPath names the directory and the bundled resource folder. It may differ from name,
     * which stays the registry key and the default config path.
     */
    protected BaseModule(JettUnified plugin, String name, String folderPath, boolean usesStorage) {
        this.plugin = plugin;
        this.name = name;
        this.folderPath = folderPath;
        this.configManager = plugin.getConfigManager();
        this.messageManager = plugin.getMessageManager();
        this.storageManager = plugin.getStorageManager();
        this.moduleDirectory = new File(plugin.getDataFolder(), "modules/" + folderPath);
        this.configFile = new File(moduleDirectory, "config.yml");
        this.messagesFile = new File(moduleDirectory, "messages.yml");
        this.usesStorage = usesStorage;
        this.storageFile = usesStorage ? new File(moduleDirectory, "storage.yml") : null;
        this.enabled = false;
        // Capitalizes only the first character, so chat becomes Chat, and an empty name would
        // throw here.
        this.displayName = name.substring(0, 1).toUpperCase() + name.substring(1);
        this.description = "";
        this.commands = Collections.emptyList();
        this.icon = Material.PAPER;
        this.permission = "";
        // Default path under which ModuleManager reads and writes the enabled flag, unless
        // setConfigPath changes it.
        this.configPath = "modules." + name;
    }

    protected void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    protected void setCommands(List<String> commands) {
        this.commands = commands;
    }

    protected void setIcon(Material icon) {
        this.icon = icon;
    }

    protected void setPermission(String permission) {
        this.permission = permission;
    }

    protected void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    private void initializeModuleDirectory() {
        if (!canCreateModuleFiles()) {
            return;
        }
        if(!moduleDirectory.exists()) {
            if (!moduleDirectory.mkdirs()) {
                plugin.getLogger().warning("Failed to create module directory for " + name);
            }
        }
    }

    private boolean canCreateModuleFiles() {
        // Files are only created while the plugin is enabled and not shutting down.
        return !plugin.isShuttingDown() && plugin.isEnabled();
    }

    private void loadFiles() {
        ensureModuleFile(configFile, "modules/" + folderPath + "/config.yml");
        ensureModuleFile(messagesFile, "modules/" + folderPath + "/messages.yml");

        this.config = YamlConfiguration.loadConfiguration(configFile);
        this.messages = YamlConfiguration.loadConfiguration(messagesFile);
        if (usesStorage) {
            ensureModuleFile(storageFile, "modules/" + folderPath + "/storage.yml");
            // ensureModuleFile has already filled the file, so loadStorage mostly just reads it
            // and applies its own shutdown handling.
            this.storage = storageManager.loadStorage(storageFile, "modules/" + folderPath + "/storage.yml");
        } else {
            this.storage = null;
        }
    }

    /**
     * Bundled resources mirror the layout on disk, so modules/<folder>/config.yml in the jar fills
     * the same path here. Without a resource an empty file is created, and existing files are left
     * alone.
     */
    private void ensureModuleFile(File file, String resourcePath) {
        if (file.exists()) {
            return;
        }
        if (!canCreateModuleFiles()) {
            return;
        }
        try (InputStream resourceStream = plugin.getResource(resourcePath)) {
            if (resourceStream != null) {
                Files.copy(resourceStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (!file.createNewFile()) {
                plugin.getLogger().warning("Failed to create file " + file.getAbsolutePath());
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Unable to prepare module file " + file.getName() + " for module " + name + ": " + exception.getMessage());
        }
    }

    @Override
    public final void enable() {
        if (enabled) {
            return;
        }

        // Returns silently when files cannot be created, leaving the module disabled.
        if (!canCreateModuleFiles()) {
            return;
        }

        initializeModuleDirectory();
        loadFiles();

        try {
            // Set before onEnable so the hook already sees the module as enabled, and set back to
            // false below if the hook throws.
            enabled = true;
            onEnable();
        } catch (Exception e) {
            enabled = false;
            plugin.getLogger().severe("[JettUnified] Failed to enable module " + name + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final void disable() {
        if (enabled) {
            // If onDisable throws, the exception propagates before the flag is cleared.
            onDisable();
        }
        enabled = false;
    }

    @Override
    public final void reload() {
        boolean wasEnabled = enabled;
        reloading = wasEnabled;

        if (wasEnabled) {
            try {
                onDisable();
            } finally {
                // finally clears the flag even when onDisable throws, though that exception still
                // ends reload early.
                enabled = false;
            }
        }

        // Files are read again whether or not the module was enabled, and a disabled module gets
        // no hook calls.
        loadFiles();

        if (wasEnabled) {
            try {
                enabled = true;
                onEnable();
                // onReload runs after onEnable, so it sees freshly loaded files and a module that
                // is already enabled.
                onReload();
            } catch (Exception e) {
                enabled = false;
                plugin.getLogger().severe("[JettUnified] Failed to reload module " + name + ": " + e.getMessage());
                e.printStackTrace();
            }
        }

        reloading = false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    protected abstract void onEnable();

    protected abstract void onDisable();

    protected void onReload() {
        // Optional override for modules that need custom reload behaviour.
    }

    protected boolean isReloading() {
        return reloading;
    }

    public YamlConfiguration getConfig() {
        return config;
    }

    public YamlConfiguration getMessages() {
        return messages;
    }

    public YamlConfiguration getStorage() {
        return storage;
    }

    public void saveStorage() {
        if (storage == null) {
            return;
        }
        // Ordinary saves are skipped during shutdown, and flushStorage is the path that writes
        // anyway.
        if (plugin.isShuttingDown()) {
            return;
        }
        try {
            storage.save(storageFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save storage for module " + name + ": " + exception.getMessage());
        }
    }

    /**
     * Unlike saveStorage, it writes even while the plugin is shutting down.
     */
    public final void flushStorage() {
        if (storage == null || storageFile == null) {
            return;
        }
        try {
            storage.save(storageFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to flush storage for module " + name + ": " + exception.getMessage());
        }
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<String> getCommands() {
        return commands;
    }

    @Override
    public Material getIcon() {
        return icon;
    }

    @Override
    public String getPermission() {
        return permission;
    }

    @Override
    public String getConfigPath() {
        return configPath;
    }
}
