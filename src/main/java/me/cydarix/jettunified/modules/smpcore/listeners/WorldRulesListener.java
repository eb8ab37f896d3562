/*
 * Enforces switchable world rules on a Bukkit server by cancelling or changing game events, with
 * one handler for each kind of event. Each handler has the same shape: it narrows the event to its
 * case, asks off() whether the matching WorldRule is inactive and returns if so, then cancels the
 * event and sometimes messages the player. Rule state lives in the module's feature manager and is
 * read again on every event, so a toggled rule applies from the next event on. The only state kept
 * here is the per-player cooldown map used by the throttled feedback path. Several handlers listen
 * to the same event type, such as PlayerInteractEvent and EntityExplodeEvent, and each runs on its
 * own because none sets ignoreCancelled.
 */
package me.cydarix.jettunified.modules.smpcore.listeners;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.WorldRule;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.minecart.ExplosiveMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.Merchant;

public class WorldRulesListener implements Listener {

    private final JettUnified plugin;
    /**
     * Every rule check and feedback message goes through this module's feature manager.
     */
    private final SMPCoreModule module;

    public WorldRulesListener(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    /**
     * Returns true when the rule is not enabled in the feature manager, meaning the handler should
     * leave the event alone. An enabled rule means its disabling behaviour applies. The rule is
     * looked up by its config path on every call, with no caching.
     */
    private boolean off(WorldRule rule) {
        return !this.module.getFeatureManager().isEnabled(rule.path());
    }

    /**
     * Sends feedback at most once per 3000 ms per player, for handlers that can fire many times a
     * second. Example: after a message at 1000 ms, one at 3500 ms is dropped (2500 < 3000), and
     * one at 4000 ms is sent and becomes the new timestamp. When feedback is off globally it
     * returns before touching the map, so no cooldown is recorded.
     */
    private void sendThrottled(Player player, String message) {
        if (!this.module.getFeatureManager().isFeedbackEnabled()) return;
        long now = System.currentTimeMillis();
        Long last = messageCooldowns.get(player.getUniqueId());
        if (last != null && (now - last) < 3000) return;
        // Only delivered messages update the timestamp, so suppressed attempts never extend the
        // window.
        messageCooldowns.put(player.getUniqueId(), now);
        this.module.getFeatureManager().sendFeedback(player, message);
    }

    // Teleporting
    @EventHandler
    public void onPlayerPortal(PlayerPortalEvent event) {
        // Each portal kind maps to its own rule, and any other teleport cause falls through
        // untouched.
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        if (cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) {
            if (off(WorldRule.DISABLE_NETHER_PORTAL)) return;
            event.setCancelled(true);
        } else if (cause == PlayerTeleportEvent.TeleportCause.END_PORTAL) {
            if (off(WorldRule.DISABLE_END_PORTAL)) return;
            event.setCancelled(true);
        } else if (cause == PlayerTeleportEvent.TeleportCause.END_GATEWAY) {
            if (off(WorldRule.DISABLE_END_GATEWAY)) return;
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPortalCreate(PortalCreateEvent event) {
        // Blocks only portals lit with fire, so the nether portal rule stops both travel and new
        // lighting. Portals created for any other reason are not affected by this check.
        if (off(WorldRule.DISABLE_NETHER_PORTAL)) return;
        if (event.getReason() == PortalCreateEvent.CreateReason.FIRE) {
            event.setCancelled(true);
        }
    }

    // Explosives
    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // Cancelling the whole explosion removes both block and entity damage for the matched
        // source. Withers and their skulls share the block-damage rule with onEntityChangeBlock.
        // Exploding entities not listed here pass through.
        if (event.getEntity() instanceof TNTPrimed) {
            if (off(WorldRule.DISABLE_TNT)) return;
            event.setCancelled(true);
        } else if (event.getEntity() instanceof ExplosiveMinecart) {
            if (off(WorldRule.DISABLE_TNT_MINECART)) return;
            event.setCancelled(true);
        } else if (event.getEntity() instanceof EnderCrystal) {
            if (off(WorldRule.DISABLE_END_CRYSTAL)) return;
            event.setCancelled(true);
        } else if (event.getEntity() instanceof Creeper) {
            if (off(WorldRule.DISABLE_CREEPER)) return;
            event.setCancelled(true);
        } else if (event.getEntity() instanceof WitherSkull || event.getEntity() instanceof Wither) {
            if (off(WorldRule.DISABLE_WITHER_BLOCK_DAMAGE)) return;
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBedInteract(PlayerInteractEvent event) {
        // Beds explode when used in the Nether or the End, so only right-clicks there are
        // cancelled. The _BED suffix match covers every bed colour without listing them. In other
        // environments the click goes through and sleeping works.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;
        if (!event.getClickedBlock().getType().name().endsWith("_BED")) return;

        World.Environment env = event.getClickedBlock().getWorld().getEnvironment();
        if (env != World.Environment.NETHER && env != World.Environment.THE_END) return;
        if (off(WorldRule.DISABLE_BED_EXPLOSION)) return;

        event.setCancelled(true);
    }

    @EventHandler
    public void onAnchorInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;
        if (event.getClickedBlock().getType() != Material.RESPAWN_ANCHOR) return;

        World.Environment env = event.getClickedBlock().getWorld().getEnvironment();
        // Anchors explode outside the Nether, so this check mirrors the bed one. Nether and custom
        // environments are ignored.
        if (env != World.Environment.NORMAL && env != World.Environment.THE_END) return;

        if (event.getClickedBlock().getBlockData() instanceof org.bukkit.block.data.type.RespawnAnchor anchor) {
            // An uncharged anchor cannot explode, so clicks that charge it with glowstone still go
            // through. Only clicks on an anchor with at least one charge are cancelled.
            if (anchor.getCharges() <= 0) return;
            if (off(WorldRule.DISABLE_RESPAWN_ANCHOR)) return;
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // BlockExplodeEvent is keyed on the exploding block, which gives a second check for the
        // same two rules beside the interact handlers.
        Material type = event.getBlock().getType();
        if (type.name().endsWith("_BED")) {
            if (off(WorldRule.DISABLE_BED_EXPLOSION)) return;
            event.setCancelled(true);
        } else if (type == Material.RESPAWN_ANCHOR) {
            if (off(WorldRule.DISABLE_RESPAWN_ANCHOR)) return;
            event.setCancelled(true);
        }
    }

    // Mobs
    @EventHandler
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Wither is tested first because it is also a Mob. With the order reversed, withers would
        // fall under mob griefing instead of their own rule. Any other Mob changing a block, such
        // as an enderman lifting one or a zombie breaking a door, falls under mob griefing.
        if (event.getEntity() instanceof Wither) {
            if (off(WorldRule.DISABLE_WITHER_BLOCK_DAMAGE)) return;
            event.setCancelled(true);
        } else if (event.getEntity() instanceof Mob) {
            if (off(WorldRule.DISABLE_MOB_GRIEFING)) return;
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Checked first with an early return, so a phantom spawn is governed only by its own rule
        // and never reaches the dimension-based hostile checks below.
        if (event.getEntity() instanceof Phantom) {
            if (off(WorldRule.DISABLE_PHANTOM_SPAWNING)) return;
            event.setCancelled(true);
            return;
        }

        // Only pillagers whose spawn reason is PATROL are blocked. Pillagers with any other spawn
        // reason pass this check.
        if (event.getEntity() instanceof org.bukkit.entity.Pillager &&
                event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.PATROL) {
            if (off(WorldRule.DISABLE_PILLAGER_PATROLS)) return;
            event.setCancelled(true);
            return;
        }

        // Only natural and chunk-generation spawns are filtered. Eggs, spawners, breeding,
        // commands and plugin spawns use other reasons and are never blocked here.
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.NATURAL ||
                event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CHUNK_GEN) {

            if (event.getEntity() instanceof org.bukkit.entity.Enemy) {
                // Hostile spawns pick their rule by dimension. The Nether and the End have their
                // own rules, while the overworld and any other environment use the general mob
                // spawning rule. Example: a skeleton spawning naturally in the Nether is governed
                // only by DISABLE_HOSTILE_NETHER, whatever DISABLE_MOB_SPAWNING says.
                WorldRule dimensionRule = switch (event.getEntity().getWorld().getEnvironment()) {
                    case NETHER -> WorldRule.DISABLE_HOSTILE_NETHER;
                    case THE_END -> WorldRule.DISABLE_HOSTILE_END;
                    default -> WorldRule.DISABLE_MOB_SPAWNING;
                };
                if (off(dimensionRule)) return;
                event.setCancelled(true);
            } else if (event.getEntity() instanceof org.bukkit.entity.Animals && !(event.getEntity() instanceof org.bukkit.entity.Enemy)) {
                if (off(WorldRule.DISABLE_PASSIVE_SPAWNING)) return;
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onEntityBreed(org.bukkit.event.entity.EntityBreedEvent event) {
        // A pair counts as villagers if either parent is one. Any other breeding, whatever the
        // entity type, falls to the animal rule.
        boolean villager = event.getMother() instanceof org.bukkit.entity.Villager ||
                event.getFather() instanceof org.bukkit.entity.Villager;

        if (villager) {
            if (off(WorldRule.DISABLE_VILLAGER_BREEDING)) return;
            event.setCancelled(true);
        } else {
            if (off(WorldRule.DISABLE_ANIMAL_BREEDING)) return;
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onVillagerInteract(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof org.bukkit.entity.Villager) &&
                !(event.getRightClicked() instanceof WanderingTrader)) return;

        // Holding a name tag skips both rules, so players can still name villagers and traders
        // while trading is off.
        if (event.getPlayer().getInventory().getItemInMainHand().getType() == Material.NAME_TAG) return;

        // WanderingTrader is tested before Villager. Feedback here is unthrottled, so every
        // right-click sends a message.
        if (event.getRightClicked() instanceof WanderingTrader) {
            if (off(WorldRule.DISABLE_WANDERING_TRADER_TRADING)) return;
            event.setCancelled(true);
            this.module.getFeatureManager().sendFeedback(event.getPlayer(), "<red>Wandering Trader trading is currently disabled.</red>");
        } else {
            if (off(WorldRule.DISABLE_VILLAGER_TRADING)) return;
            event.setCancelled(true);
            this.module.getFeatureManager().sendFeedback(event.getPlayer(), "<red>Villager trading is currently disabled.</red>");
        }
    }

    @EventHandler
    public void onInventoryOpen(org.bukkit.event.inventory.InventoryOpenEvent event) {
        // Cancels the trade window itself, keyed on the merchant behind the inventory rather than
        // on a clicked entity. This check does not depend on an entity click, and the name-tag
        // exemption does not apply here.
        if (event.getInventory().getType() != org.bukkit.event.inventory.InventoryType.MERCHANT) return;
        if (event.getInventory() instanceof org.bukkit.inventory.MerchantInventory merchantInventory) {
            Merchant merchant = merchantInventory.getMerchant();
            // A null merchant, or one of neither type, leaves the window open.
            if (merchant == null) return;
            if (merchant instanceof WanderingTrader) {
                if (off(WorldRule.DISABLE_WANDERING_TRADER_TRADING)) return;
                event.setCancelled(true);
            } else if (merchant instanceof org.bukkit.entity.Villager) {
                if (off(WorldRule.DISABLE_VILLAGER_TRADING)) return;
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onVillagerRestock(org.bukkit.event.entity.VillagerReplenishTradeEvent event) {
        // Cancels every villager restock, whatever the profession or trade.
        if (off(WorldRule.DISABLE_VILLAGER_RESTOCKING)) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onExplosionGrief(EntityExplodeEvent event) {
        // Runs alongside onEntityExplode for creepers. Clearing the block list keeps the
        // explosion's damage and sound but destroys no blocks. When the creeper rule is active,
        // that handler cancels the explosion outright.
        if (!(event.getEntity() instanceof Creeper)) return;
        if (off(WorldRule.DISABLE_MOB_GRIEFING)) return;
        event.blockList().clear();
    }

    @EventHandler
    public void onEntityBlockForm(org.bukkit.event.block.EntityBlockFormEvent event) {
        // Covers blocks formed by mobs, such as the snow a snow golem leaves behind. Players, for
        // example with Frost Walker, are let through first.
        if (event.getEntity() instanceof org.bukkit.entity.Player) return;
        if (!(event.getEntity() instanceof Mob)) return;
        if (off(WorldRule.DISABLE_MOB_GRIEFING)) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onBlockSpread(org.bukkit.event.block.BlockSpreadEvent event) {
        // Only spread whose source is fire is cancelled, so grass, mycelium, vines and other
        // spreading blocks are unaffected.
        if (event.getSource().getType() != Material.FIRE) return;
        if (off(WorldRule.DISABLE_FIRE_SPREAD)) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onLeavesDecay(org.bukkit.event.block.LeavesDecayEvent event) {
        // Cancels every leaves-decay event, so leaves left behind after a tree is cut down stay in
        // place.
        if (off(WorldRule.DISABLE_LEAVES_DECAY)) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerTrample(PlayerInteractEvent event) {
        // PHYSICAL is the action for stepping on blocks. Only farmland is intercepted, so pressure
        // plates still work.
        if (event.getAction() != Action.PHYSICAL) return;
        if (event.getClickedBlock() != null && event.getClickedBlock().getType() == Material.FARMLAND) {
            if (off(WorldRule.DISABLE_CROP_TRAMPLING)) return;
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityTrample(org.bukkit.event.entity.EntityInteractEvent event) {
        // Applies the same trampling rule to non-player entities, which report stepping on blocks
        // through EntityInteractEvent.
        if (event.getBlock().getType() != Material.FARMLAND) return;
        if (off(WorldRule.DISABLE_CROP_TRAMPLING)) return;
        event.setCancelled(true);
    }

    // Fluids
    @EventHandler
    public void onBlockFromTo(org.bukkit.event.block.BlockFromToEvent event) {
        // The flowing block's own type picks the rule. A cancelled event keeps the fluid from
        // spreading into the target block, while placed source blocks stay.
        Material type = event.getBlock().getType();
        if (type == Material.WATER) {
            if (off(WorldRule.DISABLE_WATER_FLOW)) return;
            event.setCancelled(true);
        } else if (type == Material.LAVA) {
            if (off(WorldRule.DISABLE_LAVA_FLOW)) return;
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onRaidTrigger(org.bukkit.event.raid.RaidTriggerEvent event) {
        if (off(WorldRule.DISABLE_RAIDS)) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onWeatherChange(org.bukkit.event.weather.WeatherChangeEvent event) {
        // toWeatherState() is true only when the world is turning to rain. So only the start of
        // rain is blocked, and clearing weather always goes through.
        if (!event.toWeatherState()) return;
        if (off(WorldRule.DISABLE_NATURAL_WEATHER)) return;
        event.setCancelled(true);
    }

    // Survival
    @EventHandler
    public void onNaturalRegen(org.bukkit.event.entity.EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // Only REGEN and SATIATED healing is blocked, so potions, golden apples, beacons and other
        // regain reasons still heal.
        org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason reason = event.getRegainReason();
        if (reason != org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason.REGEN &&
                reason != org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason.SATIATED) return;
        if (off(WorldRule.DISABLE_NATURAL_REGEN)) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onHungerChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only decreases are cancelled, and equal or higher values such as eating pass. Example:
        // 20 to 19 is cancelled, while 15 to 20 is allowed.
        if (event.getFoodLevel() >= player.getFoodLevel()) return;
        if (off(WorldRule.DISABLE_NATURAL_HUNGER)) return;
        event.setCancelled(true);
    }

    /**
     * Holds the last delivered throttled message time per player UUID, in epoch milliseconds, and
     * is read and written only by sendThrottled.
     */
    private final java.util.Map<java.util.UUID, Long> messageCooldowns = new java.util.concurrent.ConcurrentHashMap<>();

    // Damage
    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        EntityDamageEvent.DamageCause cause = event.getCause();

        // A landing gives a single fall hit, so its message is sent directly. Lava, drowning and
        // fire hurt repeatedly and go through sendThrottled.
        if (cause == EntityDamageEvent.DamageCause.FALL) {
            if (off(WorldRule.DISABLE_FALL_DAMAGE)) return;
            event.setCancelled(true);
            this.module.getFeatureManager().sendFeedback(player, "<red>Fall damage is currently disabled.</red>");
        } else if (cause == EntityDamageEvent.DamageCause.LAVA) {
            if (off(WorldRule.DISABLE_LAVA_DAMAGE)) return;
            event.setCancelled(true);
            sendThrottled(player, "<red>Lava damage is currently disabled.</red>");
        } else if (cause == EntityDamageEvent.DamageCause.DROWNING) {
            if (off(WorldRule.DISABLE_DROWNING)) return;
            event.setCancelled(true);
            sendThrottled(player, "<red>Drowning is currently disabled.</red>");
        } else if (cause == EntityDamageEvent.DamageCause.FIRE ||
                cause == EntityDamageEvent.DamageCause.FIRE_TICK ||
                cause == EntityDamageEvent.DamageCause.HOT_FLOOR) {
            // FIRE, FIRE_TICK and HOT_FLOOR share one rule, so standing in fire, burning
            // afterwards and walking on magma are blocked together.
            if (off(WorldRule.DISABLE_FIRE_DAMAGE)) return;
            event.setCancelled(true);
            sendThrottled(player, "<red>Fire damage is currently disabled.</red>");
        }
    }

    @EventHandler
    public void onPvpDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        Player attacker = null;
        // The attacker is a player hitting directly or the player who shot a projectile. Mobs, TNT
        // and other sources leave it null, and the event passes. A player hit by their own
        // projectile also counts and is blocked.
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            attacker = shooter;
        }

        if (attacker == null) return;
        if (off(WorldRule.DISABLE_PVP)) return;

        event.setCancelled(true);
        // Feedback goes to the attacker, not the victim.
        sendThrottled(attacker, "<red>PvP is currently disabled.</red>");
    }

    @EventHandler
    public void onTotemResurrect(org.bukkit.event.entity.EntityResurrectEvent event) {
        // Only player resurrections are cancelled, so mobs holding totems still revive.
        if (!(event.getEntity() instanceof Player)) return;
        if (off(WorldRule.DISABLE_TOTEM)) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onGappleConsume(org.bukkit.event.player.PlayerItemConsumeEvent event) {
        // Cancelling the consume event stops the apple from being eaten, so none of its effects
        // apply.
        if (event.getItem().getType() != Material.ENCHANTED_GOLDEN_APPLE) return;
        if (off(WorldRule.DISABLE_ENCHANTED_GAPPLE)) return;
        event.setCancelled(true);
        this.module.getFeatureManager().sendFeedback(event.getPlayer(), "<red>Enchanted Golden Apples are currently disabled.</red>");
    }

    @EventHandler
    public void onGlideToggle(org.bukkit.event.entity.EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only the start of gliding is intercepted, and stopping is always allowed.
        if (!event.isGliding()) return;

        // Creative and spectator players are exempt here and in onGlideMove.
        if (player.getGameMode() != org.bukkit.GameMode.SURVIVAL && player.getGameMode() != org.bukkit.GameMode.ADVENTURE) {
            return;
        }

        if (off(WorldRule.DISABLE_ELYTRA)) return;
        event.setCancelled(true);
        this.module.getFeatureManager().sendFeedback(player, "<red>Elytra flight is currently disabled.</red>");
    }

    @EventHandler
    public void onGlideMove(org.bukkit.event.player.PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Catches players who are already gliding, which the toggle handler never sees, by forcing
        // gliding off on each move while the rule is active. Messages are throttled because this
        // runs on every movement.
        if (!player.isGliding()) return;

        if (player.getGameMode() != org.bukkit.GameMode.SURVIVAL && player.getGameMode() != org.bukkit.GameMode.ADVENTURE) {
            return;
        }

        if (off(WorldRule.DISABLE_ELYTRA)) return;
        player.setGliding(false);
        sendThrottled(player, "<red>Elytra flight is currently disabled.</red>");
    }

    @EventHandler
    public void onBlockUse(PlayerInteractEvent event) {
        // Sends one unthrottled message per right-click on a blocked block. The anvil's three
        // damage states are each matched.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;

        Material type = event.getClickedBlock().getType();

        if (type == Material.CRAFTING_TABLE) {
            if (off(WorldRule.DISABLE_CRAFTING_TABLE)) return;
            event.setCancelled(true);
            this.module.getFeatureManager().sendFeedback(event.getPlayer(), "<red>Crafting Table usage is currently disabled.</red>");
        } else if (type == Material.SMITHING_TABLE) {
            if (off(WorldRule.DISABLE_SMITHING_TABLE)) return;
            event.setCancelled(true);
            this.module.getFeatureManager().sendFeedback(event.getPlayer(), "<red>Smithing Table usage is currently disabled.</red>");
        } else if (type == Material.ENCHANTING_TABLE) {
            if (off(WorldRule.DISABLE_ENCHANT_TABLE)) return;
            event.setCancelled(true);
            this.module.getFeatureManager().sendFeedback(event.getPlayer(), "<red>Enchantment Table usage is currently disabled.</red>");
        } else if (type == Material.ANVIL || type == Material.CHIPPED_ANVIL || type == Material.DAMAGED_ANVIL) {
            if (off(WorldRule.DISABLE_ANVIL)) return;
            event.setCancelled(true);
            this.module.getFeatureManager().sendFeedback(event.getPlayer(), "<red>Anvil usage is currently disabled.</red>");
        } else if (type == Material.ENDER_CHEST) {
            if (off(WorldRule.DISABLE_ENDER_CHEST)) return;
            event.setCancelled(true);
            this.module.getFeatureManager().sendFeedback(event.getPlayer(), "<red>Ender Chest usage is currently disabled.</red>");
        }
    }

    @EventHandler
    public void onPearlUse(PlayerInteractEvent event) {
        // Covers right-clicks on air and on blocks, since a pearl can be thrown either way. The
        // event item is null-checked first, so empty-hand clicks never reach the type check.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getItem() == null || event.getItem().getType() != Material.ENDER_PEARL) return;

        if (off(WorldRule.DISABLE_ENDER_PEARL)) return;
        event.setCancelled(true);
        this.module.getFeatureManager().sendFeedback(event.getPlayer(), "<red>Ender Pearls are currently disabled.</red>");
    }
}
