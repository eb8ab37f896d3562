package me.cydarix.jettunified.modules.smpcore.listeners;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.DeathChestManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Implements the SMP QOL feature set:
 *
 * <ul>
 *   <li>Vein miner      - breaking an ore with a pickaxe breaks the connected ore blocks</li>
 *   <li>Tree capitator  - breaking a log with an axe fells the tree and replants it</li>
 *   <li>Auto smelt      - drops pass through smelt recipe</li>
 *   <li>Auto pickup     - drops fly into the breaker's inventory</li>
 *   <li>Crop replant    - fully-grown crop converts back to age 0 in place</li>
 *   <li>Silk spawners   - mining a spawner with silk touch drops a single spawner with EntityType stored</li>
 *   <li>Death chest     - events routed through the DeathChestManager</li>
 *   <li>Double doors    - opening one door of a pair opens the other</li>
 * </ul>
 *
 * <p>Each feature respects the FeatureManager toggle.</p>
 */
public class QolListener implements Listener {

    private final JettUnified plugin;
    private final SMPCoreModule module;

    /** Maximum number of extra blocks the vein miner collects. */
    private static final int MAX_VEIN_SIZE = 64;

    /** Safety caps on tree-capitator. */
    private static final int MAX_TIMBER_LOGS = 100;
    /**
     * Caps the leaf walk separately from the logs, so leaves add at most 200 blocks per felling.
     */
    private static final int MAX_TIMBER_LEAVES = 200;

