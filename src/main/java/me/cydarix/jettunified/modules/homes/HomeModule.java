/*
 * Stores each player's named homes in the module's YAML storage under "<uuid>.homes.<name>", with
 * world, coordinates, yaw and pitch, and teleports players to them after an optional countdown.
 * The four command classes call back into this module for lookups, saves, cooldown checks and
 * messages. Delayed teleports live as TeleportSession entries in activeTeleports, keyed by player
 * UUID; a repeating scheduler task counts down on the action bar, while the move and quit
 * listeners cancel and remove sessions. onEnable loads settings before registering commands and
 * listeners, and onDisable cancels sessions before unregistering.
 */
package me.cydarix.jettunified.modules.homes;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.BaseModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public class HomeModule extends BaseModule {
    private final SetHomeCommand setHomeCommand;
    private final HomeCommand homeCommand;
    private final HomesCommand homesCommand;
    private final DelHomeCommand delHomeCommand;

    // Configuration values
    private int maxHomes = 3;
    private boolean overwriteExisting = false;
    /**
     * A value of zero or less makes teleportPlayerToHome teleport immediately, without creating a
     * session.
     */
    private int teleportDelaySeconds = 3;
    private boolean teleportCancelOnMove = true;
    private boolean cooldownEnabled = true;
    /**
     * Measured in whole seconds; checkCooldown compares it with elapsed time rounded down to whole
     * seconds.
     */
    private int cooldownDurationSeconds = 10;

    // Cooldown tracking
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    // Active teleports (for delay tracking)
    private final Map<UUID, TeleportSession> activeTeleports = new ConcurrentHashMap<>();

    // Movement listener for teleport cancellation
    private final PlayerMoveListener moveListener = new PlayerMoveListener();
    /**
     * Forgets the player's cooldown and cancels any countdown when they leave, so a player who
     * rejoins has no cooldown and no session outlives its player. cancel(false) suppresses the
     * cancelled message.
     */
    private final Listener quitListener = new Listener() {
    @EventHandler
        public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        cooldowns.remove(uuid);
            TeleportSession session = activeTeleports.remove(uuid);
            if (session != null) {
                session.cancel(false);
            }
        }
    };

    /**
     * Commands built here hold a reference back to this module, but they are registered only in
     * onEnable.
     */
    public HomeModule(JettUnified plugin) {
        super(plugin, "homes", true);
        setDisplayName("Homes");
        setDescription("Manage your home locations.");
        setCommands(Arrays.asList("/home", "/sethome", "/delhome", "/homes"));
        setIcon(Material.WHITE_BED);
        setPermission("jettunified.home");
        setConfigPath("modules.homes");

        // Initialize commands
        this.setHomeCommand = new SetHomeCommand(plugin, this);
        this.homeCommand = new HomeCommand(plugin, this);
        this.homesCommand = new HomesCommand(plugin, this);
        this.delHomeCommand = new DelHomeCommand(plugin, this);
    }

    @Override
    protected void onEnable() {
        // Settings are loaded before registration so that the first command already sees the
        // configured values.
        loadSettings();

        // Register commands
        plugin.getCommandManager().registerCommand("sethome", setHomeCommand, "jettunified.sethome");
        plugin.getCommandManager().registerCommand("home", homeCommand, "jettunified.home");
        plugin.getCommandManager().registerCommand("homes", homesCommand, "jettunified.homes");
        plugin.getCommandManager().registerCommand("delhome", delHomeCommand, "jettunified.delhome");

        // Register listeners
        plugin.getServer().getPluginManager().registerEvents(moveListener, plugin);
        plugin.getServer().getPluginManager().registerEvents(quitListener, plugin);
    }

    @Override
    protected void onDisable() {
        // Sessions are cancelled first so their scheduler tasks stop and online players' action
        // bars are cleared.
        cancelAllActiveTeleports();

        // Unregister listeners
        org.bukkit.event.HandlerList.unregisterAll(moveListener);
        org.bukkit.event.HandlerList.unregisterAll(quitListener);

        // Unregister commands
        plugin.getCommandManager().unregisterCommand("sethome");
        plugin.getCommandManager().unregisterCommand("home");
        plugin.getCommandManager().unregisterCommand("homes");
        plugin.getCommandManager().unregisterCommand("delhome");
    }

    @Override
    protected void onReload() {
        loadSettings();
    }

    /**
     * Fields are reset to defaults before reading. A reload with no config keeps defaults rather
     * than the previous values, while one that throws partway keeps whatever was read before the
     * exception.
     */
    private void loadSettings() {
        this.maxHomes = 3;
        this.overwriteExisting = false;
        this.teleportDelaySeconds = 3;
        this.teleportCancelOnMove = true;
        this.cooldownEnabled = true;
        this.cooldownDurationSeconds = 10;

        try {
            // Load values directly from config
            if (this.getConfig() != null) {
                this.maxHomes = this.getConfig().getInt("homes.max", 3);
                this.overwriteExisting = this.getConfig().getBoolean("homes.overwrite-existing", false);
                this.teleportDelaySeconds = this.getConfig().getInt("teleport.delay", 3);
                this.teleportCancelOnMove = this.getConfig().getBoolean("teleport.cancel-on-move", true);
                this.cooldownEnabled = this.getConfig().getBoolean("cooldown.enabled", true);
                this.cooldownDurationSeconds = this.getConfig().getInt("cooldown.duration", 10);
            }
        }
        catch (Exception e) {
            plugin.getLogger().warning("Failed to load homes module settings: " + e.getMessage());
        }

        plugin.getLogger().info("[HomeModule] Settings loaded: maxHomes=" + this.maxHomes + ", overwrite=" + this.overwriteExisting + ", delay=" + this.teleportDelaySeconds + ", cancelOnMove=" + this.teleportCancelOnMove + ", cooldownEnabled=" + this.cooldownEnabled + ", cooldownDuration=" + this.cooldownDurationSeconds);
    }

    private void cancelAllActiveTeleports() {
        // Each cancel also removes its own entry from the map while the map is being iterated,
        // which ConcurrentHashMap permits; clear then drops anything left.
        activeTeleports.values().forEach(session -> session.cancel(false));
        activeTeleports.clear();
    }

    private void cancelActiveTeleport(Player player) {
        TeleportSession session = activeTeleports.remove(player.getUniqueId());
        if (session != null) {
            session.cancel(false);
        }
    }

    private void clearActionBar(Player player) {
        if (player.isOnline()) {
            player.sendActionBar(Component.empty());
        }
    }

    // Getters and configuration methods
    public YamlConfiguration getModuleConfig() {
        return getConfig();
    }

    public YamlConfiguration getModuleMessages() {
        return getMessages();
    }

    public YamlConfiguration getModuleStorage() {
        return getStorage();
    }

    /**
     * Holders of the unlimited permission get Integer.MAX_VALUE, so the currentHomes >= maxHomes
     * check in SetHomeCommand never refuses them.
     */
    public int getMaxHomes(Player player) {
        // Check for unlimited permission
        if (player.hasPermission("jettunified.homes.unlimited")) {
            return Integer.MAX_VALUE;
        }
        return maxHomes;
    }

    /**
     * Returns the direct child keys under "<uuid>.homes", which are the home names, or an empty
     * set when the player has no homes path.
     */
    public Set<String> getPlayerHomes(UUID playerUUID) {
        YamlConfiguration storage = getStorage();
        String path = playerUUID.toString() + ".homes";
        if (!storage.contains(path)) {
            return Collections.emptySet();
        }
        return storage.getConfigurationSection(path).getKeys(false);
    }

    public Location getHome(UUID playerUUID, String homeName) {
        // A dot is the configuration path separator, so a name containing one would address a
        // nested path rather than a single home. Such names are treated as absent, as are null and
        // empty names.
        if (homeName == null || homeName.isEmpty() || homeName.indexOf('.') >= 0) {
            return null;
        }
        YamlConfiguration storage = getStorage();
        String basePath = playerUUID.toString() + ".homes." + homeName;

        if (!storage.contains(basePath)) {
            return null;
        }

        String worldName = storage.getString(basePath + ".world");
        if (worldName == null) {
            return null;
        }

        // An unloaded or unknown world yields null, which callers report as home-not-found.
        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            return null;
        }

        // Missing coordinate keys read as 0.0; yaw and pitch are stored as doubles and narrowed
        // back to float.
        double x = storage.getDouble(basePath + ".x");
        double y = storage.getDouble(basePath + ".y");
        double z = storage.getDouble(basePath + ".z");
        float yaw = (float) storage.getDouble(basePath + ".yaw");
        float pitch = (float) storage.getDouble(basePath + ".pitch");

        return new Location(world, x, y, z, yaw, pitch);
    }

    public boolean homeExists(UUID playerUUID, String homeName) {
        if (homeName == null || homeName.isEmpty() || homeName.indexOf('.') >= 0) {
            return false;
        }
        return getStorage().contains(playerUUID.toString() + ".homes." + homeName);
    }

    /**
     * homeName is not validated here; SetHomeCommand refuses names with dots, colons or spaces
     * before calling. Every save writes storage through saveStorage.
     */
    public void saveHome(UUID playerUUID, String homeName, Location location) {
        YamlConfiguration storage = getStorage();
        String basePath = playerUUID.toString() + ".homes." + homeName;

        storage.set(basePath + ".world", location.getWorld().getName());
        storage.set(basePath + ".x", location.getX());
        storage.set(basePath + ".y", location.getY());
        storage.set(basePath + ".z", location.getZ());
        storage.set(basePath + ".yaw", location.getYaw());
        storage.set(basePath + ".pitch", location.getPitch());

        saveStorage();
    }

    public void deleteHome(UUID playerUUID, String homeName) {
        YamlConfiguration storage = getStorage();
        String basePath = playerUUID.toString() + ".homes." + homeName;

        // Setting the home's own path to null removes the whole entry, including all of its
        // coordinate keys.
        storage.set(basePath, null);
        saveStorage();
    }

    public void teleportPlayerToHome(Player player, String homeName) {
        if (!player.isOnline()) {
            return;
        }

        Location destination = getHome(player.getUniqueId(), homeName);
        if (destination == null) {
            sendMessage(player, "messages.home-not-found", "name", homeName);
            return;
        }

        // The guard is consulted here and again in teleportPlayer, so a delayed teleport is
        // checked both when requested and on arrival.
        if (!me.cydarix.jettunified.modules.smpcore.WorldRulesGuard.checkTeleport(plugin, player, destination)) return;

        // Any countdown already running is cancelled silently, so a player has at most one
        // session.
        cancelActiveTeleport(player);

        if (teleportDelaySeconds <= 0) {
            teleportPlayer(player, destination, homeName);
        }
        else {
            // Example with a delay of 3: ticks at 0, 1 and 2 seconds show 3, 2 and 1, and the tick
            // at 3 seconds teleports.
            TeleportSession session = new TeleportSession(player, teleportDelaySeconds, destination, homeName);
            activeTeleports.put(player.getUniqueId(), session);
            session.start();
        }
    }

    private void teleportPlayer(Player player, Location destination, String homeName) {
        if (destination == null || !player.isOnline()) {
            return;
        }

        if (!me.cydarix.jettunified.modules.smpcore.WorldRulesGuard.checkTeleport(plugin, player, destination)) return;

        player.teleport(destination);
        sendMessage(player, "messages.home-success", "name", homeName);
        clearActionBar(player);
    }

    /**
     * Inside this class, calls with a Player resolve to this private overload. The command classes
     * cannot see it and use the public CommandSender version, which builds the message the same
     * way.
     */
    private void sendMessage(Player player, String messageKey, String... replacements) {
        String message = getModuleMessages().getString(messageKey, "");
        // A missing or empty message entry sends nothing, so blanking a message in the messages
        // file silences it.
        if (message == null || message.isEmpty()) {
            return;
        }

        // Replace placeholders
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            // Values are tag-escaped, so a home name containing MiniMessage tags is shown
            // literally instead of being parsed.
            String value = replacements[i + 1] == null ? "" : MiniMessage.miniMessage().escapeTags(replacements[i + 1]);
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }
            message = message.replace("{" + bareKey + "}", value);
            message = message.replace("<" + bareKey + ">", value);
        }

        // Parse MiniMessage
        Component component = MiniMessage.miniMessage().deserialize(message);
        player.sendMessage(component);
    }

    // Public helper to send messages to any CommandSender (player or console)
    public void sendMessage(CommandSender sender, String messageKey, String... replacements) {
        String message = getModuleMessages().getString(messageKey, "");
        if (message == null || message.isEmpty()) {
            return;
        }

        // Replace placeholders
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1] == null ? "" : MiniMessage.miniMessage().escapeTags(replacements[i + 1]);
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }
            message = message.replace("{" + bareKey + "}", value);
            message = message.replace("<" + bareKey + ">", value);
        }

        // Parse MiniMessage and send to sender
        Component component = MiniMessage.miniMessage().deserialize(message);
        sender.sendMessage(component);
    }

    public boolean checkCooldown(Player player) {
        if (!cooldownEnabled) {
            return true;
        }

        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(id);

        if (last != null) {
            // Integer division rounds down. With a 10-second cooldown and 3.5 seconds elapsed,
            // elapsed is 3 and the player is told to wait 7.
            long elapsed = (now - last) / 1000;
            if (elapsed < cooldownDurationSeconds) {
                long wait = cooldownDurationSeconds - elapsed;
                String message = getModuleMessages().getString("messages.cooldown",
                        "<red>You must wait <duration> seconds before using this command again.</red>");
                message = message.replace("<duration>", String.valueOf(wait));
                player.sendMessage(MiniMessage.miniMessage().deserialize(message));
                return false;
            }
        }
        // The timestamp is recorded only when the check passes, so a refused attempt does not
        // extend the cooldown.
        cooldowns.put(id, now);
        return true;
    }

    private class PlayerMoveListener implements Listener {
        @EventHandler
        public void onPlayerMove(PlayerMoveEvent event) {
            Player player = event.getPlayer();
            TeleportSession session = activeTeleports.get(player.getUniqueId());

            if (session == null || !session.isCancelOnMove()) {
                return;
            }

            // Only a change of block X or Z cancels; turning the head, jumping or falling straight
            // down keeps the countdown running.
            if (event.getFrom().getBlockX() != event.getTo().getBlockX() ||
                    event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
                session.cancel(true);
                activeTeleports.remove(player.getUniqueId());
            }
        }
    }

    /**
     * Counts down once per scheduler period and teleports at zero. Every ending path goes through
     * cancel, which stops the task and removes this player's entry from activeTeleports.
     */
    private class TeleportSession {
        private final UUID playerId;
        private final Player player;
        private final boolean cancelOnMove;
        private int remainingSeconds;
        private BukkitTask task;
        private final Location destination;
        private final String homeName;

        /**
         * Without a destination, the countdown ends with the not-found message instead of a
         * teleport.
         */
        private TeleportSession(Player player, int delaySeconds) {
            this.playerId = player.getUniqueId();
            this.player = player;
            this.remainingSeconds = delaySeconds;
            // The cancel-on-move setting is copied at creation, so a reload during a countdown
            // does not change it for this session.
            this.cancelOnMove = HomeModule.this.teleportCancelOnMove;
            this.destination = null;
            this.homeName = null;
        }

        private TeleportSession(Player player, int delaySeconds, Location destination, String homeName) {
            this.playerId = player.getUniqueId();
            this.player = player;
            this.remainingSeconds = delaySeconds;
            this.cancelOnMove = HomeModule.this.teleportCancelOnMove;
            this.destination = destination;
            this.homeName = homeName;
        }

        public void start() {
            // An initial delay of 0 and a period of 20 ticks give one tick immediately and then
            // one per second at the normal 20 ticks per second.
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 0L, 20L);
        }

        public boolean isCancelOnMove() {
            return cancelOnMove;
        }

        private void tick() {
            // A player who went offline mid-countdown ends the session without teleporting.
            if (!player.isOnline()) {
                cancel(false);
                return;
            }

            if (remainingSeconds <= 0) {
                if (destination == null) {
                    sendMessage(player, "messages.home-not-found", "name", homeName != null ? homeName : "");
                    clearActionBar(player);
                    cancel(false);
                    return;
                }
                teleportPlayer(player, destination, homeName);
                cancel(false);
                return;
            }

            // Update action bar
            String countdownMsg = HomeModule.this.getMessages().getString("messages.teleport-countdown",
                    "<yellow>Teleporting in <aqua>" + remainingSeconds + "</aqua>...");
            player.sendActionBar(MiniMessage.miniMessage().deserialize(countdownMsg.replace("{seconds}", String.valueOf(remainingSeconds))));
            // The count is decremented after it is shown, so the displayed numbers run from the
            // full delay down to 1.
            remainingSeconds--;
        }

        public void cancel(boolean sendCancelMessage) {
            // task is still null if cancel runs before start, and the isCancelled check makes
            // repeated cancel calls harmless.
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }

            activeTeleports.remove(playerId);

            if (player.isOnline()) {
                clearActionBar(player);
                if (sendCancelMessage) {
                    sendMessage(player, "messages.teleport-cancelled");
                }
            }
        }
    }
}
