/*
 * Enforces per-material caps on how many of an item a player may carry. The caps come from the
 * "limits" section of the itemlimits config owned by FeatureManager and are clamped into an
 * ordered map. setLimit and removeLimit rewrite that whole section and save it through
 * FeatureManager. The counting helpers total a material across storage, armor, offhand and
 * optionally the cursor, and notifyBlocked rate-limits the refusal message per player. reload must
 * run after FeatureManager has loaded the itemlimits config, since otherwise the table stays
 * empty.
 */
package me.cydarix.jettunified.modules.smpcore.managers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class ItemLimitsManager implements ConfiguredMaterials {

    private final JettUnified plugin;

    private final SMPCoreModule module;
    /**
     * Keeps entries in insertion order, so saveLimits writes them back in that order.
     */
    private final Map<Material, Integer> limits = new LinkedHashMap<>();
    /**
     * Maps each player to the epoch-millisecond time before which no further limit message is
     * sent.
     */
    private final Map<UUID, Long> messageCooldowns = new HashMap<>();

    private int maxLimit = 9999;
    private static final long MESSAGE_COOLDOWN_MS = 3000;

    public ItemLimitsManager(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    private YamlConfiguration getConfig() {
        return module.getFeatureManager().getModuleConfig("itemlimits");
    }

    /**
     * Requires both the FeatureManager module switch and an "enabled: true" key inside the
     * itemlimits file. A missing key counts as off.
     */
    @Override
    public boolean isEnabled() {
        if (!module.getFeatureManager().isModuleEnabledDirect("itemlimits")) {
            return false;
        }
        YamlConfiguration config = getConfig();
        return config != null && config.getBoolean("enabled", false);
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public void reload() {
        loadLimits();
    }

    private void loadLimits() {
        limits.clear();
        maxLimit = 9999;
        YamlConfiguration config = getConfig();
        if (config == null) return;

        // Bounds max-limit to between 1 and 99,999: a configured 0 becomes 1 and 200000 becomes
        // 99999.
        maxLimit = Math.max(1, Math.min(99_999, config.getInt("max-limit", 9999)));
        ConfigurationSection section = config.getConfigurationSection("limits");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            if (key == null) continue;
            Material mat;
            // matchMaterial accepts names such as "diamond" regardless of case. Any exception from
            // the lookup is treated as an unknown name.
            try {
                mat = Material.matchMaterial(key.trim());
            } catch (Exception ignored) {
                mat = null;
            }
            if (mat == null || mat.isAir()) {
                plugin.getLogger().warning("[SMPCore] [ItemLimits] Unknown material in limits: " + key);
                continue;
            }
            // Each cap is clamped to between 1 and maxLimit. With the default 9999, "diamond: 0"
            // becomes 1 and "diamond: 20000" becomes 9999. Two spellings of one material keep the
            // later value.
            int amount = Math.max(1, Math.min(maxLimit, section.getInt(key, 1)));
            limits.put(mat, amount);
        }
    }

    /**
     * Returns 0 for null, air or any material without a configured cap.
     */
    public int getLimit(Material material) {
        if (material == null || material.isAir()) return 0;
        Integer amount = limits.get(material);
        return amount != null ? amount : 0;
    }

    /**
     * Uses the same clamping as loading, so 0 is stored as 1. The in-memory cap is kept even when
     * saving returns false because no config is loaded.
     */
    public boolean setLimit(Material material, int amount) {
        if (material == null || material.isAir()) return false;
        int value = Math.max(1, Math.min(maxLimit, amount));
        limits.put(material, value);
        return saveLimits();
    }

    public boolean removeLimit(Material material) {
        if (material == null) return false;
        if (!limits.containsKey(material)) return false;
        limits.remove(material);
        return saveLimits();
    }

    @Override
    public List<Material> getConfiguredSorted() {
        List<Material> list = new ArrayList<>(limits.keySet());
        list.sort(Comparator.comparing(Enum::name));
        return list;
    }

    public int getConfiguredCount() {
        return limits.size();
    }

    /**
     * Clears the section and rewrites every entry under its enum name, so a key loaded as
     * "diamond" is saved as "DIAMOND".
     */
    private boolean saveLimits() {
        YamlConfiguration config = getConfig();
        if (config == null) return false;
        config.set("limits", null);
        for (Map.Entry<Material, Integer> entry : limits.entrySet()) {
            config.set("limits." + entry.getKey().name(), entry.getValue());
        }
        module.getFeatureManager().saveModuleConfig("itemlimits");
        return true;
    }

    /**
     * Matches by material type only, ignoring item meta, and excludes the cursor. For example, 64
     * in storage, 10 worn and 1 in the offhand give 75.
     */
    public int countMaterial(Player player, Material material) {
        if (player == null || material == null || material.isAir()) return 0;
        int total = 0;

        PlayerInventory inv;
        try {
            inv = player.getInventory();
        } catch (Exception e) {
            return 0;
        }

        for (ItemStack stack : inv.getStorageContents()) {
            if (stack != null && stack.getType() == material) {
                total += stack.getAmount();
            }
        }
        for (ItemStack stack : inv.getArmorContents()) {
            if (stack != null && stack.getType() == material) {
                total += stack.getAmount();
            }
        }
        ItemStack offhand = inv.getItemInOffHand();
        if (offhand != null && offhand.getType() == material) {
            total += offhand.getAmount();
        }
        return total;
    }

    /**
     * A null player yields 0 from countMaterial, and the cursor lookup then throws, which is
     * caught, so the total stays 0.
     */
    public int countWithCursor(Player player, Material material) {
        int total = countMaterial(player, material);
        try {
            ItemStack cursor = player.getItemOnCursor();
            if (cursor != null && cursor.getType() == material) {
                total += cursor.getAmount();
            }
        } catch (Exception ignored) {}
        return total;
    }

    public void notifyBlocked(Player player, Material material) {
        if (player == null) return;
        long now = System.currentTimeMillis();
        Long next = messageCooldowns.get(player.getUniqueId());
        // The cooldown is per player, not per material, so any second call within 3000 ms returns
        // silently.
        if (next != null && now < next) return;
        messageCooldowns.put(player.getUniqueId(), now + MESSAGE_COOLDOWN_MS);

        int cap = getLimit(material);
        // Builds a display name: DIAMOND_SWORD becomes "diamond sword" and then "Diamond Sword".
        // The cap shown comes from getLimit, so an unconfigured material shows 0.
        String raw = material.name().replace("_", " ").toLowerCase();
        String[] parts = raw.split(" ");
        StringBuilder pretty = new StringBuilder();
        for (String word : parts) {
            if (pretty.length() > 0) pretty.append(" ");
            pretty.append(Character.toUpperCase(word.charAt(0)))
                .append(word.substring(1));
        }
        player.sendMessage(MiniMessage.miniMessage().deserialize(
            "<red>✖ <white>Item limit reached: <aqua>" + pretty + " (" + cap + ")</aqua>."
        ));
    }
}
