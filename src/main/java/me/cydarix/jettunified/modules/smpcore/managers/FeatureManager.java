/*
 * Keeps a table of boolean feature flags for a fixed list of SMP sub-modules, backed by one YAML
 * file per enabled sub-module under modules/smpcore/SmpCoreModules in the plugin data folder.
 * loadFeatures rebuilds everything. It first migrates the legacy misc settings to qol, then reads
 * each sub-module's on/off switch from the shared modules config. It creates any missing file from
 * the bundled resources and flattens each file's booleans into the flag map. Setters update the
 * map and then write through to the cached YAML and its file, so a change persists only while that
 * sub-module's config is loaded. The three maps are ConcurrentHashMaps shared by all of these
 * methods.
 */
package me.cydarix.jettunified.modules.smpcore.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class FeatureManager {

    private final JettUnified plugin;
    private final SMPCoreModule module;
    /**
     * Keys follow three shapes: "module.<name>" for sub-module switches, "<section>.<key>" for
     * entries inside a top-level section, and "<module>.<key>" for top-level scalars. Lookups of
     * an absent key read as false.
     */
    private final Map<String, Boolean> features = new ConcurrentHashMap<>();
    /**
     * Holds entries only for enabled, loaded sub-modules. An absent entry makes the setters update
     * the flag map but skip writing to disk.
     */
    private final Map<String, YamlConfiguration> moduleConfigs = new ConcurrentHashMap<>();
    private final Map<String, File> moduleFiles = new ConcurrentHashMap<>();

    /**
     * Loading, the first search in findModuleForFeature and resetAllModules all walk this array in
     * this order. When two files contain the same path, the earlier module wins.
     */
    private static final String[] MODULE_NAMES = {
        "potionlimiter", "enchantlimiter", "combat", "worldrules", "qol", "blockitem", "cooldowncontrol", "itemlimits"
    };

    public FeatureManager(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    public void loadFeatures() {
        // Clearing first means a reload drops the flags and cached configs of modules that were
        // disabled since the last load.
        features.clear();
        moduleConfigs.clear();
        moduleFiles.clear();

        // Migration runs before the enabled switches are read, so a legacy misc switch already
        // counts as the qol switch on this same load.
        migrateMiscToQol();

        File smpCoreDir = new File(plugin.getDataFolder(), "modules/smpcore");
        File modulesDir = new File(smpCoreDir, "SmpCoreModules");

        if (!modulesDir.exists()) {
            modulesDir.mkdirs();
        }

        for (String moduleName : MODULE_NAMES) {
            boolean enabled = isModuleEnabled(moduleName);
            // Disabled modules still record their switch as false, so isModuleEnabledDirect
            // answers without reading the modules config.
            features.put("module." + moduleName, enabled);

            if (!enabled) {
                plugin.getLogger().info("[SMPCore] " + moduleName + " is disabled, skipping.");
                continue;
            }

            File moduleFile = new File(modulesDir, moduleName + ".yml");
            if (!moduleFile.exists()) {
                saveDefaultConfig(moduleName, moduleFile);
            }

            // If no default could be written because the resource was missing, Bukkit loads an
            // empty configuration here. The module then stays enabled with no feature flags.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(moduleFile);
            moduleConfigs.put(moduleName, config);
            moduleFiles.put(moduleName, moduleFile);

            loadModuleFeatures(moduleName, config);
        }
    }

    /**
     * Reads two levels only. Each direct child of a top-level section becomes "<section>.<child>"
     * with no module prefix, and each top-level scalar becomes "<module>.<key>". For example,
     * combat.yml with "pvp: true" yields "combat.pvp", and "world-rules: {mob-griefing: false}"
     * yields "world-rules.mob-griefing".
     */
    private void loadModuleFeatures(String moduleName, YamlConfiguration config) {
        for (String key : config.getKeys(false)) {
            if (config.isConfigurationSection(key)) {
                for (String subKey : config.getConfigurationSection(key).getKeys(false)) {
                    String featurePath = key + "." + subKey;
                    // getBoolean returns the false default for values that are not booleans, so
                    // numbers, strings and deeper subsections all become false flags.
                    boolean value = config.getBoolean(featurePath, false);
                    features.put(featurePath, value);
                }
            } else {
                boolean value = config.getBoolean(key, false);
                features.put(moduleName + "." + key, value);
            }
        }
    }

    /**
     * Each of the two steps acts only while qol is absent: first the switch in the modules config,
     * then the copy of misc.yml to qol.yml. Once both have run, repeating them changes nothing,
     * and misc.yml is left in place. qol.yml is normalized on every call.
     */
    private void migrateMiscToQol() {
        YamlConfiguration modulesConfig = plugin.getConfigManager().getModulesConfig();
        if (modulesConfig != null
            && !modulesConfig.contains("modules.smpcore.qol")
            && modulesConfig.contains("modules.smpcore.misc")) {
            // The true default only applies when the misc value exists but is not a boolean,
            // because contains was checked above.
            modulesConfig.set("modules.smpcore.qol", modulesConfig.getBoolean("modules.smpcore.misc", true));
            plugin.getConfigManager().saveModulesConfig();
            plugin.getLogger().info("[SMPCore] Migrated modules.smpcore.misc to modules.smpcore.qol");
        }

        File modulesDir = new File(new File(plugin.getDataFolder(), "modules/smpcore"), "SmpCoreModules");
        File legacyFile = new File(modulesDir, "misc.yml");
        File targetFile = new File(modulesDir, "qol.yml");

        if (legacyFile.exists() && !targetFile.exists()) {
            try {
                // Without copy options, Files.copy fails if the target exists. The existence check
                // above keeps that from happening here.
                Files.copy(legacyFile.toPath(), targetFile.toPath());
                plugin.getLogger().info("[SMPCore] Migrated misc.yml to qol.yml");
            } catch (IOException e) {
                plugin.getLogger().warning("[SMPCore] Failed to migrate misc.yml: " + e.getMessage());
            }
        }

        normalizeQolConfig(modulesDir);
    }

    /**
     * Flattens qol.yml. It drops a top-level "enabled" key, lifts the children of any "qol" or
     * "misc" section to the root, and discards their own "enabled" entries. For example, "qol:
     * {sit: true, enabled: true}" becomes "sit: true", which loadModuleFeatures later maps to
     * "qol.sit". The file is saved only if something changed.
     */
    private void normalizeQolConfig(File modulesDir) {
        File targetFile = new File(modulesDir, "qol.yml");
        if (!targetFile.exists()) {
            return;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(targetFile);
            boolean changed = false;

            if (config.contains("enabled")) {
                config.set("enabled", null);
                changed = true;
            }

            for (String sectionName : new String[]{"qol", "misc"}) {
                if (config.isConfigurationSection(sectionName)) {
                    ConfigurationSection section = config.getConfigurationSection(sectionName);
                    if (section != null) {
                        // Iterates over a copy because the loop body removes keys from the same
                        // section.
                        for (String sub : new ArrayList<>(section.getKeys(false))) {
                            // Move sub-keys to root level
                            if (sub.equals("enabled")) {
                                section.set(sub, null);
                            } else {
                                // A lifted key overwrites a root key of the same name. Since
                                // "misc" is processed after "qol", misc's value wins when both
                                // define the same key.
                                config.set(sub, section.get(sub));
                                section.set(sub, null);
                            }
                            changed = true;
                        }
                        // The loop above removed every child, so this clears the now-empty section
                        // header itself.
                        if (section.getKeys(false).isEmpty()) {
                            config.set(sectionName, null);
                            changed = true;
                        }
                    }
                }
            }

            if (changed) {
                config.save(targetFile);
                plugin.getLogger().info("[SMPCore] Normalized qol.yml to flat keys");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[SMPCore] Failed to normalize qol.yml: " + e.getMessage());
        }
    }

    private boolean isModuleEnabled(String moduleName) {
        YamlConfiguration modulesConfig = plugin.getConfigManager().getModulesConfig();
        if (modulesConfig != null) {
            String path = "modules.smpcore." + moduleName;
            // A sub-module with no entry defaults to enabled, and so does every sub-module when
            // the modules config is unavailable.
            return modulesConfig.getBoolean(path, true);
        }
        return true;
    }

    /**
     * Exact key lookup. Unknown paths, and flags of disabled or unloaded modules, read as false.
     */
    public boolean isEnabled(String path) {
        return features.getOrDefault(path, false);
    }

    public boolean isModuleEnabledDirect(String moduleName) {
        return features.getOrDefault("module." + moduleName, false);
    }

    /**
     * The in-memory flag is always set. It is persisted only when findModuleForFeature resolves a
     * module whose config is loaded, and the path is then written to the YAML exactly as given.
     */
    public void setFeature(String path, boolean enabled) {
        features.put(path, enabled);
        String moduleName = findModuleForFeature(path);
        if (moduleName == null) {
            return;
        }

        YamlConfiguration config = moduleConfigs.get(moduleName);
        if (config == null) {
            return;
        }

        config.set(path, enabled);
        saveModuleConfig(moduleName);
    }

    /**
     * Writes the flag under the part of the path after the first dot. For example, ("qol",
     * "qol.sit", true) sets map key "qol.sit" and YAML key "sit". If a "qol" section still holds a
     * nested "sit", that copy is removed, and the section is dropped once empty. A path without a
     * dot leaves the section empty, so no cleanup is done.
     */
    public void setFlatFeature(String moduleName, String fullPath, boolean enabled) {
        features.put(fullPath, enabled);
        YamlConfiguration config = moduleConfigs.get(moduleName);
        if (config == null) {
            return;
        }

        String bare = fullPath.contains(".") ? fullPath.substring(fullPath.indexOf('.') + 1) : fullPath;
        config.set(bare, enabled);

        String section = fullPath.contains(".") ? fullPath.substring(0, fullPath.indexOf('.')) : "";
        if (!section.isEmpty() && config.isConfigurationSection(section)) {
            ConfigurationSection sec = config.getConfigurationSection(section);
            if (sec != null) {
                sec.set(bare, null);
                if (sec.getKeys(false).isEmpty()) {
                    config.set(section, null);
                }
            }
        }

        saveModuleConfig(moduleName);
    }

    private String findModuleForFeature(String featurePath) {
        // Try to find in configs first
        for (String moduleName : MODULE_NAMES) {
            YamlConfiguration config = moduleConfigs.get(moduleName);
            if (config != null && config.contains(featurePath)) {
                return moduleName;
            }
        }

        // Fallback based on section name
        String section = featurePath.contains(".") ? featurePath.substring(0, featurePath.indexOf('.')) : featurePath;
        // Used only when no loaded config contains the path. blockitem, cooldowncontrol and
        // itemlimits have no entry here, so their paths resolve only through the config search
        // above.
        switch (section) {
            case "potion-limits":
            case "disabled-potions":
                return "potionlimiter";
            case "enchant-limits":
            case "enchantments":
                return "enchantlimiter";
            case "combat":
                return "combat";
            case "world-rules":
            case "worldrules":
                return "worldrules";
            case "qol":
                return "qol";
            default:
                return null;
        }
    }

    /**
     * Updates the switch both in the flag map and in the shared modules config. Enabling loads the
     * file only if it is not already cached. Disabling removes the flags derived from the cached
     * config, using the same key scheme as loadModuleFeatures, and then drops the cache entries.
     */
    public void setModuleEnabled(String moduleName, boolean enabled) {
        features.put("module." + moduleName, enabled);

        YamlConfiguration modulesConfig =
            plugin.getConfigManager().getModulesConfig();
        if (modulesConfig != null) {
            modulesConfig.set("modules.smpcore." + moduleName, enabled);
            plugin.getConfigManager().saveModulesConfig();
        }

        if (enabled && !moduleConfigs.containsKey(moduleName)) {
            File smpCoreDir = new File(plugin.getDataFolder(), "modules/smpcore");
            File modulesDir = new File(smpCoreDir, "SmpCoreModules");

            File moduleFile = new File(modulesDir, moduleName + ".yml");
            if (!moduleFile.exists()) {
                saveDefaultConfig(moduleName, moduleFile);
            }

            YamlConfiguration config = YamlConfiguration.loadConfiguration(moduleFile);
            moduleConfigs.put(moduleName, config);
            moduleFiles.put(moduleName, moduleFile);
            loadModuleFeatures(moduleName, config);

        } else if (!enabled) {
            YamlConfiguration config = moduleConfigs.get(moduleName);
            if (config != null) {
                for (String key : config.getKeys(false)) {
                    if (config.isConfigurationSection(key)) {
                        for (String subKey : config.getConfigurationSection(key).getKeys(false)) {
                            features.remove(key + "." + subKey);
                        }
                    } else {
                        features.remove(moduleName + "." + key);
                    }
                }
            }
            moduleConfigs.remove(moduleName);
            moduleFiles.remove(moduleName);
        }
    }

    public Map<String, Boolean> getAllFeatures() {
        // Returns an immutable snapshot, so later flag changes do not show through it.
        return Map.copyOf(features);
    }

    public YamlConfiguration getModuleConfig(String moduleName) {
        return moduleConfigs.get(moduleName);
    }

    /**
     * The feedback toggle lives in the worldrules file. When that module is disabled or its config
     * is unloaded, feedback is shown.
     */
    public boolean isFeedbackEnabled() {
        YamlConfiguration config = moduleConfigs.get("worldrules");
        if (config == null) {
            return true;
        }
        return config.getBoolean("show-feedback", true);
    }

    public void sendFeedback(Player player, String miniMessage) {
        if (player == null || miniMessage == null) {
            return;
        }
        if (!isFeedbackEnabled()) {
            return;
        }
        player.sendMessage(MiniMessage.miniMessage().deserialize(miniMessage));
    }

    public void reloadFeatures() {
        // Rereads every file from disk and replaces the cached YamlConfiguration objects. Callers
        // should fetch configs again rather than keep old references.
        loadFeatures();
    }

    public void saveModuleConfig(String moduleName) {
        YamlConfiguration config = moduleConfigs.get(moduleName);
        File file = moduleFiles.get(moduleName);
        if (config == null || file == null) {
            return;
        }
        try {
            // Write failures are logged, not thrown, so callers such as
            // ItemLimitsManager.saveLimits cannot tell that the save failed.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe(
                "[SMPCore] Failed to save " + moduleName + " config: " + e.getMessage()
            );
        }
    }

    /**
     * Parses the bundled resource as UTF-8 YAML and saves it to the target path. A missing
     * resource only logs a warning and leaves the file absent.
     */
    private void saveDefaultConfig(String moduleName, File targetFile) {
        String resourcePath = "modules/smpcore/SmpCoreModules/" + moduleName + ".yml";
        InputStream resource = plugin.getResource(resourcePath);
        if (resource != null) {
            try {
                YamlConfiguration defaultConfig =
                    YamlConfiguration.loadConfiguration(
                        new InputStreamReader(resource, StandardCharsets.UTF_8));
                defaultConfig.save(targetFile);
                plugin.getLogger().info("[SMPCore] Created default config: " + moduleName + ".yml");
            } catch (IOException e) {
                plugin.getLogger().severe(
                    "[SMPCore] Failed to save default config for "
                    + moduleName
                    + ": "
                    + e.getMessage()
                );
            }
            return;
        }
        plugin.getLogger().warning("[SMPCore] Resource not found: " + resourcePath);
    }

    /**
     * Sets every direct boolean child of the named top-level section to false, in the file and
     * under the same "<section>.<key>" map keys. Non-boolean values, nested sections and flat
     * top-level keys are left as they are.
     */
    public void resetCategory(String category) {
        String moduleName = findModuleForFeature(category);
        if (moduleName == null) {
            return;
        }
        YamlConfiguration config = moduleConfigs.get(moduleName);
        if (config == null || !config.isConfigurationSection(category)) {
            return;
        }
        for (String key : config.getConfigurationSection(category).getKeys(false)) {
            String path = category + "." + key;
            Object value = config.get(path);
            if (value instanceof Boolean) {
                config.set(path, false);
                features.put(path, false);
            }
        }
        saveModuleConfig(moduleName);
    }

    /**
     * getKeys(true) visits every depth. Sections are skipped, and booleans at any depth are set
     * false, including an itemlimits "enabled" key, which ItemLimitsManager.isEnabled reads.
     * Dotted keys keep their path in the map, while top-level keys gain the module prefix, for
     * example "pvp" in combat becomes "combat.pvp".
     */
    public void resetAllModules() {
        for (String moduleName : MODULE_NAMES) {
            YamlConfiguration config = moduleConfigs.get(moduleName);
            if (config == null) {
                continue;
            }
            for (String key : config.getKeys(true)) {
                if (config.isConfigurationSection(key)) {
                    continue;
                }
                Object value = config.get(key);
                if (value instanceof Boolean) {
                    config.set(key, false);
                    features.put(key.contains(".") ? key : moduleName + "." + key, false);
                }
            }
            // Saves each loaded module even when it held no booleans.
            saveModuleConfig(moduleName);
        }
    }
}
