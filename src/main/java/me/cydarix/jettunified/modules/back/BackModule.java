package me.cydarix.jettunified.modules.back;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.smpcore.WorldRulesGuard;
import me.cydarix.jettunified.utils.TeleportManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Back module that tracks player death and teleport locations.
 * Provides /back command to teleport players to their last saved location.
 *
 * <p>Event listeners save player locations on death and teleport.
 * The /back command teleports players with a configurable delay and cooldown.</p>
 */
public class BackModule extends BaseModule {

    private final BackCommand backCommand;
    private final TeleportManager teleportManager;
    private final PlayerTeleportListener teleportListener = new PlayerTeleportListener();
    private final PlayerDeathListener deathListener = new PlayerDeathListener();
    private final PlayerQuitListener quitListener = new PlayerQuitListener();

    // ── Settings (loaded from the module config) ────────────────────────────────
    private int teleportDelaySeconds = 3;
    private boolean teleportCancelOnMove = true;
    private boolean cooldownEnabled = true;
    private int cooldownDurationSeconds = 10;
    private boolean saveOnDeath = true;
    private boolean saveOnTeleport = true;

    // ── Runtime state ───────────────────────────────────────────────────────────
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Holds players whose /back teleport is about to fire. The teleport listener removes the flag
     * on that same PLUGIN teleport, so the jump back does not overwrite the saved point with the
     * spot the player just left.
     */
    private final Set<UUID> teleportingBack = ConcurrentHashMap.newKeySet();
    /**
     * Holds players whose /back countdown is running. The flag is cleared when the countdown
     * completes or is cancelled, or by the first PLUGIN teleport during the countdown, which is
     * then not saved as a back point.
     */
    private final Set<UUID> pendingTeleports = ConcurrentHashMap.newKeySet();

    /**
     * Creates the back module.
     *
     * @param plugin the JettUnified instance
     */
    public BackModule(JettUnified plugin) {
        super(plugin, "back", true);

        setDisplayName("Back");
        setDescription("Return to your previous location.");
        setCommands(Collections.singletonList("/back"));
        setIcon(Material.ARROW);
        setPermission("jettunified.back");
        setConfigPath("modules.back");

        this.backCommand = new BackCommand(plugin, this);
        this.teleportManager = new TeleportManager(plugin);
    }

    // ── BaseModule lifecycle ────────────────────────────────────────────────────

    /**
     * Loads settings, registers event listeners, registers commands, and
     * refreshes the command tree so new commands appear immediately.
     */
    @Override
    protected void onEnable() {
        // Load settings from config
        loadSettings();

        // Register teleport manager
        teleportManager.register();

        // Register event listeners
        plugin.getServer().getPluginManager().registerEvents(teleportListener, plugin);
        plugin.getServer().getPluginManager().registerEvents(deathListener, plugin);
        plugin.getServer().getPluginManager().registerEvents(quitListener, plugin);

        // Register command
        plugin.getCommandManager().registerCommand("back", backCommand, "jettunified.back");

        // Refresh command tree for all online players
        refreshCommandTree();
    }

    /**
     * Persists all back locations, cancels active teleports, and unregisters
     * event listeners and the command.
     */
    @Override
    protected void onDisable() {
        // Storage is written before teleports are cancelled and listeners are removed.
        persistAllBackLocations();
        teleportManager.cancelAllTeleports();
        teleportManager.unregister();
        // The listeners are unregistered so that a later enable does not register a second copy of
        // each handler.
        HandlerList.unregisterAll(teleportListener);
        HandlerList.unregisterAll(deathListener);
        HandlerList.unregisterAll(quitListener);
        plugin.getCommandManager().unregisterCommand("back");
    }

    // ── Lifecycle hooks ─────────────────────────────────────────────────────────

    @Override
    protected void onReload() {
        loadSettings();
    }

