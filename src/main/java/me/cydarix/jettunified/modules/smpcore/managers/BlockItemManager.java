package me.cydarix.jettunified.modules.smpcore.managers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * BlockItemManager — admin-managed list of blocked materials.
 *
 * A periodic sweep removes blocked items from online players' inventories.
 *
 * Certified-bypass: a blocked material is allowed if the stack carries the
 * certified-item PDC tag (CertifiedItemManager.isItemCertified), consulted via
 * SMPCoreModule#getCertifiedItemManager().
 *
 * Config ("blockitem" module config):
 *   enabled: true|false
 *   warning: "<red>This item is blocked...</red>"  (optional, MiniMessage)
 *   blocked-items:
 *     - BARRIER
 *     - COMMAND_BLOCK
 */
public class BlockItemManager {

    private final JettUnified plugin;
    private final SMPCoreModule module;

    /**
     * Holds only non-air materials; loadBlocked and addBlocked both reject air, so an empty slot
     * never counts as blocked.
     */
    private final Set<Material> blocked = new HashSet<>();
    /**
     * Maps each player to the time their warning cooldown ends, not the time of their last
     * warning.
     */
    private final Map<UUID, Long> warnCooldowns = new HashMap<>();
    private BukkitTask sweepTask;

    private static final long WARN_COOLDOWN_MS = 3000;
    /**
     * 40 ticks is 2 seconds at the standard 20 ticks per second.
     */
    private static final long SWEEP_PERIOD_TICKS = 40L; // 2 seconds

