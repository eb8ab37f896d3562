/*
 * Tracks which players are in PvP combat and enforces the restrictions enabled in the "combat"
 * module config while a tag is active. Player damage events stamp both fighters with a shared
 * expiry time in combatTagged and record each as the other's lastDamager, and a one-second timer
 * shows the countdown and drops expired or offline entries. The other handlers read that tag
 * through isInCombat before cancelling commands, pearls, teleports, elytra, riptide or totems.
 * Quitting while tagged drops the inventory and kills the player, and pendingDeathScreen carries
 * that state across to the next join, where the player is cleared and killed again five ticks
 * later.
 */
package me.cydarix.jettunified.modules.smpcore.listeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.smpcore.SMPCoreModule;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Combat-related listener for the SMP Core module.
 *
 * Features:
 * - Combat tagging system with action bar display
 * - Combat logging prevention (drop items + kill on quit/rejoin)
 * - Block commands while in combat
 * - Disable ender pearls while in combat
 * - Disable riptide while in combat
 * - Disable elytra while in combat
 * - Teleport prevention while in combat
 * - Totem prevention in combat
 *
 * Implements cleanup for scheduled tasks and data structures.
 */
public class CombatListener implements Listener {

    /**
     * Owns every scheduled task here: the action-bar timer and the delayed kill, riptide and totem
     * re-damage tasks.
     */
    private final JettUnified plugin;
    /**
     * Only used to reach the feature manager; the combat config is fetched again on each event, so
     * config changes apply without re-registering this listener.
     */
    private final SMPCoreModule module;

    /** UUID → expiry timestamp (millis) for combat-tagged players. */
    private final Map<UUID, Long> combatTagged = new ConcurrentHashMap<>();

    /** UUID → last damager UUID for kill attribution. */
    private final Map<UUID, UUID> lastDamager = new ConcurrentHashMap<>();

    /** UUID → death location for combat log dropped items. */
    private final Map<UUID, Location> deathLocations = new ConcurrentHashMap<>();

    /** UUID → killer name for combat log death message. */
    private final Map<UUID, String> deathKillerNames = new ConcurrentHashMap<>();

    /** UUIDs of players pending death screen after combat log rejoin. */
    private final Set<UUID> pendingDeathScreen = new HashSet<>();

    /** UUIDs whose combat-log loot has already been dropped (prevents duplicate drops). */
    private final Set<UUID> combatLogLootHandled = ConcurrentHashMap.newKeySet();

    /** UUIDs with a scheduled rejoin-kill task, preventing duplicate requeues. */
    private final Set<UUID> killScheduled = ConcurrentHashMap.newKeySet();

    /** UUIDs of players whose last death was by a player (PvP), for /back blocking. */
    private final Set<UUID> pvpDeaths = ConcurrentHashMap.newKeySet();

    /** Action bar update task. */
    private BukkitTask actionBarTask;

    /** Blocked commands list during combat. */
    private static final Set<String> BLOCKED_COMMANDS = new HashSet<>(Arrays.asList(
            "/tp", "/tpa", "/tpahere", "/tpaccept", "/tpdeny",
            "/home", "/sethome", "/delhome",
            "/warp", "/setwarp", "/delwarp", "/warps",
            "/back",
            "/spawn", "/setspawn",
            "/rtp",
            "/tpall", "/tpaall", "/tpahereall",
            "/lobby", "/setlobby",
            "/team tp", "/team home", "/team warp",
            "/ec", "/echest"
    ));

    /**
     * Starts the action-bar timer at once, so a constructed listener always has a running task
     * until cancelActionBarTask is called.
     */
    public CombatListener(JettUnified plugin, SMPCoreModule module) {
        this.plugin = plugin;
        this.module = module;
        startActionBarTask();
    }

    // ─── Cleanup ─────────────────────────────────────────────────

    /**
     * Cancel scheduled tasks to prevent leaks.
     */
    public void cancelActionBarTask() {
        // Guarded by a null and cancelled check, so calling it twice or before any task exists
        // does nothing.
        if (actionBarTask != null && !actionBarTask.isCancelled()) {
            actionBarTask.cancel();
            actionBarTask = null;
        }
    }

