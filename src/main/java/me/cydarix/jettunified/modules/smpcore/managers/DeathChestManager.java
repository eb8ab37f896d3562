/*
 * Turns a player's drops into one or two chest blocks near the death spot, for deaths that are not
 * PvP and not in combat. Each chest is tracked as a record that is saved to a YAML file, and the
 * blocks are guarded against other players, against breaking and against automated item movement.
 * Records sit in an insertion-ordered map keyed by id, and a second map from "world;x;y;z" keys to
 * ids lets event handlers resolve a record from a block; index and removeRecord keep the two maps
 * in step. load rebuilds both maps from disk, prunes stale records in loaded chunks and starts a
 * repeating expiry sweep; shutdown cancels the sweep and writes the file. Owners claim by
 * left-click, which auto-equips armor and moves the rest into their inventory, and a floating text
 * display marks each chest.
 */
package me.cydarix.jettunified.modules.smpcore.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * Creates protected death chest containers when players die.
 *
 * Records are persisted in modules/smpcore/deathchests.yml inside the plugin
 * data folder. An in-memory block index keeps block lookups O(1). Owners can
 * claim all items at once by left-clicking the chest. Other players get a
 * protection message. Chests expire after a configurable number of minutes
 * (default 15).
 */
public class DeathChestManager {

    /**
     * Key in the "qol" module config that holds the chest lifetime in minutes;
     * getExpirationMinutes reads it, setExpirationMinutes writes it, and ensureExpirationDefault
     * seeds it during load.
     */
    public static final String EXPIRATION_KEY = "death-chest-expiration-minutes";
    public static final int DEFAULT_EXPIRATION_MINUTES = 15;

    /**
     * The four horizontal neighbours, used both to pick the second half of a double chest and to
     * reject spots that touch an existing chest or trapped chest.
     */
    private static final BlockFace[] SIDES = {
            BlockFace.EAST, BlockFace.WEST, BlockFace.NORTH, BlockFace.SOUTH
    };
    /**
     * Minimum gap of 3000 ms between two throttled messages to the same player; deny and hint
     * share the same per-player timestamp.
     */
    private static final long MESSAGE_THROTTLE_MS = 3000L;

    private final JettUnified plugin;
    private final SMPCoreModule module;
    /**
     * save creates the parent folders before writing, so this path need not exist when the manager
     * is built.
     */
    private final File dataFile;

    /** id -> chest, insertion-ordered. */
    private final Map<String, DeathChest> chests = new LinkedHashMap<>();
    /** blockKey -> id, covering both halves of a double chest: O(1) block lookups. */
    private final Map<String, String> blockIndex = new HashMap<>();

    /**
     * Epoch-millisecond time of the last throttled message per player UUID; it is overwritten each
     * time deny or hint actually sends.
     */
    private final Map<UUID, Long> messageThrottle = new HashMap<>();
    /**
     * Handle of the repeating expiry sweep, or null when none is scheduled, which lets cancelTask
     * be called at any time.
     */
    private BukkitTask expiryTask;

    public DeathChestManager(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
        this.dataFile = new File(new File(plugin.getDataFolder(), "modules/smpcore"), "deathchests.yml");
    }

    // --- feature toggles / expiration config ---

    public boolean isEnabled() {
        return module.getFeatureManager().isEnabled("qol.death-chest");
    }

    public int getExpirationMinutes() {
        YamlConfiguration config = module.getFeatureManager().getModuleConfig("qol");
        // Without a qol config the default of 15 minutes applies.
        if (config == null) return DEFAULT_EXPIRATION_MINUTES;
        // A configured value below 1, such as 0 or -5, is raised to 1, so a new chest always lives
        // at least one minute.
        return Math.max(1, config.getInt(EXPIRATION_KEY, DEFAULT_EXPIRATION_MINUTES));
    }

    /** Sets the expiration timer (minutes) for newly created Death Chests. */
    public void setExpirationMinutes(int minutes) {
        // Same lower bound as the getter, so 0 is stored as 1. Existing chests keep their timers
        // because each record stores an absolute expiresAt.
        int value = Math.max(1, minutes);
        YamlConfiguration config = module.getFeatureManager().getModuleConfig("qol");
        // Without a qol config the call does nothing and nothing is stored.
        if (config == null) return;
        config.set(EXPIRATION_KEY, value);
        module.getFeatureManager().saveModuleConfig("qol");
    }

    // --- lifecycle ---

