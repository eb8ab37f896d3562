/*
 * Enforces configured enchantment rules on players' items: enchantments marked blocked are
 * stripped or refused, and levels above a configured cap (by default the vanilla maximum) are
 * clamped down. The central routine, enforceEnchantLimits, runs on held, off-hand and armor items
 * when players switch slots, interact or click in their own inventory, while anvil and
 * enchanting-table events are filtered before their results reach the player. Exemptions stored as
 * a string in an item's persistent data, written through recordExemption, let a granted
 * enchantment survive up to its granted level. Handlers return early when the module's
 * "enchantlimiter" config is missing or disabled, or when the certified item manager bypasses the
 * player.
 */
package me.cydarix.jettunified.modules.smpcore.listeners;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.CertifiedItemManager;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class EnchantLimiterListener implements Listener {
    
    /**
     * Used only to schedule the next-tick checks in onInventoryClick.
     */
    private final JettUnified plugin;
    /**
     * Source of the "enchantlimiter" config and of the certified item manager for every check.
     */
    private final SMPCoreModule module;

    /**
     * Persistent-data key for exempted enchantments on an item.
     *
     * Each entry records an enchantment's granted level on the item, stored as a
     * {@code KEY:LEVEL} list separated by {@code ;}. Enforcement reads it back and leaves
     * granted enchantments alone up to that level. If the enchant is clamped or removed,
     * its marker is dropped as well.
     */
    private static final NamespacedKey EXEMPT_KEY = new NamespacedKey("jettunified", "enchant_exempt");
    
    public EnchantLimiterListener(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }
    
    /**
     * Check if enchant limiter is enabled
     */
    private boolean isEnabled() {
        // A missing config counts as disabled, so no handler does anything until the module config
        // exists and sets enabled to true.
        YamlConfiguration config = getConfig();
        return config != null && config.getBoolean("enabled", false);
    }
    
    /**
     * Get config
     */
    private YamlConfiguration getConfig() {
        return module.getFeatureManager().getModuleConfig("enchantlimiter");
    }
    
    /**
     * Get certified item manager (bypass items managed by SMPCore module)
     */
    private CertifiedItemManager getCertifiedManager() {
        return module.getCertifiedItemManager();
    }
    
    /**
     * Check if enchantment is blocked
     */
    private boolean isEnchantmentBlocked(Enchantment enchantment) {
        YamlConfiguration config = getConfig();
        if (config == null) return false;
        
        // Config sections are keyed by the upper-cased key path without namespace, so sharpness is
        // looked up as "SHARPNESS.blocked".
        String key = enchantment.getKey().getKey().toUpperCase();
        return config.getBoolean(key + ".blocked", false);
    }
    
    /**
     * Check if item is certified (bypass items)
     */
    private boolean isItemCertified(ItemStack item) {
        return getCertifiedManager().isItemCertified(item);
    }

    /** Stable, case-normalised key used as both the persistent-data and in-memory exemption key. */
    private static String exemptKey(Enchantment enchantment) {
        // Only the path is used, so two enchantments with the same path in different namespaces
        // would share one exemption entry.
        return enchantment.getKey().getKey().toUpperCase(Locale.ROOT);
    }

    /** Reads the exemptions stored on {@code item} (enchant-key → granted level). */
    private static Map<String, Integer> readExemptions(ItemStack item) {
        // Insertion order is kept so that writeExemptions rewrites entries in the order they were
        // stored.
        Map<String, Integer> exemptions = new LinkedHashMap<>();
        if (item == null) {
            return exemptions;
        }
        ItemMeta meta;
        // Any failure fetching meta or the data container yields an empty map, which callers treat
        // as having no exemptions.
        try {
            meta = item.getItemMeta();
        } catch (Exception ignored) {
            return exemptions;
        }
        if (meta == null) {
            return exemptions;
        }
        String raw;
        try {
            raw = meta.getPersistentDataContainer().get(EXEMPT_KEY, PersistentDataType.STRING);
        } catch (Exception ignored) {
            return exemptions;
        }
        if (raw == null || raw.isBlank()) {
            return exemptions;
        }
        for (String part : raw.split(";")) {
            // The last colon splits key from level, so "minecraft:sharpness:7" yields key
            // "MINECRAFT:SHARPNESS" and level 7; a part with no colon or a leading colon is
            // skipped.
            int colon = part.lastIndexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = part.substring(0, colon).trim().toUpperCase(Locale.ROOT);
            if (key.isEmpty()) {
                continue;
            }
            try {
                int level = Integer.parseInt(part.substring(colon + 1).trim());
                // Zero or negative levels are dropped, so "SHARPNESS:7;PROTECTION:0;UNBREAKING:x"
                // reads back as just SHARPNESS=7.
                if (level > 0) {
                    exemptions.put(key, level);
                }
            } catch (NumberFormatException ignored) {
                // Skip a malformed entry rather than discarding the whole list.
            }
        }
        return exemptions;
    }

    /** Persists {@code exemptions} onto {@code item}, or clears the tag when empty. */
    private static void writeExemptions(ItemStack item, Map<String, Integer> exemptions) {
        // The meta is fetched here rather than passed in, so a caller that changed its own meta
        // copy must call setItemMeta before this, or those changes are lost or overwritten.
        if (item == null) {
            return;
        }
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return;
            }
            if (exemptions == null || exemptions.isEmpty()) {
                meta.getPersistentDataContainer().remove(EXEMPT_KEY);
            } else {
                StringBuilder raw = new StringBuilder();
                for (Map.Entry<String, Integer> entry : exemptions.entrySet()) {
                    if (raw.length() > 0) {
                        raw.append(';');
                    }
                    // For {SHARPNESS=7, UNBREAKING=4} this builds "SHARPNESS:7;UNBREAKING:4",
                    // which readExemptions parses back to the same map.
                    raw.append(entry.getKey()).append(':').append(entry.getValue());
                }
                meta.getPersistentDataContainer().set(EXEMPT_KEY, PersistentDataType.STRING, raw.toString());
            }
            item.setItemMeta(meta);
        } catch (Exception ignored) {
            // Non-fatal: worst case the enchant is re-clamped.
        }
    }

    /**
     * Records that {@code enchantment} at {@code level} was legitimately granted to {@code item},
     * so {@link #enforceEnchantLimits} does not clamp it on the next inventory scan. Replaces any
     * level previously recorded for that enchantment. A null argument or a non-positive level is
     * a safe no-op.
     */
    public static void recordExemption(ItemStack item, Enchantment enchantment, int level) {
        if (item == null || enchantment == null || level <= 0) {
            return;
        }
        // Read-modify-write: other enchantments' entries stay in place and only this enchantment's
        // level is replaced.
        Map<String, Integer> exemptions = readExemptions(item);
        exemptions.put(exemptKey(enchantment), level);
        writeExemptions(item, exemptions);
    }

    /**
     * Checks whether an item should bypass enchant limits based on its material
     * Only checks material type, not full ItemStack comparison
     */
    private boolean isItemBypassed(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        YamlConfiguration config = getConfig();
        if (config == null) return false;
        
        // Get bypass-items from config
        List<Map<?, ?>> bypassList = config.getMapList("bypass-items");
        
        for (Map<?, ?> map : bypassList) {
            try {
                // Convert Map<?, ?> to Map<String, Object> for ItemStack.deserialize()
                Map<String, Object> stringMap = new HashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    stringMap.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                
                ItemStack bypassed = ItemStack.deserialize(stringMap);
                if (bypassed != null && bypassed.getType() == item.getType()) {
                    return true;
                }
            } catch (Exception ignored) {
                // Continue checking next item
            }
        }
        
        return false;
    }

    /**
     * Delegates player bypass checks to the certified item manager.
     */
    private boolean hasPlayerBypass(Player player) {
        return getCertifiedManager().isPlayerBypassed(player);
    }
    
    /**
     * Get max allowed level for enchantment
     * Defaults to vanilla max level if not set in config
     */
    private int getMaxAllowedLevel(Enchantment enchantment) {
        YamlConfiguration config = getConfig();
        if (config == null) return enchantment.getMaxLevel();
        
        String key = enchantment.getKey().getKey().toUpperCase();
        // With "SHARPNESS.max-level: 3" in the config, Sharpness is capped at 3; without it the
        // vanilla maximum applies.
        return config.getInt(key + ".max-level", enchantment.getMaxLevel());
    }

    /**
     * Scans an item for potentially over-level enchantments and clamps them to allowed max levels.
     * 
     * Scans ALL items for ALL blocked enchantments and over-level values, regardless of item type.
     * Handles enchanted books properly via EnchantmentStorageMeta.
     * 
     * @param item the item to process
     * @return true if the item was modified
     */
    private boolean enforceEnchantLimits(ItemStack item) {
        // Returns false early for air, certified items, bypass-listed materials and items without
        // meta, in that order, so none of these are touched or cause a message.
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        // Skip checking if item is certified (bypass items)
        if (isItemCertified(item)) {
            return false;
        }
        
        // Skip checking if item is bypassed by material type
        if (isItemBypassed(item)) {
            return false;
        }

        if (!item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        // Special handling for enchanted books
        if (meta instanceof EnchantmentStorageMeta bookMeta) {
            // Iterates a copy so removing or re-adding stored enchants on bookMeta doesn't change
            // the map being walked.
            Map<Enchantment, Integer> storedEnchants = new HashMap<>(bookMeta.getStoredEnchants());
            Map<String, Integer> exemptions = readExemptions(item);
            boolean modified = false;
            boolean markersChanged = false;

            for (Map.Entry<Enchantment, Integer> entry : storedEnchants.entrySet()) {
                Enchantment enchantment = entry.getKey();
                int level = entry.getValue();
                String key = exemptKey(enchantment);

                if (isEnchantmentBlocked(enchantment)) {
                    // Remove blocked enchantments from books (and any stale exemption marker)
                    bookMeta.removeStoredEnchant(enchantment);
                    modified = true;
                    if (exemptions.remove(key) != null) {
                        markersChanged = true;
                    }
                } else if (level > getMaxAllowedLevel(enchantment)) {
                    // An exempted enchant at <= its granted level is left as is
                    Integer granted = exemptions.get(key);
                    // Example: with max-level 5 and a stored marker SHARPNESS:7, a Sharpness 7
                    // book is kept, but a Sharpness 8 book is clamped to 5 and the marker removed.
                    if (granted != null && granted >= level) {
                        continue;
                    }
                    // Clamp to max level; the remove below drops the now-stale (over-level) marker
                    bookMeta.addStoredEnchant(enchantment, getMaxAllowedLevel(enchantment), true);
                    modified = true;
                    if (exemptions.remove(key) != null) {
                        markersChanged = true;
                    }
                }
            }

            // Drop markers for enchants the book no longer carries
            Set<String> present = new HashSet<>();
            for (Enchantment enchantment : bookMeta.getStoredEnchants().keySet()) {
                present.add(exemptKey(enchantment));
            }
            if (exemptions.keySet().retainAll(present)) {
                markersChanged = true;
            }

            // The meta is applied before writeExemptions, which reads a fresh meta from the item;
            // the reverse order would let setItemMeta overwrite the updated markers with the ones
            // bookMeta was read with.
            if (modified) {
                item.setItemMeta(bookMeta);
            }
            if (markersChanged) {
                writeExemptions(item, exemptions);
            }
            // Cleaning up markers alone returns false, so callers send no adjustment message for
            // it.
            return modified;
        }

        // Same steps as the book branch, but on applied enchantments instead of stored ones.
        Map<Enchantment, Integer> enchants = new HashMap<>(meta.getEnchants());
        Map<String, Integer> exemptions = readExemptions(item);
        boolean modified = false;
        boolean markersChanged = false;

        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            Enchantment enchantment = entry.getKey();
            int level = entry.getValue();
            String key = exemptKey(enchantment);

            // Blocked is checked before level, so a blocked enchantment is removed even if an
            // exemption marker covers its level.
            if (isEnchantmentBlocked(enchantment)) {
                // Remove blocked enchantments (and any stale exemption marker)
                meta.removeEnchant(enchantment);
                modified = true;
                if (exemptions.remove(key) != null) {
                    markersChanged = true;
                }
            } else if (level > getMaxAllowedLevel(enchantment)) {
                // An exempted enchant at <= its granted level is left as is
                Integer granted = exemptions.get(key);
                if (granted != null && granted >= level) {
                    continue;
                }
                // Clamp enchantment to max level (re-add with ignoreLevelRestriction=true)
                meta.addEnchant(enchantment, getMaxAllowedLevel(enchantment), true);
                modified = true;
                if (exemptions.remove(key) != null) {
                    markersChanged = true;
                }
            }
        }

        // Drop markers for enchants the item no longer carries
        Set<String> present = new HashSet<>();
        for (Enchantment enchantment : meta.getEnchants().keySet()) {
            present.add(exemptKey(enchantment));
        }
        if (exemptions.keySet().retainAll(present)) {
            markersChanged = true;
        }

        // Applied before writeExemptions for the same ordering reason as in the book branch.
        if (modified) {
            item.setItemMeta(meta);
        }
        if (markersChanged) {
            writeExemptions(item, exemptions);
        }

        return modified;
    }

    /**
     * Rescans main hand, off hand and armor; only hand changes are reported to the player, armor
     * is adjusted silently.
     */
    private void enforceForPlayer(Player player) {
        if (!isEnabled()) {
            return;
        }
        if (hasPlayerBypass(player)) {
            return;
        }
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (enforceEnchantLimits(mainHand)) {
            player.sendMessage("§e⚠ §7Enchantments on held item were adjusted.");
        }

        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (enforceEnchantLimits(offHand)) {
            player.sendMessage("§e⚠ §7Enchantments on offhand item were adjusted.");
        }

        for (ItemStack armor : player.getInventory().getArmorContents()) {
            enforceEnchantLimits(armor);
        }
    }

    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        if (!isEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        if (hasPlayerBypass(player)) {
            return;
        }

        // Reads the slot being switched to, since the main-hand item may still be the previous one
        // when this event fires.
        ItemStack newItem = player.getInventory().getItem(event.getNewSlot());
        if (enforceEnchantLimits(newItem)) {
            player.sendMessage("§e⚠ §7Enchantments on held item were adjusted.");
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!isEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        if (hasPlayerBypass(player)) {
            return;
        }
        // Only the main-hand item is checked, whichever hand triggered the interaction.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (enforceEnchantLimits(item)) {
            player.sendMessage("§e⚠ §7Enchantments on held item were adjusted.");
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!isEnabled()) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();

        if (hasPlayerBypass(player)) {
            return;
        }

        // The inventory-slot checks below apply only when the player's own inventory view is open.
        InventoryType inventoryType = event.getInventory().getType();

        if (inventoryType == InventoryType.CRAFTING || inventoryType == InventoryType.PLAYER) {
            int slot = event.getRawSlot();
            // In the player inventory view raw slots 5 to 8 are the armor slots and 45 is the
            // off-hand slot.
            if (slot >= 5 && slot <= 8) {
                // Deferred to the next tick, since the clicked item only lands in its slot after
                // the click has been processed.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    ItemStack armor = event.getView().getItem(slot);
                    if (enforceEnchantLimits(armor)) {
                        player.sendMessage("§e⚠ §7Enchantments on armor were adjusted.");
                    }
                });
            }
            
            // A shift-click can move an item into an armor slot without clicking it, so everything
            // worn and held is rescanned next tick.
            if (event.getClick() == ClickType.SHIFT_LEFT || event.getClick() == ClickType.SHIFT_RIGHT) {
                plugin.getServer().getScheduler().runTask(plugin, () -> enforceForPlayer(player));
            }
            
            if (slot == 45) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    ItemStack offHand = event.getView().getItem(45);
                    if (enforceEnchantLimits(offHand)) {
                        player.sendMessage("§e⚠ §7Enchantments on offhand item were adjusted.");
                    }
                });
            }
        }

        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        // Catches placing an enchanted book from the cursor onto another item, in any inventory
        // type, which applies to every clicked non-book, non-air item.
        if (cursor != null && cursor.getType() == Material.ENCHANTED_BOOK 
            && current != null && current.getType() != Material.AIR 
            && current.getType() != Material.ENCHANTED_BOOK) {
            
            if (cursor.hasItemMeta()) {
                ItemMeta bookMeta = cursor.getItemMeta();
                if (bookMeta instanceof EnchantmentStorageMeta) {
                    EnchantmentStorageMeta storageMeta = (EnchantmentStorageMeta) bookMeta;
                    for (Enchantment enchantment : storageMeta.getStoredEnchants().keySet()) {
                        if (isEnchantmentBlocked(enchantment)) {
                            // The whole click is cancelled and only the first blocked enchantment
                            // found is named in the message.
                            event.setCancelled(true);
                            player.sendMessage("§c✖ §7" + formatEnchantName(enchantment) + " is blocked and cannot be applied.");
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a key path like "fire_aspect" into "Fire Aspect" for player messages.
     */
    private String formatEnchantName(Enchantment enchantment) {
        String key = enchantment.getKey().getKey();
        String name = key.replace("_", " ");
        
        StringBuilder result = new StringBuilder();
        for (String word : name.split(" ")) {
            if (result.length() > 0) result.append(" ");
            result.append(Character.toUpperCase(word.charAt(0)))
                   .append(word.substring(1).toLowerCase());
        }
        return result.toString();
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (!isEnabled()) {
            return;
        }
        AnvilInventory inventory = event.getInventory();
        ItemStack first = inventory.getItem(0);
        ItemStack second = inventory.getItem(1);
        ItemStack result = event.getResult();

        // Without both inputs and a result there is nothing to filter.
        if (first == null || second == null || result == null) {
            return;
        }

        // Certification and bypass materials are judged on the first slot only, not on the book or
        // item being combined into it.
        if (isItemCertified(first)) {
            return;
        }

        if (isItemBypassed(first)) {
            return;
        }

        // Only the first viewer is checked for a player bypass.
        if (!inventory.getViewers().isEmpty() && inventory.getViewers().get(0) instanceof Player) {
            Player player = (Player) inventory.getViewers().get(0);
            if (hasPlayerBypass(player)) {
                return;
            }
        }

        if (second.getType() == Material.ENCHANTED_BOOK) {
            // Relies on an enchanted book's meta being EnchantmentStorageMeta; any blocked stored
            // enchantment clears the result so the combine cannot be taken.
            EnchantmentStorageMeta bookMeta = (EnchantmentStorageMeta) second.getItemMeta();
            if (bookMeta == null) {
                return;
            }
            
            for (Enchantment enchantment : bookMeta.getStoredEnchants().keySet()) {
                if (isEnchantmentBlocked(enchantment)) {
                    event.setResult(null);
                    return;
                }
            }
        }

        // When two non-book items are combined, a blocked enchantment on the first item clears the
        // result; one on the second item is stripped from the result below instead.
        if (first.getType() != Material.ENCHANTED_BOOK && second.getType() != Material.ENCHANTED_BOOK) {
            Map<Enchantment, Integer> firstEnchants = first.getEnchantments();
            for (Enchantment enchantment : firstEnchants.keySet()) {
                if (isEnchantmentBlocked(enchantment)) {
                    event.setResult(null);
                    return;
                }
            }
        }

        if (result != null && result.hasItemMeta()) {
            ItemMeta resultMeta = result.getItemMeta();
            if (resultMeta == null) {
                return;
            }
            
            // Applied enchantments on the result are filtered like enforceEnchantLimits does,
            // using the result's own exemption markers, but markers are only read here, never
            // rewritten.
            Map<Enchantment, Integer> resultEnchants = new HashMap<>(resultMeta.getEnchants());
            Map<String, Integer> exemptions = readExemptions(result);
            boolean modified = false;

            for (Map.Entry<Enchantment, Integer> entry : resultEnchants.entrySet()) {
                Enchantment enchantment = entry.getKey();
                int level = entry.getValue();

                if (isEnchantmentBlocked(enchantment)) {
                    resultMeta.removeEnchant(enchantment);
                    modified = true;
                    continue;
                }

                if (level > getMaxAllowedLevel(enchantment)) {
                    Integer granted = exemptions.get(exemptKey(enchantment));
                    if (granted != null && granted >= level) {
                        continue;
                    }
                    resultMeta.addEnchant(enchantment, getMaxAllowedLevel(enchantment), true);
                    modified = true;
                }
            }

            // The result item is replaced on the event only after its meta is updated.
            if (modified) {
                result.setItemMeta(resultMeta);
                event.setResult(result);
            }
            // A book's stored enchants are limited as a held book's are
            if (resultMeta instanceof EnchantmentStorageMeta && enforceEnchantLimits(result)) {
                event.setResult(result);
            }
        }
    }

    @EventHandler
    public void onEnchantItem(EnchantItemEvent event) {
        if (!isEnabled()) {
            return;
        }
        ItemStack item = event.getItem();

        // Exemption markers are not consulted here, so any offered level above the cap is clamped.
        if (isItemCertified(item)) {
            return;
        }

        if (isItemBypassed(item)) {
            return;
        }

        Player player = event.getEnchanter();
        if (hasPlayerBypass(player)) {
            return;
        }

        // Changes are collected first and applied after the loop so the map is not changed while
        // it is being iterated. Example: with "EFFICIENCY.max-level: 3", an offered Efficiency 5
        // becomes 3, and a blocked enchantment is dropped from the offer entirely.
        Map<Enchantment, Integer> enchantsToAdd = event.getEnchantsToAdd();
        Set<Enchantment> toRemove = new HashSet<>();
        Map<Enchantment, Integer> toPut = new HashMap<>();

        for (Map.Entry<Enchantment, Integer> entry : enchantsToAdd.entrySet()) {
            Enchantment enchantment = entry.getKey();
            int level = entry.getValue();

            if (isEnchantmentBlocked(enchantment)) {
                toRemove.add(enchantment);
                continue;
            }

            if (level > getMaxAllowedLevel(enchantment)) {
                toPut.put(enchantment, getMaxAllowedLevel(enchantment));
            }
        }

        enchantsToAdd.putAll(toPut);
        for (Enchantment enchantment : toRemove) {
            enchantsToAdd.remove(enchantment);
        }
    }
}