    /** Six orthogonal neighbours (vein miner uses face adjacency). */
    private static final BlockFace[] NEIGHBOURS = {
            BlockFace.UP, BlockFace.DOWN,
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    /** Drop types that auto-smelt converts. */
    private static final Set<Material> SMELTABLE_DROPS = EnumSet.of(
            Material.RAW_IRON, Material.RAW_GOLD, Material.RAW_COPPER, Material.ANCIENT_DEBRIS
    );

    /** Crop types that we know how to reset to age 0. */
    private static final Set<Material> REPLANT_CROPS = EnumSet.of(
            Material.WHEAT, Material.CARROTS, Material.POTATOES,
            Material.BEETROOTS, Material.NETHER_WART, Material.COCOA
    );

    /** Cached "raw material -> smelted stack" lookups built from cooking recipes. */
    private final Map<Material, ItemStack> smeltCache = new HashMap<>();

    /**
     * Guard for vein-miner so the synthetic BlockBreakEvents we fire
     * don't recursively cascade into more vein mining.
     */
    private final Set<Block> veinGuard = new HashSet<>();
    /**
     * True only while onBlockBreak is firing its synthetic events.
     */
    private boolean processingVein = false;

    /** Tree-capitator equivalents. */
    private final Set<Block> timberGuard = new HashSet<>();
    /**
     * True only while onTimberBreak is firing its synthetic events.
     */
    private boolean processingTimber = false;

    /**
     * Per-block guard for double-door cascading - mirrors the
     * vein/timber guards. Holds the partner door's blocks while its state
     * is being mirrored.
     */
    private final Set<Block> doubleDoorGuard = new HashSet<>();

    /**
     * Log and wood materials mapped to a "wood family" string. We use this for two jobs:
     * (1) match a contiguous chain of the same-family logs and (2) map the family to the
     * matching sapling so we can replant it after the chop.
     */
    private static final Map<Material, String> TIMBER_LOG_FAMILY = new HashMap<>();
    private static final Map<String, Material> TIMBER_SAPLING = new HashMap<>();

    static {
        // matchMaterial returns null for names the running server does not know. Such a family
        // then simply has no sapling or no logs and is never felled or replanted.
        registerTimberFamily("oak",      "OAK_SAPLING",      "OAK_LOG", "STRIPPED_OAK_LOG", "OAK_WOOD", "STRIPPED_OAK_WOOD");
        registerTimberFamily("birch",    "BIRCH_SAPLING",    "BIRCH_LOG", "STRIPPED_BIRCH_LOG", "BIRCH_WOOD", "STRIPPED_BIRCH_WOOD");
        registerTimberFamily("spruce",   "SPRUCE_SAPLING",   "SPRUCE_LOG", "STRIPPED_SPRUCE_LOG", "SPRUCE_WOOD", "STRIPPED_SPRUCE_WOOD");
        registerTimberFamily("jungle",   "JUNGLE_SAPLING",   "JUNGLE_LOG", "STRIPPED_JUNGLE_LOG", "JUNGLE_WOOD", "STRIPPED_JUNGLE_WOOD");
        registerTimberFamily("acacia",   "ACACIA_SAPLING",   "ACACIA_LOG", "STRIPPED_ACACIA_LOG", "ACACIA_WOOD", "STRIPPED_ACACIA_WOOD");
        registerTimberFamily("dark_oak", "DARK_OAK_SAPLING", "DARK_OAK_LOG", "STRIPPED_DARK_OAK_LOG", "DARK_OAK_WOOD", "STRIPPED_DARK_OAK_WOOD");
        registerTimberFamily("cherry",   "CHERRY_SAPLING",   "CHERRY_LOG", "STRIPPED_CHERRY_LOG", "CHERRY_WOOD", "STRIPPED_CHERRY_WOOD");
        registerTimberFamily("mangrove", "MANGROVE_PROPAGULE", "MANGROVE_LOG", "STRIPPED_MANGROVE_LOG", "MANGROVE_WOOD", "STRIPPED_MANGROVE_WOOD");
        registerTimberFamily("pale_oak", "PALE_OAK_SAPLING",  "PALE_OAK_LOG", "STRIPPED_PALE_OAK_LOG", "PALE_OAK_WOOD", "STRIPPED_PALE_OAK_WOOD");
    }

    private static void registerTimberFamily(String family, String saplingName, String... logAndStrippedNames) {
        Material sapling = Material.matchMaterial(saplingName);
        if (sapling != null) {
            TIMBER_SAPLING.put(family, sapling);
        }
        for (String logName : logAndStrippedNames) {
            Material log = Material.matchMaterial(logName);
            if (log != null) {
                TIMBER_LOG_FAMILY.put(log, family);
            }
        }
    }

    /** PDC key used to tag a spawner ItemStack with the EntityType it should hold on place. */
    private final NamespacedKey silkSpawnerKey;

    public QolListener(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
        // The key is namespaced by the plugin. Changing the path leaves existing spawner items
        // without a readable tag.
        this.silkSpawnerKey = new NamespacedKey(plugin, "silk_spawner_type");
    }

    // ---------------------------------------------------------------------
    // Vein miner / auto-smelt / auto-pickup share the BlockBreakEvent pass.
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Handles the vein miner. The four BlockBreakEvent handlers all hear the synthetic events
        // fired below, so while either flag is set they stand aside. The vein and timber features
        // check each other's flag, so a break fired by one never starts the other.
        if (processingVein || processingTimber) return;
        if (veinGuard.contains(event.getBlock()) || timberGuard.contains(event.getBlock())) return;

        Player player = event.getPlayer();
        // Only survival and adventure players trigger the feature. Creative and spectator breaks
        // are ignored.
        if (player.getGameMode() != org.bukkit.GameMode.SURVIVAL
                && player.getGameMode() != org.bukkit.GameMode.ADVENTURE) {
            return;
        }
        if (!module.getFeatureManager().isEnabled("qol.vein-miner")) return;

        Block origin = event.getBlock();
        if (!isVeinOre(origin.getType())) return;

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (!isPickaxe(tool)) return;

        // The vein holds only neighbours of the origin, never the origin itself. The origin still
        // breaks through this vanilla event, so up to 65 blocks go in total.
        Set<Block> vein = collectVein(origin);
        if (vein.isEmpty()) return;

        // Read once per break, so all blocks in one vein are handled the same way.
        boolean smelt = module.getFeatureManager().isEnabled("qol.auto-smelt");
        boolean pickup = module.getFeatureManager().isEnabled("qol.auto-pickup");

        // Set before the first synthetic event and cleared in finally, even when a listener
        // throws.
        processingVein = true;
        try {
            for (Block block : vein) {
                // A return inside the try still runs the finally, so the flag and guard are always
                // reset.
                if (tool.getType().isAir() || tool.getAmount() <= 0) return;
                // The per-block guard covers the one synthetic event in flight.
                veinGuard.add(block);
                BlockBreakEvent synthetic = new BlockBreakEvent(block, player);
                plugin.getServer().getPluginManager().callEvent(synthetic);
                veinGuard.remove(block);
                if (synthetic.isCancelled()) continue;
                // Checked again after the event as well as before it, because a listener may have
                // used up or replaced the held stack. No block is broken with an empty hand.
                if (tool.getType().isAir() || tool.getAmount() <= 0) return;
                // Track the new drops when they must be suppressed (dropItems = false)
                // or passed through auto-smelt / auto-pickup.
                boolean handleDrops = !synthetic.isDropItems() || smelt || pickup;
                // The item entities near the block are recorded before the break. Only entities
                // missing from this set count as drops of this break, which keeps items already
                // lying nearby untouched.
                Set<Entity> before = handleDrops ? nearbyItems(block) : null;
                // breakNaturally drops items whatever the event's drop flag says. So when a
                // listener turned drops off, the new items are removed afterwards in
                // processNewbornDrops rather than prevented here.
                block.breakNaturally(tool);
                if (handleDrops) {
                    processNewbornDrops(block, before, player, !synthetic.isDropItems(), smelt, pickup);
                }
                // Costs one durability point per extra block. The origin's durability is charged
                // by the vanilla break.
                tool.damage(1, player);
            }
        } finally {
            processingVein = false;
            veinGuard.clear();
        }
    }

    // ---------------------------------------------------------------------
    // Tree-Capitator: break a single log with an axe to fell the whole tree.
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTimberBreak(BlockBreakEvent event) {
        // Fells a tree when a family log is broken with an axe, in survival or adventure mode
        // only. It follows the same guard rules as the vein miner.
        if (processingTimber || processingVein) return;
        if (timberGuard.contains(event.getBlock()) || veinGuard.contains(event.getBlock())) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != org.bukkit.GameMode.SURVIVAL
                && player.getGameMode() != org.bukkit.GameMode.ADVENTURE) {
            return;
        }
        if (!module.getFeatureManager().isEnabled("qol.tree-capitator")) return;

        Block origin = event.getBlock();
        String family = TIMBER_LOG_FAMILY.get(origin.getType());
        if (family == null) return;

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (!isAxe(tool)) return;

        Set<Block> logs = collectTimberLogs(origin, family);
        if (logs.isEmpty()) return;

