/*
 * Keeps one lobby location in module storage and teleports players to it through a TeleportManager
 * countdown. /setlobby writes the sender's position under the "lobby" storage path. /lobby reads
 * that position back, applies an optional per-player cooldown, cancels any teleport already under
 * way and starts a new one. Settings are reset to defaults and re-read from config on enable and
 * on reload. onEnable registers the commands, the teleport manager and the quit listener, and
 * onDisable removes them after cancelling pending teleports.
 */
package me.cydarix.jettunified.modules.lobby;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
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
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class LobbyModule extends BaseModule {
    private static final String STORAGE_LOBBY_PATH = "lobby";

    private final LobbyCommand lobbyCommand;
    private final SetLobbyCommand setLobbyCommand;
    private int teleportDelaySeconds = 0;
    private boolean teleportCancelOnMove = true;
    private boolean cooldownEnabled = false;
    private int cooldownDurationSeconds = 0;
    private boolean soundsEnabled = true;
    private String startSound = "ENTITY_ENDER_DRAGON_GROWL";
    private String successSound = "ENTITY_PLAYER_LEVELUP";

    /**
     * Maps a player's UUID to the wall-clock millis of their last accepted /lobby. It is only
     * written while the cooldown is enabled, and the quit listener removes the entry, so rejoining
     * clears a player's cooldown.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private final TeleportManager teleportManager;
    private final Listener quitListener = new Listener() {
        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            cooldowns.remove(event.getPlayer().getUniqueId());
        }
    };

    public LobbyModule(JettUnified plugin) {
        super(plugin, "lobby", true);
        setDisplayName("Lobby");
        setDescription("Server lobby teleportation system.");
        setCommands(Arrays.asList("/lobby", "/setlobby"));
        setIcon(Material.OBSIDIAN);
        setPermission("jettunified.lobby");
        setConfigPath("modules.lobby");

        // Both commands are built once here but are only registered in onEnable, so they can be
        // unregistered and registered again when the module is toggled.
        this.lobbyCommand = new LobbyCommand(plugin, this);
        this.setLobbyCommand = new SetLobbyCommand(plugin, this);
        this.teleportManager = new TeleportManager(plugin);
    }

    @Override
    protected void onEnable() {
        loadSettings();
        plugin.getCommandManager().registerCommand("lobby", lobbyCommand, "jettunified.lobby");
        plugin.getCommandManager().registerCommand("setlobby", setLobbyCommand, "jettunified.lobby.set");
        teleportManager.register();
        plugin.getServer().getPluginManager().registerEvents(quitListener, plugin);
    }

    @Override
    protected void onDisable() {
        // Pending countdowns are cancelled before the manager is unregistered, the reverse of the
        // enable order.
        teleportManager.cancelAllTeleports();
        teleportManager.unregister();
        HandlerList.unregisterAll(quitListener);
        plugin.getCommandManager().unregisterCommand("lobby");
        plugin.getCommandManager().unregisterCommand("setlobby");
    }

    @Override
    protected void onReload() {
        loadSettings();
    }

    private void loadSettings() {
        // Defaults are restored before reading, so a null config or an exception part-way leaves
        // known values. After an exception, fields read before the failing line keep their config
        // values and the rest keep these defaults.
        teleportDelaySeconds = 0;
        teleportCancelOnMove = true;
        cooldownEnabled = false;
        cooldownDurationSeconds = 0;
        soundsEnabled = true;
        startSound = "ENTITY_ENDER_DRAGON_GROWL";
        successSound = "ENTITY_PLAYER_LEVELUP";

        try {
            if (getConfig() != null) {
                teleportDelaySeconds = getConfig().getInt("teleport.delay", 0);
                teleportCancelOnMove = getConfig().getBoolean("teleport.cancel-on-move", true);
                cooldownEnabled = getConfig().getBoolean("cooldown.enabled", false);
                cooldownDurationSeconds = getConfig().getInt("cooldown.duration", 0);
                soundsEnabled = getConfig().getBoolean("sounds.enabled", true);
                // The fallback is the current field, which was just reset, so a missing key yields
                // the built-in sound name.
                startSound = getConfig().getString("sounds.start", startSound);
                successSound = getConfig().getString("sounds.success", successSound);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to load lobby module settings: " + ex.getMessage());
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
     * Checks only that the section exists; getLobbyLocation can still return null when its world
     * is absent or not loaded.
     */
    public boolean hasLobby() {
        return getStorage().contains(STORAGE_LOBBY_PATH);
    }

    /**
     * Expects a location with a non-null world. It writes six keys under the lobby path and then
     * persists them with saveStorage.
     */
    public void saveLobby(Location location) {
        YamlConfiguration storage = getStorage();
        storage.set(STORAGE_LOBBY_PATH + ".world", location.getWorld().getName());
        storage.set(STORAGE_LOBBY_PATH + ".x", location.getX());
        storage.set(STORAGE_LOBBY_PATH + ".y", location.getY());
        storage.set(STORAGE_LOBBY_PATH + ".z", location.getZ());
        storage.set(STORAGE_LOBBY_PATH + ".yaw", location.getYaw());
        storage.set(STORAGE_LOBBY_PATH + ".pitch", location.getPitch());
        saveStorage();
    }

    /**
     * replacements are read as key/value pairs; the loop bound length - 1 drops a trailing
     * unpaired key. A key may be bare or wrapped in <> or {}, and both the {key} and <key> forms
     * are replaced. For example, ("<seconds>", "12") turns "Wait {seconds}s" or "Wait <seconds>s"
     * into "Wait 12s". A missing or empty message sends nothing.
     */
    private void sendMessage(Player player, String messageKey, String... replacements) {
        String raw = getModuleMessages().getString(messageKey, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (int i = 0; i < replacements.length - 1; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }
            raw = raw.replace("{" + bareKey + "}", value)
                    .replace("<" + bareKey + ">", value);
        }
        player.sendMessage(MiniMessage.miniMessage().deserialize(raw));
    }

    /**
     * Returns null in three cases: no lobby is stored, the world key is missing, or no world by
     * that name is loaded on the server.
     */
    public Location getLobbyLocation() {
        if (!hasLobby()) {
            return null;
        }
        YamlConfiguration storage = getStorage();
        String worldName = storage.getString(STORAGE_LOBBY_PATH + ".world");
        if (worldName == null) {
            return null;
        }
        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            return null;
        }
        // A missing coordinate reads as 0. Yaw and pitch were saved as floats, are read as doubles
        // and are narrowed back.
        double x = storage.getDouble(STORAGE_LOBBY_PATH + ".x");
        double y = storage.getDouble(STORAGE_LOBBY_PATH + ".y");
        double z = storage.getDouble(STORAGE_LOBBY_PATH + ".z");
        float yaw = (float) storage.getDouble(STORAGE_LOBBY_PATH + ".yaw");
        float pitch = (float) storage.getDouble(STORAGE_LOBBY_PATH + ".pitch");
        return new Location(world, x, y, z, yaw, pitch);
    }

    private void cancelActiveTeleport(Player player) {
        teleportManager.cancelTeleport(player);
    }

    private void clearActionBar(Player player) {
        if (!player.isOnline()) {
            return;
        }
        player.sendActionBar(Component.empty());
    }

    /**
     * Does nothing when sounds are off, the name is blank or it matches no Sound constant. The
     * sound plays at the player's own position with volume 1 and pitch 1.
     */
    private void playSound(Player player, String soundName) {
        if (!soundsEnabled || soundName == null || soundName.isBlank()) {
            return;
        }
        Sound sound = parseSound(soundName);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    private Sound parseSound(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        try {
            // Upper-casing with Locale.ROOT makes config names case-insensitive, so
            // "entity_player_levelup" resolves to ENTITY_PLAYER_LEVELUP. An unknown name returns
            // null instead of throwing.
            return Sound.valueOf(input.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * This is the completion step the countdown runs. The player's online status and the world
     * rules are checked again here because either can change during the delay.
     */
    private void teleportPlayer(Player player, Location destination) {
        if (destination == null || !player.isOnline()) {
            return;
        }

        if (!WorldRulesGuard.checkTeleport(plugin, player, destination)) {
            return;
        }

        player.teleport(destination);
        sendMessage(player, "messages.lobby-success");
        playSound(player, successSound);
        clearActionBar(player);
    }

    /**
     * The world-rules check comes before the start sound, so a refused teleport plays nothing. In
     * order, the callbacks finish the teleport, send the missing-lobby message, send the
     * cancelled-by-movement message, clear the action bar and draw the countdown.
     */
    private void startTeleport(Player player, Location destination) {
        if (!WorldRulesGuard.checkTeleport(plugin, player, destination)) {
            return;
        }
        playSound(player, startSound);
        teleportManager.startTeleport(player,
                destination,
                teleportDelaySeconds,
                teleportCancelOnMove,
                target -> teleportPlayer(target, destination),
                target -> sendMessage(target, "messages.lobby-missing"),
                target -> sendMessage(target, "messages.lobby-cancelled-move"),
                this::clearActionBar,
                (target, remainingSeconds) -> {
                    // Only the {seconds} placeholder is filled here. The built-in fallback already
                    // contains the number, so with remainingSeconds 3 and no config entry the bar
                    // reads "Teleporting in 3...".
                    String msg = getMessages().getString("messages.teleport-countdown", "<yellow>Teleporting in <aqua>" + remainingSeconds + "</aqua>...");
                    target.sendActionBar(MiniMessage.miniMessage().deserialize(msg.replace("{seconds}", String.valueOf(remainingSeconds))));
                });
    }

    private static class LobbyCommand extends BaseCommand {
        private final LobbyModule module;

        public LobbyCommand(JettUnified plugin, LobbyModule module) {
            super(plugin, "lobby");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.lobby";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            // The cast assumes a player sender, which requiresPlayer declares.
            Player player = (Player) sender;
            Location lobbyLocation = module.getLobbyLocation();
            if (lobbyLocation == null) {
                module.sendMessage(player, "messages.lobby-missing");
                return true;
            }

            // Seconds are truncated by integer division. With a duration of 30 and a last use 12.7
            // s ago, elapsed is 12 and the wait shown is 18. The timestamp is stored before the
            // teleport starts, so a later cancelled or refused teleport still counts toward the
            // cooldown.
            if (module.cooldownEnabled) {
                UUID id = player.getUniqueId();
                long now = System.currentTimeMillis();
                Long last = module.cooldowns.get(id);
                if (last != null) {
                    long elapsed = (now - last) / 1000;
                    if (elapsed < module.cooldownDurationSeconds) {
                        long wait = module.cooldownDurationSeconds - elapsed;
                        module.sendMessage(player, "messages.lobby-cooldown", "<seconds>", String.valueOf(wait));
                        return true;
                    }
                }
                module.cooldowns.put(id, now);
            }

            // Cancelling first means a repeated /lobby restarts the countdown instead of running
            // two teleports at once.
            module.cancelActiveTeleport(player);
            module.startTeleport(player, lobbyLocation);
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            return Collections.emptyList();
        }
    }

    private static class SetLobbyCommand extends BaseCommand {
        private final LobbyModule module;

        public SetLobbyCommand(JettUnified plugin, LobbyModule module) {
            super(plugin, "setlobby");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.lobby.set";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;
            // Stores the player's exact position, including facing, so /lobby restores the same
            // yaw and pitch.
            module.saveLobby(player.getLocation());
            module.sendMessage(player, "messages.setlobby-success");
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            return Collections.emptyList();
        }
    }
}