    public BlockItemManager(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    // ── Config access ─────────────────────────────────────────────────────────

    private YamlConfiguration getConfig() {
        return module.getFeatureManager().getModuleConfig("blockitem");
    }

    public boolean isEnabled() {
        // Both the module switch and the module's own "enabled" key must be on. A missing config
        // or a missing key counts as off.
        if (!module.getFeatureManager().isModuleEnabledDirect("blockitem")) return false;
        YamlConfiguration cfg = getConfig();
        return cfg != null && cfg.getBoolean("enabled", false);
    }

    public void reload() {
        loadBlocked();
    }

    private void loadBlocked() {
        // Clearing first means a reload fully replaces the list, so entries deleted from the file
        // stop being enforced.
        blocked.clear();
        YamlConfiguration cfg = getConfig();
        if (cfg == null) return;
        for (String name : cfg.getStringList("blocked-items")) {
            if (name == null) continue;
            // matchMaterial takes loose spellings such as lowercase names, so the file need not
            // use exact enum names.
            Material m = Material.matchMaterial(name.trim());
            if (m == null || m.isAir()) {
                plugin.getLogger().warning("[SMPCore] [BlockItem] Unknown material in blocked-items: " + name);
                continue;
            }
            blocked.add(m);
        }
    }

    // ── Enforcement surface ───────────────────────────────────────────────────

    /** True if the given material is on the blocked list (regardless of certification). */
    public boolean isBlocked(Material material) {
        return material != null && !material.isAir() && blocked.contains(material);
    }

    /**
     * True if the given item stack is allowed for a player (not on the blocked
     * list, OR on the list but carrying a certified-item PDC tag).
     */
    public boolean isAllowed(ItemStack item) {
        if (item == null || item.getType().isAir()) return true;
        // Checking the block list first means the certification lookup only runs for blocked
        // materials.
        if (!isBlocked(item.getType())) return true;
        return module.getCertifiedItemManager().isItemCertified(item);
    }

    /** Sorted snapshot of the blocked list (by enum name). */
    public List<Material> getBlockedSorted() {
        // Sorting makes the list order, and the order saveBlocked writes to the file, stable no
        // matter what order items were added in.
        List<Material> list = new ArrayList<>(blocked);
        list.sort(Comparator.comparing(Material::name));
        return list;
    }

    public int getBlockedCount() {
        return blocked.size();
    }

    /** Add a material to the blocked list. Returns true if newly added. */
    public boolean addBlocked(Material material) {
        if (material == null || material.isAir()) return false;
        // The config is only rewritten when the set actually changes; a duplicate add returns
        // false and does not save.
        if (blocked.contains(material)) return false;
        blocked.add(material);
        saveBlocked();
        return true;
    }

    /** Remove a material from the blocked list. Returns true if it was present. */
    public boolean removeBlocked(Material material) {
        if (material == null) return false;
        boolean removed = blocked.remove(material);
        if (removed) saveBlocked();
        return removed;
    }

    private void saveBlocked() {
        YamlConfiguration cfg = getConfig();
        if (cfg == null) return;
        List<String> names = new ArrayList<>();
        // Rewrites the whole list each time, so the file always matches the in-memory set in
        // alphabetical order.
        for (Material m : getBlockedSorted()) names.add(m.name());
        cfg.set("blocked-items", names);
        module.getFeatureManager().saveModuleConfig("blockitem");
    }

    // ── Warn / sweep behaviour ────────────────────────────────────────────────

    /**
     * Emit the configurable warning to a player, throttled per player so the
     * chat isn't flooded.
     */
    public void warn(Player player) {
        if (player == null) return;
        long now = System.currentTimeMillis();
        Long last = warnCooldowns.get(player.getUniqueId());
        // Example: a warning at 10000 ms stores 13000. A sweep at 12000 stays silent, and one at
        // 13000 or later warns again.
        if (last != null && now < last) return;
        warnCooldowns.put(player.getUniqueId(), now + WARN_COOLDOWN_MS);

        YamlConfiguration cfg = getConfig();
        String raw = cfg != null ? cfg.getString("warning", null) : null;
        // A missing or empty "warning" key falls back to the built-in message.
        if (raw == null || raw.isEmpty()) {
            raw = "<red>✖ <white>This item is blocked on this server.</white></red>";
        }
        player.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }

    /**
     * Remove every blocked, non-certified stack from a player's inventory and
     * warn them once if anything was removed.
     *
     * @return true if at least one slot was cleared
     */
    public boolean sweepPlayer(Player player) {
        // Checks isEnabled itself, so direct callers are also no-ops while the feature is off.
        if (player == null || !isEnabled()) return false;
        boolean removed = false;
        PlayerInventory inv = player.getInventory();

        // Main storage (hotbar + main inventory)
        ItemStack[] contents = inv.getStorageContents();
        // Storage contents line up with slot indexes, so index i can be cleared directly with
        // setItem.
        for (int i = 0; i < contents.length; i++) {
            if (!isAllowed(contents[i])) {
                inv.setItem(i, null);
                removed = true;
            }
        }

        // Armor slots
        if (!isAllowed(inv.getHelmet()))     { inv.setHelmet(null);     removed = true; }
        if (!isAllowed(inv.getChestplate())) { inv.setChestplate(null); removed = true; }
        if (!isAllowed(inv.getLeggings()))   { inv.setLeggings(null);   removed = true; }
        if (!isAllowed(inv.getBoots()))      { inv.setBoots(null);      removed = true; }

        // Offhand
        if (!isAllowed(inv.getItemInOffHand())) {
            inv.setItemInOffHand(null);
            removed = true;
        }

        // All slots are checked first, so a player gets at most one warning per sweep however many
        // stacks were removed.
        if (removed) {
            warn(player);
            try { player.updateInventory(); } catch (Exception ignored) {}
        }
        return removed;
    }

    /** Start the background sweep over all online players. */
    public void startSweep() {
        // Cancels any running timer first, so calling start twice never leaves two sweeps running.
        stopSweep();
        sweepTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!isEnabled()) return;
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Each player is swept on their own, so one failing player does not stop the rest
                // of the pass.
                try { sweepPlayer(p); } catch (Exception ignored) {}
            }
        }, SWEEP_PERIOD_TICKS, SWEEP_PERIOD_TICKS);
    }

    public void stopSweep() {
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
        // Resetting cooldowns here means the first removal after a restart always warns.
        warnCooldowns.clear();
    }
}