    // ─── Action Bar ──────────────────────────────────────────────

    private void startActionBarTask() {
        // Cancels any earlier timer first, so restarting never leaves two timers sending action
        // bars.
        cancelActionBarTask();
        actionBarTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Skips the whole tick when nobody is tagged, which is the common case.
                if (combatTagged.isEmpty()) return;

                long now = System.currentTimeMillis();
                // ConcurrentHashMap iterators tolerate removal of the current key, so expired
                // entries can be dropped inside this loop without a
                // ConcurrentModificationException.
                for (var entry : combatTagged.entrySet()) {
                    UUID uuid = entry.getKey();
                    long expiry = entry.getValue();
                    if (now > expiry) {
                        combatTagged.remove(uuid);
                        lastDamager.remove(uuid);
                        continue;
                    }

                    // Offline players are untagged here as well; a tagged player who quits is
                    // normally removed by onPlayerQuit first.
                    Player player = Bukkit.getPlayer(uuid);
                    if (player == null || !player.isOnline()) {
                        combatTagged.remove(uuid);
                        lastDamager.remove(uuid);
                        continue;
                    }

                    // Rounds up so the bar never shows 0 while the tag is still live, e.g. 12,300
                    // ms left gives ceil(12.3) = 13s.
                    int remaining = (int) Math.ceil((expiry - now) / 1000.0);
                    Component actionBar = Component.text(
                            "§4✖ §c✖ Combat expires in: §e" + remaining + "s §4✖"
                    );
                    player.sendActionBar(actionBar);
                }
            }
        }.runTaskTimer(plugin, 0L, 20L); // Every second
    }

    // ─── Damage Handler (Combat Tagging) ─────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Resolve attacker (direct hit or projectile shooter)
        Player attacker = null;
        // The attacker is either the damaging player or the player who shot the projectile; damage
        // from mobs or other non-player sources returns without tagging.
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile proj
                && proj.getShooter() instanceof Player p) {
            attacker = p;
        }
        if (attacker == null) return;

        // Only tag if both entities are players and different
        if (!(event.getEntity() instanceof Player victim)) return;
        // Self-damage, such as hitting oneself with one's own arrow, never starts combat.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) return;

        // With no combat config at all, no one is ever tagged, so every prevention handler stays
        // inert.
        YamlConfiguration config = getCombatConfig();
        if (config == null) return;

        // Check if any combat feature is enabled
        if (!isAnyFeatureEnabled(config)) return;

        // With the default timer of 20, expiry is now + 20,000 ms; each new hit overwrites the old
        // expiry, so the countdown restarts for both players.
        int timer = getCombatTimer(config);
        long expiry = System.currentTimeMillis() + (timer * 1000L);

        combatTagged.put(attacker.getUniqueId(), expiry);
        combatTagged.put(victim.getUniqueId(), expiry);
        // Links are written both ways so either side's quit or death can name the other as killer.
        lastDamager.put(victim.getUniqueId(), attacker.getUniqueId());
        lastDamager.put(attacker.getUniqueId(), victim.getUniqueId());
    }

    // ─── Prevention: Block Commands ──────────────────────────────

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        YamlConfiguration config = getCombatConfig();
        if (config == null) return;

        Player player = event.getPlayer();
        // cmd keeps the first raw token only for the chat message, while matching uses the
        // whitespace-normalised parts below.
        String cmd = event.getMessage().toLowerCase().split(" ")[0];
        // Limited to three pieces, so only the first two words matter; "/team tp Alice" gives
        // ["/team", "tp", "alice"].
        String[] parts = event.getMessage().toLowerCase().trim().split("\\s+", 3);
        // A namespaced command such as "/essentials:tp" reduces to "tp", so prefixed forms still
        // match the blocked list.
        String root = commandRoot(parts[0]);
        String nextWord = parts.length > 1 ? parts[1] : null;

        // ── /back after PvP death (checked before the combat-command toggle) ──
        if (config.getBoolean("block-back", false)) {
            // pvpDeaths is filled by onPlayerDeath and persists after the tag ends, so /back stays
            // blocked until a later non-PvP death clears the flag.
            if (pvpDeaths.contains(player.getUniqueId()) && root.equals("back")) {
                event.setCancelled(true);
                player.sendMessage(Component.text(
                        "§c✖ §7You cannot use §e/back §7because you were killed by a player!"
                ));
                return;
            }
        }

        // ── Block commands in combat ─────────────────────────────
        if (!config.getBoolean("block-commands", false)) return;
        // Only commands typed during an active tag are checked; an expired tag is removed by
        // isInCombat here.
        if (!isInCombat(player)) return;

        for (String blocked : BLOCKED_COMMANDS) {
            String entry = blocked.startsWith("/") ? blocked.substring(1) : blocked;
            // Matches either the single root or a two-word entry: "/team home x" has root "team"
            // and nextWord "home", which matches "team home", while "/team" alone is not blocked.
            if (entry.equals(root) || (nextWord != null && entry.equals(root + " " + nextWord))) {
                event.setCancelled(true);
                player.sendMessage(Component.text(
                        "§c✖ §7You cannot use §e" + cmd + " §7while in combat!"
                ));
                return;
            }
        }
    }

    /**
     * Returns "" for null, strips one leading slash and lowercases with the root locale, e.g.
     * "/Minecraft:TP" becomes "tp".
     */
    private static String commandRoot(String token) {
        if (token == null) return "";
        String root = token.trim().toLowerCase(Locale.ROOT);
        if (root.startsWith("/")) {
            root = root.substring(1);
        }
        // Everything up to and including the first colon is dropped, which removes a plugin
        // namespace prefix.
        int colon = root.indexOf(':');
        if (colon >= 0) {
            root = root.substring(colon + 1);
        }
        return root;
    }

    // ─── Prevention: Ender Pearls ────────────────────────────────

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        YamlConfiguration config = getCombatConfig();
        // Cancels the interaction itself when the item in hand is a pearl; onProjectileLaunch
        // below catches pearls launched by any other route.
        if (config == null || !config.getBoolean("disable-pearls", false)) return;

        Player player = event.getPlayer();
        if (!isInCombat(player)) return;

        ItemStack item = event.getItem();
        if (item != null && item.getType() == Material.ENDER_PEARL) {
            event.setCancelled(true);
            player.sendMessage(Component.text(
                    "§c✖ §7You cannot use ender pearls while in combat!"
            ));
        }
    }

    /**
     * Runs at LOWEST priority so the launch is cancelled before other plugins react to the pearl.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        YamlConfiguration config = getCombatConfig();
        if (config == null || !config.getBoolean("disable-pearls", false)) return;
        // Only player-thrown pearls are blocked; pearls from dispensers or other shooters pass.
        if (!(event.getEntity().getShooter() instanceof Player player)) return;
        if (event.getEntity().getType() != EntityType.ENDER_PEARL) return;
        if (!isInCombat(player)) return;

        event.setCancelled(true);
        player.sendMessage(Component.text(
                "§c✖ §7You cannot use ender pearls while in combat!"
        ));
    }

    // ─── Prevention: Combat Logging ──────────────────────────────

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // A missing or already expired tag means the quit is treated as a normal logout.
        Long expiry = combatTagged.get(id);
        if (expiry == null || System.currentTimeMillis() > expiry) {
            // Not in combat — clean up silently
            combatTagged.remove(id);
            lastDamager.remove(id);
            return;
        }

        // ── Combat logging prevention: drop inventory + kill ─────
        YamlConfiguration config = getCombatConfig();
        // A missing config counts as combat-logging disabled, so the tag is just cleared.
        boolean combatLogging = config != null && config.getBoolean("combat-logging", false);

        if (!combatLogging) {
            combatTagged.remove(id);
            lastDamager.remove(id);
            return;
        }


        // Determine killer for attribution
        UUID killerId = lastDamager.get(id);
        Player killer = killerId != null ? Bukkit.getPlayer(killerId) : null;
        // The name is the online damager's name; an offline or missing damager is reported as
        // "Unknown", and onPlayerJoin omits the "Killed by" suffix for that value.
        String killerName = killer != null ? killer.getName() : (killerId != null ? "Unknown" : "Unknown");

        // Drop all items at the player's location
        Location dropLoc = player.getLocation().clone();
        // Storage contents cover the main inventory and hotbar, without armor or offhand, which
        // are added separately so nothing is dropped twice.
        ItemStack[] droppedItems = player.getInventory().getStorageContents();
        ItemStack[] armorItems = player.getInventory().getArmorContents();
        ItemStack offhand = player.getInventory().getItemInOffHand();

        // Collect main inventory, armor and offhand
        List<ItemStack> allDrops = new ArrayList<>();
        allDrops.addAll(Arrays.asList(droppedItems));
        allDrops.addAll(Arrays.asList(armorItems));
        // The offhand item is checked for AIR here, and every entry is also null- and AIR-checked
        // in the drop loop below, because armor arrays can hold nulls for empty slots.
        if (offhand.getType() != Material.AIR) {
            allDrops.add(offhand);
        }

        for (ItemStack item : allDrops) {
            if (item != null && item.getType() != Material.AIR) {
                // Clones are dropped because clearAllEquipment empties the same inventory right
                // after.
                dropLoc.getWorld().dropItemNaturally(dropLoc, item.clone());
            }
        }

        // Clear equipment so it doesn't get saved
        clearAllEquipment(player);

        // Store death location and killer for rejoin handling
        deathLocations.put(id, dropLoc);
        // pendingDeathScreen makes the next join run the rejoin kill, and combatLogLootHandled
        // lets other listeners skip their own drops for this death.
        deathKillerNames.put(id, killerName);
        pendingDeathScreen.add(id);
        combatLogLootHandled.add(id);

        // Kill the player so the server saves death state on disconnect
        player.setHealth(0.0);

        // Remove from combat tagging (cleanup)
        combatTagged.remove(id);
        // Cleared after setHealth so onPlayerDeath, if it fires during the kill, can still read
        // lastDamager.
        lastDamager.remove(id);

        // Announce combat logging
        String deathMsg = "§4✖ §c" + player.getName() + " §7combat logged and was slain by §e" + killerName + "§7!";
        // Only players in the same world within 50 blocks of the drop location see the
        // announcement.
        broadcastNearby(dropLoc, deathMsg, 50.0);

        // Notify killer
        if (killer != null) {
            killer.sendMessage(Component.text(
                    "§a✔ §7You eliminated §c" + player.getName() + " §7for combat logging!"
            ));
        }
    }

    /**
     * Runs at default priority; a pending rejoin kill takes the first branch and returns, and all
     * other joins fall through to the loot-set cleanup.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // If this player is pending a death screen, kill them on rejoin
        if (pendingDeathScreen.contains(id)) {
            // Entries are removed up front so a second join cannot reuse the stored killer name or
            // location.
            pendingDeathScreen.remove(id);
            deathLocations.remove(id);
            String killerName = deathKillerNames.remove(id);

            // Clear all equipment
            clearAllEquipment(player);

            // Guard against duplicate scheduled kill tasks
            if (!killScheduled.add(id)) return;

            // Kill with death screen
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Cleared first so a later join can schedule again once this task has run.
                killScheduled.remove(id);
                Player current = Bukkit.getPlayer(id);
                if (current != null && current.isOnline()) {
                    clearAllEquipment(current);
                    current.setHealth(0.0);
                    combatLogLootHandled.remove(id);
                    String rejoinMsg = "§4✖ §cYou died for combat logging!";
                    // The "Killed by" suffix appears only for a real name, since "Unknown" marks
                    // an absent damager.
                    if (killerName != null && !killerName.equals("Unknown")) {
                        rejoinMsg += " §7Killed by: §e" + killerName;
                    }
                    current.sendMessage(Component.text(rejoinMsg));
                } else {
                    // Whether or not the player is still online after the five-tick delay, the
                    // loot-handled flag is cleared once the rejoin kill has been decided.
                    combatLogLootHandled.remove(id);
                }
            }, 5L);
            return;
        }

        // Clean up loot-handled set for players who weren't killed — no longer needed
        if (!killScheduled.contains(id)) {
            // Players with a kill still pending keep the flag so their scheduled death still
            // counts as already looted.
            combatLogLootHandled.remove(id);
        }
    }

    /**
     * Clear all equipment from a player to prevent it from being saved on disconnect.
     */
    private static void clearAllEquipment(Player player) {
        // Armor and offhand are set separately because Inventory.clear on a player covers storage
        // slots and may not reset every equipment slot.
        ItemStack air = new ItemStack(Material.AIR);
        player.getInventory().clear();
        player.getInventory().setHelmet(air);
        player.getInventory().setChestplate(air);
        player.getInventory().setLeggings(air);
        player.getInventory().setBoots(air);
        player.getInventory().setItemInOffHand(air);
    }

    /**
     * Check if a player's combat-log loot was already dropped.
     * Lets other listeners prevent duplicate item drops.
     */
    public boolean isCombatLogLootHandled(UUID uuid) {
        // Returns false for null rather than throwing.
        return uuid != null && combatLogLootHandled.contains(uuid);
    }

    // ─── Prevention: Teleport ────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Runs at LOWEST so the cancel happens before other plugins act on the teleport.
        YamlConfiguration config = getCombatConfig();
        if (config == null || !config.getBoolean("block-teleport", false)) return;

        Player player = event.getPlayer();
        if (!isInCombat(player)) return;

        // Only the listed causes are blocked; UNKNOWN, SPECTATE and other causes pass, which lets
        // the riptide rollback below through.
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        if (cause == PlayerTeleportEvent.TeleportCause.COMMAND
                || cause == PlayerTeleportEvent.TeleportCause.PLUGIN
                || cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                || cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL
                || cause == PlayerTeleportEvent.TeleportCause.END_PORTAL
                || cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT) {
            event.setCancelled(true);
            player.sendMessage(Component.text(
                    "§c✖ §7You cannot teleport while in combat!"
            ));
        }
    }

    // ─── Prevention: Elytra ──────────────────────────────────────

    @EventHandler
    public void onEntityToggleGlide(EntityToggleGlideEvent event) {
        // Gliding by non-player entities is never affected.
        if (!(event.getEntity() instanceof Player player)) return;

        YamlConfiguration config = getCombatConfig();
        if (config == null || !config.getBoolean("disable-elytra", false)) return;
        if (!isInCombat(player)) return;

        // Only the start of gliding is cancelled; stopping a glide is always allowed.
        if (event.isGliding()) {
            event.setCancelled(true);
            player.sendMessage(Component.text(
                    "§c✖ §7You cannot use elytra while in combat!"
            ));
        }
    }

    // ─── Prevention: Riptide ─────────────────────────────────────

    @EventHandler
    public void onPlayerRiptide(PlayerRiptideEvent event) {
        // The riptide launch itself is not cancelled here; the player is instead moved back one
        // tick later.
        Player player = event.getPlayer();

        YamlConfiguration config = getCombatConfig();
        if (config == null || !config.getBoolean("disable-riptide", false)) return;
        if (!isInCombat(player)) return;

        // Teleport the player back to their pre-riptide location
        final Location preLoc = player.getLocation().clone();
        // The teleport uses cause UNKNOWN, which onPlayerTeleport does not block, so the rollback
        // succeeds even while tagged and with block-teleport enabled.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.teleport(preLoc, PlayerTeleportEvent.TeleportCause.UNKNOWN);
            }
        }, 1L);
        player.sendMessage(Component.text(
                "§c✖ §7You cannot use riptide while in combat!"
        ));
    }

    // ─── Prevention: Elytra (Armor Slot) ────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Complements onEntityToggleGlide by also stopping elytra from being equipped or taken off
        // through the inventory.
        YamlConfiguration config = getCombatConfig();
        if (config == null || !config.getBoolean("disable-elytra", false)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!isInCombat(player)) return;

        // Check if an elytra is being clicked into or out of armor slot 6
        if (event.getSlotType() == InventoryType.SlotType.ARMOR && event.getSlot() == 38) {
            // Both the cursor (placing) and the current slot item (removing) are checked, so
            // either direction is cancelled.
            ItemStack cursor = event.getCursor();
            ItemStack current = event.getCurrentItem();
            if ((cursor != null && cursor.getType() == Material.ELYTRA)
                    || (current != null && current.getType() == Material.ELYTRA)) {
                event.setCancelled(true);
                player.sendMessage(Component.text(
                        "§c✖ §7You cannot equip elytra while in combat!"
                ));
            }
        }
    }

    // ─── Prevention: Totem on Death ──────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageForTotem(EntityDamageEvent event) {
        // Runs at HIGHEST and may cancel the event, in which case the MONITOR handler with
        // ignoreCancelled never sees it; tagging is therefore repeated here.
        if (!(event.getEntity() instanceof Player player)) return;

        // Tag player BEFORE totem check — combat should start even for totem saves
        if (!(event instanceof EntityDamageByEntityEvent dbe)) return;
        // Same attacker resolution as onEntityDamage: a direct player hit or a player-shot
        // projectile.
        Player attacker = null;
        if (dbe.getDamager() instanceof Player p) {
            attacker = p;
        } else if (dbe.getDamager() instanceof Projectile proj
                && proj.getShooter() instanceof Player p) {
            attacker = p;
        }
        if (attacker == null) return;
        if (attacker.getUniqueId().equals(player.getUniqueId())) return;

        YamlConfiguration config = getCombatConfig();
        if (config == null) return;
        if (!isAnyFeatureEnabled(config)) return;

        // Same expiry rule as onEntityDamage, so a hit processed by both handlers gets an equal
        // expiry.
        int timer = getCombatTimer(config);
        long expiry = System.currentTimeMillis() + (timer * 1000L);
        combatTagged.put(attacker.getUniqueId(), expiry);
        combatTagged.put(player.getUniqueId(), expiry);
        lastDamager.put(player.getUniqueId(), attacker.getUniqueId());
        lastDamager.put(attacker.getUniqueId(), player.getUniqueId());

        // With totems allowed in combat, tagging is all this handler does.
        if (!config.getBoolean("totem-in-combat", false)) return;

        // Check if health would drop to 0 or below
        double finalHealth = player.getHealth() - event.getFinalDamage();
        // Only lethal hits are affected: at 6.0 health, 5.0 final damage leaves 1.0 and returns,
        // while 7.0 leaves -1.0 and continues.
        if (finalHealth > 0.0) return;

        // Check if player holds totem in either hand
        ItemStack offhand = player.getInventory().getItemInOffHand();
        ItemStack mainhand = player.getInventory().getItemInMainHand();
        // Both hands are checked because a totem in either hand can save the player.
        boolean hasTotem = offhand.getType() == Material.TOTEM_OF_UNDYING
                || mainhand.getType() == Material.TOTEM_OF_UNDYING;

        if (!hasTotem) return;

        // Cancel the death — totem should NOT save the player
        event.setCancelled(true);
        player.sendMessage(Component.text(
                "§c✖ §7You cannot use totem of undying while in combat!"
        ));

        // Drop the totem item so it's not consumed
        Location dropLoc = player.getLocation().clone();
        // The totem is removed and dropped at the player's feet rather than consumed, so no totem
        // remains for the retry damage to use.
        if (offhand.getType() == Material.TOTEM_OF_UNDYING) {
            player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
            dropLoc.getWorld().dropItemNaturally(dropLoc, offhand.clone());
        }
        if (mainhand.getType() == Material.TOTEM_OF_UNDYING) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            dropLoc.getWorld().dropItemNaturally(dropLoc, mainhand.clone());
        }

        // Apply the same damage again (re-trigger death) next tick
        // so it cannot save the player — they die normally without the totem
        double damage = event.getDamage();
        // The killer is captured now so the retry damage is credited to the same attacker.
        UUID killerId = lastDamager.get(player.getUniqueId());
        Player killer = killerId != null ? Bukkit.getPlayer(killerId) : null;

        // One tick later the original base damage is applied again, now without a totem in hand.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Skipped if the player left or is already dead, so no damage is applied to an absent
            // or dead player.
            if (player.isOnline() && !(player.getHealth() <= 0.0)) {
                if (killer != null && killer.isOnline()) {
                    // Passing the killer as source lets the resulting death credit that player.
                    player.damage(damage, killer);
                } else {
                    player.damage(damage);
                }
            }
        }, 1L);
    }

    // ─── Death: Track PvP deaths for /back blocking ──────────────

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Runs at LOWEST, before onPlayerDeathCleanup at MONITOR, so lastDamager is still present
        // when read here.
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();

        // A death with a recorded damager who is online sets the PvP flag; a death with no damager
        // clears it; a recorded but offline damager leaves the flag unchanged.
        UUID killerId = lastDamager.get(playerId);
        if (killerId != null) {
            Player killer = Bukkit.getPlayer(killerId);
            if (killer != null && killer.isOnline() && !killerId.equals(playerId)) {
                // Killed by another player = PvP death
                pvpDeaths.add(playerId);
            }
        } else {
            // Not killed by a player (environment, etc.) — clear PvP death flag
            pvpDeaths.remove(playerId);
        }
    }

    /**
     * MONITOR priority puts this after onPlayerDeath, so the tag and damager link are cleared only
     * once the PvP check has used them.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeathCleanup(PlayerDeathEvent event) {
        UUID playerId = event.getEntity().getUniqueId();
        combatTagged.remove(playerId);
        lastDamager.remove(playerId);
    }

    // ─── Query Methods ───────────────────────────────────────────

    public boolean isInCombat(Player player) {
        // Also lazily expires the tag, so callers see the same result as the action-bar timer
        // would give.
        Long expiry = combatTagged.get(player.getUniqueId());
        if (expiry == null) return false;
        // An expired entry is removed here along with its damager link.
        if (System.currentTimeMillis() > expiry) {
            combatTagged.remove(player.getUniqueId());
            lastDamager.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    /**
     * Does not remove expired entries, unlike isInCombat; it just returns 0 for them.
     */
    public int getRemainingSeconds(Player player) {
        Long expiry = combatTagged.get(player.getUniqueId());
        if (expiry == null) return 0;
        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0) return 0;
        // Rounded up like the action bar, e.g. 999 ms left gives 1.
        return (int) Math.ceil(remaining / 1000.0);
    }

    /**
     * Clear combat tag for a player.
     */
    public void clearTag(Player player) {
        // Also drops the damager link so a later death is not attributed from this ended fight.
        combatTagged.remove(player.getUniqueId());
        lastDamager.remove(player.getUniqueId());
    }

    // ─── Helpers ─────────────────────────────────────────────────

    public int getCombatTimer() {
        YamlConfiguration config = getCombatConfig();
        return getCombatTimer(config);
    }

    /**
     * Falls back to 20 seconds both when the config is missing and when the key is absent.
     */
    private int getCombatTimer(YamlConfiguration config) {
        if (config == null) return 20;
        return config.getInt("combat-timer", 20);
    }

    private boolean isAnyFeatureEnabled(YamlConfiguration config) {
        // Tagging is skipped unless at least one of these eight toggles is on; each defaults to
        // false.
        return config.getBoolean("combat-logging", false)
                || config.getBoolean("block-commands", false)
                || config.getBoolean("block-teleport", false)
                || config.getBoolean("disable-pearls", false)
                || config.getBoolean("disable-elytra", false)
                || config.getBoolean("disable-riptide", false)
                || config.getBoolean("totem-in-combat", false)
                || config.getBoolean("block-back", false);
    }

    /**
     * Returns whatever the feature manager holds for "combat"; every caller treats null as all
     * features disabled.
     */
    private YamlConfiguration getCombatConfig() {
        return module.getFeatureManager().getModuleConfig("combat");
    }

    /**
     * Radius is compared with Euclidean distance, and only players in the same world as loc are
     * checked, so distance is never computed across worlds.
     */
    private void broadcastNearby(Location loc, String message, double radius) {
        Component component = Component.text(message);
        for (Player p : loc.getWorld().getPlayers()) {
            if (p.getLocation().distance(loc) <= radius) {
                p.sendMessage(component);
            }
        }
    }
}