    /**
     * Loads module settings from the module config into fields.
     * Called during enable and reload.
     */
    private void loadSettings() {
        // Defaults are restored first, so a missing config or an exception partway through leaves
        // defaults rather than values from the last load. Keys read before an exception keep their
        // loaded values.
        teleportDelaySeconds = 3;
        teleportCancelOnMove = true;
        cooldownEnabled = true;
        cooldownDurationSeconds = 10;
        saveOnDeath = true;
        saveOnTeleport = true;

        try {
            if (getConfig() != null) {
                teleportDelaySeconds = getConfig().getInt("teleport.delay", 3);
                teleportCancelOnMove = getConfig().getBoolean("teleport.cancel-on-move", true);
                cooldownEnabled = getConfig().getBoolean("cooldown.enabled", true);
                cooldownDurationSeconds = getConfig().getInt("cooldown.seconds", 10);
                saveOnDeath = getConfig().getBoolean("save-on.death", true);
                saveOnTeleport = getConfig().getBoolean("save-on.teleport", true);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load back module settings: " + e.getMessage());
        }

        // Reloading also resets every player's cooldown.
        cooldowns.clear();

        plugin.getLogger().info("[BackModule] Settings loaded: delay=" + teleportDelaySeconds
                + ", cancelOnMove=" + teleportCancelOnMove
                + ", cooldownEnabled=" + cooldownEnabled
                + ", cooldownDuration=" + cooldownDurationSeconds
                + ", saveOnDeath=" + saveOnDeath
                + ", saveOnTeleport=" + saveOnTeleport);
    }

    /**
     * Refreshes the command tree for all online players so new commands
     * registered during onEnable appear immediately without requiring a rejoin.
     */
    private void refreshCommandTree() {
        // Deferred with runTask so updateCommands runs on the main thread on a later tick, after
        // registration has finished.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getServer().getOnlinePlayers().forEach(player -> {
                try {
                    player.updateCommands();
                } catch (NoSuchMethodError ignored) {
                    // API too old — nothing to refresh.
                }
            });
        });
    }

    // ── Data persistence ────────────────────────────────────────────────────────

    /**
     * Checks if a player has a saved back location in the module storage.
     *
     * @param playerUUID the player UUID
     * @return true if a back location exists
     */
    public boolean hasBackLocation(UUID playerUUID) {
        // The ".world" key marks that a saved point exists. The coordinates are stored under
        // sibling keys of the same UUID section.
        return getStorage() != null && getStorage().contains(playerUUID.toString() + ".world");
    }

    /**
     * Retrieves the saved back location for a player.
     *
     * @param playerUUID the player UUID
     * @return the saved location, or null if none exists or world is unloaded
     */
    public Location getBackLocation(UUID playerUUID) {
        if (!hasBackLocation(playerUUID)) {
            return null;
        }

        YamlConfiguration storage = getStorage();
        String base = playerUUID.toString();

        String worldName = storage.getString(base + ".world");
        if (worldName == null) {
            return null;
        }

        World world = plugin.getServer().getWorld(worldName);
        // An unloaded or renamed world makes the saved point unusable, but it is kept in storage.
        if (world == null) {
            return null; // World is unloaded or doesn't exist
        }

        double x = storage.getDouble(base + ".x");
        double y = storage.getDouble(base + ".y");
        double z = storage.getDouble(base + ".z");
        // Yaw and pitch are written as floats and read back through getDouble, then narrowed to
        // float again.
        float yaw = (float) storage.getDouble(base + ".yaw");
        float pitch = (float) storage.getDouble(base + ".pitch");

        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Saves a back location for a player.
     *
     * @param player the player
     * @param location the location to save
     * @return true if saved successfully
     */
    public boolean saveBackLocation(Player player, Location location) {
        // Without a world the point could not be restored, because getBackLocation needs a world
        // name to look up.
        if (player == null || location == null || location.getWorld() == null) {
            return false;
        }

        YamlConfiguration storage = getStorage();
        String base = player.getUniqueId().toString();
        storage.set(base + ".world", location.getWorld().getName());
        storage.set(base + ".x", location.getX());
        storage.set(base + ".y", location.getY());
        storage.set(base + ".z", location.getZ());
        storage.set(base + ".yaw", location.getYaw());
        storage.set(base + ".pitch", location.getPitch());

        // Every save writes the whole storage file.
        saveStorage();
        return true;
    }

    /**
     * Persists all back locations to disk.
     */
    private void persistAllBackLocations() {
        saveStorage();
    }

    // ── Cooldown ────────────────────────────────────────────────────────────────

    /**
     * Checks if a player is on cooldown.
     *
     * @param player the player
     * @return true if the player can use /back, false otherwise
     */
    public boolean checkCooldown(Player player) {
        if (!cooldownEnabled) {
            return true;
        }

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastUse = cooldowns.get(uuid);

        if (lastUse != null) {
            // Integer division truncates to whole seconds. For example, with a 10 s cooldown and
            // 9.5 s elapsed, elapsed is 9 and remaining is 1, so the message never shows 0.
            long elapsed = (now - lastUse) / 1000;
            if (elapsed < cooldownDurationSeconds) {
                long remaining = cooldownDurationSeconds - elapsed;
                sendMessage(player, "messages.cooldown", "<duration>", String.valueOf(remaining));
                return false;
            }
        }

        // The cooldown starts as soon as this check passes, before the target location is resolved
        // or world rules are checked.
        cooldowns.put(uuid, now);
        return true;
    }

    // ── Messages ────────────────────────────────────────────────────────────────

    /**
     * Sends a message to a player by key, with optional placeholder replacements.
     *
     * @param player the player
     * @param messageKey the message key
     * @param replacements key-value pairs (e.g. "key", "value")
     */
    private void sendMessage(Player player, String messageKey, String... replacements) {
        String message = getMessages().getString(messageKey, "");
        if (message == null || message.isEmpty()) {
            return;
        }

        // Arguments are read in pairs, and a trailing unpaired argument is ignored. For example,
        // "<duration>", "7" strips to "duration" and then replaces both "{duration}" and
        // "<duration>" with 7.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String key = replacements[i];
            String value = replacements[i + 1];

            // Extract the bare key name (e.g. "<seconds>" → "seconds")
            String bareKey = key;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }

            // Support both {key} and <key> formats
            message = message.replace("{" + bareKey + "}", value);
            // Placeholders are substituted before MiniMessage parsing, so a "<key>" placeholder is
            // replaced as text and never reaches the parser as a tag.
            message = message.replace("<" + bareKey + ">", value);
        }

        player.sendMessage(MiniMessage.miniMessage().deserialize(message));
    }

    /**
     * Sends a message to a CommandSender by key, with optional placeholder replacements.
     *
     * @param sender the command sender
     * @param messageKey the message key
     * @param replacements key-value pairs (e.g. "key", "value")
     */
    private void sendMessage(CommandSender sender, String messageKey, String... replacements) {
        if (sender == null) {
            return;
        }

        String message = getMessages().getString(messageKey, "");
        if (message == null || message.isEmpty()) {
            return;
        }

        // Same pair handling as the Player overload: a trailing unpaired argument is ignored.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String key = replacements[i];
            String value = replacements[i + 1];

            // Extract the bare key name (e.g. "<seconds>" → "seconds")
            String bareKey = key;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }

            // Support both {key} and <key> formats
            message = message.replace("{" + bareKey + "}", value);
            message = message.replace("<" + bareKey + ">", value);
        }

        sender.sendMessage(MiniMessage.miniMessage().deserialize(message));
    }

    // ── Teleport ────────────────────────────────────────────────────────────────

    /**
     * Teleports a player to a location immediately.
     * Called by {@link TeleportManager} once the countdown completes.
     *
     * @param player the player
     * @param location the destination
     */
    private void teleportPlayer(Player player, Location location) {
        if (player == null || location == null || !player.isOnline()) {
            return;
        }

        // Check world rules before teleporting
        if (!WorldRulesGuard.checkTeleport(plugin, player, location)) {
            pendingTeleports.remove(player.getUniqueId());
            return; // Teleport blocked by world rules
        }

        // Remove from pending set (countdown is complete)
        pendingTeleports.remove(player.getUniqueId());

        // Mark as back-teleport
        teleportingBack.add(player.getUniqueId());

        // Perform the teleport
        player.teleport(location);

        // Send success message
        sendMessage(player, "messages.teleported");
    }

    /**
     * Cancels any active teleport for the player.
     */
    private void cancelActiveTeleport(Player player) {
        teleportManager.cancelTeleport(player);
    }

    /**
     * Starts a teleport with a delay and countdown.
     * Uses {@link TeleportManager} to handle the delay and movement cancellation.
     */
    private void startTeleport(Player player, Location target) {
        // Check world rules before starting teleport
        if (!WorldRulesGuard.checkTeleport(plugin, player, target)) {
            return; // Teleport blocked by world rules
        }

        // Mark as pending so the onPlayerTeleport listener does not save
        // a new back point while the countdown runs
        pendingTeleports.add(player.getUniqueId());

        // The callbacks run, in order, the actual teleport, the no-location message, cancel
        // cleanup, action bar clearing, and the per-second countdown display.
        teleportManager.startTeleport(
                player,
                target,
                teleportDelaySeconds,
                teleportCancelOnMove,
                p -> teleportPlayer(p, target),
                p -> sendMessage(p, "messages.no-location"),
                p -> {
                    // A cancelled countdown clears the pending flag, so a later plugin teleport is
                    // saved again.
                    pendingTeleports.remove(p.getUniqueId());
                    sendMessage(p, "messages.cancelled");
                },
                p -> p.sendActionBar(Component.empty()),
                (p, seconds) -> {
                    String countdown = getMessages().getString("messages.teleport-countdown",
                            "<yellow>Teleporting in <aqua>" + seconds + "</aqua>...");
                    // Only "{seconds}" is substituted here. The fallback text already has the
                    // number built in.
                    p.sendActionBar(MiniMessage.miniMessage().deserialize(countdown.replace("{seconds}", String.valueOf(seconds))));
                }
        );
    }

    // ── Event listeners ─────────────────────────────────────────────────────────

    /**
     * Listens for player teleports (PLUGIN cause only) and saves the origin
     * location as a back point. Filters out /back teleports by tracking
     * player UUIDs in the {@code teleportingBack} set.
     */
    private class PlayerTeleportListener implements Listener {

        /**
         * Saves the player's origin location on any PLUGIN-caused teleport.
         * Skips /back teleports (tracked via {@code teleportingBack} set).
         *
         * @param event the teleport event
         */
        @EventHandler(ignoreCancelled = true)
        public void onPlayerTeleport(PlayerTeleportEvent event) {
            if (!saveOnTeleport) {
                return;
            }

            // Only track plugin-caused teleports (exclude vanilla/other)
            if (event.getCause() != PlayerTeleportEvent.TeleportCause.PLUGIN) {
                return;
            }

            Player player = event.getPlayer();

            // Skip if this is a /back teleport (tracked by our command)
            if (teleportingBack.remove(player.getUniqueId())) {
                return;
            }

            // Skip if a delayed /back teleport is pending
            if (pendingTeleports.remove(player.getUniqueId())) {
                return;
            }

            Location from = event.getFrom();

            // Save the origin location as a back point
            if (player == null || from == null || from.getWorld() == null) {
                // Defensive checks
                return;
            }

            saveBackLocation(player, from);
        }
    }

    /**
     * Listens for player death events and saves the death location as a back point.
     */
    private class PlayerDeathListener implements Listener {

        /**
         * Saves the player's location on death.
         * Sends an informational message to the player.
         *
         * @param event the death event
         */
        @EventHandler
        public void onPlayerDeath(PlayerDeathEvent event) {
            if (!saveOnDeath) {
                return;
            }

            Player player = event.getEntity();
            // This is the position at the moment the death event fires.
            Location deathLocation = player.getLocation();

            // Save the death location as a back point
            if (deathLocation == null || deathLocation.getWorld() == null) {
                // Defensive checks
                return;
            }

            // The hint is sent only when the point was actually stored.
            if (saveBackLocation(player, deathLocation)) {
                sendMessage(player, "messages.death-back-hint");
            }
        }
    }

    /**
     * Listens for player quit events and persists all back locations.
     */
    private class PlayerQuitListener implements Listener {

        /**
         * Persists all back locations when a player disconnects.
         */
        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent event) {
            // Writes the whole storage file, not just the entry of the player who left.
            persistAllBackLocations();
        }
    }

    // ── Command ─────────────────────────────────────────────────────────────────

    /**
     * /back command implementation.
     * Delegates to {@link BackModule} for location lookup, cooldown, and teleport.
     */
    private static class BackCommand extends BaseCommand {

        private final BackModule module;

        public BackCommand(JettUnified plugin, BackModule module) {
            super(plugin, "back");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.back";
        }

        @Override
        protected boolean requiresPlayer() {
            return true; // Teleports require a player to teleport
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            // This cast relies on requiresPlayer() returning true.
            Player player = (Player) sender;

            // Check if player has a saved back location
            if (!module.hasBackLocation(player.getUniqueId())) {
                module.sendMessage(player, "messages.no-location");
                return true;
            }

            // Check cooldown
            if (!module.checkCooldown(player)) {
                return true;
            }

            // Get the back location
            Location target = module.getBackLocation(player.getUniqueId());
            // The world can be unloaded between the two lookups. In that case the cooldown has
            // already been applied.
            if (target == null) {
                // World may have been unloaded between hasBackLocation and getBackLocation
                module.sendMessage(player, "messages.no-location");
                return true;
            }

            // Cancel any existing teleport
            module.cancelActiveTeleport(player);

            // Start the teleport
            module.startTeleport(player, target);
            module.sendMessage(player, "messages.teleporting");

            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            return Collections.emptyList();
        }
    }
}
