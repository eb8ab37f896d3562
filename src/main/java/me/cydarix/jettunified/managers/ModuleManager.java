/*
 * Keeps the registry of modules and switches them on or off. Modules are stored under their
 * lowercased name, so every lookup ignores case. initializeModules and reloadAllModules read each
 * module's enabled flag from the shared modules configuration and put the module into that state
 * by enabling, reloading or disabling it. They then ask online players' clients to refresh their
 * command lists. enableModule and disableModule change only the running state, and
 * writeModuleState is the separate call that saves a choice to modules.yml.
 */
package me.cydarix.jettunified.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.Module;

public class ModuleManager {
    private final JettUnified plugin;
    /**
     * Keyed by the module name lowercased with Locale.ROOT, so registering a second module whose
     * name lowercases the same way replaces the first.
     */
    private final Map<String, Module> modules;
    private final Map<String, Boolean> moduleStates;

    public ModuleManager(JettUnified plugin) {
        this.plugin = plugin;
        this.modules = new HashMap<>();
        this.moduleStates = new HashMap<>();
    }

    public void initializeModules() {
        plugin.getLogger().info("Initializing modules...");

        if (modules.isEmpty()) {
            plugin.getLogger().info("No modules registered.");
            return;
        }

        loadModuleStatesAndApply();
    }

    public void enableModule(String name) {
        Module module = findModule(name);
        if (module == null) {
            plugin.getLogger().warning("Unable to enable missing module: " + name);
            return;
        }

        if (module.isEnabled()) {
            return;
        }

        module.enable();
        plugin.getLogger().info("Enabled module: " + module.getName());
        refreshCommandTree();
    }

    public void disableModule(String name) {
        Module module = findModule(name);
        if (module == null) {
            plugin.getLogger().warning("Unable to disable missing module: " + name);
            return;
        }

        if (!module.isEnabled()) {
            return;
        }

        module.disable();
        plugin.getLogger().info("Disabled module: " + module.getName());
        refreshCommandTree();
    }

    public void disableAllModules() {
        plugin.getLogger().info("Disabling all modules...");

        // Each module is disabled inside its own try, so one failing onDisable does not stop the
        // rest. No command refresh follows.
        for (Module module : modules.values()) {
            try {
                module.disable();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to disable module " + module.getName() + ": " + e.getMessage());
            }
        }
    }

    public void reloadModule(String name) {
        Module module = findModule(name);
        if (module == null) {
            plugin.getLogger().warning("Unable to reload missing module: " + name);
            return;
        }

        // Called whether or not the module is enabled, and a disabled BaseModule only reads its
        // files again.
        module.reload();
        plugin.getLogger().info("Reloaded module: " + module.getName());
    }

    public void reloadAllModules() {
        plugin.getLogger().info("Reloading all modules...");
        loadModuleStatesAndApply();
    }

    public void registerModule(Module module) {
        modules.put(module.getName().toLowerCase(Locale.ROOT), module);
    }

    public Module getModule(String name) {
        return findModule(name);
    }

    public Map<String, Module> getModules() {
        // Returns a read-only snapshot copy, so later registrations do not show through it.
        return Collections.unmodifiableMap(new HashMap<>(modules));
    }

    public List<Module> getModulesSorted() {
        List<Module> sorted = new ArrayList<>(modules.values());
        // Sorts by display name ignoring case and returns a fresh list that the caller may
        // reorder.
        sorted.sort(Comparator.comparing(m -> m.getDisplayName().toLowerCase(Locale.ROOT)));
        return sorted;
    }

    public boolean isModuleEnabled(String name) {
        Module module = findModule(name);
        return module != null && module.isEnabled();
    }

    public void writeModuleState(Module module, boolean enabled) {
        String configPath = module.getConfigPath();
        // Writes where readModuleEnabledStateByPath will look. A path that holds a section gets
        // its enabled child, so modules.chat becomes modules.chat.enabled, while a plain value at
        // the path is overwritten directly. The file is saved at once.
        if (plugin.getConfigManager().getModulesConfig().getConfigurationSection(configPath) != null) {
            configPath = configPath + ".enabled";
        }
        plugin.getConfigManager().getModulesConfig().set(configPath, enabled);
        plugin.getConfigManager().saveModulesConfig();
        moduleStates.put(module.getName().toLowerCase(Locale.ROOT), enabled);
    }

    private void loadModuleStatesAndApply() {
        moduleStates.clear();
        modules.forEach((moduleName, module) -> {
            String configPath = module.getConfigPath();
            // A null config path falls back to modules.<name>, with slashes in the registry key
            // turned into dots.
            boolean enabled = configPath != null ? 
                readModuleEnabledStateByPath(configPath) : 
                readModuleEnabledState(moduleName);
            moduleStates.put(moduleName, enabled);
            if (enabled) {
                if (!module.isEnabled()) {
                    module.enable();
                    // BaseModule.enable catches failures and clears its flag, so checking
                    // isEnabled again is how a failed enable is detected.
                    if (module.isEnabled()) {
                        plugin.getLogger().info("[JettUnified] Enabled module " + module.getName());
                    } else {
                        plugin.getLogger().warning("[JettUnified] Failed to enable module " + module.getName() + " (check logs)");
                    }
                } else {
                    // A module that is already running is reloaded so it picks up edited files.
                    module.reload();
                    plugin.getLogger().info("[JettUnified] Reloaded module " + module.getName());
                }
            } else if (module.isEnabled()) {
                module.disable();
                plugin.getLogger().info("[JettUnified] Disabled module " + module.getName());
            }
        });
        // One refresh runs after all modules are processed instead of one per module.
        refreshCommandTree();
    }

    private boolean readModuleEnabledStateByPath(String configPath) {
        // A missing key defaults to enabled. With chat: {enabled: false} the nested flag gives
        // false, with chat: false the direct value gives false, and with no entry the result is
        // true. getBoolean also falls back to true when the value is not a boolean.
        if (plugin.getConfigManager().getModulesConfig().contains(configPath + ".enabled")) {
            return plugin.getConfigManager().getModulesConfig().getBoolean(configPath + ".enabled", true);
        }
        return plugin.getConfigManager().getModulesConfig().getBoolean(configPath, true);
    }

    private boolean readModuleEnabledState(String moduleName) {
        String normalizedName = moduleName.replace('/', '.');
        String basePath = "modules." + normalizedName;
        if (plugin.getConfigManager().getModulesConfig().contains(basePath + ".enabled")) {
            return plugin.getConfigManager().getModulesConfig().getBoolean(basePath + ".enabled", true);
        }
        return plugin.getConfigManager().getModulesConfig().getBoolean(basePath, true);
    }

    private void refreshCommandTree() {
        // Bukkit refuses to schedule tasks for a disabled plugin, so nothing is refreshed once the
        // plugin is disabled.
        if (!plugin.isEnabled()) {
            return;
        }
        // runTask defers the work to the main server thread. updateCommands resends the command
        // tree, so clients see the commands of modules that were just enabled or disabled.
        plugin.getServer().getScheduler().runTask(plugin, () ->
                plugin.getServer().getOnlinePlayers()
                        .forEach(player -> {
                            try {
                                player.updateCommands();
                            } catch (NoSuchMethodError ignored) {
                                // Bukkit API without command tree refresh – skip.
                            }
                        }));
    }

    private Module findModule(String name) {
        // A null name counts as not registered instead of throwing.
        if (name == null) {
            return null;
        }
        return modules.get(name.toLowerCase(Locale.ROOT));
    }
}
