/*
 * Stores a single server spawn point in the module's storage YAML and teleports players to it.
 * /setspawn writes the player's current position through saveSpawn. /spawn reads that position
 * back through getSpawnLocation, applies an optional per-player cooldown, and hands a delayed
 * teleport to TeleportManager along with callbacks for completion, messages, countdown ticks and
 * action-bar clearing. Settings are reread from config on enable and on reload. The cooldown map
 * is shared by the /spawn command and the quit listener, which drops a player's entry when they
 * leave.
 */
package me.cydarix.jettunified.modules.spawn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Lightweight spawn system module.
 */
public class SpawnModule extends BaseModule {

    /**
     * Root key under which saveSpawn writes the world, x, y, z, yaw and pitch children; hasSpawn
     * only checks that this key exists.
     */
    private static final String STORAGE_SPAWN_PATH = "spawn"; // Storage path for spawn

    private final SpawnCommand spawnCommand;
    private final SetSpawnCommand setSpawnCommand;
    private final TeleportManager teleportManager;

    private int teleportDelaySeconds = 0; // Delay in seconds before teleporting
    private boolean teleportCancelOnMove = true; // Whether to cancel teleport if player moves

    private boolean cooldownEnabled = false; // Whether cooldowns are enabled
    private int cooldownDurationSeconds = 0; // Cooldown duration in seconds

