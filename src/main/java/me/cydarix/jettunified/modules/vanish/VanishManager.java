package me.cydarix.jettunified.modules.vanish;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

/**
 * Manages the vanish state of players and their visibility.
 */
public class VanishManager {

    private static VanishManager instance;
    private final JettUnified plugin;
    private static final Logger LOGGER = Logger.getLogger("JettUnified");
    private final Set<UUID> vanishedPlayers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, VanishState> playerStates = new ConcurrentHashMap<>();
    private Team vanishTeam;

    /**
     * Maps entity IDs to their player UUIDs.
     */
    private final Map<Integer, UUID> entityIdCache = new ConcurrentHashMap<>();

    /**
     * Container session for tracking silent container opens.
     * When a vanished player opens a container, the session covers the block location
     * and any adjacent same-type container (e.g., double chest halves).
     */
    public static class ContainerSession {
        public final UUID openerUuid;
        public final Set<String> coveredLocations;
        public final Location primaryLocation;

        public ContainerSession(UUID opener, Location primary, Set<String> locations) {
            this.openerUuid = opener;
            this.primaryLocation = primary;
            this.coveredLocations = java.util.Collections.unmodifiableSet(locations);
        }
    }

    /**
     * Every covered key maps to the same session object, so a double chest has two keys sharing
     * one session. Keys use the containerKey format.
     */
    private final Map<String, ContainerSession> locationToSession = new ConcurrentHashMap<>();

    /**
     * Gets the container session for a location key, if active.
     */
    public ContainerSession getSession(String key) {
        return locationToSession.get(key);
    }

    /** All container materials (fixed set; shulker boxes added dynamically). */
    public static final Set<Material> CONTAINER_MATERIALS = new HashSet<>(java.util.EnumSet.of(
        Material.CHEST, Material.TRAPPED_CHEST, Material.ENDER_CHEST,
        Material.BARREL, Material.DISPENSER, Material.DROPPER,
        Material.HOPPER, Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER
    ));
    static {
        // Add shulker box materials
        for (Material m : Material.values()) {
            if (m.name().endsWith("_SHULKER_BOX")) CONTAINER_MATERIALS.add(m);
        }
    }

    public VanishManager(JettUnified plugin) {
        this.plugin = plugin;
        // The most recently constructed manager becomes the static instance. isEnabled reports
        // true once any manager has been constructed.
        instance = this;
    }

    public JettUnified getPlugin() { return plugin; }

    public static VanishManager getInstance() { return instance; }

    public boolean isEnabled() { return instance != null; }

    /**
     * Creates a container session for the given block and opener.
     * Covers both the primary block and any adjacent same-type container.
     */
    public ContainerSession createContainerSession(UUID opener, Block block) {
        // Insertion order keeps the primary key first and drops duplicates.
        Set<String> locations = new LinkedHashSet<>();
        String mainKey = containerKey(block.getLocation());
        locations.add(mainKey);

        // Check for adjacent same-type containers (double chests, etc.)
        if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST) {
            // Check the 4 horizontal neighbours
            int[][] offsets = {{0,0,1},{0,0,-1},{1,0,0},{-1,0,0}};
            // Each offset is {dx, dy, dz}, with dy always 0. Every horizontal neighbour of the
            // same chest type is covered, whether or not it forms a double chest with this block.
            for (int[] off : offsets) {
                Block adj = block.getRelative(off[0], off[1], off[2]);
                if (adj.getType() == block.getType()) {
                    locations.add(containerKey(adj.getLocation()));
                }
            }
        }

        ContainerSession session = new ContainerSession(opener, block.getLocation(), locations);

        for (String loc : locations) {
            // put replaces any session already stored at a key, so the latest opener owns that
            // location. The earlier session's other keys keep pointing at the earlier session.
            locationToSession.put(loc, session);
        }

