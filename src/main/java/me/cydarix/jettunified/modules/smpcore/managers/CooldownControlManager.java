/*
 * Holds per-material cooldown seconds read from the "cooldowncontrol" module config in an
 * in-memory map, clamped to a configurable maximum. Set and remove calls write the whole map back
 * to that config. The map stays empty, and getCooldown returns 0, until reload has loaded it.
 * isEnabled reads the feature manager and the config on every call instead of caching.
 */
package me.cydarix.jettunified.modules.smpcore.managers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * CooldownControlManager — per-material cooldown (seconds).
 *   • Config ("cooldowncontrol" module config):
 *     enabled: true|false
 *     max-cooldown-seconds: 300
 *     cooldowns:
 *       DIAMOND_PICKAXE: 20
 *
 * setCooldown / removeCooldown persist back to the module config.
 */
public class CooldownControlManager implements ConfiguredMaterials {

    private final JettUnified plugin;
    private final SMPCoreModule module;

    /**
     * LinkedHashMap keeps insertion order, so saveCooldowns writes entries in load or add order.
     * Overwriting an existing material keeps its original position.
     */
    private final Map<Material, Integer> cooldowns = new LinkedHashMap<>();
    private int maxCooldownSeconds = 300;

    public CooldownControlManager(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    // ── Config access ─────────────────────────────────────────────────────────

    private YamlConfiguration getConfig() {
        return module.getFeatureManager().getModuleConfig("cooldowncontrol");
    }

    @Override
    public boolean isEnabled() {
        if (!module.getFeatureManager().isModuleEnabledDirect("cooldowncontrol")) return false;
        YamlConfiguration cfg = getConfig();
        return cfg != null && cfg.getBoolean("enabled", false);
    }

    public int getMaxCooldownSeconds() {
        return maxCooldownSeconds;
    }

    public void reload() {
        loadCooldowns();
    }

    private void loadCooldowns() {
        cooldowns.clear();
        // Resetting to the default first means a missing config yields 300 rather than the
        // previous load's maximum.
        maxCooldownSeconds = 300;
        YamlConfiguration cfg = getConfig();
        if (cfg == null) return;

        // The maximum is clamped to 1..3600, so 0 becomes 1 and 7200 becomes 3600.
        maxCooldownSeconds = Math.max(1, Math.min(3600, cfg.getInt("max-cooldown-seconds", 300)));

        ConfigurationSection section = cfg.getConfigurationSection("cooldowns");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            if (key == null) continue;
            Material material;
            try { material = Material.matchMaterial(key.trim()); }
            catch (Exception ignored) { material = null; }
            if (material == null || material.isAir()) {
                plugin.getLogger().warning(
                        "[SMPCore] [CooldownControl] Unknown material in cooldowns: " + key);
                continue;
            }
            // Each value is clamped to 0..max. With max 300, an entry of 500 is stored as 300 and
            // -5 as 0; a non-numeric value reads as 0.
            int seconds = Math.max(0, Math.min(maxCooldownSeconds, section.getInt(key, 0)));
            cooldowns.put(material, seconds);
        }
    }

    /** Returns the configured cooldown (seconds) for a material, or 0. */
    public int getCooldown(Material material) {
        if (material == null || material.isAir()) return 0;
        Integer s = cooldowns.get(material);
        return s != null ? s : 0;
    }

    /** Persist a cooldown for a material. Returns false if material is invalid. */
    public boolean setCooldown(Material material, int seconds) {
        if (material == null || material.isAir()) return false;
        // Uses the maximum from the last load. With max 300, a request for 900 stores 300, and 0
        // is kept as an explicit entry.
        int clamped = Math.max(0, Math.min(maxCooldownSeconds, seconds));
        cooldowns.put(material, clamped);
        return saveCooldowns();
    }

    /** Remove a material from the cooldown list. Returns false if not present. */
    public boolean removeCooldown(Material material) {
        if (material == null) return false;
        if (!cooldowns.containsKey(material)) return false;
        cooldowns.remove(material);
        return saveCooldowns();
    }

    @Override
    public List<Material> getConfiguredSorted() {
        List<Material> list = new ArrayList<>(cooldowns.keySet());
        list.sort(Comparator.comparing(Material::name));
        return list;
    }

    public int getConfiguredCount() {
        return cooldowns.size();
    }

    private boolean saveCooldowns() {
        YamlConfiguration cfg = getConfig();
        // Without a config, the in-memory change made by the caller remains but false is returned.
        if (cfg == null) return false;
        // Wiping the section first drops keys for removed materials; every remaining entry is then
        // rewritten under its enum name.
        cfg.set("cooldowns", null);
        for (Map.Entry<Material, Integer> e : cooldowns.entrySet()) {
            cfg.set("cooldowns." + e.getKey().name(), e.getValue());
        }
        module.getFeatureManager().saveModuleConfig("cooldowncontrol");
        return true;
    }
}
