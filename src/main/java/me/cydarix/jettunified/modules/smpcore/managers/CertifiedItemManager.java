package me.cydarix.jettunified.modules.smpcore.managers;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Tracks certified item stacks. A stack counts as certified only if it carries the flag tag and
 * its id tag is also listed under "certified-items" in the "enchantlimiter" module config.
 * Deleting the config entry therefore revokes a stack even though its tags remain.
 */
public class CertifiedItemManager {
    private final JettUnified plugin;
    private final SMPCoreModule module;
    private final NamespacedKey CERTIFIED_KEY;
    private final NamespacedKey UUID_KEY;

    private final Set<String> certifiedUUIDs = new HashSet<>();

    public CertifiedItemManager(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
        this.CERTIFIED_KEY = new NamespacedKey(plugin, "certified_item");
        // Both keys are namespaced to the plugin, so they cannot clash with tags written by other
        // plugins.
        this.UUID_KEY = new NamespacedKey(plugin, "certified_uuid");
        
        // Load UUIDs from config
        cacheUUIDs();
    }

    /**
     * Get latest config from FeatureManager
     */
    private YamlConfiguration getConfig() {
        return module.getFeatureManager().getModuleConfig("enchantlimiter");
    }

    /**
     * Cache all certified UUIDs from config
     */
    private void cacheUUIDs() {
        // Rebuilt from the config on each call, so ids edited by hand take effect after reload.
        certifiedUUIDs.clear();
        YamlConfiguration config = getConfig();
        if (config == null) return;

        ConfigurationSection section = config.getConfigurationSection("certified-items");
        if (section == null) return;

        for (String uuid : section.getKeys(false)) {
            certifiedUUIDs.add(uuid);
        }
    }

    /**
     * Reload configuration after external changes
     */
    public void reload() {
        cacheUUIDs();
    }

    /**
     * Check if an item stack carries a valid PDC certification and is in the config
     */
    public boolean isItemCertified(ItemStack item) {
        if (item == null) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // The certified flag must be present
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Checking the flag first lets untagged stacks return early before the id lookup.
        if (!pdc.has(CERTIFIED_KEY, PersistentDataType.BYTE)) return false;

        // The item's UUID must also be tracked in the config
        String uuid = pdc.get(UUID_KEY, PersistentDataType.STRING);
        // The id alone is not enough. It must still be in the cached set, which only tracks ids
        // loaded from or written to the config.
        return uuid != null && certifiedUUIDs.contains(uuid);
    }

    /**
     * Check if a player has administrative bypass permissions
     */
    public boolean isPlayerBypassed(Player player) {
        YamlConfiguration config = getConfig();
        if (config == null) return false;

        boolean enabled = config.getBoolean("admin-bypass.enabled", false);
        // Bypass is off unless the config turns it on explicitly.
        if (!enabled) return false;

        String permission = config.getString(
                "admin-bypass.permission", "jettunified.enchantlimiter.bypass");
        return player.hasPermission(permission);
    }

    /**
     * Mark an item as certified: Adds PDC keys and saves metadata to YAML
     */
    public boolean certifyItem(ItemStack item, Player creator) {
        if (item == null || item.getType().isAir()) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Already certified items are rejected
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // A stack that already has the flag is refused, so a second certification never overwrites
        // its id.
        if (pdc.has(CERTIFIED_KEY, PersistentDataType.BYTE)) return false;

        // Generate identifier for this certification (first 8 characters of a random UUID)
        String uuid = UUID.randomUUID().toString().substring(0, 8);

        // Add PDC tags
        pdc.set(CERTIFIED_KEY, PersistentDataType.BYTE, (byte) 1);
        pdc.set(UUID_KEY, PersistentDataType.STRING, uuid);
        item.setItemMeta(meta);

        // Save to YAML
        YamlConfiguration config = getConfig();
        if (config == null) return false;

        String path = "certified-items." + uuid;
        config.set(path + ".material", item.getType().name());
        // Stores the display name as plain text, so any colours or formatting are not kept in the
        // config.
        config.set(path + ".display-name", meta.hasDisplayName() ? PlainTextComponentSerializer.plainText().serialize(meta.displayName()) : "");
        config.set(path + ".certified-date", LocalDate.now().toString());
        config.set(path + ".creator", creator.getName());

        // Add to local cache
        certifiedUUIDs.add(uuid);

        // Persist to disk
        module.getFeatureManager().saveModuleConfig("enchantlimiter");
        return true;
    }

    /**
     * Remove certification from an item: Strips PDC keys and removes from YAML
     */
    public boolean removeCertification(ItemStack item) {
        if (item == null) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String uuid = pdc.get(UUID_KEY, PersistentDataType.STRING);
        
        // Only remove if it's a certified UUID we actually track
        if (uuid == null || !certifiedUUIDs.contains(uuid)) return false;

        // Remove PDC tags
        pdc.remove(CERTIFIED_KEY);
        pdc.remove(UUID_KEY);
        item.setItemMeta(meta);

        // Remove from YAML
        YamlConfiguration config = getConfig();
        if (config != null) {
            config.set("certified-items." + uuid, null);
        }

        // Update local cache
        certifiedUUIDs.remove(uuid);

        // Persist
        module.getFeatureManager().saveModuleConfig("enchantlimiter");
        return true;
    }

    /**
     * Get an ItemStack's certification UUID
     */
    public String getItemUUID(ItemStack item) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.get(UUID_KEY, PersistentDataType.STRING);
    }

    /**
     * Get a map of all certified items from config
     */
    public Map<String, ItemStack> getAllCertifiedItems() {
        Map<String, ItemStack> items = new HashMap<>();
        YamlConfiguration config = getConfig();
        if (config == null) return items;

        ConfigurationSection section = config.getConfigurationSection("certified-items");
        if (section == null) return items;

        for (String uuid : section.getKeys(false)) {
            // Entries with no material fall back to STONE. valueOf needs the exact enum name, and
            // names it cannot parse are skipped by the catch below.
            String materialName = section.getString(uuid + ".material", "STONE");
            try {
                Material material = Material.valueOf(materialName);
                ItemStack item = new ItemStack(material);
                ItemMeta meta = item.getItemMeta();
                
                if (meta != null) {
                    // Re-apply PDC tags on the rebuilt stack
                    PersistentDataContainer pdc = meta.getPersistentDataContainer();
                    // Rebuilt stacks get the same tags as the originals, so they pass
                    // isItemCertified for as long as their id stays in the config.
                    pdc.set(CERTIFIED_KEY, PersistentDataType.BYTE, (byte)1);
                    pdc.set(UUID_KEY, PersistentDataType.STRING, uuid);
                    
                    String displayName = section.getString(uuid + ".display-name", "");
                    if (!displayName.isEmpty()) {
                        meta.displayName(Component.text(displayName));
                    }
                    item.setItemMeta(meta);
                }
                items.put(uuid, item);
            } catch (IllegalArgumentException e) {
                // Skip invalid material names
            }
        }
        return items;
    }

    /**
     * Get count of certified items
     */
    public int getCertifiedCount() {
        return certifiedUUIDs.size();
    }

    /**
     * Check if config is loaded
     */
    public boolean hasConfig() {
        return getConfig() != null;
    }

    /**
     * Expose the underlying configuration
     */
    public YamlConfiguration getCertifiedConfig() {
        return getConfig();
    }
}