        LOGGER.fine("[Vanish] Created container session for " + opener + " at " + locations);
        return session;
    }

    /**
     * Closes a container session for a specific player at a block location.
     * Clears all covered locations (e.g., both halves of a double chest).
     */
    public void closeContainerSession(UUID playerUuid, Location containerLoc) {
        if (containerLoc == null) return;
        String key = containerKey(containerLoc);
        ContainerSession session = locationToSession.get(key);
        if (session == null) return;

        // Only close the session for the opener
        if (!session.openerUuid.equals(playerUuid)) return;

        // Remove all covered locations
        for (String loc : session.coveredLocations) {
            locationToSession.remove(loc);
        }

        LOGGER.fine("[Vanish] Closed container session for " + playerUuid + " (" + session.coveredLocations.size() + " locations)");
    }

    /**
     * Cleans up all container sessions opened by a player.
     */
    public void cleanupContainerSessionsForPlayer(UUID uuid) {
        // Removes every key owned by the player, including all halves of any double chest.
        locationToSession.entrySet().removeIf(entry -> entry.getValue().openerUuid.equals(uuid));
    }

    // ═══ Silent Container Tracking ═══════════════════════════════════

    /**
     * Checks if a block location is part of an active silent container session.
     */
    public boolean isSilentContainer(String key) {
        ContainerSession session = locationToSession.get(key);
        return session != null;
    }

    /**
     * Gets the UUID of the vanished player who opened a silent container at this location.
     */
    public UUID getSilentContainerOpener(String key) {
        ContainerSession session = locationToSession.get(key);
        return session != null ? session.openerUuid : null;
    }

    /**
     * Gets all currently vanished player UUIDs.
     *
     * @return Unmodifiable set of vanished player UUIDs
     */
    public Set<UUID> getVanishedPlayers() {
        // This is a read-only view, so it reflects later vanish and unvanish calls.
        return Collections.unmodifiableSet(vanishedPlayers);
    }

    /**
     * Gets the vanish state for a player.
     *
     * @param uuid The player's UUID
     * @return VanishState or null if none exists
     */
    public VanishState getVanishState(UUID uuid) {
        return playerStates.get(uuid);
    }

    /**
     * Gets or creates a vanish state for a player.
     *
     * @param uuid The player's UUID
     * @return VanishState
     */
    public VanishState getOrCreateVanishState(UUID uuid) {
        return playerStates.computeIfAbsent(uuid, VanishState::new);
    }

    /**
     * Checks if a player is vanished.
     *
     * @param player The player to check
     * @return true if the player is vanished
     */
    public boolean isVanished(Player player) {
        return vanishedPlayers.contains(player.getUniqueId());
    }

    /**
     * Checks if a player UUID is vanished.
     *
     * @param uuid The player UUID to check
     * @return true if the player is vanished
     */
    public boolean isVanished(UUID uuid) {
        return vanishedPlayers.contains(uuid);
    }

    /**
     * Checks if a viewer can see a target.
     *
     * @param viewer The viewer
     * @param target The target
     * @return true if viewer can see target
     */
    public boolean canSee(Player viewer, Player target) {
        // Players can always see themselves
        if (viewer.getUniqueId().equals(target.getUniqueId())) {
            return true;
        }

        // If target is not vanished, everyone can see
        if (!isVanished(target)) {
            return true;
        }

        // If target is vanished, check viewer's permission
        return viewer.hasPermission("jettunified.vanish.see");
    }

    /**
     * Checks if a viewer can see a target by UUID.
     *
     * @param viewer The viewer
     * @param targetUuid The target UUID
     * @return true if viewer can see target
     */
    public boolean canSee(Player viewer, UUID targetUuid) {
        // Players can always see themselves
        if (viewer.getUniqueId().equals(targetUuid)) {
            return true;
        }

        // If target is not vanished, everyone can see
        if (!isVanished(targetUuid)) {
            return true;
        }

        // If target is vanished, check viewer's permission
        return viewer.hasPermission("jettunified.vanish.see");
    }

    /**
     * Gets all players that a given viewer can see.
     *
     * @param viewer The viewer
     * @return List of visible players
     */
    public List<Player> getVisiblePlayers(Player viewer) {
        return Bukkit.getOnlinePlayers().stream()
            .filter(p -> canSee(viewer, p))
            .collect(Collectors.toList());
    }

    /**
     * Checks if a sender can target a player (for commands).
     *
     * @param sender The command sender
     * @param target The target player
     * @return true if sender can target the player
     */
    public boolean isTargetable(CommandSender sender, Player target) {
        if (sender instanceof Player) {
            return canSee((Player) sender, target);
        }
        // Console and other non-player senders bypass the vanish check.
        return true; // Non-player senders can target everyone
    }

    /**
     * Vanishes a player.
     *
     * @param player The player to vanish
     */
    public void vanish(Player player) {
        UUID uuid = player.getUniqueId();

        // The early return stops a second call from overwriting the saved game mode and flight
        // with values taken while already vanished.
        if (vanishedPlayers.contains(uuid)) {
            return; // Already vanished
        }

        // Get or create state
        VanishState state = getOrCreateVanishState(uuid);

        // Save current game mode to state (preserve for restore)
        state.setPreviousGameMode(player.getGameMode());

        // Add to vanished set FIRST
        vanishedPlayers.add(uuid);
        VanishPacketListener.trackPlayerEntityId(uuid, player.getEntityId());

        // Mark as vanished via metadata
        player.setMetadata("vanished", new org.bukkit.metadata.FixedMetadataValue(plugin, true));

        // Add to vanish team for collision prevention
        setupVanishTeam(player);

        // Gray tab-list name while vanished
        player.playerListName(net.kyori.adventure.text.Component.text("§7" + player.getName()));

        // Ignore bed-sleeping, grant night vision, disable collisions
        try { player.setSleepingIgnored(true); } catch (Throwable ignored) {}
        // The effect lasts Integer.MAX_VALUE ticks at amplifier 0, with ambient, particles and
        // icon all off.
        player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION,
            Integer.MAX_VALUE, 0, false, false, false));
        player.setCollidable(false);

        // Make nearby mobs currently targeting this player drop the target
        for (org.bukkit.entity.Entity e : player.getNearbyEntities(64, 64, 64)) {
            if (e instanceof org.bukkit.entity.Mob mob) {
                if (player.equals(mob.getTarget())) {
                    mob.setTarget(null);
                    mob.getPathfinder().stopPathfinding();
                }
            }
        }

        // Spectators already fly; only save and force flight for other game modes
        if (player.getGameMode() != org.bukkit.GameMode.SPECTATOR) {
            // For spectators previousAllowFlight is not written and keeps its default false or a
            // value from an earlier vanish, since states survive unvanish.
            state.setPreviousAllowFlight(player.getAllowFlight());
            player.setAllowFlight(true);
            player.setFlying(true);
        }

        // Hide from all players who don't have permission to see
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(uuid)) continue; // Skip self

            // Viewers with the see permission are explicitly shown the player, undoing any earlier
            // hide by this plugin.
            if (viewer.hasPermission("jettunified.vanish.see")) {
                viewer.showPlayer(plugin, player);
            } else {
                viewer.hidePlayer(plugin, player);
            }
        }

        // Show action bar message
        player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize("§aYou are now vanished"));

        // Broadcast fake quit message to players who can't see the vanished player
        sendFakeQuitMessage(player);
    }

    /**
     * Un-vanishes a player.
     * Respects ordering to close containers BEFORE restoring visibility.
     *
     * @param player The player to un-vanish
     */
    public void unvanish(Player player) {
        UUID uuid = player.getUniqueId();

        // remove() both detects a second call and clears the flag, so everything below already
        // sees this player as not vanished.
        if (!vanishedPlayers.remove(uuid)) {
            return; // Not vanished
        }
        VanishPacketListener.untrackPlayerEntityId(uuid);

        VanishState state = playerStates.get(uuid);

        // Close silent container sessions for this player
        cleanupContainerSessionsForPlayer(uuid);

        player.removeMetadata("vanished", plugin);

        // Remove from vanish team
        removeVanishTeam(player);

        // Clear the custom tab-list name so it reverts to the default.
        player.playerListName(null);

        // Restore passive stealth effects + physics
        try { player.setSleepingIgnored(false); } catch (Throwable ignored) {}
        if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION)) {
            player.removePotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION);
        }
        player.setCollidable(true);

        // Restore flying state
        if (state != null) {
            boolean hadFly = state.isPreviousAllowFlight();
            player.setAllowFlight(hadFly);
            // If flight was allowed before, the current flying state is left unchanged.
            if (!hadFly) {
                player.setFlying(false);
            }
        } else {
            player.setAllowFlight(false);
            player.setFlying(false);
        }

        // Show to all players
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(uuid)) continue;
            viewer.showPlayer(plugin, player);
        }

        // Clear action bar
        player.sendActionBar(net.kyori.adventure.text.Component.empty());

        // Restore original game mode
        if (state != null && state.getPreviousGameMode() != null) {
            // Cleared after restoring, so a later unvanish without a new vanish does not reapply
            // it.
            player.setGameMode(state.getPreviousGameMode());
            state.setPreviousGameMode(null);
        }

        // Clean up entity ID cache
        entityIdCache.entrySet().removeIf(e -> e.getValue().equals(uuid));

        // Only container sessions are dropped here. The VanishState entry stays in playerStates
        // and is reused by the next vanish.
        cleanupPlayerState(uuid);

        // Broadcast fake join message
        sendFakeJoinMessage(player);
    }

    /**
     * Toggles vanish state for a player.
     *
     * @param player The player to toggle
     */
    public void toggle(Player player) {
        if (isVanished(player)) {
            unvanish(player);
        } else {
            vanish(player);
        }
    }

    /**
     * Sets up the vanish team for collision prevention.
     */
    private void setupVanishTeam(Player player) {
        org.bukkit.scoreboard.Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        vanishTeam = scoreboard.getTeam("JettUnified_Vanished");
        
        // The team is shared by all vanished players. The collision rule is set only when this
        // code creates the team, not on an existing one.
        if (vanishTeam == null) {
            vanishTeam = scoreboard.registerNewTeam("JettUnified_Vanished");
            vanishTeam.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
        }
        
        vanishTeam.addEntry(player.getName());
    }

    /**
     * Removes the player from the vanish team.
     */
    private void removeVanishTeam(Player player) {
        if (vanishTeam != null) {
            vanishTeam.removeEntry(player.getName());

            // The team is unregistered once its last entry leaves, and the next vanish registers
            // it again.
            if (vanishTeam.getEntries().isEmpty()) {
                vanishTeam.unregister();
                vanishTeam = null;
            }
        }
    }

    /**
     * Caches an entity ID to player UUID mapping.
     *
     * @param entityId The entity ID
     * @param playerUuid The player UUID
     */
    public void cacheEntityId(int entityId, UUID playerUuid) {
        entityIdCache.put(entityId, playerUuid);
    }

    /**
     * Removes an entity ID from the cache.
     *
     * @param entityId The entity ID to remove
     */
    public void uncacheEntityId(int entityId) {
        entityIdCache.remove(entityId);
    }

    /**
     * Gets the player UUID for an entity ID.
     *
     * @param entityId The entity ID
     * @return Player UUID or null if not cached
     */
    public UUID getEntityUuid(int entityId) {
        return entityIdCache.get(entityId);
    }

    /**
     * Gets a cache key for a block location.
     *
     * @param loc The location
     * @return String cache key
     */
    public String containerKey(Location loc) {
        // Must produce the same format as the static overload below. Block coordinates are
        // floored, so world "world" at (10.7, 64.0, -2.5) gives "world:10,64,-3".
        return loc.getWorld().getName() + ":" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    /**
     * Gets a cache key from raw location components.
     *
     * @param worldName World name
     * @param x Block X
     * @param y Block Y
     * @param z Block Z
     * @return String cache key
     */
    public static String containerKey(String worldName, int x, int y, int z) {
        return worldName + ":" + x + "," + y + "," + z;
    }

    /**
     * Removes a player from all vanish tracking.
     *
     * @param uuid The player UUID
     */
    public void removeVanished(UUID uuid) {
        // Only the tracking maps are cleared. The player's visibility, metadata, effects and
        // flight are not restored here.
        vanishedPlayers.remove(uuid);
        playerStates.remove(uuid);
        cleanupContainerSessionsForPlayer(uuid);

        // Clean up entity ID cache
        entityIdCache.entrySet().removeIf(e -> e.getValue().equals(uuid));
    }

    /**
     * Cleans up all tracking for a player.
     *
     * @param uuid The player UUID
     */
    private void cleanupPlayerState(UUID uuid) {
        cleanupContainerSessionsForPlayer(uuid);
    }

    /**
     * Cleans up all vanish state (called on module disable).
     */
    public void cleanupAll() {
        // Runs over vanishedPlayers before it is cleared. Offline players are skipped and only
        // lose their tracking.
        for (UUID uuid : vanishedPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                player.removeMetadata("vanished", plugin);
                if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION)) {
                    player.removePotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION);
                }
                player.setCollidable(true);
                player.setSleepingIgnored(false);
                player.playerListName(null);
                for (Player viewer : Bukkit.getOnlinePlayers()) viewer.showPlayer(plugin, player);
            }
        }

        vanishedPlayers.clear();
        playerStates.clear();
        locationToSession.clear();

        entityIdCache.clear();
    }

    /**
     * Sends a fake join message when a player un-vanishes.
     * Players without the see permission receive this message.
     * 
     * @param appeared The player reappearing
     */
    private void sendFakeJoinMessage(Player appeared) {
        // The message text uses a legacy § colour code and is sent as a plain string, not a
        // component.
        String msg = "§e" + appeared.getName() + " joined the game";
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(appeared.getUniqueId())) continue;
            // Viewers with the see permission get no fake message, matching who still sees the
            // player.
            if (viewer.hasPermission("jettunified.vanish.see")) continue;
            viewer.sendMessage(msg);
        }
    }

    /**
     * Sends a fake quit message when a player vanishes.
     * Players who can't see the vanished player will see this message.
     * 
     * @param vanished The player about to disappear
     */
    private void sendFakeQuitMessage(Player vanished) {
        String msg = "§e" + vanished.getName() + " left the game";
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(vanished.getUniqueId())) continue;
            if (viewer.hasPermission("jettunified.vanish.see")) continue;
            viewer.sendMessage(msg);
        }
    }
}
