/*
 * Manages named teleport destinations kept in the module's YAML storage under "warps.<name>", and
 * provides four player-only commands that read and write those entries. Each nested command class
 * holds a reference to the module and calls its storage, permission, cooldown and message helpers.
 * /warp runs visibility and cooldown checks, then hands a location to a TeleportManager that waits
 * a configured delay, shows a countdown and may cancel on movement. loadSettings resets every
 * setting to its default before reading config, and when player warps are off it deletes every
 * stored warp typed "player". Per-player cooldown timestamps live in a concurrent map that a quit
 * listener trims.
 */
package me.cydarix.jettunified.modules.warps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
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
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Warps Module - Location management system.
 * 
 * Features:
 * - /warp <name> warp to a location
 * - /warps list all warps
 * - /setwarp <name> create warp (requires permission)
 * - /delwarp <name> delete warp (requires permission)
 * - Cooldown system to prevent spam
 */
public class WarpsModule extends BaseModule {

    /**
     * The four command handlers are built once in the constructor and registered or unregistered
     * by name on each enable and disable, so the same instances are reused when the module is
     * toggled.
     */
    private final WarpCommand warpCommand;
    private final WarpsCommand warpsCommand;
    private final SetWarpCommand setWarpCommand;
    private final DelWarpCommand delWarpCommand;
    /**
     * Created in the constructor; onEnable registers it, and onDisable cancels pending teleports
     * before unregistering it.
     */
    private final TeleportManager teleportManager;
    /**
     * Countdown length in seconds handed to TeleportManager; loadSettings resets it to 3 before
     * reading config.
     */
    private int teleportDelaySeconds = 3;
    private boolean teleportCancelOnMove = true;

    // Cooldown settings
    private boolean cooldownEnabled = true;
    /**
     * Compared against whole elapsed seconds in checkCooldown; with 10, a player who last warped
     * 9.9 s ago has elapsed 9 and must wait 1 more second.
     */
    private int cooldownDurationSeconds = 10;

    // Player warp settings
    private boolean allowPlayerSetWarp = false; // Default: Admin only
    /**
     * Cap on warps a player has created, checked in SetWarpCommand only when the name is new;
     * holders of jettunified.warps.unlimited get Integer.MAX_VALUE instead.
     */
    private int maxPlayerWarps = 3; // Default: 3 warps per player