    public void load() {
        // Cancelling the timer and clearing both maps first lets load run again (reload just calls
        // it) without a second timer or stale index entries.
        cancelTask();
        chests.clear();
        blockIndex.clear();

        ensureExpirationDefault();

        // With no data file there is nothing to restore, but the expiry sweep must still start.
        if (!dataFile.exists()) {
            startTask();
            return;
        }

        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection root = data.getConfigurationSection("chests");
        if (root != null) {
            // Each child key under "chests" is a record id. readRecord returns null for a record
            // with a bad owner UUID or an empty world; such a record is skipped and disappears
            // from the file at the next save.
            for (String id : root.getKeys(false)) {
                DeathChest chest = readRecord(id, root.getConfigurationSection(id));
                if (chest == null) {
                    continue;
                }
                chests.put(id, chest);
                index(chest);
            }
        }

        // Drop records whose block vanished while the server was offline.
        // Chunk-loaded chests are checked now; others are checked by the expiry task.
        boolean changed = false;
        long now = System.currentTimeMillis();
        // Iterates over a copy because removeRecord and expireChest remove entries from chests
        // during the loop.
        for (DeathChest chest : new ArrayList<>(chests.values())) {
            if (!isChunkLoaded(chest)) continue;
            if (!isChestBlock(primaryBlock(chest))) {
                removeRecord(chest);
                changed = true;
                continue;
            }
            // A chest that expired while the server was offline is reclaimed now.
            if (chest.expiresAt <= now) {
                expireChest(chest);
                changed = true;
                continue;
            }
            // A surviving chest has its hologram re-verified; a new display is spawned if the
            // stored entity id no longer resolves to a text display.
            ensureHologram(chest);
        }
        // The file is rewritten only when a record was dropped or expired.
        if (changed) save();

        // Remove death chest holograms that no record refers to anymore.
        sweepOrphanHolograms();

        // The sweep starts after the maps are filled, so its first run sees every restored record.
        startTask();
        plugin.getLogger().info("[SMPCore] DeathChest loaded with " + chests.size() + " tracked chest(s).");
    }

    public void reload() {
        load();
    }

    public void shutdown() {
        // The sweep is stopped before the final write, so no expiry runs during shutdown; save
        // then persists every record still tracked.
        cancelTask();
        save();
    }

    public void save() {
        // A fresh YamlConfiguration is built on each call, so the file holds exactly the current
        // records and removed ones vanish from it.
        YamlConfiguration data = new YamlConfiguration();
        for (DeathChest chest : chests.values()) {
            // Each record lives under chests.<id>. The second-half coordinates are written even
            // for single chests, where handleDeath stores 0, 0, 0.
            String path = "chests." + chest.id + ".";
            data.set(path + "owner", chest.owner.toString());
            data.set(path + "ownerName", chest.ownerName);
            data.set(path + "world", chest.world);
            data.set(path + "x", chest.x);
            data.set(path + "y", chest.y);
            data.set(path + "z", chest.z);
            data.set(path + "double", chest.doubleChest);
            data.set(path + "x2", chest.x2);
            data.set(path + "y2", chest.y2);
            data.set(path + "z2", chest.z2);
            data.set(path + "expiresAt", chest.expiresAt);
            // The hologram key is left out when no display is known; readRecord then reads null
            // for it.
            if (chest.hologramId != null) {
                data.set(path + "hologram", chest.hologramId.toString());
            }
        }
        try {
            File parent = dataFile.getParentFile();
            if (parent != null) parent.mkdirs();
            data.save(dataFile);
        } catch (IOException e) {
            // A write failure is only logged; the in-memory records stay as they are and the next
            // save tries again.
            plugin.getLogger().warning("[SMPCore] Failed to save deathchests.yml: " + e.getMessage());
        }
    }

    // --- death handling ---