        // Leaves are gathered from the FULL tree (origin + collected logs).
        Set<Block> treeBlocks = new LinkedHashSet<>();
        treeBlocks.add(origin);
        treeBlocks.addAll(logs);
        Set<Block> leaves = collectTimberLeaves(treeBlocks);

        // Pick the bottommost log as the canonical trunk-foot. Used both as the replant
        // anchor (sapling pops here) and as the comparison reference for resolveReplantSpots.
        Block base = origin;
        // Strict less-than means the origin wins a tie at the lowest layer.
        for (Block log : logs) {
            if (log.getY() < base.getY()) base = log;
        }
        Material sapling = TIMBER_SAPLING.get(family);
        // The spots are worked out before any log is broken, because the base layer has to be read
        // from blocks that are still standing.
        List<Block> replantSpots = resolveReplantSpots(treeBlocks, base, family);

        boolean smelt = module.getFeatureManager().isEnabled("qol.auto-smelt");
        boolean pickup = module.getFeatureManager().isEnabled("qol.auto-pickup");

        processingTimber = true;
        try {
            // Pass 1: break logs in BFS order, one durability point each.
            for (Block block : logs) {
                // Here break, not return, so the leaf pass and the replant still run after the
                // tool gives out part way through the trunk.
                if (tool.getType().isAir() || tool.getAmount() <= 0) break;
                timberGuard.add(block);
                BlockBreakEvent synthetic = new BlockBreakEvent(block, player);
                plugin.getServer().getPluginManager().callEvent(synthetic);
                timberGuard.remove(block);
                if (synthetic.isCancelled()) continue;
                if (tool.getType().isAir() || tool.getAmount() <= 0) break;
                boolean handleDrops = !synthetic.isDropItems() || smelt || pickup;
                Set<Entity> before = handleDrops ? nearbyItems(block) : null;
                block.breakNaturally(tool);
                if (handleDrops) {
                    processNewbornDrops(block, before, player, !synthetic.isDropItems(), smelt, pickup);
                }
                tool.damage(1, player);
            }

            // Pass 2: break the leaves. These do not cost tool durability.
            for (Block leaf : leaves) {
                // Checked again because a leaf can change between collection and this pass, for
                // example when breaking a log lets it decay or another handler alters it. Leaves
                // cost no durability.
                if (!Tag.LEAVES.isTagged(leaf.getType())) continue;
                timberGuard.add(leaf);
                BlockBreakEvent synthetic = new BlockBreakEvent(leaf, player);
                plugin.getServer().getPluginManager().callEvent(synthetic);
                timberGuard.remove(leaf);
                if (synthetic.isCancelled()) continue;
                boolean handleDrops = !synthetic.isDropItems() || smelt || pickup;
                Set<Entity> before = handleDrops ? nearbyItems(leaf) : null;
                leaf.breakNaturally(tool);
                if (handleDrops) {
                    processNewbornDrops(leaf, before, player, !synthetic.isDropItems(), smelt, pickup);
                }
            }

            // Pass 3: replant the saplings into empty spots.
            if (sapling != null) plugin.getServer().getScheduler().runTask(plugin, () -> {
                for (Block spot : replantSpots) {
                    // The task runs a tick later, so the chunk may have unloaded in between.
                    // Shifting by 4 turns a block coordinate into a chunk coordinate, for example
                    // x = -17 gives chunk -2.
                    if (!spot.getWorld().isChunkLoaded(spot.getX() >> 4, spot.getZ() >> 4)) continue;
                    if (spot.getType().isAir()) {
                        // Only air is filled, so nothing placed in the meantime is overwritten.
                        // Physics is off, so the sapling is set without triggering neighbour
                        // updates.
                        spot.setType(sapling, false);
                    }
                }
            });
        } finally {
            processingTimber = false;
            timberGuard.clear();
        }
    }

    /**
     * Once the block has been removed (breakNaturally), we look for item entities that
     * were not present before the break. Optionally smelt them and/or pickup.
     *
     * @param suppressDrops when true, the synthetic BlockBreakEvent had drops disabled, so
     *                      the new items are removed without any further handling.
     */
    private void processNewbornDrops(Block block, Set<Entity> before, Player player, boolean suppressDrops,
                                     boolean smelt, boolean pickup) {
        for (Entity entity : nearbyItems(block)) {
            if (before.contains(entity)) continue;
            if (!(entity instanceof Item item)) continue;

            if (suppressDrops) {
                item.remove();
                continue;
            }
            if (smelt) {
                ItemStack smelted = smeltResult(item.getItemStack());
                if (smelted != null) {
                    item.setItemStack(smelted);
                }
            }
            if (pickup) {
                pickupInto(item, player);
            }
        }
    }

    // ---------------------------------------------------------------------
    // BlockDropItemEvent: catches drops when the player breaks a single
    // block (vanilla break path). Smelt + auto-pickup applies.
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockDropItem(BlockDropItemEvent event) {
        // Handles drops from ordinary single-block breaks, after other listeners had their say at
        // lower priorities.
        boolean smelt = module.getFeatureManager().isEnabled("qol.auto-smelt");
        boolean pickup = module.getFeatureManager().isEnabled("qol.auto-pickup");
        if (!smelt && !pickup) return;

        Player player = event.getPlayer();
        // Iterates a copy, so the loop is not affected by changes to the event's list.
        for (Item item : new ArrayList<>(event.getItems())) {
            if (smelt) {
                ItemStack smelted = smeltResult(item.getItemStack());
                if (smelted != null) {
                    item.setItemStack(smelted);
                }
            }
            if (pickup) {
                pickupInto(item, player);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Crop replant: when a fully-aged crop is broken, schedule a respawn at age 0.
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCropReplant(BlockBreakEvent event) {
        // Skip blocks broken by the vein miner / timber passes.
        if (processingVein || processingTimber) return;

        // Runs at MONITOR, so it acts only on breaks no other listener cancelled. The block is
        // still the grown crop during the event, which is why the reset waits a tick.
        Block block = event.getBlock();
        if (veinGuard.contains(block) || timberGuard.contains(block)) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != org.bukkit.GameMode.SURVIVAL
                && player.getGameMode() != org.bukkit.GameMode.ADVENTURE) {
            return;
        }
        if (!module.getFeatureManager().isEnabled("qol.crop-replant")) return;

        Material crop = block.getType();
        if (!REPLANT_CROPS.contains(crop)) return;
        if (!(block.getBlockData() instanceof Ageable ageable)) return;
        if (ageable.getAge() != ageable.getMaximumAge()) return;

        // Capture a clone of the BlockData before the break so we can re-apply
        // the cocoa facing once we set the block type back.
        BlockData snapshot = block.getBlockData().clone();

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) return;
            // Replants only if the break went through and left air, so anything placed in the
            // meantime is kept.
            if (!block.getType().isAir()) return;

            block.setType(crop, false);
            // setType can fail to hold, for example when the block below no longer supports the
            // crop. In that case nothing more is done.
            if (block.getType() != crop) return;

            BlockData fresh = block.getBlockData();
            // A fresh cocoa block takes the default facing. The old facing is copied onto the new
            // data, and it is written by the setBlockData below, which works because Cocoa is also
            // Ageable.
            if (snapshot instanceof org.bukkit.block.data.type.Cocoa cocoaSnap
                    && fresh instanceof org.bukkit.block.data.type.Cocoa cocoaFresh) {
                cocoaFresh.setFacing(cocoaSnap.getFacing());
            }
            if (fresh instanceof Ageable af) {
                af.setAge(0);
                block.setBlockData(af, false);
            }
        });
    }

    // ---------------------------------------------------------------------
    // Silk spawners: silk-touch pickaxe drops a spawner with EntityType PDC.
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSilkSpawnerBreak(BlockBreakEvent event) {
        if (processingVein || processingTimber) return;
        Block block = event.getBlock();
        if (veinGuard.contains(block)
                || timberGuard.contains(block)
                || doubleDoorGuard.contains(block)) {
            return;
        }
        if (block.getType() != Material.SPAWNER) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != org.bukkit.GameMode.SURVIVAL
                && player.getGameMode() != org.bukkit.GameMode.ADVENTURE) {
            return;
        }
        if (!module.getFeatureManager().isEnabled("qol.silk-spawners")) return;

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (!isPickaxe(tool)) return;
        if (tool.getEnchantmentLevel(Enchantment.SILK_TOUCH) <= 0) return;

        if (!(block.getState() instanceof CreatureSpawner spawner)) return;
        // The mob type is read now, because the block state is gone by the next tick.
        EntityType spawnedType = spawner.getSpawnedType();

        // No XP for a silk-touched spawner; we synthesise our own item below.
        event.setExpToDrop(0);

        Location dropLoc = block.getLocation().add(0.5, 0.5, 0.5);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!dropLoc.getWorld().isChunkLoaded(dropLoc.getBlockX() >> 4, dropLoc.getBlockZ() >> 4)) {
                return;
            }
            // A spawner still being there next tick means the break did not happen, so no item is
            // made.
            if (dropLoc.getBlock().getType() == Material.SPAWNER) return;

            ItemStack spawnerItem = new ItemStack(Material.SPAWNER, 1);
            if (spawnedType != null) {
                ItemMeta meta = spawnerItem.getItemMeta();
                if (meta != null) {
                    // The type is stored by enum name. onSpawnerPlace parses it back with valueOf,
                    // so renaming the key or the format leaves older items relying on the
                    // BlockStateMeta fallback.
                    meta.getPersistentDataContainer().set(silkSpawnerKey,
                            PersistentDataType.STRING, spawnedType.name());
                    meta.lore(java.util.List.of(
                            Component.text("Mob Type: ", NamedTextColor.GRAY)
                                    .append(Component.text(prettyEntityName(spawnedType), NamedTextColor.WHITE))
                    ));
                    spawnerItem.setItemMeta(meta);
                }
            }
            // The drop is made on the next tick at the block centre. Auto-pickup is applied only
            // if the breaker is still online.
            Item dropped = dropLoc.getWorld().dropItemNaturally(dropLoc, spawnerItem);
            if (module.getFeatureManager().isEnabled("qol.auto-pickup")
                    && player.isOnline()) {
                pickupInto(dropped, player);
            }
        });
    }

    /**
     * Restores the mob type on a placed spawner. The PDC tag wins over the item's stored block
     * state. An unparsable tag leaves the spawner as placed and skips the fallback.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawnerPlace(BlockPlaceEvent event) {
        if (!module.getFeatureManager().isEnabled("qol.silk-spawners")) return;
        if (event.getBlockPlaced().getType() != Material.SPAWNER) return;

        ItemStack hand = event.getItemInHand();
        if (hand == null || hand.getType() != Material.SPAWNER) return;

        EntityType type = null;
        if (hand.getItemMeta() != null) {
            String stored = hand.getItemMeta().getPersistentDataContainer()
                    .get(silkSpawnerKey, PersistentDataType.STRING);
            if (stored != null) {
                try {
                    type = EntityType.valueOf(stored);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
            }
        }
        if (type == null) {
            // Fallback for spawner items without our PDC tag: read the
            // block state stored on the item if available.
            if (hand.getItemMeta() instanceof BlockStateMeta bsm
                    && bsm.getBlockState() instanceof CreatureSpawner itemSpawner) {
                type = itemSpawner.getSpawnedType();
                if (type == null) return;
            } else {
                return;
            }
        }

        if (event.getBlockPlaced().getState() instanceof CreatureSpawner placed) {
            // An unchanged type skips the write.
            if (type.equals(placed.getSpawnedType())) return;
            placed.setSpawnedType(type);
            // The change to the state copy takes effect in the world only through update.
            placed.update();
        }
    }

    /**
     * Render an {@link EntityType} as a Title-Case display string suitable for
     * user-facing lore. {@code "ZOMBIE_VILLAGER"} -> {@code "Zombie Villager"}.
     */
    private static String prettyEntityName(EntityType type) {
        // Locale.ROOT keeps the lowercasing the same whatever the server locale. Empty parts from
        // doubled underscores are skipped.
        String[] parts = type.name().toLowerCase(java.util.Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------
    // Death chest: route death, interaction, break, inventory and explosion
    // events through DeathChestManager.
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChestDeath(org.bukkit.event.entity.PlayerDeathEvent event) {
        if (!module.getFeatureManager().isEnabled("qol.death-chest")) return;
        module.getDeathChestManager().handleDeath(event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChestInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Only block clicks are forwarded, both left and right.
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;
        if (!module.getFeatureManager().isEnabled("qol.death-chest")) return;
        module.getDeathChestManager().handleInteract(event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChestBreak(BlockBreakEvent event) {
        if (!module.getFeatureManager().isEnabled("qol.death-chest")) return;
        if (!module.getDeathChestManager().isTracked(event.getBlock())) return;
        module.getDeathChestManager().handleBreak(event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChestMoveItem(InventoryMoveItemEvent event) {
        if (!module.getFeatureManager().isEnabled("qol.death-chest")) return;
        module.getDeathChestManager().handleMoveItem(event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChestInventoryClose(InventoryCloseEvent event) {
        if (!module.getFeatureManager().isEnabled("qol.death-chest")) return;
        if (!(event.getPlayer() instanceof Player)) return;

        // Early-out: only death-chest loot inventories are relevant.
        DeathChestManager.DeathChest chest =
                module.getDeathChestManager().findByInventory(event.getInventory());
        // Closing any other inventory does nothing.
        if (chest == null) return;

        // Always check empty-ness on close.
        module.getDeathChestManager().tryCleanupIfEmpty(chest);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChestInventoryClick(InventoryClickEvent event) {
        if (!module.getFeatureManager().isEnabled("qol.death-chest")) return;
        if (!(event.getWhoClicked() instanceof Player)) return;

        // Early-out: only schedule a cleanup recheck when the click happened
        // inside a death-chest loot inventory.
        if (module.getDeathChestManager().findByInventory(event.getInventory()) == null) {
            // The emptiness check is scheduled because the click has not been applied to the
            // inventory yet when this event fires.
            return;
        }
        // Schedule an emptiness re-check for after the click has been applied.
        module.getDeathChestManager().scheduleEmptyCheck(event.getInventory(), event.getWhoClicked().getUniqueId());
    }

    /**
     * Drag uses the same scheduled re-check pattern as click, so a drained
     * chest is noticed without waiting for the inventory to be closed.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChestInventoryDrag(InventoryDragEvent event) {
        if (!module.getFeatureManager().isEnabled("qol.death-chest")) return;
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (module.getDeathChestManager().findByInventory(event.getInventory()) == null) {
            return;
        }
        module.getDeathChestManager().scheduleEmptyCheck(
                event.getInventory(),
                event.getWhoClicked().getUniqueId()
        );
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChestBlockExplode(BlockExplodeEvent event) {
        if (!module.getFeatureManager().isEnabled("qol.death-chest")) return;
        // Tracked death-chest blocks are taken out of the blast list so an explosion never
        // destroys them.
        event.blockList().removeIf(module.getDeathChestManager()::isTracked);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChestEntityExplode(EntityExplodeEvent event) {
        if (!module.getFeatureManager().isEnabled("qol.death-chest")) return;
        event.blockList().removeIf(module.getDeathChestManager()::isTracked);
    }

    // ---------------------------------------------------------------------
    // Double doors: right-click a door to give its paired door (same
    // facing, opposite hinge, directly beside it) the same open/closed
    // state. We never call event.setCancelled(true); the partner is
    // updated on the next tick after vanilla has toggled the clicked door.
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDoubleDoorInteract(PlayerInteractEvent event) {
        // Runs at MONITOR and does not cancel. PlayerInteractEvent fires once per hand, so the
        // hand check stops the partner from being toggled twice.
        if (!module.getFeatureManager().isEnabled("qol.double-doors")) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Only act on the main-hand event so the partner is toggled once per click.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        if (!(clicked.getBlockData() instanceof Door)) return;

        // Spectators cannot use doors.
        if (event.getPlayer().getGameMode() == org.bukkit.GameMode.SPECTATOR) return;

        // Always resolve to the bottom block so we touch a fixed pair of
        // (bottomA, topA) and the paired (bottomB, topB) regardless of which
        // half the player clicked.
        Block bottom = toDoorBottom(clicked);
        if (bottom == null) return;
        BlockData rawData = bottom.getBlockData();
        if (!(rawData instanceof Door)) return;

        Block partnerBottom = findPairedDoorBottom(bottom, (Door) rawData);
        if (partnerBottom == null) return;

        // Skip doors whose state is currently being mirrored.
        if (doubleDoorGuard.contains(bottom) || doubleDoorGuard.contains(partnerBottom)) return;

        // The state is captured before vanilla toggles the door. The task then mirrors only a real
        // change, so a click that left the door as it was changes nothing on the partner.
        final boolean oldOpen = ((Door) rawData).isOpen();
        // Run the cascade on the next tick after vanilla's state has
        // settled, and only if the clicked door actually changed state.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!bottom.getWorld().isChunkLoaded(bottom.getX() >> 4, bottom.getZ() >> 4)) return;
            if (!partnerBottom.getWorld().isChunkLoaded(partnerBottom.getX() >> 4, partnerBottom.getZ() >> 4)) return;
            BlockData currentData = bottom.getBlockData();
            if (!(currentData instanceof Door origDoor)) return;
            if (!(partnerBottom.getBlockData() instanceof Door)) return;

            boolean newOpen = origDoor.isOpen();
            if (newOpen == oldOpen) return;
            // Runs one tick after the click, once both chunks are confirmed loaded and both blocks
            // are still doors.
            applyDoorOpenState(partnerBottom, newOpen);
        });
    }

    /**
     * Resolve to the bottom block of a door, or null if the block is not a door
     * or the block below a top half is not loaded or not a door.
     */
    private Block toDoorBottom(Block block) {
        BlockData raw = block.getBlockData();
        if (!(raw instanceof Door door)) return null;
        if (door.getHalf() == org.bukkit.block.data.Bisected.Half.TOP) {
            Block below = block.getRelative(BlockFace.DOWN);
            if (!below.getWorld().isChunkLoaded(below.getX() >> 4, below.getZ() >> 4)) return null;
            raw = below.getBlockData();
            if (!(raw instanceof Door)) return null;
            return below;
        }
        return block;
    }

    /**
     * Find the bottom block of a paired door. A valid partner is a door bottom
     * directly beside this one, perpendicular to its facing, with the SAME
     * facing and the opposite hinge.
     *
     * <p>For a door facing NORTH or SOUTH the partner lives to the EAST or WEST;
     * for EAST or WEST it lives to the NORTH or SOUTH. The first side with a
     * door matching every filter wins.</p>
     */
    private Block findPairedDoorBottom(Block bottom, Door door) {
        BlockFace facing = door.getFacing();
        BlockFace[] sides;
        switch (facing) {
            // Example: a door facing NORTH at (5, 64, 5) looks at (6, 64, 5) first, then (4, 64,
            // 5).
            case NORTH, SOUTH -> sides = new BlockFace[] {BlockFace.EAST, BlockFace.WEST};
            case EAST,  WEST  -> sides = new BlockFace[] {BlockFace.NORTH, BlockFace.SOUTH};
            // Doors only face the four horizontal directions, so any other facing has no partner.
            default -> { return null; }
        }

        for (BlockFace side : sides) {
            Block neighbour = bottom.getRelative(side);
            if (!neighbour.getWorld().isChunkLoaded(neighbour.getX() >> 4, neighbour.getZ() >> 4)) continue;
            BlockData raw = neighbour.getBlockData();
            if (!(raw instanceof Door nd)) continue;
            if (nd.getHalf() != org.bukkit.block.data.Bisected.Half.BOTTOM) continue;
            // Only link up identically-faced wings whose hinges disagree.
            if (nd.getFacing() != facing) continue;
            // Two wings side by side with opposite hinges form one double door. Same-hinge
            // neighbours are left alone.
            if (nd.getHinge() == door.getHinge()) continue;
            return neighbour;
        }
        return null;
    }

    /**
     * Set the open/closed state on both halves of the paired door. Each half's
     * own data is re-fetched, the open flag set, and the data written back.
     */
    private void applyDoorOpenState(Block partnerBottom, boolean open) {
        // Physics is off for these writes, so the game does not sync the two halves. Each half is
        // written on its own, and a top that is not a door is skipped.
        Block partnerTop = partnerBottom.getRelative(BlockFace.UP);
        // The guard covers only this synchronous write. Other handlers, including the spawner
        // break handler, skip these blocks meanwhile.
        doubleDoorGuard.add(partnerBottom);
        doubleDoorGuard.add(partnerTop);
        try {
            BlockData botData = partnerBottom.getBlockData();
            if (botData instanceof Door bd) {
                bd.setOpen(open);
                partnerBottom.setBlockData(bd, false);
            }
            BlockData topData = partnerTop.getBlockData();
            if (topData instanceof Door td) {
                td.setOpen(open);
                partnerTop.setBlockData(td, false);
            }
        } finally {
            doubleDoorGuard.remove(partnerBottom);
            doubleDoorGuard.remove(partnerTop);
        }
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    /** Rebuild the smelt cache from the server's cooking recipes. */
    public void reloadSmeltCache() {
        this.smeltCache.clear();
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe recipe = it.next();
            if (!(recipe instanceof CookingRecipe<?> cooking)) continue;
            ItemStack result = cooking.getResult();
            if (result == null || result.getType().isAir()) continue;

            // Resolve the accepted source materials. Some recipes accept multiple
            // source materials so we register against each.
            RecipeChoice choice;
            // A recipe whose input cannot be read is skipped instead of aborting the rebuild.
            try {
                choice = cooking.getInputChoice();
            } catch (Exception e) {
                continue;
            }
            if (choice instanceof RecipeChoice.MaterialChoice mc) {
                for (Material m : mc.getChoices()) {
                    // With putIfAbsent, the first recipe met for a material wins, and later
                    // furnace variants do not replace it.
                    this.smeltCache.putIfAbsent(m, result.clone());
                }
            } else if (choice instanceof RecipeChoice.ExactChoice ec) {
                // Only the type of the exact choice's first stack is registered, not its meta.
                this.smeltCache.putIfAbsent(ec.getItemStack().getType(), result.clone());
            }
        }
    }

    private ItemStack smeltResult(ItemStack input) {
        if (input == null || input.getType().isAir()) return null;
        // Although the cache covers every cooking recipe, only these four drop types are ever
        // smelted.
        if (!SMELTABLE_DROPS.contains(input.getType())) return null;
        // The cache is built lazily on first use. reloadSmeltCache can rebuild it at any time.
        if (this.smeltCache.isEmpty()) {
            reloadSmeltCache();
        }
        ItemStack result = this.smeltCache.get(input.getType());
        if (result == null) return null;
        // The cached stack is cloned before resizing, so entries are never changed. The amount
        // follows the input, so 3 RAW_IRON give 3 of the iron result.
        ItemStack out = result.clone();
        out.setAmount(input.getAmount());
        return out;
    }

    /** Add an item directly into the player's inventory, leaving any overflow on the item entity. */
    private void pickupInto(Item item, Player player) {
        ItemStack stack = item.getItemStack();
        if (stack == null || stack.getType().isAir()) return;
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
        if (leftover.isEmpty()) {
            item.remove();
        } else {
            // addItem is given a single stack, so there is at most one leftover entry. Example: 10
            // ingots with room for 6 leave 4 on the entity.
            item.setItemStack(leftover.values().iterator().next());
        }
    }

    /** Items currently near a block (used for before/after diffs around block breaks). */
    private Set<Entity> nearbyItems(Block block) {
        // Half-size 1.5 around the block centre makes a 3x3x3 box. Drops that land outside it are
        // not seen by the before/after diff.
        Collection<Entity> found = block.getWorld().getNearbyEntities(
                block.getLocation().add(0.5, 0.5, 0.5),
                1.5, 1.5, 1.5,
                entity -> entity instanceof Item
        );
        return new HashSet<>(found);
    }

    /** BFS-collect every contiguous block of the same material starting at {@code origin}. */
    private Set<Block> collectVein(Block origin) {
        Set<Block> vein = new LinkedHashSet<>();
        Material oreType = origin.getType();
        Deque<Block> queue = new ArrayDeque<>();
        Set<Block> seen = new HashSet<>();
        queue.add(origin);
        seen.add(origin);

        while (!queue.isEmpty() && vein.size() < MAX_VEIN_SIZE) {
            Block current = queue.poll();
            for (BlockFace face : NEIGHBOURS) {
                Block neighbour = current.getRelative(face);
                // seen is filled before the type check, so each block is examined once. The origin
                // was added up front, so it never enters the vein.
                if (!seen.add(neighbour)) continue;
                // An exact Material match, so differently named variants of one ore do not join a
                // vein.
                if (neighbour.getType() != oreType) continue;

                vein.add(neighbour);
                // This caps the vein at MAX_VEIN_SIZE extra blocks even in the middle of one
                // block's neighbour scan.
                if (vein.size() >= MAX_VEIN_SIZE) break;
                queue.add(neighbour);
            }
        }
        return vein;
    }

    /**
     * BFS-walk every contiguous {@code family}-matching log from {@code origin}.
     * Logs are matched by their {@link #TIMBER_LOG_FAMILY} entry so the search
     * stays inside one wood family. We skip chunks that aren't loaded so the
     * walk never loads a chunk.
     */
    private Set<Block> collectTimberLogs(Block origin, String family) {
        Set<Block> logs = new LinkedHashSet<>();
        Deque<Block> queue = new ArrayDeque<>();
        Set<Block> seen = new HashSet<>();
        queue.add(origin);
        seen.add(origin);

        while (!queue.isEmpty() && logs.size() < MAX_TIMBER_LOGS) {
            Block current = queue.poll();
            for (BlockFace face : NEIGHBOURS) {
                Block neighbour = current.getRelative(face);
                if (!seen.add(neighbour)) continue;
                if (!neighbour.getWorld().isChunkLoaded(neighbour.getX() >> 4, neighbour.getZ() >> 4)) continue;
                // Stripped logs and wood of the same family count. Touching trees of one family
                // are felled together, up to MAX_TIMBER_LOGS.
                if (!family.equals(TIMBER_LOG_FAMILY.get(neighbour.getType()))) continue;

                logs.add(neighbour);
                if (logs.size() >= MAX_TIMBER_LOGS) break;
                queue.add(neighbour);
            }
        }
        return logs;
    }

    /**
     * BFS-walk leaves starting from any leaf adjacent to the tree blocks we already have,
     * capped at {@link #MAX_TIMBER_LEAVES}.
     */
    private Set<Block> collectTimberLeaves(Set<Block> treeBlocks) {
        Set<Block> leaves = new LinkedHashSet<>();
        Deque<Block> queue = new ArrayDeque<>();
        // seen starts with the tree blocks, so logs are never taken as leaf seeds.
        Set<Block> seen = new HashSet<>(treeBlocks);

        // Leaves touching any tree block seed the walk. Any leaf type counts, so connected foliage
        // of another tree is included up to the cap.
        for (Block log : treeBlocks) {
            for (BlockFace face : NEIGHBOURS) {
                Block neighbour = log.getRelative(face);
                if (!seen.add(neighbour)) continue;
                if (!neighbour.getWorld().isChunkLoaded(neighbour.getX() >> 4, neighbour.getZ() >> 4)) continue;
                if (!Tag.LEAVES.isTagged(neighbour.getType())) continue;

                leaves.add(neighbour);
                if (leaves.size() >= MAX_TIMBER_LEAVES) break;
                queue.add(neighbour);
            }
            // Stops seeding once the cap is hit, so the walk below does not run.
            if (leaves.size() >= MAX_TIMBER_LEAVES) break;
        }

        // Only walk further if there's room.
        while (!queue.isEmpty() && leaves.size() < MAX_TIMBER_LEAVES) {
            Block current = queue.poll();
            for (BlockFace face : NEIGHBOURS) {
                Block neighbour = current.getRelative(face);
                if (!seen.add(neighbour)) continue;
                if (!neighbour.getWorld().isChunkLoaded(neighbour.getX() >> 4, neighbour.getZ() >> 4)) continue;
                if (!Tag.LEAVES.isTagged(neighbour.getType())) continue;

                leaves.add(neighbour);
                if (leaves.size() >= MAX_TIMBER_LEAVES) break;
                queue.add(neighbour);
            }
        }
        return leaves;
    }

    /**
     * Pick the spot(s) we put the sapling back into after a chop. Mangrove always uses
     * the bottommost log. Other families check for a 2x2 trunk footprint at the
     * trunk-foot containing the base and, if found, return its four corners. Anything
     * that isn't a clean fit returns a single-spot list with the bottommost log.
     */
    private List<Block> resolveReplantSpots(Set<Block> treeBlocks, Block base, String family) {
        // Mangrove always gets a single spot.
        if ("mangrove".equals(family)) {
            // A mangrove always gets one propagule at the base, whatever its trunk shape.
            return List.of(base);
        }

        int baseY = base.getY();
        // "x,z" keys of every tree block on the trunk-foot layer.
        Set<String> baseLayer = new HashSet<>();
        for (Block block : treeBlocks) {
            if (block.getY() == baseY) {
                // Keys are "x,z" strings such as "-3,7". Only blocks on the base's own layer
                // count, and the origin is among them.
                baseLayer.add(block.getX() + "," + block.getZ());
            }
        }

        // Each offset tries the base as a different corner of a 2x2 square. For a base at (10,
        // 20), the first offset tests x 10..11 and z 20..21, and the second tests x 9..10 and z
        // 20..21. The first full square found wins.
        int[][] corners = new int[][] { {0, 0}, {-1, 0}, {0, -1}, {-1, -1} };
        for (int[] corner : corners) {
            int x0 = base.getX() + corner[0];
            int z0 = base.getZ() + corner[1];
            // All four cells of the square must be tree blocks on the base layer.
            if (baseLayer.contains(x0 + "," + z0)
                    && baseLayer.contains((x0 + 1) + "," + z0)
                    && baseLayer.contains(x0 + "," + (z0 + 1))
                    && baseLayer.contains((x0 + 1) + "," + (z0 + 1))) {
                World world = base.getWorld();
                return List.of(
                        world.getBlockAt(x0,             baseY, z0),
                        world.getBlockAt(x0 + 1,         baseY, z0),
                        world.getBlockAt(x0,             baseY, z0 + 1),
                        world.getBlockAt(x0 + 1,         baseY, z0 + 1)
                );
            }
        }
        return List.of(base);
    }

    /**
     * Type-name suffix match, so any material ending in _AXE counts, and _PICKAXE does not.
     */
    private boolean isAxe(ItemStack tool) {
        if (tool == null || tool.getType().isAir()) return false;
        return tool.getType().name().endsWith("_AXE");
    }

    /**
     * Any material whose name ends in _ORE counts, including the deepslate and nether ores.
     */
    private boolean isVeinOre(Material type) {
        // Ancient debris counts as an ore despite lacking the `_ORE` suffix.
        if (type == Material.ANCIENT_DEBRIS) return true;
        return type.name().endsWith("_ORE");
    }

    private boolean isPickaxe(ItemStack tool) {
        if (tool == null || tool.getType().isAir()) return false;
        return tool.getType().name().endsWith("_PICKAXE");
    }
}