    // Map of player UUID to last command usage time
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    // Drops a player's cooldown entry when they leave
    private final Listener quitListener = new Listener() {
        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Removing the entry on quit keeps the map limited to players seen since their last
            // login, so a player who rejoins starts with no cooldown.
            cooldowns.remove(event.getPlayer().getUniqueId());
        }
    };

    /**
     * Only builds objects and sets module metadata; nothing is registered with the server until
     * onEnable runs.
     */
    public WarpsModule(JettUnified plugin) {
        super(plugin, "warps", true);
        setDisplayName("Warps");
        setDescription("Global and player-created warps.");
        setCommands(Arrays.asList("/warp", "/setwarp", "/delwarp", "/warps"));
        setIcon(Material.END_PORTAL_FRAME);
        setPermission("jettunified.warp");
        setConfigPath("modules.warps");

        this.teleportManager = new TeleportManager(plugin);
        this.warpCommand = new WarpCommand(plugin, this);
        this.warpsCommand = new WarpsCommand(plugin, this);
        this.setWarpCommand = new SetWarpCommand(plugin, this);
        this.delWarpCommand = new DelWarpCommand(plugin, this);
    }

    @Override
    protected void onEnable() {
        // Settings must load before registration because allowPlayerSetWarp decides whether
        // setwarp and delwarp are registered with a permission node or with an empty string.
        loadSettings();
        teleportManager.register();
        plugin.getServer().getPluginManager().registerEvents(quitListener, plugin);

        plugin.getCommandManager().registerCommand("warp", warpCommand, "jettunified.warp");
        plugin.getCommandManager().registerCommand("warps", warpsCommand, "jettunified.warp");
        plugin.getCommandManager().registerCommand("setwarp", setWarpCommand,
                allowPlayerSetWarp ? "" : "jettunified.setwarp");
        plugin.getCommandManager().registerCommand("delwarp", delWarpCommand,
                allowPlayerSetWarp ? "" : "jettunified.delwarp");

        // Refresh commands for online players
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Deferred with runTask so each online client receives its command list after all four
            // registrations; NoSuchMethodError is swallowed for server builds where
            // Player.updateCommands does not exist.
            plugin.getServer().getOnlinePlayers().forEach(p -> {
                try {
                    p.updateCommands();
                } catch (NoSuchMethodError ignored) {
                }
            });
        });
    }

    @Override
    protected void onDisable() {
        // Pending teleports are cancelled before the manager is unregistered, so no scheduled
        // countdown finishes after the module stops.
        teleportManager.cancelAllTeleports();
        teleportManager.unregister();
        HandlerList.unregisterAll(quitListener);
        plugin.getCommandManager().unregisterCommand("warp");
        plugin.getCommandManager().unregisterCommand("warps");
        plugin.getCommandManager().unregisterCommand("setwarp");
        plugin.getCommandManager().unregisterCommand("delwarp");
    }

    @Override
    protected void onReload() {
        // Reload only re-reads settings and does not re-register commands; turning player warps
        // off here still triggers the purge at the end of loadSettings.
        loadSettings();
    }

    private void loadSettings() {
        // Defaults are restored first, so a null config or a read failure leaves any field not yet
        // read at its default rather than at a value from an earlier load.
        teleportDelaySeconds = 3;
        teleportCancelOnMove = true;
        cooldownEnabled = true;
        cooldownDurationSeconds = 10;
        allowPlayerSetWarp = false; // Strict default
        maxPlayerWarps = 3;

        try {
            if (getConfig() != null) {
                teleportDelaySeconds = getConfig().getInt("teleport.delay", 3);
                teleportCancelOnMove = getConfig().getBoolean("teleport.cancel-on-move", true);

                cooldownEnabled = getConfig().getBoolean("cooldown.enabled", true);
                cooldownDurationSeconds = getConfig().getInt("cooldown.seconds", 10);

                // Fall back to the older "warps.*" keys when "player-warps.*" is absent
                allowPlayerSetWarp = getConfig().getBoolean("player-warps.enabled",
                        getConfig().getBoolean("warps.allow-player-setwarp", false));
                // Example: with only "warps.max-player-warps: 5" present, the inner lookup yields
                // 5, which becomes the default for "player-warps.max", so the limit is 5.
                maxPlayerWarps = getConfig().getInt("player-warps.max",
                        getConfig().getInt("warps.max-player-warps", 3));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load warps module settings: " + e.getMessage());
        }

        plugin.getLogger().info("[WarpsModule] Settings loaded: delay=" + teleportDelaySeconds +
                ", cancelOnMove=" + teleportCancelOnMove +
                ", cooldownEnabled=" + cooldownEnabled +
                ", cooldownDuration=" + cooldownDurationSeconds +
                ", allowPlayerSetWarp=" + allowPlayerSetWarp +
                ", maxPlayerWarps=" + maxPlayerWarps);

        // Runs on every load, including the first enable, so turning player warps off permanently
        // removes stored "player" warps; "admin" and untyped warps are kept.
        if (!allowPlayerSetWarp) {
            deletePlayerWarps();
        }
    }

    /**
     * Public wrappers over the inherited config, message and storage getters.
     */
    public YamlConfiguration getModuleConfig() {
        return getConfig();
    }

    public YamlConfiguration getModuleMessages() {
        return getMessages();
    }

    public YamlConfiguration getModuleStorage() {
        return getStorage();
    }

    public boolean hasWarps() {
        // Checks only for the top-level "warps" key, not whether any warp lies beneath it.
        return getStorage().contains("warps");
    }

    public Set<String> getWarpNames() {
        YamlConfiguration storage = getStorage();
        if (!storage.contains("warps")) {
            return Collections.emptySet();
        }
        // getKeys(false) returns only the direct children, which are the warp names, not nested
        // fields such as "world" or "x".
        return storage.getConfigurationSection("warps").getKeys(false);
    }

    /**
     * Ops and holders of jettunified.warp.admin get every name; everyone else gets public warps
     * plus non-public warps whose resolved owner matches their UUID, in storage order.
     */
    public Set<String> getVisibleWarpNames(Player player) {
        // Check if player is op or has the warp admin permission
        boolean isAdmin = player.isOp() || player.hasPermission("jettunified.warp.admin");
        Set<String> all = getWarpNames();

        // Admins see everything
        if (isAdmin) {
            return all;
        }

        // Players see public (admin) warps + their own warps
        Set<String> visible = new LinkedHashSet<>();
        for (String warpName : all) {
            if (isWarpPublic(warpName)) {
                visible.add(warpName);
            } else {
                // A non-public warp whose owner cannot be resolved yields null here and stays
                // hidden from non-admins.
                UUID owner = getWarpOwnerUUID(warpName);
                if (owner != null && owner.equals(player.getUniqueId())) {
                    visible.add(warpName);
                }
            }
        }
        return visible;
    }

    public boolean warpExists(String warpName) {
        // The name is spliced into a dotted path, so a name containing "." would address a nested
        // key; SetWarpCommand rejects such names when creating.
        return getStorage().contains("warps." + warpName);
    }

    /**
     * Reads only the "creator" field, unlike getWarpOwnerUUID which prefers "owner"; a missing or
     * malformed value yields null.
     */
    public UUID getWarpCreator(String warpName) {
        String creator = getStorage().getString("warps." + warpName + ".creator");
        if (creator == null) {
            return null;
        }
        try {
            return UUID.fromString(creator);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Scans every warp on each call; warps whose creator is null never match, because equals(null)
     * is false.
     */
    public int getPlayerWarpCount(UUID playerUUID) {
        int count = 0;
        for (String warpName : getWarpNames()) {
            UUID creator = getWarpCreator(warpName);
            if (playerUUID.equals(creator)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null when the warp, its world name or the loaded world is absent, which callers
     * report as a missing warp; absent coordinate keys read as 0.0.
     */
    public Location getWarpLocation(String warpName) {
        if (!warpExists(warpName)) {
            return null;
        }
        YamlConfiguration storage = getStorage();
        String worldName = storage.getString("warps." + warpName + ".world");
        if (worldName == null) {
            return null;
        }
        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            return null;
        }
        double x = storage.getDouble("warps." + warpName + ".x");
        double y = storage.getDouble("warps." + warpName + ".y");
        double z = storage.getDouble("warps." + warpName + ".z");
        // Yaw and pitch are read back as doubles and narrowed to the float type Location expects.
        float yaw = (float) storage.getDouble("warps." + warpName + ".yaw");
        float pitch = (float) storage.getDouble("warps." + warpName + ".pitch");
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Overwrites every field of an existing entry, including creator, owner and created-at, so
     * re-setting a warp assigns it to the caller and resets its timestamp; storage is saved on
     * each call.
     */
    public void saveWarp(String warpName, Location location, UUID creatorUUID, boolean isPublic) {
        YamlConfiguration storage = getStorage();
        String basePath = "warps." + warpName;
        storage.set(basePath + ".world", location.getWorld().getName());
        storage.set(basePath + ".x", location.getX());
        storage.set(basePath + ".y", location.getY());
        storage.set(basePath + ".z", location.getZ());
        storage.set(basePath + ".yaw", location.getYaw());
        storage.set(basePath + ".pitch", location.getPitch());
        storage.set(basePath + ".creator", creatorUUID.toString());
        storage.set(basePath + ".owner", creatorUUID.toString());
        // The type decides visibility and lifetime: "admin" warps are shown to everyone, and
        // "player" warps are shown only to their owner and admins and are deleted when player
        // warps are disabled.
        storage.set(basePath + ".type", isPublic ? "admin" : "player");
        storage.set(basePath + ".created-at", System.currentTimeMillis());
        saveStorage();
    }

    public String getWarpType(String warpName) {
        String type = getStorage().getString("warps." + warpName + ".type");
        if (type != null)
            return type;
        // Because of this default, untyped warps are public and survive deletePlayerWarps.
        return "admin"; // Warps without a type count as admin warps
    }

    public boolean isWarpPublic(String warpName) {
        return "admin".equals(getWarpType(warpName));
    }

    public void deletePlayerWarps() {
        YamlConfiguration storage = getStorage();
        if (!storage.contains("warps"))
            return;

        Set<String> all = getWarpNames();
        int removed = 0;
        for (String warpName : all) {
            if ("player".equals(getWarpType(warpName))) {
                storage.set("warps." + warpName, null);
                removed++;
            }
        }
        // Saves once after the loop and only when something was removed, so a load with no player
        // warps leaves the file untouched.
        if (removed > 0) {
            saveStorage();
            plugin.getLogger().info("[WarpsModule] Removed " + removed + " player warp(s) (player-warps disabled).");
        }
    }

    /**
     * "owner" is read first and "creator" fills in only when owner is absent; a malformed string
     * returns null instead of throwing, and callers treat a null owner as manageable by admins
     * only.
     */
    public UUID getWarpOwnerUUID(String warpName) {
        YamlConfiguration storage = getStorage();
        String ownerStr = null;
        if (storage.contains("warps." + warpName + ".owner")) {
            ownerStr = storage.getString("warps." + warpName + ".owner");
        }
        // Fallback to creator (warps without explicit owner field)
        if (ownerStr == null && storage.contains("warps." + warpName + ".creator")) {
            ownerStr = storage.getString("warps." + warpName + ".creator");
        }
        if (ownerStr == null)
            return null;
        try {
            return UUID.fromString(ownerStr);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Returning Integer.MAX_VALUE means the currentCount >= max test in SetWarpCommand can never
     * trip for these players.
     */
    public int getMaxPlayerWarps(Player player) {
        // Check for unlimited permission
        if (player.hasPermission("jettunified.warps.unlimited")) {
            return Integer.MAX_VALUE;
        }
        return maxPlayerWarps;
    }

    /**
     * Removes the whole subtree for the name and saves immediately; the existence and ownership
     * checks are done by the callers.
     */
    public void deleteWarp(String warpName) {
        YamlConfiguration storage = getStorage();
        storage.set("warps." + warpName, null);
        saveStorage();
    }

    /**
     * With player warps enabled every player passes; otherwise only the given permission node
     * decides.
     */
    public boolean canManageWarp(Player player, String permission) {
        if (allowPlayerSetWarp) {
            return true;
        }
        return player.hasPermission(permission);
    }

    /**
     * The unlimited permission is checked first, so it allows creation even when player warps are
     * off and the player lacks jettunified.setwarp.
     */
    public boolean canCreateWarp(Player player) {
        // Unlimited warps allows creation regardless of global setting
        if (player.hasPermission("jettunified.warps.unlimited")) {
            return true;
        }
        if (allowPlayerSetWarp) {
            return true;
        }
        return player.hasPermission("jettunified.setwarp");
    }

    /**
     * On success the current time is recorded and true is returned; during the cooldown a wait
     * message is sent and the stored time is left alone, so repeated attempts do not extend the
     * wait.
     */
    private boolean checkCooldown(Player player) {
        if (!cooldownEnabled) {
            return true;
        }

        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(id);

        if (last != null) {
            // Integer division truncates: with a 10-second cooldown and 3.7 s elapsed, elapsed is
            // 3 and the message says 7 seconds.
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

        cooldowns.put(id, now);
        return true;
    }

    /**
     * Skips players who are no longer online.
     */
    private void clearActionBar(Player player) {
        if (player.isOnline()) {
            player.sendActionBar(Component.empty());
        }
    }

    /**
     * A missing or empty message entry sends nothing. Replacements are read as key/value pairs,
     * and a trailing element with no partner is ignored.
     */
    public void sendMessage(CommandSender sender, String messageKey, String... replacements) {
        String raw = getModuleMessages().getString(messageKey, "");
        if (raw == null || raw.isEmpty())
            return;

        String formatted = raw;
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String rawKey = replacements[i];
            String value = replacements[i + 1];

            // Keys may be bare or wrapped in <> or {}; after stripping, both styles are replaced,
            // so key "name" or "<name>" with value "spawn" turns both "{name}" and "<name>" into
            // "spawn".
            String bareKey = rawKey;
            if (bareKey.startsWith("<") && bareKey.endsWith(">")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            } else if (bareKey.startsWith("{") && bareKey.endsWith("}")) {
                bareKey = bareKey.substring(1, bareKey.length() - 1);
            }

            // Substitution is plain text done before MiniMessage parsing, so substituted values
            // are parsed together with the template.
            formatted = formatted
                    .replace("{" + bareKey + "}", value)
                    .replace("<" + bareKey + ">", value);
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(formatted));
    }

    public void sendMessage(Player player, String messageKey, String... replacements) {
        // The cast selects the CommandSender overload, so this call does not re-enter itself.
        sendMessage((CommandSender) player, messageKey, replacements);
    }

    /**
     * Final step of a teleport; online status and world rules are checked again because either can
     * change during the countdown.
     */
    private void teleportPlayer(Player player, Location destination, String warpName) {
        if (destination == null || !player.isOnline())
            return;

        // World rules check: respect per-world teleport prevention
        if (!WorldRulesGuard.checkTeleport(plugin, player, destination))
            return;

        player.teleport(destination);
        sendMessage(player, "messages.warp-success", "name", warpName != null ? warpName : "");
        clearActionBar(player);
    }

    /**
     * World rules are checked before the countdown so a blocked player waits for nothing;
     * teleportPlayer repeats the check at the end.
     */
    private void startTeleport(Player player, Location destination, String warpName) {
        // Pre-check world teleport permission before scheduling
        if (!WorldRulesGuard.checkTeleport(plugin, player, destination))
            return;

        // Five callbacks go to TeleportManager, which decides when each runs: the first teleports,
        // the next two send the missing and move-cancelled messages, the fourth clears the action
        // bar, and the fifth draws each countdown tick.
        teleportManager.startTeleport(
                player,
                destination,
                teleportDelaySeconds,
                teleportCancelOnMove,
                target -> teleportPlayer(target, destination, warpName),
                target -> sendMessage(target, "messages.warp-missing", "name", warpName != null ? warpName : ""),
                target -> sendMessage(target, "messages.warp-cancelled-move"),
                this::clearActionBar,
                (target, remainingSeconds) -> {
                    // The fallback text already contains the number, while a configured message
                    // uses "{seconds}", which the replace below fills.
                    String msg = getMessages().getString("messages.teleport-countdown",
                            "<yellow>Teleporting in <aqua>" + remainingSeconds + "</aqua>...");
                    target.sendActionBar(MiniMessage.miniMessage()
                            .deserialize(msg.replace("{seconds}", String.valueOf(remainingSeconds))));
                });
    }

    /**
     * Handles /warp <name>: validates, applies the cooldown, resolves the location and starts the
     * delayed teleport.
     */
    private static class WarpCommand extends BaseCommand {
        private final WarpsModule module;

        public WarpCommand(JettUnified plugin, WarpsModule module) {
            super(plugin, "warp");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.warp";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;
            if (!player.hasPermission("jettunified.warp")) {
                module.sendMessage(player, "messages.warp-no-permission");
                return true;
            }
            if (args.length != 1) {
                module.sendMessage(player, "messages.warp-usage");
                return true;
            }
            // The cooldown is checked after argument validation, so usage errors don't start it,
            // but it is spent before the warp name is checked.
            if (!module.checkCooldown(player)) {
                return true;
            }

            String warpName = args[0];
            // Checks the visible set instead of warpExists, so a hidden warp gets the same
            // "missing" reply as one that does not exist.
            if (!module.getVisibleWarpNames(player).contains(warpName)) {
                module.sendMessage(player, "messages.warp-missing", "name", warpName);
                return true;
            }

            Location destination = module.getWarpLocation(warpName);
            // A visible warp whose world is not loaded also reports as missing.
            if (destination == null) {
                module.sendMessage(player, "messages.warp-missing", "name", warpName);
                return true;
            }

            module.startTeleport(player, destination, warpName);
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            if (args.length == 1) {
                if (sender instanceof Player player) {
                    // Players are offered the same names /warp would accept; other senders get
                    // every stored name.
                    return new ArrayList<>(module.getVisibleWarpNames(player));
                } else {
                    return new ArrayList<>(module.getWarpNames());
                }
            }
            return Collections.emptyList();
        }
    }

    /**
     * Handles /warps: lists the names visible to the caller, sorted, with a public marker.
     */
    private static class WarpsCommand extends BaseCommand {
        private final WarpsModule module;

        public WarpsCommand(JettUnified plugin, WarpsModule module) {
            super(plugin, "warps");
            this.module = module;
        }

        @Override
        public String getPermission() {
            return "jettunified.warp";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;
            if (!player.hasPermission("jettunified.warp")) {
                module.sendMessage(player, "messages.warp-no-permission");
                return true;
            }
            if (args.length != 0) {
                module.sendMessage(player, "messages.warp-usage");
                return true;
            }

            List<String> warpNames = new ArrayList<>(module.getVisibleWarpNames(player));
            // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
            warpNames.sort(Comparator.naturalOrder());

            if (warpNames.isEmpty()) {
                module.sendMessage(player, "messages.warps-empty");
                return true;
            }

            module.sendMessage(player, "messages.warps-header");
            for (String warpName : warpNames) {
                // The suffix is appended after the configured item template, so it appears however
                // the template is customized.
                String suffix = module.isWarpPublic(warpName) ? " - <green>public</green>" : "";
                String raw = module.getModuleMessages().getString("messages.warps-list-item", "  - <warp>");
                raw = raw.replace("<warp>", warpName) + suffix;
                player.sendMessage(MiniMessage.miniMessage().deserialize(raw));
            }
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            return Collections.emptyList();
        }
    }

    /**
     * Handles /setwarp <name>: checks the name, the permissions, ownership of an existing name and
     * the warp limit, then saves the caller's location.
     */
    private static class SetWarpCommand extends BaseCommand {
        private final WarpsModule module;

        public SetWarpCommand(JettUnified plugin, WarpsModule module) {
            super(plugin, "setwarp");
            this.module = module;
        }

        @Override
        public String getPermission() {
            // Returns null when player warps are enabled and the setwarp node otherwise.
            return module.allowPlayerSetWarp ? null : "jettunified.setwarp";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;
            if (args.length != 1) {
                module.sendMessage(player, "messages.setwarp-usage");
                return true;
            }

            String warpName = args[0];
            // A dot would nest the name inside the storage path; colons and spaces are also
            // refused.
            if (warpName.contains(".") || warpName.contains(":") || warpName.contains(" ")) {
                module.sendMessage(player, "messages.warp-invalid-name");
                return true;
            }

            if (!module.canManageWarp(player, "jettunified.setwarp")) {
                module.sendMessage(player, "messages.warp-no-permission");
                return true;
            }

            // Ownership check: admins can overwrite any, owners can only overwrite their own
            if (module.warpExists(warpName)) {
                UUID owner = module.getWarpOwnerUUID(warpName);
                // Ops and setwarp holders may overwrite any warp; others need a matching owner,
                // and a warp with no resolvable owner is closed to them.
                boolean isAdmin = player.isOp() || player.hasPermission("jettunified.setwarp");
                if (!isAdmin && (owner == null || !owner.equals(player.getUniqueId()))) {
                    module.sendMessage(player, "messages.warp-no-permission");
                    return true;
                }
            }

            // Limit Check (overwriting an existing warp and unlimited players skip it)
            if (!module.warpExists(warpName)) {
                if (!player.hasPermission("jettunified.warps.unlimited")) {
                    int currentCount = module.getPlayerWarpCount(player.getUniqueId());
                    if (currentCount >= module.getMaxPlayerWarps(player)) {
                        module.sendMessage(player, "messages.warp-limit-reached", "limit",
                                String.valueOf(module.getMaxPlayerWarps(player)));
                        return true;
                    }
                }
            }

            // The public flag comes from the setwarp permission alone, so node holders create
            // admin warps and everyone else creates player warps.
            module.saveWarp(warpName, player.getLocation(), player.getUniqueId(),
                    player.hasPermission("jettunified.setwarp"));
            module.sendMessage(player, "messages.setwarp-success", "name", warpName);
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            return Collections.emptyList();
        }
    }

    /**
     * Handles /delwarp <name>: confirms the warp exists, applies the ownership rules and removes
     * it.
     */
    private static class DelWarpCommand extends BaseCommand {
        private final WarpsModule module;

        public DelWarpCommand(JettUnified plugin, WarpsModule module) {
            super(plugin, "delwarp");
            this.module = module;
        }

        @Override
        public String getPermission() {
            // Mirrors SetWarpCommand: null when player warps are enabled, the delwarp node
            // otherwise.
            return module.allowPlayerSetWarp ? null : "jettunified.delwarp";
        }

        @Override
        protected boolean requiresPlayer() {
            return true;
        }

        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            Player player = (Player) sender;
            if (args.length != 1) {
                module.sendMessage(player, "messages.delwarp-usage");
                return true;
            }

            String warpName = args[0];
            // Existence is checked against all stored warps rather than the caller's visible set,
            // so hidden warps reach the ownership check below.
            if (!module.warpExists(warpName)) {
                module.sendMessage(player, "messages.warp-missing", "name", warpName);
                return true;
            }

            // Ownership check: admins can delete any, owners can only delete their own
            UUID owner = module.getWarpOwnerUUID(warpName);
            // Ops and delwarp holders may delete any warp; others only warps whose resolved owner
            // matches them, and owner-less warps need admin rights.
            boolean isAdmin = player.isOp() || player.hasPermission("jettunified.delwarp");
            if (owner == null) {
                // Warp without owner - only allow if player has delwarp permission
                if (!isAdmin) {
                    module.sendMessage(player, "messages.not-your-warp");
                    return true;
                }
            } else if (!isAdmin && !owner.equals(player.getUniqueId())) {
                module.sendMessage(player, "messages.not-your-warp");
                return true;
            }

            module.deleteWarp(warpName);
            module.sendMessage(player, "messages.delwarp-success", "name", warpName);
            return true;
        }

        @Override
        protected List<String> tabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Suggestions follow the same ownership rules as execute, so players are offered only
            // names they may delete; non-player senders get every name.
            if (args.length == 1) {
                if (!(sender instanceof Player player)) {
                    return new ArrayList<>(module.getWarpNames());
                }
                boolean isAdmin = player.isOp() || player.hasPermission("jettunified.delwarp");
                List<String> results = new ArrayList<>();
                for (String warp : module.getWarpNames()) {
                    UUID owner = module.getWarpOwnerUUID(warp);
                    if (owner == null) {
                        if (isAdmin)
                            results.add(warp);
                        continue;
                    }
                    if (isAdmin || owner.equals(player.getUniqueId())) {
                        results.add(warp);
                    }
                }
                return results;
            }
            return Collections.emptyList();
        }
    }
}