    /**
     * Converts a PvE death into a protected chest at the death location.
     * KeepInventory deaths, PvP deaths and deaths in combat are left untouched;
     * deaths whose loot the combat listener already handles drop nothing.
     */
    public void handleDeath(PlayerDeathEvent event) {
        // A keep-inventory death has no drops to move, so vanilla handling is left alone.
        if (event.getKeepInventory()) return;

        Player player = event.getEntity();
        // Combat-log loot is handled by the combat listener, so nothing drops here.
        if (module.getCombatListener() != null
                && module.getCombatListener().isCombatLogLootHandled(player.getUniqueId())) {
            // The drops are cleared before returning, so this death produces neither ground items
            // nor a chest.
            event.getDrops().clear();
            return;
        }
        // PvP deaths keep the normal drops.
        if (player.getKiller() != null) return;
        // So do deaths while tagged in combat.
        if (module.getCombatListener() != null && module.getCombatListener().isInCombat(player)) return;

        // Copies the real stacks into a new list, skipping null and air entries, so the slot count
        // below counts only actual stacks.
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && !drop.getType().isAir()) {
                items.add(drop.clone());
            }
        }

        // With nothing to store, normal death handling continues unchanged.
        if (items.isEmpty()) return;
        // When no spot is found, no chest is made and the drops stay on the ground as usual.
        Block primary = findSpot(player.getLocation().getBlock());
        if (primary == null) return;
        // A single chest holds 27 slots, so 28 or more stacks ask for a second half. For example,
        // 30 stacks give a double chest with 54 slots, while 27 stacks give a single chest.
        boolean needDouble = items.size() > 27;
        // When no neighbouring spot qualifies, secondary stays null and any overflow beyond 27
        // slots drops later as normal items.
        Block secondary = needDouble ? findSecondSpot(primary) : null;

        primary.setType(Material.CHEST, true);
        if (secondary != null) {
            secondary.setType(Material.CHEST, true);
            // If the two blocks do not pair into one chest, the second block is turned back into
            // air and the death falls back to a single chest.
            if (!mergeDoubleChest(primary, secondary)) {
                secondary.setType(Material.AIR, false);
                secondary = null;
            }
        }

        // Guards against the placement not producing a chest state. Both blocks are cleared, and
        // since the event drops have not been touched yet, the player keeps normal drops.
        if (!(primary.getState() instanceof org.bukkit.block.Chest state)) {
            primary.setType(Material.AIR, false);
            if (secondary != null) secondary.setType(Material.AIR, false);
            return;
        }

        Inventory chestInv = state.getInventory();
        if (secondary != null && !isMergedDouble(primary)) {
            // The two blocks did not pair up: fall back to a single chest and
            // let the overflow drop as usual.
            secondary.setType(Material.AIR, false);
            secondary = null;
            // Reads the block state again after the second half is removed, so the inventory used
            // below belongs to the single chest.
            if (!(primary.getState() instanceof org.bukkit.block.Chest single)) {
                primary.setType(Material.AIR, false);
                return;
            }
            state = single;
            chestInv = state.getInventory();
        }

        // addItem returns the stacks that did not fit, keyed by their index in the argument array;
        // the map is empty when everything fit.
        Map<Integer, ItemStack> leftover = chestInv.addItem(items.toArray(new ItemStack[0]));
        // Overflow that does not fit drops as normal vanilla items.
        event.getDrops().clear();
        // Only the leftovers remain as event drops; the stored items were cloned, so the drop list
        // can be cleared without affecting them.
        event.getDrops().addAll(leftover.values());

        // Absolute epoch-millisecond deadline. For example, 15 minutes gives now + 900,000. The
        // long literal keeps the multiplication in long arithmetic.
        long expiresAt = System.currentTimeMillis() + getExpirationMinutes() * 60_000L;
        // A single chest stores 0 for the second-half coordinates; the doubleChest flag decides
        // whether those coordinates are ever read.
        DeathChest chest = new DeathChest(
                UUID.randomUUID().toString(), player.getUniqueId(), player.getName(),
                primary.getWorld().getName(),
                primary.getX(), primary.getY(), primary.getZ(),
                secondary != null,
                secondary != null ? secondary.getX() : 0,
                secondary != null ? secondary.getY() : 0,
                secondary != null ? secondary.getZ() : 0,
                expiresAt, null);
        // The record is stored, indexed and given a hologram before save, so the written file
        // already holds the new hologram id.
        chests.put(chest.id, chest);
        index(chest);
        ensureHologram(chest);
        save();

        // Computed at send time; with the default lifetime this prints "15m" (or "14m 59s" if a
        // second has already passed).
        String remaining = formatRemaining(chest.expiresAt - System.currentTimeMillis());
        send(player, "<red>\uD83D\uDC80 <bold>Death Chest created!</bold></red>\n"
                + "<gray>\uD83D\uDCCD Location: <white>" + chest.world + " "
                + chest.x + ", " + chest.y + ", " + chest.z + "</white></gray>\n"
                + "<gray>\u23F3 Expires in: <gold>" + remaining + "</gold></gray>\n"
                + "<yellow>\u26A0 Get there before the timer runs out!</yellow>");
    }

    /**
     * Formats a duration in milliseconds as a readable countdown, e.g.
     * {@code 59s}, {@code 2m 30s}, {@code 1h 5m}.
     */
    private static String formatRemaining(long millis) {
        // Zero or negative durations print "0s", as do values under 1000 ms, since the seconds are
        // truncated.
        if (millis <= 0L) return "0s";
        long totalSeconds = millis / 1000L;
        long hours = totalSeconds / 3600L;
        // Worked example: 150,000 ms is 150 s, which gives 0 h, 2 m, 30 s and prints "2m 30s".
        // 3,900,000 ms is 3900 s, which gives 1 h, 5 m and prints "1h 5m"; seconds are dropped
        // whenever hours are shown.
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return minutes > 0L ? hours + "h " + minutes + "m" : hours + "h";
        }
        if (minutes > 0L) {
            return seconds > 0L ? minutes + "m " + seconds + "s" : minutes + "m";
        }
        return seconds + "s";
    }

    // --- interaction / protection ---

    /**
     * Right-click opens (vanilla handles the open), left-click claims all
     * items for the owner. Non-owners are denied on both.
     */
    public void handleInteract(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        // Resolves the clicked block through the block index, so clicks on ordinary blocks return
        // here at once.
        DeathChest chest = findByBlock(clicked);
        if (chest == null) return;

        Player player = event.getPlayer();
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Cancel for every hand, but only act on the main hand.
            event.setCancelled(true);
            // The interact event can fire once per hand, so acting only on the main hand makes
            // each click claim or deny exactly once.
            if (event.getHand() != EquipmentSlot.HAND) return;
            if (!chest.owner.equals(player.getUniqueId())) {
                deny(player);
                return;
            }
            claimAll(player, chest);
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // For the owner, a right-click passes through uncancelled and vanilla opens the chest.
            // Emptiness after items are taken by hand is handled through scheduleEmptyCheck.
            if (chest.owner.equals(player.getUniqueId())) return;
            event.setCancelled(true);
            deny(player);
        }
    }

    /**
     * Breaking a death chest is cancelled outright so its contents are never
     * dropped; the owner is pointed to left-click claiming instead.
     */
    public void handleBreak(BlockBreakEvent event) {
        DeathChest chest = findByBlock(event.getBlock());
        if (chest == null) return;

        // Cancelled for owners too; they are pointed to claiming instead.
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (chest.owner.equals(player.getUniqueId())) {
            // Goes through the shared throttle, so repeated break attempts within 3 s produce one
            // message.
            hint(player, "<yellow>Use <white>left-click <yellow>on your Death Chest to claim all items.</yellow>");
        } else {
            deny(player);
        }
    }

    /**
     * Hoppers, droppers and similar automation must not mix other items into
     * (or drain) a death chest, so moves touching one are blocked entirely.
     */
    public void handleMoveItem(InventoryMoveItemEvent event) {
        // Either side touching a tracked chest blocks the move, so a hopper can neither fill nor
        // drain one.
        if (involvesDeathChest(event.getSource()) || involvesDeathChest(event.getDestination())) {
            event.setCancelled(true);
        }
    }

    /**
     * Works for either half of a double chest, because index stores a key for both halves.
     */
    public boolean isTracked(Block block) {
        if (block == null) return false;
        return blockIndex.containsKey(blockKey(block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ()));
    }

    public DeathChest findByInventory(Inventory inventory) {
        if (inventory == null) return null;
        var holder = inventory.getHolder();
        if (holder == null) return null;
        // Only inventories whose holder block is a tracked death chest count.
        if (holder instanceof Chest chest) {
            return findByBlock(chest.getBlock());
        }
        // A double chest's inventory holder is the DoubleChest rather than a block, so each side
        // is looked up: left first, then right. A pair with only one tracked half still resolves.
        if (holder instanceof DoubleChest doubleChest) {
            if (doubleChest.getLeftSide() instanceof Chest left) {
                DeathChest found = findByBlock(left.getBlock());
                if (found != null) return found;
            }
            if (doubleChest.getRightSide() instanceof Chest right) {
                return findByBlock(right.getBlock());
            }
        }
        return null;
    }

    /**
     * Removes the chest blocks and the tracking record once the death inventory
     * is empty.
     */
    public void tryCleanupIfEmpty(DeathChest chest) {
        // A record already removed elsewhere is ignored, so calling this again after removal does
        // nothing.
        if (!chests.containsKey(chest.id)) return;
        // isInventoryEmpty also returns true when the block is missing or no longer a chest, so
        // such a record is dropped here as well.
        if (isInventoryEmpty(chest)) {
            removeChestBlocks(chest);
            removeRecord(chest);
            save();
        }
    }

    /** Schedules the empty check for the next tick so it sees the post-click contents. */
    public void scheduleEmptyCheck(Inventory inventory, java.util.UUID viewerId) {
        // The record is resolved now, and only its id is captured; one tick later the task checks
        // that the record still exists before acting.
        DeathChest chest = findByInventory(inventory);
        if (chest == null) return;
        String id = chest.id;
        // runTask defers the check to the next server tick, after the click has changed the
        // contents.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            DeathChest current = chests.get(id);
            if (current == null) return;
            if (!isInventoryEmpty(current)) return;
            // The chest is empty: close the viewer's GUI and remove the chest.
            Player viewer = org.bukkit.Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) {
                // The viewer's screen is closed before the blocks are removed beneath it.
                viewer.closeInventory();
            }
            tryCleanupIfEmpty(current);
        });
    }

    private boolean isInventoryEmpty(DeathChest chest) {
        Block primary = primaryBlock(chest);
        // An unloaded world, a missing block or a non-chest block counts as empty, so callers
        // treat the chest as gone.
        if (primary == null || !isChestBlock(primary)) return true;
        if (primary.getState() instanceof org.bukkit.inventory.InventoryHolder holder) {
            // For a merged pair, the primary's chest inventory covers both halves, so a single
            // scan checks all 54 slots.
            for (ItemStack item : holder.getInventory().getContents()) {
                if (item != null && !item.getType().isAir()) return false;
            }
            return true;
        }
        return true;
    }

    // --- claiming ---

    /**
     * Auto-equips armor and shields from the chest, then moves the rest into
     * the owner inventory. Anything that does not fit stays in the chest.
     */
    private void claimAll(Player player, DeathChest chest) {
        Block primary = primaryBlock(chest);
        // Without a chest block there is nothing to claim; only the record is dropped and the file
        // is rewritten.
        if (primary == null || !isChestBlock(primary)) {
            removeRecord(chest);
            save();
            return;
        }
        if (!(primary.getState() instanceof org.bukkit.inventory.InventoryHolder holder)) return;
        Inventory chestInv = holder.getInventory();

        // Cloned snapshots, so the chest can be cleared before the items are handed out.
        List<ItemStack> contents = new ArrayList<>();
        for (ItemStack item : chestInv.getContents()) {
            if (item != null && !item.getType().isAir()) {
                contents.add(item.clone());
            }
        }
        // An empty chest is simply removed together with its record.
        if (contents.isEmpty()) {
            removeChestBlocks(chest);
            removeRecord(chest);
            save();
            return;
        }

        // Armor and shields go to free equipment slots first; everything else goes through
        // addItem.
        List<ItemStack> remaining = new ArrayList<>();
        for (ItemStack item : contents) {
            if (!tryAutoEquip(player, item)) {
                remaining.add(item);
            }
        }

        // Clearing first, then putting back any overflow, keeps every item either with the player
        // or in the chest. For example, 40 stacks with room for 30 leave 10 stacks in the chest.
        chestInv.clear();
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(remaining.toArray(new ItemStack[0]));
        if (!overflow.isEmpty()) {
            chestInv.addItem(overflow.values().toArray(new ItemStack[0]));
            if (primary.getState() instanceof Chest state) state.update();
            send(player, "<yellow>Claimed what fits. <white>Some items remain in your Death Chest.</white></yellow>");
            // The record stays, still with its original expiry time, so the remaining items expire
            // on the same schedule.
            save();
            return;
        }

        if (primary.getState() instanceof Chest state) state.update();
        // Everything was moved, so the blocks, hologram and record are removed and the owner is
        // told.
        removeChestBlocks(chest);
        removeRecord(chest);
        save();
        send(player, "<green>\u2714 <white>Death Chest claimed.</white></green>");
    }

    /** Equips helmets, chestplates, leggings, boots and shields when slots are free. */
    private static boolean tryAutoEquip(Player player, ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        PlayerInventory inventory = player.getInventory();
        // Matching on the material-name suffix covers every armor material, such as IRON_HELMET or
        // NETHERITE_BOOTS.
        String name = item.getType().name();

        // Each slot is filled only when it is empty. With two helmets in the chest and a bare
        // head, the first is worn and the second goes to the inventory.
        if (name.endsWith("_HELMET") && isEmpty(inventory.getHelmet())) { inventory.setHelmet(item); return true; }
        if (name.endsWith("_CHESTPLATE") && isEmpty(inventory.getChestplate())) { inventory.setChestplate(item); return true; }
        if (name.endsWith("_LEGGINGS") && isEmpty(inventory.getLeggings())) { inventory.setLeggings(item); return true; }
        if (name.endsWith("_BOOTS") && isEmpty(inventory.getBoots())) { inventory.setBoots(item); return true; }
        if (item.getType() == Material.SHIELD && isEmpty(inventory.getItemInOffHand())) {
            inventory.setItemInOffHand(item);
            return true;
        }
        return false;
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir();
    }

    // --- expiration ---

    private void tickExpirations() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Iterates over a copy because expiring or removing a record changes chests.
        for (DeathChest chest : new ArrayList<>(chests.values())) {
            if (chest.expiresAt <= now) {
                // Expire only chunk-loaded chests; the rest are retried once
                // their chunk is loaded again.
                if (isChunkLoaded(chest)) {
                    expireChest(chest);
                    changed = true;
                }
            } else if (isChunkLoaded(chest) && !isChestBlock(primaryBlock(chest))) {
                // Block destroyed outside any handled event (explosion, water).
                removeRecord(chest);
                changed = true;
            }
        }
        // The file is written at most once per sweep, and only when something changed.
        if (changed) save();
    }

    /**
     * Removes stray {@code TextDisplay}s carrying the Death Chest hologram
     * text whose UUID is no longer tracked.
     */
    private void sweepOrphanHolograms() {
        // Collects the ids still in use, so holograms belonging to live records are kept.
        Set<UUID> referenced = new HashSet<>();
        for (DeathChest chest : chests.values()) {
            if (chest.hologramId != null) referenced.add(chest.hologramId);
        }
        for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
            for (TextDisplay display : world.getEntitiesByClass(TextDisplay.class)) {
                if (referenced.contains(display.getUniqueId())) continue;
                Component text = display.text();
                if (text == null) continue;
                String plain;
                try {
                    plain = PlainTextComponentSerializer.plainText().serialize(text);
                } catch (Exception ignored) {
                    continue;
                }
                // Matches the two text lines that ensureHologram writes, so unrelated text
                // displays are left alone.
                if (plain.contains("Death Chest") && plain.contains("Left-click: Take All")) {
                    display.remove();
                }
            }
        }
    }

    private void expireChest(DeathChest chest) {
        // Blocks are cleared before removeRecord, because removeChestBlocks only clears blocks
        // that are still in the index. The chest is set to air with its contents, so the items are
        // gone, and the owner is told only if online.
        removeChestBlocks(chest);
        removeRecord(chest);
        Player owner = Bukkit.getPlayer(chest.owner);
        if (owner != null && owner.isOnline()) {
            send(owner, "<red>\uD83D\uDC80 <bold>Your Death Chest has expired!</bold></red>\n"
                    + "<gray>\u23F0 The remaining items have been permanently removed.</gray>");
        }
    }

    private void removeChestBlocks(DeathChest chest) {
        Block primary = primaryBlock(chest);
        // The isIndexed check limits clearing to blocks that still belong to a record; every
        // caller therefore runs this before removeRecord.
        if (primary != null && isChestBlock(primary) && isIndexed(primary)) {
            primary.setType(Material.AIR, false);
        }
        if (chest.doubleChest) {
            Block secondary = secondaryBlock(chest);
            if (secondary != null && isChestBlock(secondary) && isIndexed(secondary)) {
                secondary.setType(Material.AIR, false);
            }
        }
        removeHologram(chest);
    }

    /**
     * Drops the record from both maps (both halves for a double chest) and removes its hologram.
     * It does not touch the blocks or save; callers do that.
     */
    private void removeRecord(DeathChest chest) {
        chests.remove(chest.id);
        blockIndex.remove(blockKey(chest.world, chest.x, chest.y, chest.z));
        if (chest.doubleChest) {
            blockIndex.remove(blockKey(chest.world, chest.x2, chest.y2, chest.z2));
        }
        removeHologram(chest);
    }

    // --- lookup ---

    private DeathChest findByBlock(Block block) {
        // An index miss returns null, and so does an index hit whose record is already gone.
        String id = blockIndex.get(blockKey(block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ()));
        if (id == null) return null;
        return chests.get(id);
    }

    private boolean isIndexed(Block block) {
        return blockIndex.containsKey(blockKey(block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ()));
    }

    private void index(DeathChest chest) {
        blockIndex.put(blockKey(chest.world, chest.x, chest.y, chest.z), chest.id);
        if (chest.doubleChest) {
            blockIndex.put(blockKey(chest.world, chest.x2, chest.y2, chest.z2), chest.id);
        }
    }

    /**
     * For example, world "world" at 10, 64, -3 gives "world;10;64;-3".
     */
    private static String blockKey(String world, int x, int y, int z) {
        return world + ";" + x + ";" + y + ";" + z;
    }

    // --- block access ---

    private Block primaryBlock(DeathChest chest) {
        World world = Bukkit.getWorld(chest.world);
        if (world == null) return null;
        return world.getBlockAt(chest.x, chest.y, chest.z);
    }

    private Block secondaryBlock(DeathChest chest) {
        World world = Bukkit.getWorld(chest.world);
        if (world == null) return null;
        return world.getBlockAt(chest.x2, chest.y2, chest.z2);
    }

    private boolean isChunkLoaded(DeathChest chest) {
        World world = Bukkit.getWorld(chest.world);
        if (world == null) return false;
        // Shifting right by 4 turns a block coordinate into a chunk coordinate and floors
        // negatives: x = 17 gives chunk 1, and x = -1 gives chunk -1. Only the primary block's
        // chunk is checked.
        return world.isChunkLoaded(chest.x >> 4, chest.z >> 4);
    }

    private static boolean isChestBlock(Block block) {
        return block != null && block.getType() == Material.CHEST;
    }

    // --- placement ---

    private Block findSpot(Block origin) {
        // Candidates are ordered as the death block, up to five blocks straight above it, then
        // rings at radius 1 and then 2 at heights 0 to 3. That is 1 + 5 + 8×4 + 16×4 = 102
        // candidates at most.
        List<Block> candidates = new ArrayList<>();
        candidates.add(origin);
        for (int i = 1; i <= 5; i++) {
            candidates.add(origin.getRelative(BlockFace.UP, i));
        }
        // Expand outward layer by layer (radius 1, then 2) so close cells win.
        for (int r = 1; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeping only cells whose Chebyshev distance equals r keeps just the ring's
                    // border: 8 columns at r = 1 and 16 at r = 2.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = 0; dy <= 3; dy++) {
                        candidates.add(origin.getRelative(dx, dy, dz));
                    }
                }
            }
        }
        for (Block candidate : candidates) {
            // Candidates in unloaded chunks are skipped, so no block lookup here forces a chunk
            // load.
            if (!candidate.getWorld().isChunkLoaded(candidate.getX() >> 4, candidate.getZ() >> 4)) continue;
            if (isPlaceable(candidate) && !hasAdjacentChest(candidate, null)) {
                return candidate;
            }
        }
        return null;
    }

    private Block findSecondSpot(Block primary) {
        // Only same-height horizontal neighbours are tried, in the order east, west, north, south;
        // the primary is ignored in the adjacency check because it is the chest being paired with.
        for (BlockFace side : SIDES) {
            Block candidate = primary.getRelative(side);
            if (!candidate.getWorld().isChunkLoaded(candidate.getX() >> 4, candidate.getZ() >> 4)) continue;
            if (isPlaceable(candidate) && !hasAdjacentChest(candidate, primary)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isPlaceable(Block block) {
        // Air and any liquid are always overwritten.
        if (block.getType().isAir()) return true;
        if (block.isLiquid()) return true;
        // Replaceable blocks such as grass may be overwritten, but never a
        // block holding an inventory.
        return block.isReplaceable() && !(block.getState() instanceof org.bukkit.inventory.InventoryHolder);
    }

    private static boolean hasAdjacentChest(Block block, Block ignore) {
        for (BlockFace side : SIDES) {
            Block neighbour = block.getRelative(side);
            // Lets findSecondSpot ignore the primary, which is already a chest.
            if (ignore != null && neighbour.equals(ignore)) continue;
            if (neighbour.getType() == Material.CHEST || neighbour.getType() == Material.TRAPPED_CHEST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to pair both blocks into a double chest: first as two singles,
     * then with both LEFT/RIGHT assignments. Returns whether the primary
     * ends up as a merged double chest.
     */
    private static boolean mergeDoubleChest(Block primary, Block secondary) {
        int dx = secondary.getX() - primary.getX();
        // The facing is perpendicular to the pair's axis: halves that differ along x face north,
        // and halves that differ along z face east.
        BlockFace facing = dx != 0 ? BlockFace.NORTH : BlockFace.EAST;

        setChestData(primary, facing, org.bukkit.block.data.type.Chest.Type.SINGLE);
        setChestData(secondary, facing, org.bukkit.block.data.type.Chest.Type.SINGLE);
        // With physics applied, two single chests placed this way may already have paired on their
        // own.
        if (isMergedDouble(primary)) return true;

        BlockFace leftDir = leftOf(facing);
        // For example, facing NORTH, left is WEST; a secondary at x - 1 makes secondaryIsLeft
        // true, so the primary becomes RIGHT and the secondary LEFT.
        boolean secondaryIsLeft = isOffsetTowards(secondary, primary, leftDir);

        setChestData(primary, facing,
                secondaryIsLeft ? org.bukkit.block.data.type.Chest.Type.RIGHT
                        : org.bukkit.block.data.type.Chest.Type.LEFT);
        setChestData(secondary, facing,
                secondaryIsLeft ? org.bukkit.block.data.type.Chest.Type.LEFT
                        : org.bukkit.block.data.type.Chest.Type.RIGHT);
        if (isMergedDouble(primary)) return true;

        // The third attempt swaps the LEFT/RIGHT assignment in case the previous one did not
        // merge.
        setChestData(primary, facing,
                secondaryIsLeft ? org.bukkit.block.data.type.Chest.Type.LEFT
                        : org.bukkit.block.data.type.Chest.Type.RIGHT);
        setChestData(secondary, facing,
                secondaryIsLeft ? org.bukkit.block.data.type.Chest.Type.RIGHT
                        : org.bukkit.block.data.type.Chest.Type.LEFT);
        return isMergedDouble(primary);
    }

    private static void setChestData(Block block, BlockFace facing, org.bukkit.block.data.type.Chest.Type type) {
        // A block whose data is not chest data is left unchanged.
        if (!(block.getBlockData() instanceof org.bukkit.block.data.type.Chest data)) return;
        data.setFacing(facing);
        data.setType(type);
        // Apply with physics so the neighbouring half is updated too.
        block.setBlockData(data, true);
    }

    /**
     * A pair counts as merged only when the primary block reports a
     * RIGHT/LEFT type AND its inventory is a 54-slot DoubleChest.
     */
    private static boolean isMergedDouble(Block primary) {
        if (!(primary.getBlockData() instanceof org.bukkit.block.data.type.Chest data)) {
            return false;
        }
        if (data.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) {
            return false;
        }
        if (!(primary.getState() instanceof org.bukkit.block.Chest chest)) {
            return false;
        }
        Inventory inventory = chest.getInventory();
        // 54 slots means two 27-slot halves joined into one inventory.
        if (inventory.getSize() != 54) {
            return false;
        }
        return inventory.getHolder() instanceof DoubleChest;
    }

    private static BlockFace leftOf(BlockFace facing) {
        if (facing == BlockFace.NORTH) return BlockFace.WEST;
        if (facing == BlockFace.SOUTH) return BlockFace.EAST;
        if (facing == BlockFace.EAST) return BlockFace.NORTH;
        // Both WEST and any other face fall through to SOUTH; mergeDoubleChest only ever passes
        // NORTH or EAST.
        return BlockFace.SOUTH;
    }

    /** Whether {@code target} is exactly one block in {@code direction} from {@code origin}. */
    private static boolean isOffsetTowards(Block target, Block origin, BlockFace direction) {
        // Only x and z are compared; a difference in y is not checked.
        return target.getX() - origin.getX() == direction.getModX()
                && target.getZ() - origin.getZ() == direction.getModZ();
    }

    // --- inventory protection ---

    private boolean involvesDeathChest(Inventory inventory) {
        if (inventory == null) return false;
        var holder = inventory.getHolder();
        if (holder == null) return false;
        if (holder instanceof Chest chest) {
            return isTracked(chest.getBlock());
        }
        // A double chest counts when either half is tracked.
        if (holder instanceof DoubleChest doubleChest) {
            return isHolderDeathChest(doubleChest.getLeftSide())
                    || isHolderDeathChest(doubleChest.getRightSide());
        }
        return false;
    }

    private boolean isHolderDeathChest(org.bukkit.inventory.InventoryHolder holder) {
        if (holder instanceof Chest chest) {
            return isTracked(chest.getBlock());
        }
        return false;
    }

    // --- holograms ---

    /** Spawns the hologram, or keeps an existing one still alive in the world. */
    private void ensureHologram(DeathChest chest) {
        if (chest.hologramId != null) {
            World world = Bukkit.getWorld(chest.world);
            // A stored id that no longer resolves to a text display is forgotten, and a new
            // display is spawned below.
            if (world != null && world.getEntity(chest.hologramId) instanceof TextDisplay) {
                return;
            }
            chest.hologramId = null;
        }
        Location location = hologramLocation(chest);
        if (location == null) return;
        // Configuring inside the spawn callback sets up the entity before it is added to the
        // world.
        TextDisplay display = location.getWorld().spawn(location, TextDisplay.class, entity -> {
            entity.setBillboard(Display.Billboard.CENTER);
            entity.setAlignment(TextDisplay.TextAlignment.CENTER);
            entity.text(MiniMessage.miniMessage().deserialize(
                    "<gold><bold>Death Chest</bold></gold>\n"
                            + "<gray>Owner: <white>" + escape(chest.ownerName) + "</white></gray>\n"
                            + "<gray>Right-click: Open</gray>\n"
                            + "<gray>Left-click: Take All</gray>"));
        });
        chest.hologramId = display.getUniqueId();
    }

    private Location hologramLocation(DeathChest chest) {
        World world = Bukkit.getWorld(chest.world);
        if (world == null) return null;
        // Only place holograms in loaded chunks.
        if (!world.isChunkLoaded(chest.x >> 4, chest.z >> 4)) return null;
        // A single chest at x = 10, z = 4 gets (10.5, y + 2.2, 4.5); a double with x2 = 11 gets
        // (10 + 11) / 2.0 + 0.5 = 11.0, the midpoint of the two blocks.
        double x = chest.x + 0.5;
        double z = chest.z + 0.5;
        if (chest.doubleChest) {
            x = (chest.x + chest.x2) / 2.0 + 0.5;
            z = (chest.z + chest.z2) / 2.0 + 0.5;
        }
        return new Location(world, x, chest.y + 2.2, z);
    }

    private void removeHologram(DeathChest chest) {
        if (chest.hologramId == null) return;
        World world = Bukkit.getWorld(chest.world);
        // The entity is removed only when its chunk is loaded. The id is forgotten either way, so
        // a leftover display is later caught by sweepOrphanHolograms during load.
        if (world != null
                && world.isChunkLoaded(chest.x >> 4, chest.z >> 4)
                && world.getEntity(chest.hologramId) instanceof TextDisplay display) {
            display.remove();
        }
        chest.hologramId = null;
    }

    // --- internals ---

    private void ensureExpirationDefault() {
        YamlConfiguration config = module.getFeatureManager().getModuleConfig("qol");
        if (config == null) return;
        // The default is written only when the key is absent, so an existing value survives
        // reloads.
        if (!config.contains(EXPIRATION_KEY)) {
            config.set(EXPIRATION_KEY, DEFAULT_EXPIRATION_MINUTES);
            module.getFeatureManager().saveModuleConfig("qol");
        }
    }

    private DeathChest readRecord(String id, ConfigurationSection section) {
        if (section == null) return null;
        try {
            // A missing owner yields "", which UUID.fromString rejects with
            // IllegalArgumentException; the catch below then skips the record.
            UUID owner = UUID.fromString(section.getString("owner", ""));
            String ownerName = section.getString("ownerName", "Unknown");
            String world = section.getString("world", "");
            if (world.isEmpty()) return null;
            return new DeathChest(
                    id, owner, ownerName, world,
                    section.getInt("x"), section.getInt("y"), section.getInt("z"),
                    section.getBoolean("double", false),
                    section.getInt("x2"), section.getInt("y2"), section.getInt("z2"),
                    section.getLong("expiresAt", 0L),
                    parseUuid(section.getString("hologram", null)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static UUID parseUuid(String value) {
        // A missing or malformed hologram id becomes null, so ensureHologram spawns a fresh
        // display.
        if (value == null || value.isEmpty()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void startTask() {
        // Cancelling first guarantees at most one sweep timer.
        cancelTask();
        // Expiry sweep every 600 ticks (30 seconds), starting after 100 ticks.
        expiryTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickExpirations, 100L, 600L);
    }

    private void cancelTask() {
        if (expiryTask != null) {
            expiryTask.cancel();
            expiryTask = null;
        }
    }

    private void deny(Player player) {
        long now = System.currentTimeMillis();
        Long last = messageThrottle.get(player.getUniqueId());
        // For example, a denial sent at t = 0 suppresses another at t = 2000, and the next one is
        // sent at t = 3000 or later; hint shares the same timestamps.
        if (last != null && now - last < MESSAGE_THROTTLE_MS) return;
        messageThrottle.put(player.getUniqueId(), now);
        send(player, "<red>\u2716 <white>This Death Chest belongs to someone else.</white></red>");
    }

    private void hint(Player player, String message) {
        long now = System.currentTimeMillis();
        Long last = messageThrottle.get(player.getUniqueId());
        if (last != null && now - last < MESSAGE_THROTTLE_MS) return;
        messageThrottle.put(player.getUniqueId(), now);
        send(player, message);
    }

    private static void send(Player player, String miniMessage) {
        player.sendMessage(MiniMessage.miniMessage().deserialize(miniMessage));
    }

    private static String escape(String value) {
        if (value == null) return "Unknown";
        // A null name shows as "Unknown"; angle brackets are replaced so the name cannot open or
        // close tags.
        return value.replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One protected death chest record. */
    public static final class DeathChest {
        /**
         * A random UUID string for new chests, or the map key when the record is read from the
         * file.
         */
        final String id;
        final UUID owner;
        final String ownerName;
        final String world;
        final int x, y, z;
        /**
         * When false, x2, y2 and z2 are not read; new single chests store 0 in them.
         */
        final boolean doubleChest;
        final int x2, y2, z2;
        /**
         * Absolute epoch-millisecond deadline, compared directly against System.currentTimeMillis.
         */
        final long expiresAt;
        /**
         * The only mutable field; null when no display is known, and reassigned by ensureHologram
         * and removeHologram.
         */
        UUID hologramId;

        DeathChest(String id, UUID owner, String ownerName, String world,
                   int x, int y, int z, boolean doubleChest,
                   int x2, int y2, int z2, long expiresAt, UUID hologramId) {
            this.id = id;
            this.owner = owner;
            this.ownerName = ownerName;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.doubleChest = doubleChest;
            this.x2 = x2;
            this.y2 = y2;
            this.z2 = z2;
            this.expiresAt = expiresAt;
            this.hologramId = hologramId;
        }
    }

}
