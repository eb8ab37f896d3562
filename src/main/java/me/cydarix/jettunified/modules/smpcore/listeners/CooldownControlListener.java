package me.cydarix.jettunified.modules.smpcore.listeners;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;
import me.cydarix.jettunified.modules.smpcore.managers.CooldownControlManager;

import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LingeringPotion;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.SplashPotion;
import org.bukkit.entity.Trident;
import org.bukkit.entity.WindCharge;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Applies configurable per-material item cooldowns for melee swings,
 * right-click, ranged launches, fishing, and consumables.
 *
 * <p>Priority pattern:
 * <ul>
 *   <li>{@link EventPriority#HIGH} — checks the configured cooldown
 *       and cancels the event if the item is still on cooldown.</li>
 *   <li>{@link EventPriority#MONITOR} — writes the cooldown after the
 *       HIGH check has passed. {@code ignoreCancelled = true} means
 *       no cooldown is applied to an event that was cancelled.</li>
 * </ul>
 *
 * <p>Event coverage:
 * <ul>
 *   <li>{@link EntityDamageByEntityEvent} — melee attack</li>
 *   <li>{@link PlayerInteractEvent} RIGHT_CLICK_AIR — raw right-click
 *       (shield, consumables, etc.). Block clicks are ignored.</li>
 *   <li>{@link ProjectileLaunchEvent} — ranged / thrown projectiles</li>
 *   <li>{@link PlayerFishEvent} FISHING — fishing rod cast</li>
 *   <li>{@link PlayerItemConsumeEvent} — edible + consumable items
 *       (including potions)</li>
 * </ul>
 */
public class CooldownControlListener implements Listener {

    private final JettUnified plugin;
    private final SMPCoreModule module;
    /** Players whose launch cooldown was applied during the current tick. */
    private final Set<UUID> launchingThisTick = new HashSet<>();

    public CooldownControlListener(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    private CooldownControlManager manager() {
        return module.getCooldownControlManager();
    }

    /**
     * Returns true only when the manager exists and its runtime
     * enabled flag is on.
     */
    private boolean enabled() {
        CooldownControlManager m = manager();
        // A null manager counts as disabled, so every handler returns without doing anything.
        return m != null && m.isEnabled();
    }

    // -------------------------------------------------------------------------
    // Melee weapons — EntityDamageByEntityEvent
    // -------------------------------------------------------------------------

    /**
     * HIGH: check and cancel if the attacker's held weapon is still
     * on cooldown.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMeleeCheck(EntityDamageByEntityEvent event) {
        if (!enabled()) return;
        if (!(event.getDamager() instanceof Player player)) return;

        // Sweep damage to secondary targets is never cancelled by this check.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        Material weapon = heldWeaponMaterial(player);
        if (weapon == null) return;
        // Only materials with a positive configured cooldown are enforced. A cooldown on an
        // unconfigured item never cancels a hit.
        if (manager().getCooldown(weapon) <= 0) return;
        if (player.hasCooldown(weapon)) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR: set the held weapon on cooldown after the hit
     * passed the HIGH check.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeApply(EntityDamageByEntityEvent event) {
        if (!enabled()) return;
        if (!(event.getDamager() instanceof Player player)) return;

        Material weapon = heldWeaponMaterial(player);
        if (weapon == null) return;

        int seconds = manager().getCooldown(weapon);
        if (seconds > 0) {
            // For example, 2 seconds gives 40 ticks. The next hit's HIGH check sees this through
            // hasCooldown.
            player.setCooldown(weapon, seconds * 20);
        }
    }

    /** Returns the main-hand material, or null when empty or unavailable. */
    private Material heldWeaponMaterial(Player player) {
        ItemStack hand;
        try {
            hand = player.getInventory().getItemInMainHand();
        } catch (Exception e) {
            return null;
        }
        if (hand == null || hand.getType().isAir()) return null;
        return hand.getType();
    }

    // -------------------------------------------------------------------------
    // Right-click (shield, consumables, etc.) — PlayerInteractEvent
    // -------------------------------------------------------------------------

    /**
     * HIGH: cancel a right-click when the player is on cooldown for
     * the held item. Only RIGHT_CLICK_AIR is checked; block clicks
     * are left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRightClickCheck(PlayerInteractEvent event) {
        if (!enabled()) return;
        // Block right-clicks are never cancelled here, even with an item on cooldown.
        if (event.getAction() != Action.RIGHT_CLICK_AIR) return;

        Player player = event.getPlayer();
        CooldownControlManager manager = manager();

        // Check the stack the event reports as used (may be the off-hand).
        ItemStack eventItem = event.getItem();
        // The used stack may be the off-hand item, so it is checked before the held-material
        // fallback.
        if (eventItem != null && !eventItem.getType().isAir()) {
            if (manager.getCooldown(eventItem.getType()) > 0
                    && player.hasCooldown(eventItem.getType())) {
                event.setCancelled(true);
                return;
            }
        }

        // Fall back to checking both hands' held materials.
        for (Material handMat : handMaterials(player)) {
            if (manager.getCooldown(handMat) <= 0) continue;
            if (player.hasCooldown(handMat)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /** Returns both hand materials, deduplicated; stops early if the inventory can't be read. */
    private List<Material> handMaterials(Player player) {
        List<Material> out = new ArrayList<>(2);
        try {
            ItemStack main = player.getInventory().getItemInMainHand();
            if (main != null && !main.getType().isAir()) {
                out.add(main.getType());
            }
            ItemStack off = player.getInventory().getItemInOffHand();
            // Both hands holding the same material yields a single entry.
            if (off != null && !off.getType().isAir() && !out.contains(off.getType())) {
                out.add(off.getType());
            }
        } catch (Exception ignored) {}
        return out;
    }

    // -------------------------------------------------------------------------
    // Ranged / thrown projectiles — ProjectileLaunchEvent
    // -------------------------------------------------------------------------

    /**
     * HIGH: cancel a projectile launch if the player is on cooldown
     * for the launched item OR for the bow / crossbow they're holding.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLaunchCheck(ProjectileLaunchEvent event) {
        if (!enabled()) return;
        if (!(event.getEntity().getShooter() instanceof Player player)) return;
        // Once a launch cooldown has been applied, further launches by the same player in the same
        // tick skip this check. Without this, the cooldown the first launch just set would cancel
        // the rest. The mark is cleared by the task scheduled in applyLaunchCooldown.
        if (launchingThisTick.contains(player.getUniqueId())) return;

        CooldownControlManager manager = manager();

        Material projectileMat = materialForProjectile(event.getEntity());
        if (projectileMat != null
                && manager.getCooldown(projectileMat) > 0
                && player.hasCooldown(projectileMat)) {
            event.setCancelled(true);
            return;
        }

        // Only the main hand is read, so an off-hand bow or crossbow is never checked as a
        // launcher.
        Material launcher = heldLauncherMaterial(player);
        if (launcher != null
                && manager.getCooldown(launcher) > 0
                && player.hasCooldown(launcher)) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR: apply cooldowns after a successful launch. The
     * projectile's item and a differing held launcher each get
     * their own configured duration.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLaunchApply(ProjectileLaunchEvent event) {
        if (!enabled()) return;
        if (!(event.getEntity().getShooter() instanceof Player player)) return;

        CooldownControlManager manager = manager();

        Material projectileMat = materialForProjectile(event.getEntity());
        if (projectileMat != null) {
            int secs = manager.getCooldown(projectileMat);
            if (secs > 0) applyLaunchCooldown(player, projectileMat, secs);
        }

        Material launcher = heldLauncherMaterial(player);
        // The launcher gets its own cooldown only when its material differs from the projectile's.
        // A bow firing an arrow cools down both BOW and ARROW, each with its own configured
        // seconds.
        if (launcher != null && (projectileMat == null || !launcher.equals(projectileMat))) {
            int secs = manager.getCooldown(launcher);
            if (secs > 0) applyLaunchCooldown(player, launcher, secs);
        }
    }

    /**
     * Applies a launch cooldown now and re-applies it one tick later
     * with the then-current configured value.
     */
    private void applyLaunchCooldown(Player player, Material mat, int secs) {
        // Config is in seconds and cooldowns are in ticks, at 20 per second. For example, 3
        // seconds gives 60 ticks.
        int ticks = secs * 20;
        try {
            player.setCooldown(mat, ticks);
        } catch (Exception ignored) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // Marked only after setCooldown succeeded, so a failed write leaves launch checks active.
        launchingThisTick.add(uuid);
        try {
            // Runs on the next tick. It clears the same-tick mark and writes the cooldown again
            // from the value configured at that moment. If the module was disabled, the value is
            // now 0 or less, or the player is offline, the first cooldown is left as it is.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                launchingThisTick.remove(uuid);
                CooldownControlManager m = manager();
                // Reads the enabled state again, since the module can be switched off between
                // ticks.
                if (m == null || !enabled()) return;
                int current = m.getCooldown(mat);
                if (current <= 0) return;
                // Looked up by UUID so that a player who left during the tick is skipped.
                Player online = plugin.getServer().getPlayer(uuid);
                if (online == null) return;
                try {
                    online.setCooldown(mat, current * 20);
                } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            // If scheduling fails the task never runs, so the mark is removed here. Otherwise the
            // player would skip every later launch check.
            launchingThisTick.remove(uuid);
        }
    }

    /**
     * Returns the held launcher if the player is wielding a bow or
     * crossbow, else null.
     */
    private Material heldLauncherMaterial(Player player) {
        ItemStack hand;
        try {
            hand = player.getInventory().getItemInMainHand();
        } catch (Exception e) {
            return null;
        }
        if (hand == null || hand.getType().isAir()) return null;
        Material t = hand.getType();
        return (t == Material.BOW || t == Material.CROSSBOW) ? t : null;
    }

    /**
     * Maps a launched projectile entity to the {@link Material} whose
     * cooldown should drive the check. Returns null for projectile
     * types that aren't tracked.
     */
    private Material materialForProjectile(Entity projectile) {
        if (projectile instanceof EnderPearl)            return Material.ENDER_PEARL;
        if (projectile instanceof SplashPotion)          return Material.SPLASH_POTION;
        if (projectile instanceof LingeringPotion)       return Material.LINGERING_POTION;
        // Must come before the plain Arrow line. Otherwise every Arrow, including tipped ones,
        // would map to ARROW.
        if (projectile instanceof Arrow arrow && arrow.getBasePotionType() != null) return Material.TIPPED_ARROW;
        if (projectile instanceof SpectralArrow)         return Material.SPECTRAL_ARROW;
        if (projectile instanceof Arrow)                 return Material.ARROW;
        if (projectile instanceof Trident)               return Material.TRIDENT;
        if (projectile instanceof Snowball)              return Material.SNOWBALL;
        if (projectile instanceof Egg)                   return Material.EGG;
        if (projectile instanceof Firework)              return Material.FIREWORK_ROCKET;
        if (projectile instanceof WindCharge)            return Material.WIND_CHARGE;
        return null;
    }

    // -------------------------------------------------------------------------
    // Fishing rod — PlayerFishEvent
    // -------------------------------------------------------------------------

    /**
     * HIGH: cancel the cast if the rod is on cooldown. Only
     * {@link PlayerFishEvent.State#FISHING} (the cast) is checked;
     * every other state resolves normally.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFishCheck(PlayerFishEvent event) {
        if (!enabled()) return;
        if (event.getState() != PlayerFishEvent.State.FISHING) return;
        Player player = event.getPlayer();
        Material rod = heldWeaponMaterial(player);
        // Only a fishing rod in the main hand is checked. A cast with the rod in the off-hand is
        // neither checked nor given a cooldown.
        if (rod == null || rod != Material.FISHING_ROD) return;
        if (manager().getCooldown(rod) <= 0) return;
        if (player.hasCooldown(rod)) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR: apply the rod cooldown once the cast has been allowed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFishApply(PlayerFishEvent event) {
        if (!enabled()) return;
        if (event.getState() != PlayerFishEvent.State.FISHING) return;
        Player player = event.getPlayer();
        Material rod = heldWeaponMaterial(player);
        // Must match the check's conditions, so that only casts the check could have cancelled
        // receive a cooldown.
        if (rod == null || rod != Material.FISHING_ROD) return;
        int seconds = manager().getCooldown(rod);
        if (seconds > 0) {
            player.setCooldown(rod, seconds * 20);
        }
    }

    // -------------------------------------------------------------------------
    // Consumables / foods / potions — PlayerItemConsumeEvent
    // -------------------------------------------------------------------------

    /**
     * HIGH: cancel consumption if the item is still on cooldown.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsumeCheck(PlayerItemConsumeEvent event) {
        if (!enabled()) return;
        ItemStack item = event.getItem();
        if (item == null || item.getType().isAir()) return;
        // A configured value of zero or less disables the check for this item.
        if (manager().getCooldown(item.getType()) <= 0) return;
        if (event.getPlayer().hasCooldown(item.getType())) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR: apply the item cooldown after consumption passed the
     * HIGH check.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsumeApply(PlayerItemConsumeEvent event) {
        if (!enabled()) return;
        ItemStack item = event.getItem();
        if (item == null || item.getType().isAir()) return;
        // The cooldown is keyed by material, so every stack of that material shares it.
        int seconds = manager().getCooldown(item.getType());
        if (seconds > 0) {
            event.getPlayer().setCooldown(item.getType(), seconds * 20);
        }
    }
}