    /**
     * Maps a player UUID to the epoch millis of their last /spawn accepted while cooldowns were
     * on; a reload does not clear these entries.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>(); // Stores last usage times

    /**
     * Registered in onEnable and removed in onDisable through HandlerList.unregisterAll, so a
     * player who leaves and rejoins starts with no cooldown.
     */
    private final Listener quitListener = new Listener() {
        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            cooldowns.remove(event.getPlayer().getUniqueId());
        }
    };

    /**
     * Only builds the commands and the teleport manager; nothing is registered with the server
     * until onEnable.
     */
    public SpawnModule(JettUnified plugin) {
        super(plugin, "spawn", true);
        setDisplayName("Spawn");
        setDescription("Handles the server spawn system.");
        setCommands(Arrays.asList("/spawn", "/setspawn"));
        setIcon(Material.EMERALD_BLOCK);
        setPermission("jettunified.spawn");
        setConfigPath("modules.spawn");

        this.spawnCommand = new SpawnCommand(plugin, this);
        this.setSpawnCommand = new SetSpawnCommand(plugin, this);
        this.teleportManager = new TeleportManager(plugin);
    }

    @Override
    protected void onEnable() {
        loadSettings();
        plugin.getCommandManager().registerCommand("spawn", spawnCommand, "jettunified.spawn");
        plugin.getCommandManager().registerCommand("setspawn", setSpawnCommand, "jettunified.setspawn");
        teleportManager.register();
        plugin.getServer().getPluginManager().registerEvents(quitListener, plugin);
    }

    @Override
    protected void onDisable() {
        // Pending teleports are cancelled first, while the manager is still registered.
        teleportManager.cancelAllTeleports();
        teleportManager.unregister();
        HandlerList.unregisterAll(quitListener);
        plugin.getCommandManager().unregisterCommand("spawn");
        plugin.getCommandManager().unregisterCommand("setspawn");
    }

    @Override
    protected void onReload() {
        loadSettings();
    }

    /**
     * Every field is reset to its default before reading, so a reload with a missing config or a
     * failing key never keeps a value from the previous load. Each key is read in its own try, so
     * one bad value falls back on its own while the rest still load.
     */
    private void loadSettings() {
        this.teleportDelaySeconds = 0;
        this.teleportCancelOnMove = true;
        this.cooldownEnabled = false;
        this.cooldownDurationSeconds = 0;

        // With no config the defaults above stay in force: no delay, cancel on move, no cooldown.
        if (getConfig() == null) {
            return;
        }

        try {
            this.teleportDelaySeconds = getConfig().getInt("teleport.delay", 0);
        } catch (Exception ex) {
            plugin.getLogger().warning("[SpawnModule] Failed to load teleport.delay, using default: " + ex.getMessage());
            this.teleportDelaySeconds = 0;
        }

        try {
            this.teleportCancelOnMove = getConfig().getBoolean("teleport.cancel-on-move", true);
        } catch (Exception ex) {
            plugin.getLogger().warning("[SpawnModule] Failed to load teleport.cancel-on-move, using default: " + ex.getMessage());
            this.teleportCancelOnMove = true;
        }

        try {
            this.cooldownEnabled = getConfig().getBoolean("cooldown.enabled", false);
        } catch (Exception ex) {
            plugin.getLogger().warning("[SpawnModule] Failed to load cooldown.enabled, using default: " + ex.getMessage());
            this.cooldownEnabled = false;
        }

        try {
            this.cooldownDurationSeconds = getConfig().getInt("cooldown.duration", 0);
        } catch (Exception ex) {
            plugin.getLogger().warning("[SpawnModule] Failed to load cooldown.duration, using default: " + ex.getMessage());
            this.cooldownDurationSeconds = 0;
        }

        plugin.getLogger().info("[SpawnModule] Settings loaded: delay=" + teleportDelaySeconds +
                ", cancelOnMove=" + teleportCancelOnMove +
                ", cooldownEnabled=" + cooldownEnabled +
                ", cooldownDuration=" + cooldownDurationSeconds);
    }

    /**
     * Called before each new /spawn teleport, so any earlier pending teleport for the same player
     * is cancelled first.
     */
    private void cancelActiveTeleport(Player player) {
        teleportManager.cancelTeleport(player);
    }

    /**
     * An empty component overwrites the countdown text; players who are already offline are
     * skipped.
     */
    private void clearActionBar(Player player) {
        if (player.isOnline()) {
            player.sendActionBar(Component.empty());
        }
    }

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
     * True as soon as the key exists, even if its world is no longer loaded; getSpawnLocation
     * still returns null in that case.
     */
    public boolean hasSpawn() {
        return getStorage().contains(STORAGE_SPAWN_PATH);
    }

    /**
     * The world is stored by name and later looked up by name, and any earlier spawn is
     * overwritten. saveStorage persists the change right away.
     */
    public void saveSpawn(Location location) {
        YamlConfiguration storage = getStorage();
        storage.set(STORAGE_SPAWN_PATH + ".world", location.getWorld().getName());
        storage.set(STORAGE_SPAWN_PATH + ".x", location.getX());
        storage.set(STORAGE_SPAWN_PATH + ".y", location.getY());
        storage.set(STORAGE_SPAWN_PATH + ".z", location.getZ());
        storage.set(STORAGE_SPAWN_PATH + ".yaw", location.getYaw());
        storage.set(STORAGE_SPAWN_PATH + ".pitch", location.getPitch());
        saveStorage();
    }

    private void sendMessage(Player player, String messageKey, String... replacements) {
        String raw = getModuleMessages().getString(messageKey, "");
        // A missing or empty message key sends nothing at all, so admins can silence a message by
        // blanking it.
        if (raw == null || raw.isEmpty()) {
            return;
        }

        // Replacements are read as key/value pairs, and the loop bound skips a trailing entry that
        // has no value.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];
            String bareKey = rawKey;

            // A key may be given bare, in angle brackets or in braces. After stripping, both the
            // {key} and <key> forms are replaced. For example, the pair ("<duration>", "12") turns
            // either "Wait {duration}s" or "Wait <duration>s" into "Wait 12s".
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }

            raw = raw.replace("{" + bareKey + "}", value)
                    .replace("<" + bareKey + ">", value);
        }

        // Parse MiniMessage format strings
        Component component = MiniMessage.miniMessage().deserialize(raw);
        player.sendMessage(component);
    }

    /**
     * Returns null when no spawn is stored, when the world name is absent, or when that world
     * isn't loaded; /spawn treats any null as a missing spawn.
     */
    public Location getSpawnLocation() {
        if (!hasSpawn()) {
            return null;
        }

        YamlConfiguration storage = getStorage();
        String worldName = storage.getString(STORAGE_SPAWN_PATH + ".world");
        if (worldName == null) {
            return null;
        }

        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            return null;
        }

        double x = storage.getDouble(STORAGE_SPAWN_PATH + ".x");
        double y = storage.getDouble(STORAGE_SPAWN_PATH + ".y");
        double z = storage.getDouble(STORAGE_SPAWN_PATH + ".z");
        // YAML holds yaw and pitch as doubles, so they are narrowed back to float for Location.
        float yaw = (float) storage.getDouble(STORAGE_SPAWN_PATH + ".yaw");
        float pitch = (float) storage.getDouble(STORAGE_SPAWN_PATH + ".pitch");

        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Runs as the manager's completion callback after the delay, so it rechecks that the player is
     * online and that world rules still allow the destination.
     */
    private void teleportPlayer(Player player, Location destination) {
        if (destination == null || !player.isOnline()) {
            return;
        }
        if (!WorldRulesGuard.checkTeleport(plugin, player, destination)) {
            return;
        }
        player.teleport(destination);
        sendMessage(player, "messages.spawn-success");
        clearActionBar(player);
    }

    /**
     * World rules are checked up front so a blocked destination never starts a countdown. The
     * callbacks passed in cover completion, the spawn-missing and move-cancel messages, action-bar
     * clearing, and countdown ticks.
     */
    private void startTeleport(Player player, Location destination) {
        if (!WorldRulesGuard.checkTeleport(plugin, player, destination)) {
            return;
        }
        teleportManager.startTeleport(
                player,
                destination,
                teleportDelaySeconds,
                teleportCancelOnMove,
                target -> teleportPlayer(target, destination),
                target -> sendMessage(target, "messages.spawn-missing"),
                target -> sendMessage(target, "messages.spawn-cancelled-move"),
                this::clearActionBar,
                (target, remainingSeconds) -> {
                    // The fallback text already embeds the number. A configured message instead
                    // uses {seconds}, which is replaced before MiniMessage parsing.
                    String msg = getMessages().getString("messages.teleport-countdown",
                        "<yellow>Teleporting in <aqua>" + remainingSeconds + "</aqua>...");
                    target.sendActionBar(MiniMessage.miniMessage().deserialize(msg.replace("{seconds}", String.valueOf(remainingSeconds))));
                }
        );
    }

    /**
     * Player-only /spawn command; it reads the module's cooldown fields and map directly, since it
     * is nested in the module.
     */
    private static class SpawnCommand extends BaseCommand {

        private final SpawnModule module;

        public SpawnCommand(JettUnified plugin, SpawnModule module) {
            super(plugin, "spawn");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.spawn";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            // The cast relies on requiresPlayer returning true.
            Player player = (Player) sender;

            Location spawnLocation = module.getSpawnLocation();
            if (spawnLocation == null) {
                module.sendMessage(player, "messages.spawn-missing");
                return true;
            }

            // Elapsed time is counted in whole seconds, rounded down. Example: duration 30 and
            // last use 12.7 s ago gives elapsed 12, so 18 is sent as <duration>. The timestamp is
            // recorded as soon as the check passes and before the teleport starts, so a teleport
            // later cancelled by moving or blocked by world rules still uses up the cooldown.
            if (module.cooldownEnabled) {
                UUID id = player.getUniqueId();
                long now = System.currentTimeMillis();
                Long last = module.cooldowns.get(id);
                if (last != null) {
                    long elapsed = (now - last) / 1000L;
                    if (elapsed < module.cooldownDurationSeconds) {
                        long wait = module.cooldownDurationSeconds - elapsed;
                        module.sendMessage(player, "messages.cooldown", "<duration>", String.valueOf(wait));
                        return true;
                    }
                }
                module.cooldowns.put(id, now);
            }

            // Cancelling first means a repeated /spawn restarts the countdown instead of running
            // beside an earlier one.
            module.cancelActiveTeleport(player);
            module.startTeleport(player, spawnLocation);
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            return Collections.emptyList();
        }
    }

    /**
     * Player-only /setspawn command with its own permission node, separate from /spawn.
     */
    private static class SetSpawnCommand extends BaseCommand {

        private final SpawnModule module;

        public SetSpawnCommand(JettUnified plugin, SpawnModule module) {
            super(plugin, "setspawn");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.setspawn";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;
            // Saves the exact position, including fractional coordinates and facing, and replaces
            // any earlier spawn.
            module.saveSpawn(player.getLocation());
            module.sendMessage(player, "messages.setspawn-success");
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            return Collections.emptyList();
        }
    }
}
