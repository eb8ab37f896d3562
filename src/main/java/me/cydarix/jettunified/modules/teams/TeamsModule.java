/*
 * Manages player teams for the plugin: teams with members, roles, home, warps, allies, titles,
 * MOTD and a shared ender chest are kept in module storage under teams.<key>, invites under
 * invites.<uuid> and ally requests under ally-requests.<target>.<source>. The nested TeamCommand
 * parses /team and calls the public methods, which check rules, write and save storage, then
 * refresh list names and nametags alongside the TAB module. Inner listeners route team, ally and
 * public chat, block damage between allies and between teammates, run menu clicks and cancel
 * delayed teleports on movement. onEnable must run first: it loads settings, registers everything
 * and starts once-a-second expiry timers.
 */
package me.cydarix.jettunified.modules.teams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.RankDisplayManager;
import me.cydarix.jettunified.commands.BaseCommand;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.smpcore.WorldRulesGuard;
import me.cydarix.jettunified.modules.tab.TabModule;
import me.cydarix.jettunified.modules.tab.util.TextUtil;
import me.cydarix.jettunified.modules.vanish.VanishManager;
import me.cydarix.jettunified.util.TabTrace;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * All team data lives in the module storage; fields here hold only configuration copies and
 * runtime state such as chat toggles, cooldowns, running teleports and the cached ender chests.
 */
public class TeamsModule extends BaseModule {
    private static final String GUI_MAIN_TITLE = "Team Menu";
    private static final String GUI_WARPS_TITLE = "Team Warps";
    private static final String GUI_MEMBERS_TITLE = "Team Members";
    private static final String GUI_ALLIES_TITLE = "Team Allies";
    private static final String GUI_INFO_TITLE = "Team Info";
    private static final String GUI_LEAVE_TITLE = "Leave Team";
    private static final String GUI_SETTINGS_TITLE = "Owner Settings";
    private static final String GUI_MOTD_TITLE = "Team MOTD";
    /**
     * Titles of every menu this module opens; TeamGuiListener cancels any click in a view whose
     * title string equals one of them, so items cannot be moved into or out of these menus even
     * when the clicked slot holds no tagged item.
     */
    private static final Set<String> GUI_TITLES = Set.of(GUI_MAIN_TITLE, GUI_WARPS_TITLE, GUI_MEMBERS_TITLE,
        GUI_ALLIES_TITLE, GUI_INFO_TITLE, GUI_LEAVE_TITLE, GUI_SETTINGS_TITLE, GUI_MOTD_TITLE);

    /**
     * Created once in the constructor and reused across enable cycles; onEnable registers it under
     * team with the teams alias and onDisable unregisters it.
     */
    private final TeamCommand teamCommand;
    /**
     * The team chat and move listeners are final and reused on every enable, while the other six
     * listeners are built anew in registerEventListeners and set back to null on unregister.
     */
    private final TeamChatListener chatListener = new TeamChatListener();
    private final TeamMoveListener moveListener = new TeamMoveListener();
    private Listener publicChatListener;
    private Listener allyChatListenerRef;
    private Listener teamPvpListenerRef;
    private Listener teamJoinListenerRef;
    private Listener teamEnderChestListenerRef;
    private Listener teamGuiListenerRef;
    /**
     * Guards against double registration, which would make Bukkit call each handler twice per
     * event.
     */
    private boolean listenersRegistered;
    /**
     * Per-player toggles kept only in memory; concurrent sets because the chat listeners may read
     * them off the main thread. Each is cleared for a player on quit, so chat modes do not survive
     * a reconnect.
     */
    private final Set<UUID> teamChatEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> teamChatSpyEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> allyChatEnabled = ConcurrentHashMap.newKeySet();
    /**
     * Maps an owner's UUID to the time in milliseconds until which a second /team disband
     * confirms; expired entries are purged at the start of every /team command, and the map is
     * emptied on enable and disable.
     */
    private final Map<UUID, Long> pendingDisbandConfirmations = new ConcurrentHashMap<>();
    /**
     * Persistent data key under which createGuiItem stores each menu item's action string and
     * getGuiAction reads it back.
     */
    private final NamespacedKey guiActionKey;
    /**
     * Last time, in epoch milliseconds, each player passed checkCooldown; removed when the player
     * quits.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * At most one delayed teleport per player: starting a new one cancels the old, and a session
     * removes its own entry when it ends.
     */
    private final Map<UUID, TeleportSession> activeTeleports = new ConcurrentHashMap<>();
    /**
     * Live shared ender chest per team key; every member opening it gets the same Inventory
     * object, and it is written to storage on each close and on disable.
     */
    private final Map<String, Inventory> cachedTeamEnderChests = new ConcurrentHashMap<>();
    /**
     * Accepted colour names in display order; setTeamColor, getTeamColor and handleColor validate
     * against this set, and getTeamPrefixComponent maps each entry to a NamedTextColor.
     */
    private final Set<String> supportedTeamColors = new LinkedHashSet<>(Arrays.asList(
            "red", "blue", "green", "yellow", "gold", "gray", "white",
            "dark_red", "dark_blue", "dark_green", "dark_gray", "aqua", "dark_aqua", "light_purple"
    ));

    /**
     * Defaults used until loadSettings runs; it resets name length, creation flag, invite seconds
     * and disband seconds on every load, while the other fields keep their previous values when no
     * config is present.
     */
    private int inviteExpireSeconds = 60;
    private int disbandConfirmSeconds = 10;
    private int maxTeamNameLength = 16;
    private int teleportDelaySeconds = 3;
    private boolean teleportCancelOnMove = true;
    private boolean cooldownEnabled = true;
    private int cooldownDurationSeconds = 10;
    private int maxTeamWarps = 5;
    private boolean allowTeamCreation = true;
    private int teamEnderChestSize = 27;
    private boolean nametagEnabled = false;
    private boolean teamTabPrefixEnabled = true;
    private boolean teamChatPrefixEnabled = true;
    /**
     * Gate the title and the sound that sendTeamUnallyAlert shows to both sides of a broken
     * alliance.
     */
    private boolean allyWarningTitleEnabled = true;
    private boolean allyWarningSoundEnabled = true;

    /**
     * Repeating tasks started in onEnable and cancelled and nulled in onDisable.
     */
    private BukkitTask inviteCleanupTask;
    private BukkitTask allyCleanupTask;

    /**
     * Registers the module's metadata with the base class; nothing is registered with the server
     * until onEnable runs.
     */
    public TeamsModule(JettUnified plugin) {
        super(plugin, "teams", true);
        setDisplayName("Teams");
        setDescription("Full team management system.");
        setCommands(Arrays.asList("/team", "/teams"));
        setIcon(Material.GOLDEN_SWORD);
        setPermission("jettunified.team");
        setConfigPath("modules.teams");

        // The action key is namespaced to the plugin, so only items tagged with this plugin's key
        // are recognised as menu buttons.
        this.teamCommand = new TeamCommand(plugin, this);
        this.guiActionKey = new NamespacedKey(plugin, "team_gui_action");
    }

    /**
     * Settings load before anything else so the final visual refresh sees the current nametag and
     * prefix flags; loadSettings may already refresh visuals itself when one of those flags
     * changed.
     */
    @Override
    protected void onEnable() {
        loadSettings();
        pruneExpiredInvites();
        // Confirmations armed before a disable must not carry into a new enable cycle.
        pendingDisbandConfirmations.clear();

        // Registered under team with the teams alias and the same permission the command class
        // reports.
        plugin.getCommandManager().registerCommand("team", teamCommand, "jettunified.team", List.of("teams"));
        registerEventListeners();

        // Both timers start after 20 ticks and repeat every 20 ticks, about once a second, on the
        // main thread; each saves storage only when it actually removed something.
        this.inviteCleanupTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::pruneExpiredInvites, 20L, 20L);
        this.allyCleanupTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::pruneExpiredAllyRequests, 20L, 20L);

        // refreshCommandTree defers by a tick so clients receive a command list that includes the
        // newly registered /team.
        refreshAllPlayerVisuals();
        refreshCommandTree();
    }

    /**
     * Tears down in order: timers stop first so no prune runs mid-shutdown, teleports are
     * cancelled without the cancel message, cached ender chests are saved while their teams still
     * exist, then listeners, nametag entries and the command are removed.
     */
    @Override
    protected void onDisable() {
        if (inviteCleanupTask != null) {
            inviteCleanupTask.cancel();
            inviteCleanupTask = null;
        }
        if (allyCleanupTask != null) {
            allyCleanupTask.cancel();
            allyCleanupTask = null;
        }

        cancelAllActiveTeleports();
        // saveTeamEnderChest skips teams that no longer exist, so chests of disbanded teams are
        // not written back.
        for (Map.Entry<String, Inventory> entry : cachedTeamEnderChests.entrySet()) {
            saveTeamEnderChest(entry.getKey(), entry.getValue());
        }
        unregisterEventListeners();
        // Resets list names and strips this module's nametag entries while the TAB module's state
        // can still be queried.
        resetAllPlayerScoreboards();
        pendingDisbandConfirmations.clear();

        plugin.getCommandManager().unregisterCommand("team");
    }

    /**
     * Registers all eight listeners; the flag makes repeated calls no-ops until
     * unregisterEventListeners clears it.
     */
    private void registerEventListeners() {
        if (listenersRegistered) return;
        plugin.getServer().getPluginManager().registerEvents(chatListener, plugin);
        plugin.getServer().getPluginManager().registerEvents(moveListener, plugin);
        this.allyChatListenerRef = new AllyChatListener();
        plugin.getServer().getPluginManager().registerEvents(allyChatListenerRef, plugin);
        this.publicChatListener = new PublicChatListener();
        plugin.getServer().getPluginManager().registerEvents(publicChatListener, plugin);
        this.teamPvpListenerRef = new TeamPvpListener();
        plugin.getServer().getPluginManager().registerEvents(teamPvpListenerRef, plugin);
        this.teamJoinListenerRef = new TeamJoinListener();
        plugin.getServer().getPluginManager().registerEvents(teamJoinListenerRef, plugin);
        this.teamEnderChestListenerRef = new TeamEnderChestListener();
        plugin.getServer().getPluginManager().registerEvents(teamEnderChestListenerRef, plugin);
        this.teamGuiListenerRef = new TeamGuiListener();
        plugin.getServer().getPluginManager().registerEvents(teamGuiListenerRef, plugin);
        listenersRegistered = true;
    }

    /**
     * Unregisters by listener instance, so each stored reference must be the exact object that was
     * registered; the null checks let this run when a reference was never set.
     */
    private void unregisterEventListeners() {
        if (!listenersRegistered) return;
        HandlerList.unregisterAll(chatListener);
        HandlerList.unregisterAll(moveListener);
        if (publicChatListener != null) HandlerList.unregisterAll(publicChatListener);
        if (allyChatListenerRef != null) HandlerList.unregisterAll(allyChatListenerRef);
        if (teamPvpListenerRef != null) HandlerList.unregisterAll(teamPvpListenerRef);
        if (teamJoinListenerRef != null) HandlerList.unregisterAll(teamJoinListenerRef);
        if (teamEnderChestListenerRef != null) HandlerList.unregisterAll(teamEnderChestListenerRef);
        if (teamGuiListenerRef != null) HandlerList.unregisterAll(teamGuiListenerRef);
        publicChatListener = null;
        allyChatListenerRef = null;
        teamPvpListenerRef = null;
        teamJoinListenerRef = null;
        teamEnderChestListenerRef = null;
        teamGuiListenerRef = null;
        listenersRegistered = false;
    }

    /**
     * Reload reapplies configuration without re-registering listeners or the command; loadSettings
     * itself rebuilds the ender chest cache and refreshes visuals when the relevant values
     * changed.
     */
    @Override
    protected void onReload() {
        loadSettings();
        pruneExpiredInvites();
    }

    /**
     * Four fields are reset to defaults before the config check, so without a config they fall
     * back to defaults while the remaining fields keep their current values. The old nametag,
     * prefix and chest-size values are captured first so the end of the method can tell what
     * changed.
     */
    private void loadSettings() {
        maxTeamNameLength = 16;
        allowTeamCreation = true;
        inviteExpireSeconds = 60;
        disbandConfirmSeconds = 10;
        boolean previousNametagEnabled = nametagEnabled;
        boolean previousTabPrefixEnabled = teamTabPrefixEnabled;
        boolean previousChatPrefixEnabled = teamChatPrefixEnabled;
        int previousEnderChestSize = teamEnderChestSize;
        // With no config, only the four fields above are reset and the chest and visual refreshes
        // below are skipped.
        if (getConfig() == null) {
            return;
        }
        // Each key is read in its own try block so a failing value falls back only to its own
        // default and the remaining keys still load.
        try {
            allowTeamCreation = getConfig().getBoolean("team.create.enabled", true);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.create.enabled, using default: " + ex.getMessage());
            allowTeamCreation = true;
        }
        try {
            maxTeamNameLength = getConfig().getInt("team.max-name-length", 16);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.max-name-length, using default: " + ex.getMessage());
            maxTeamNameLength = 16;
        }
        try {
            inviteExpireSeconds = getConfig().getInt("team.invite.expire-seconds", 60);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.invite.expire-seconds, using default: " + ex.getMessage());
            inviteExpireSeconds = 60;
        }
        try {
            disbandConfirmSeconds = getConfig().getInt("team.disband.confirm-seconds", 10);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.disband.confirm-seconds, using default: " + ex.getMessage());
            disbandConfirmSeconds = 10;
        }
        try {
            teleportDelaySeconds = getConfig().getInt("teleport.delay", 3);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load teleport.delay, using default: " + ex.getMessage());
            teleportDelaySeconds = 3;
        }
        try {
            teleportCancelOnMove = getConfig().getBoolean("teleport.cancel-on-move", true);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load teleport.cancel-on-move, using default: " + ex.getMessage());
            teleportCancelOnMove = true;
        }
        try {
            cooldownEnabled = getConfig().getBoolean("cooldown.enabled", true);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load cooldown.enabled, using default: " + ex.getMessage());
            cooldownEnabled = true;
        }
        try {
            cooldownDurationSeconds = getConfig().getInt("cooldown.duration", 10);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load cooldown.duration, using default: " + ex.getMessage());
            cooldownDurationSeconds = 10;
        }
        try {
            maxTeamWarps = getConfig().getInt("team.max-warps", 5);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.max-warps, using default: " + ex.getMessage());
            maxTeamWarps = 5;
        }
        try {
            nametagEnabled = getConfig().getBoolean("team.nametag.enabled", false);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.nametag.enabled, using default: " + ex.getMessage());
            nametagEnabled = false;
        }
        try {
            teamTabPrefixEnabled = getConfig().getBoolean("team.tab-prefix.enabled", true);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.tab-prefix.enabled, using default: " + ex.getMessage());
            teamTabPrefixEnabled = true;
        }
        try {
            teamChatPrefixEnabled = getConfig().getBoolean("team.chat-prefix.enabled", true);
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.chat-prefix.enabled, using default: " + ex.getMessage());
            teamChatPrefixEnabled = true;
        }
        try {
            // Only single (27) or double (54) chest sizes are allowed
            int configuredEnderChestSize = getConfig().getInt("team.enderchest.size", 27);
            // Example: 54 stays 54, while 27, 36 or any other number becomes 27.
            this.teamEnderChestSize = configuredEnderChestSize == 54 ? 54 : 27;
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.enderchest.size, using default: " + ex.getMessage());
            this.teamEnderChestSize = 27;
        }

        // Cached chests are rebuilt at the new size only when the size actually changed.
        if (previousEnderChestSize != this.teamEnderChestSize) {
            refreshEnderChestCache(previousEnderChestSize, this.teamEnderChestSize);
        }

        // A full visual refresh runs only if one of the three display flags changed, since it
        // touches every online player.
        if (previousNametagEnabled != nametagEnabled || previousTabPrefixEnabled != teamTabPrefixEnabled
                || previousChatPrefixEnabled != teamChatPrefixEnabled) {
            refreshAllPlayerVisuals();
        }

        plugin.getLogger().info("[TeamsModule] Settings loaded: allowTeamCreation=" + allowTeamCreation + ", maxTeamNameLength=" + maxTeamNameLength + ", inviteExpireSeconds=" + inviteExpireSeconds + ", disbandConfirmSeconds=" + disbandConfirmSeconds + ", teamEnderChestSize=" + teamEnderChestSize + ", nametagEnabled=" + nametagEnabled + ", tabPrefixEnabled=" + teamTabPrefixEnabled + ", chatPrefixEnabled=" + teamChatPrefixEnabled);
    }

    /**
     * runTask defers the resend by one tick; NoSuchMethodError is swallowed for server builds that
     * lack Player.updateCommands.
     */
    private void refreshCommandTree() {
        plugin.getServer().getScheduler().runTask(plugin, () ->
                plugin.getServer().getOnlinePlayers().forEach(player -> {
                    try {
                        player.updateCommands();
                    } catch (NoSuchMethodError ignored) {
                    }
                }));
    }

    /**
     * Checks the trimmed name: 1 to maxTeamNameLength characters, only ASCII letters, digits,
     * underscore and hyphen. Example with the default 16: '  Red_Team ' passes as Red_Team with 8
     * characters, 'Red Team' fails on the space, and a 17-character name fails on length.
     */
    public boolean isValidTeamName(String teamName) {
        if (teamName == null) return false;
        String trimmedName = teamName.trim();
        if (trimmedName.isEmpty() || trimmedName.length() > maxTeamNameLength) return false;
        return trimmedName.matches("[A-Za-z0-9_-]+");
    }

    /**
     * Resolves user input to a storage key: the trimmed, lower-cased input if a team with that key
     * has an owner, otherwise the key whose display-name matches case-insensitively. When neither
     * matches it still returns the lower-cased input, so callers must check teamExists. Example:
     * 'ALPHA' returns alpha when teams.alpha.owner exists.
     */
    public String getTeamKey(String teamName) {
        if (teamName == null) return null;
        String trimmed = teamName.trim();
        if (trimmed.isEmpty()) return null;

        String lowered = trimmed.toLowerCase(Locale.ROOT);
        // An exact key match is tried first, so a key always wins over another team's display
        // name.
        if (getStorage() != null && getStorage().contains("teams." + lowered + ".owner")) {
            return lowered;
        }

        // getTeamKeys is empty when storage is null, so this loop never reads a missing store.
        for (String key : getTeamKeys()) {
            String displayName = getStorage().getString("teams." + key + ".display-name", "");
            if (displayName.equalsIgnoreCase(trimmed)) {
                return key;
            }
        }

        // A key for a team that does not exist comes back here too; createTeam relies on this to
        // choose the key for a new team.
        return lowered;
    }

    /**
     * A team exists exactly when its owner node is present; display names are accepted because
     * getTeamKey resolves them first.
     */
    public boolean teamExists(String input) {
        String key = getTeamKey(input);
        return key != null && !key.isEmpty() && getStorage().contains("teams." + key + ".owner");
    }

    /**
     * Only direct children of teams are returned; callers that edit storage while iterating take a
     * copy first, as disbandTeam does.
     */
    public Set<String> getTeamKeys() {
        if (getStorage() == null || !getStorage().contains("teams")) {
            return Collections.emptySet();
        }
        return getStorage().getConfigurationSection("teams").getKeys(false);
    }

    /**
     * Falls back to the key itself when no display name is stored or it is blank.
     */
    public String getTeamDisplayName(String teamKey) {
        if (teamKey == null) {
            return null;
        }
        String displayName = getStorage().getString("teams." + teamKey + ".display-name");
        return displayName == null || displayName.isBlank() ? teamKey : displayName.trim();
    }

    /**
     * The boolean open node takes precedence; the older privacy string is consulted only when it
     * is absent, and with neither present a team reads as OPEN. Unknown teams report INVITE ONLY.
     */
    public String getTeamPrivacy(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return "INVITE ONLY";
        }
        if (getStorage().contains("teams." + teamKey + ".open")) {
            return getStorage().getBoolean("teams." + teamKey + ".open", false) ? "OPEN" : "INVITE ONLY";
        }
        String storedPrivacy = getStorage().getString("teams." + teamKey + ".privacy", "OPEN");
        return "OPEN".equalsIgnoreCase(storedPrivacy) ? "OPEN" : "INVITE ONLY";
    }

    /**
     * Same precedence as getTeamPrivacy, returned as a boolean; a team with neither node counts as
     * open.
     */
    public boolean isTeamOpen(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return false;
        }
        if (getStorage().contains("teams." + teamKey + ".open")) {
            return getStorage().getBoolean("teams." + teamKey + ".open", false);
        }
        return "OPEN".equalsIgnoreCase(getStorage().getString("teams." + teamKey + ".privacy", "OPEN"));
    }

    /**
     * Joins only when the team exists and is open and the player is in no team at all. Members are
     * copied into an ordered set so the stored list keeps join order and cannot hold the player
     * twice; the MEMBER role clears any stored role, and a pending invite is dropped.
     */
    public boolean joinOpenTeam(String teamKey, UUID playerUUID) {
        if (teamKey == null || playerUUID == null || !teamExists(teamKey) || !isTeamOpen(teamKey) || playerHasTeam(playerUUID)) {
            return false;
        }
        Set<UUID> members = new LinkedHashSet<>(getTeamMembers(teamKey));
        members.add(playerUUID);
        setTeamMembers(teamKey, members);
        setTeamRole(teamKey, playerUUID, TeamRole.MEMBER);
        if (hasInvite(playerUUID)) {
            removeInvite(playerUUID);
        }
        saveStorage();
        // Refreshes every online player because the new member's prefix must appear for all
        // viewers.
        refreshAllPlayerVisuals();
        return true;
    }

    /**
     * Returns the new open state; false is also returned when the caller is not the owner or the
     * team is missing, so handleOpen checks ownership before calling.
     */
    public boolean toggleTeamOpen(String teamKey, UUID ownerUUID) {
        if (teamKey == null || ownerUUID == null || !teamExists(teamKey) || !isTeamOwner(ownerUUID, teamKey)) {
            return false;
        }
        boolean nextOpen = !isTeamOpen(teamKey);
        getStorage().set("teams." + teamKey + ".open", nextOpen);
        // Both the boolean and the legacy privacy string are written so either reader sees the
        // same state.
        getStorage().set("teams." + teamKey + ".privacy", nextOpen ? "OPEN" : "INVITE_ONLY");
        saveStorage();
        return nextOpen;
    }

    /**
     * Sets the home while keeping any previously stored home name.
     */
    public void setTeamHome(String teamKey, Location location) {
        setTeamHome(teamKey, location, null);
    }

    /**
     * Coordinates, yaw and pitch are stored as separate numbers under home, with the world by
     * name. A null or blank name leaves an existing name in place. Nothing happens when the team
     * is missing or the location has no world.
     */
    public void setTeamHome(String teamKey, Location location, String homeName) {
        if (teamKey == null || !teamExists(teamKey) || location == null || location.getWorld() == null) {
            return;
        }
        String basePath = "teams." + teamKey + ".home";
        getStorage().set(basePath + ".world", location.getWorld().getName());
        getStorage().set(basePath + ".x", location.getX());
        getStorage().set(basePath + ".y", location.getY());
        getStorage().set(basePath + ".z", location.getZ());
        getStorage().set(basePath + ".yaw", location.getYaw());
        getStorage().set(basePath + ".pitch", location.getPitch());
        if (homeName != null && !homeName.isBlank()) {
            getStorage().set(basePath + ".name", homeName.trim());
        }
        saveStorage();
    }

    public String getTeamHomeName(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return null;
        }
        return getStorage().getString("teams." + teamKey + ".home.name");
    }

    public boolean hasTeamHome(String teamKey) {
        return teamKey != null && teamExists(teamKey) && getStorage().contains("teams." + teamKey + ".home.world");
    }

    public void clearTeamHome(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return;
        }
        // Removing the whole home node also drops the stored name.
        getStorage().set("teams." + teamKey + ".home", null);
        saveStorage();
    }

    public boolean teamHomeExists(String teamKey) {
        return hasTeamHome(teamKey);
    }


    /**
     * Rebuilds the Location from the stored fields; null when there is no home or its world is not
     * loaded. Missing coordinates read as 0, and yaw and pitch are narrowed from double to float.
     */
    public Location getTeamHomeLocation(String teamKey) {
        if (teamKey == null || !teamExists(teamKey) || !hasTeamHome(teamKey)) {
            return null;
        }
        String basePath = "teams." + teamKey + ".home";
        String worldName = getStorage().getString(basePath + ".world");
        if (worldName == null) {
            return null;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }
        double x = getStorage().getDouble(basePath + ".x");
        double y = getStorage().getDouble(basePath + ".y");
        double z = getStorage().getDouble(basePath + ".z");
        float yaw = (float) getStorage().getDouble(basePath + ".yaw");
        float pitch = (float) getStorage().getDouble(basePath + ".pitch");
        return new Location(world, x, y, z, yaw, pitch);
    }

    // ============ COOLDOWN ============
    public boolean checkCooldown(Player player) {
        // Returns true and records now as the last use when the player may act; otherwise messages
        // the remaining seconds and keeps the old timestamp. Elapsed time is whole seconds rounded
        // down. Example with duration 10: a last use 3500 ms ago gives elapsed 3, so the message
        // shows 7 and false is returned. Callers check this before resolving a destination, so a
        // missing world still records the use.
        if (!cooldownEnabled) return true;
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(id);
        if (last != null) {
            long elapsed = (now - last) / 1000;
            if (elapsed < cooldownDurationSeconds) {
                moduleSendMessage(player, "messages.cooldown",
                        "<duration>", String.valueOf(cooldownDurationSeconds - elapsed));
                return false;
            }
        }
        cooldowns.put(id, now);
        return true;
    }


    /**
     * Handles chat for players with ally chat on: the message is taken out of normal chat and sent
     * to the team and its allies. Players with ally chat on but no team fall through to the other
     * chat listeners.
     */
    private class AllyChatListener implements Listener {
        @EventHandler
        public void onPlayerChat(AsyncPlayerChatEvent event) {
            // Every chat listener here returns early on a cancelled event, so a message one of
            // them has rerouted is not handled twice.
            if (event.isCancelled()) return;

            Player sender = event.getPlayer();
            UUID senderUuid = sender.getUniqueId();
            if (!allyChatEnabled.contains(senderUuid)) {
                return;
            }

            String senderTeamKey = getPlayerTeamKey(senderUuid);
            if (senderTeamKey == null) {
                return;
            }

            event.setCancelled(true);
            sendAllyChatMessage(sender, senderTeamKey, event.getMessage());
        }
    }

    /**
     * Writes the shared chest back to storage whenever any viewer closes it; the holder type
     * identifies team chests and carries the team key.
     */
    private class TeamEnderChestListener implements Listener {
        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (event.getInventory().getHolder() instanceof TeamEnderChestHolder holder) {
                saveTeamEnderChest(holder.teamKey, event.getInventory());
            }
        }
    }

    /**
     * Cancels a delayed teleport when the player leaves the block column they stood in, but only
     * for sessions started with cancel-on-move.
     */
    private class TeamMoveListener implements Listener {
        @EventHandler
        public void onPlayerMove(PlayerMoveEvent event) {
            Player player = event.getPlayer();
            TeleportSession session = activeTeleports.get(player.getUniqueId());
            if (session == null || !session.isCancelOnMove()) return;
            // Looking around or moving vertically within the same block column does not cancel
            if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                    && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
                return;
            }

            // Example: moving from x 10.2 to 10.8 stays in block 10 and is ignored; reaching 11.1
            // cancels with the cancel message.
            session.cancel(true);
            activeTeleports.remove(player.getUniqueId());
        }
    }

    /**
     * Fills a message entry by plain text replacement of each token and value pair, then parses
     * MiniMessage. Values are not escaped, unlike sendMessage, so tags inside a value are parsed
     * as formatting; the only caller passes a number. A trailing unpaired token is ignored, and a
     * missing or empty entry sends nothing.
     */
    private void moduleSendMessage(CommandSender sender, String messageKey, String... replacements) {
        if (sender == null || getMessages() == null) return;
        String raw = getMessages().getString(messageKey, "");
        if (raw == null || raw.isEmpty()) return;
        String formatted = raw;
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            formatted = formatted.replace(replacements[i], replacements[i + 1]);
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(formatted));
    }

    /**
     * World rules are checked before anything changes; any running session for the player is
     * cancelled silently, so only one countdown runs. With a delay of zero or less the teleport is
     * immediate. The same team-home success message is used for every destination, homes and warps
     * alike.
     */
    public void startTeamTeleport(Player player, Location destination) {
        if (!WorldRulesGuard.checkTeleport(plugin, player, destination)) return;
        cancelActiveTeleport(player);
        if (teleportDelaySeconds <= 0) {
            player.teleport(destination);
            player.sendMessage(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-home-success", "<green>Teleported to team home.</green>")));
            return;
        }
        TeleportSession session = new TeleportSession(player, teleportDelaySeconds, destination);
        activeTeleports.put(player.getUniqueId(), session);
        session.start();
    }

    private void cancelActiveTeleport(Player player) {
        TeleportSession session = activeTeleports.remove(player.getUniqueId());
        if (session != null) session.cancel(false);
    }

    private void cancelAllActiveTeleports() {
        activeTeleports.values().forEach(session -> session.cancel(false));
        activeTeleports.clear();
    }

    /**
     * One countdown: ticks once immediately and then every 20 ticks, showing the remaining seconds
     * on the action bar and teleporting when they reach zero. Example with a delay of 3: the ticks
     * show 3, 2 and 1, and the fourth tick, about 60 ticks after start, teleports.
     */
    private class TeleportSession {
        private final UUID playerId;
        private final Player player;
        private final boolean cancelOnMove;
        private int remainingSeconds;
        private BukkitTask task;
        private final Location destination;

        private TeleportSession(Player player, int delaySeconds, Location destination) {
            this.playerId = player.getUniqueId();
            this.player = player;
            this.remainingSeconds = delaySeconds;
            // Captured at creation, so a reload that changes cancel-on-move does not affect
            // sessions already running.
            this.cancelOnMove = teleportCancelOnMove;
            this.destination = destination;
        }

        public boolean isCancelOnMove() { return cancelOnMove; }

        public void start() {
            // A delay of 0 runs the first tick immediately, so the countdown's first number shows
            // without waiting.
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 0L, 20L);
        }

        private void tick() {
            // Players who left are handled here, since the quit listener does not touch sessions.
            if (!player.isOnline()) { cancel(false); return; }
            if (remainingSeconds <= 0) {
                // World rules are checked again when the countdown ends.
                if (!WorldRulesGuard.checkTeleport(plugin, player, destination)) {
                    cancel(false);
                    return;
                }
                player.teleport(destination);
                player.sendMessage(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-home-success", "<green>Teleported to team home.</green>")));
                cancel(false);
                return;
            }
            // The fallback text embeds the number directly; a configured message supplies it
            // through the {seconds} placeholder replaced below.
            String countdownMsg = getMessages().getString("messages.teleport-countdown", "<yellow>Teleporting in <aqua>" + remainingSeconds + "</aqua>...");
            player.sendActionBar(MiniMessage.miniMessage().deserialize(countdownMsg.replace("{seconds}", String.valueOf(remainingSeconds))));
            remainingSeconds--;
        }

        /**
         * May be called more than once: the task is cancelled only while still running, and
         * removing the map entry again has no effect. The action bar is cleared and the cancel
         * message sent only to online players.
         */
        public void cancel(boolean sendCancelMessage) {
            if (task != null && !task.isCancelled()) task.cancel();
            activeTeleports.remove(playerId);
            if (player.isOnline()) {
                player.sendActionBar(Component.empty());
                if (sendCancelMessage) player.sendMessage(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.teleport-cancelled", "<red>Teleport cancelled.</red>")));
            }
        }
    }

    /**
     * Warp names are stored in lower case, so lookups lower-case the name the same way.
     */
    public boolean teamWarpExists(String teamKey, String warpName) {
        if (teamKey == null || warpName == null || !teamExists(teamKey)) return false;
        return getStorage().contains("teams." + teamKey + ".warps." + warpName.toLowerCase(Locale.ROOT));
    }

    /**
     * Keys are the stored lower-case names; empty when the team is missing or has no warps.
     */
    public Set<String> getTeamWarpNames(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) return Collections.emptySet();
        if (!getStorage().contains("teams." + teamKey + ".warps")) return Collections.emptySet();
        return getStorage().getConfigurationSection("teams." + teamKey + ".warps").getKeys(false);
    }

    /**
     * Overwrites any warp of the same lower-cased name. The location must carry a world, since its
     * name is read without a check; creator is stored as given.
     */
    public void saveTeamWarp(String teamKey, String warpName, Location location, String creator) {
        if (teamKey == null || warpName == null || location == null || !teamExists(teamKey)) return;
        String warpKey = warpName.toLowerCase(Locale.ROOT);
        String basePath = "teams." + teamKey + ".warps." + warpKey;
        getStorage().set(basePath + ".world", location.getWorld().getName());
        getStorage().set(basePath + ".x", location.getX());
        getStorage().set(basePath + ".y", location.getY());
        getStorage().set(basePath + ".z", location.getZ());
        getStorage().set(basePath + ".yaw", location.getYaw());
        getStorage().set(basePath + ".pitch", location.getPitch());
        getStorage().set(basePath + ".creator", creator);
        saveStorage();
    }

    /**
     * Same rebuild as the home location: null when the warp or its loaded world is missing.
     */
    public Location getTeamWarpLocation(String teamKey, String warpName) {
        if (teamKey == null || warpName == null || !teamWarpExists(teamKey, warpName)) return null;
        String warpKey = warpName.toLowerCase(Locale.ROOT);
        String basePath = "teams." + teamKey + ".warps." + warpKey;
        String worldName = getStorage().getString(basePath + ".world");
        if (worldName == null) return null;
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        double x = getStorage().getDouble(basePath + ".x");
        double y = getStorage().getDouble(basePath + ".y");
        double z = getStorage().getDouble(basePath + ".z");
        float yaw = (float) getStorage().getDouble(basePath + ".yaw");
        float pitch = (float) getStorage().getDouble(basePath + ".pitch");
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Deletes the whole warp node after lower-casing the name.
     */
    public void deleteTeamWarp(String teamKey, String warpName) {
        if (teamKey == null || warpName == null || !teamWarpExists(teamKey, warpName)) return;
        getStorage().set("teams." + teamKey + ".warps." + warpName.toLowerCase(Locale.ROOT), null);
        saveStorage();
    }

    /**
     * Allows a new warp only while the count is below the limit. Example with the default 5: four
     * warps allow a fifth, five do not; handleSetWarp still lets an existing name be overwritten
     * at the limit.
     */
    public boolean canCreateTeamWarp(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) return false;
        return getTeamWarpNames(teamKey).size() < maxTeamWarps;
    }

    public int getMaxTeamWarps() { return maxTeamWarps; }

    /**
     * Titles are stored per member UUID under titles; null when unset.
     */
    public String getTeamTitle(String teamKey, UUID playerUUID) {
        if (teamKey == null || playerUUID == null || !teamExists(teamKey)) return null;
        return getStorage().getString("teams." + teamKey + ".titles." + playerUUID.toString());
    }

    /**
     * A null, blank or 'none' title removes the entry; otherwise the trimmed text is stored.
     * Returns false only when the team or player is missing.
     */
    public boolean setTeamTitle(String teamKey, UUID playerUUID, String title) {
        if (teamKey == null || playerUUID == null || !teamExists(teamKey)) return false;
        String node = "teams." + teamKey + ".titles." + playerUUID.toString();
        if (title == null || title.isBlank() || "none".equalsIgnoreCase(title.trim())) {
            getStorage().set(node, null);
        } else {
            getStorage().set(node, title.trim());
        }
        saveStorage();
        return true;
    }

    /**
     * Example: Steve with title Builder gives 'Steve (Builder)'; without a title just 'Steve'.
     */
    public String formatTeamMemberDisplayName(String teamKey, UUID playerUUID) {
        String displayName = formatPlayerName(playerUUID);
        String title = getTeamTitle(teamKey, playerUUID);
        if (title == null || title.isBlank()) return displayName;
        return displayName + " (" + title + ")";
    }

    /**
     * Null when the owner node is missing or not a valid UUID string.
     */
    public UUID getTeamOwnerUUID(String teamKey) {
        if (teamKey == null) return null;
        String owner = getStorage().getString("teams." + teamKey + ".owner");
        if (owner == null) return null;
        try { return UUID.fromString(owner); } catch (IllegalArgumentException exception) { return null; }
    }

    /**
     * The owner node decides OWNER regardless of stored roles, so a transfer only needs that node
     * to change. Other players get TeamRole.fromString of their roles entry, an empty string when
     * none is stored; missing teams or null arguments count as MEMBER.
     */
    public TeamRole getTeamRole(String teamKey, UUID playerUUID) {
        if (teamKey == null || playerUUID == null || !teamExists(teamKey)) return TeamRole.MEMBER;
        if (playerUUID.equals(getTeamOwnerUUID(teamKey))) return TeamRole.OWNER;
        String storedRole = getStorage().getString("teams." + teamKey + ".roles." + playerUUID.toString(), "");
        return TeamRole.fromString(storedRole);
    }

    public boolean isTeamOwner(UUID playerUUID, String teamKey) {
        return getTeamRole(teamKey, playerUUID) == TeamRole.OWNER;
    }

    /**
     * Owners count as admins for every admin-gated action.
     */
    public boolean isTeamAdmin(UUID playerUUID, String teamKey) {
        TeamRole role = getTeamRole(teamKey, playerUUID);
        return role == TeamRole.OWNER || role == TeamRole.ADMIN;
    }

    /**
     * The owner counts as a member even if absent from the members list.
     */
    public boolean isTeamMember(UUID playerUUID, String teamKey) {
        if (teamKey == null || playerUUID == null || !teamExists(teamKey)) return false;
        if (playerUUID.equals(getTeamOwnerUUID(teamKey))) return true;
        return getTeamMembers(teamKey).contains(playerUUID);
    }

    /**
     * Linear scan over every team and its member list, returning the first match; it runs per
     * player in every refresh and per chat message, so its cost grows with the number of teams.
     */
    public String getPlayerTeamKey(UUID playerUUID) {
        if (playerUUID == null) return null;
        for (String teamKey : getTeamKeys()) if (isTeamMember(playerUUID, teamKey)) return teamKey;
        return null;
    }

    /**
     * Null means white; the name is trimmed and lower-cased, then rejected without change when not
     * in the supported set. Visuals and TAB are refreshed so the new colour shows at once.
     */
    public boolean setTeamColor(String teamKey, String color) {
        if (teamKey == null || !teamExists(teamKey)) return false;
        String normalized = color == null ? "white" : color.trim().toLowerCase(Locale.ROOT);
        if (!supportedTeamColors.contains(normalized)) return false;
        getStorage().set("teams." + teamKey + ".color", normalized);
        saveStorage();
        refreshAllPlayerVisuals();
        refreshTabForTeamChange();
        return true;
    }

    /**
     * Asks an enabled TAB module to reformat every online player; failures are swallowed per
     * player and overall so a TAB error never aborts the caller.
     */
    private void refreshTabForTeamChange() {
        try {
            me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("tab");
            if (mod instanceof TabModule tab && tab.isEnabled()) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    try {
                        tab.getFormattingManager().update(p);
                    } catch (Exception ignored) {
                    }
                }

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unknown or mis-cased stored values are normalised: 'RED' returns red, an unsupported name
     * returns white.
     */
    public String getTeamColor(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) return "white";
        String stored = getStorage().getString("teams." + teamKey + ".color", "white");
        return supportedTeamColors.contains(stored == null ? "white" : stored.toLowerCase(Locale.ROOT)) ? stored.toLowerCase(Locale.ROOT) : "white";
    }

    /**
     * Builds the coloured '[Name] ' prefix, trailing space included, from the team's colour and
     * display name; an unmatched colour name falls back to white.
     */
    private Component getTeamPrefixComponent(String teamKey) {
        String colorName = getTeamColor(teamKey);
        NamedTextColor color = switch (colorName) {
            case "red" -> NamedTextColor.RED;
            case "blue" -> NamedTextColor.BLUE;
            case "green" -> NamedTextColor.GREEN;
            case "yellow" -> NamedTextColor.YELLOW;
            case "gold" -> NamedTextColor.GOLD;
            case "gray" -> NamedTextColor.GRAY;
            case "white" -> NamedTextColor.WHITE;
            case "dark_red" -> NamedTextColor.DARK_RED;
            case "dark_blue" -> NamedTextColor.DARK_BLUE;
            case "dark_green" -> NamedTextColor.DARK_GREEN;
            case "dark_gray" -> NamedTextColor.DARK_GRAY;
            case "aqua" -> NamedTextColor.AQUA;
            case "dark_aqua" -> NamedTextColor.DARK_AQUA;
            case "light_purple" -> NamedTextColor.LIGHT_PURPLE;
            default -> NamedTextColor.WHITE;
        };
        String teamDisplayName = getTeamDisplayName(teamKey);
        return Component.text("[" + teamDisplayName + "] ", color);
    }

    /**
     * Builds a legacy section-code list name: the rank prefix when the rank manager's tab display
     * is on, then the team prefix followed by a reset code when enabled, then the plain name.
     * Example: team Alpha in red, no rank, player Steve gives §c[Alpha] §rSteve.
     */
    private String buildTeamListName(String teamKey, String playerName, Player player) {
        Component.text(playerName, NamedTextColor.WHITE);
        StringBuilder sb = new StringBuilder();

        // Rank prefix first (from RankDisplayManager legacy section codes)
        RankDisplayManager rdm = plugin.getRankDisplayManager();
        if (rdm != null && rdm.isTabEnabled()) {
            String rankPrefix = rdm.getSerializedPrefixForPlayer(player);
            if (!rankPrefix.isEmpty()) {
                sb.append(rankPrefix);
            }
        }

        // Team prefix (legacy section codes) — honours the config toggle.
        if (teamTabPrefixEnabled) {
            sb.append(LegacyComponentSerializer.legacySection().serialize(getTeamPrefixComponent(teamKey)));
            sb.append("§r");
        }

        // Then player name — ALWAYS present regardless of team/prefix settings.
        sb.append(playerName);
        return sb.toString();
    }


    /**
     * True only when TAB is enabled and its own formatting is on; then TAB owns list names and
     * nametag teams, and this module leaves them alone.
     */
    private boolean isTabModuleControllingListName() {
        me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("tab");
        if (mod instanceof TabModule tab) {
            return tab.isEnabled() && tab.isTabFormattingEnabled();
        }
        return false;
    }

    /**
     * Returns the legacy team prefix plus a reset code for the player's team, or empty when the
     * player has no team, the tab prefix is disabled or serialisation fails.
     */
    public String getTabPrefixForPlayer(Player player) {
        if (player == null) return "";
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null || !teamTabPrefixEnabled) return "";
        try {
            return LegacyComponentSerializer.legacySection().serialize(getTeamPrefixComponent(teamKey)) + "§r";
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isNametagEnabled() {
        return nametagEnabled;
    }

    /**
     * Returns TAB's per-player scoreboard when TAB's scoreboard feature is on, so nametag teams go
     * where the player actually looks; null otherwise, and callers then use the main scoreboard.
     */
    private Scoreboard getTabBoardIfEnabled(Player player) {
        me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("tab");
        if (mod instanceof TabModule tab && tab.isScoreboardEnabled()) return tab.getPlayerBoard(player);
        return null;
    }

    private boolean isTabEnabled() {
        me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("tab");
        return mod instanceof TabModule tab && tab.isEnabled();
    }

    /**
     * Nametag handling follows the same rule as list names.
     */
    private boolean isTabHandlingNametag() {
        return isTabModuleControllingListName();
    }

    /**
     * Creates or updates the scoreboard team jettunified-team-<key>, dots replaced with hyphens,
     * and adds every online team member, not only the viewer. Example: key a.b gives
     * jettunified-team-a-b. Skipped when TAB formats list names; a failure to register the team
     * returns quietly, and later failures are swallowed.
     */
    private void ensureNametagTeam(Scoreboard board, String teamKey, Player viewer) {
        if (isTabHandlingNametag()) { TabTrace.log("Teams.ensureNametagTeam SKIPPED TAB handling", viewer, null, null, "tabHandlingNametag=true"); return; }
        if (board == null || teamKey == null) return;
        String teamName = "jettunified-team-" + teamKey.replace(".", "-");
        Team team = board.getTeam(teamName);
        if (team == null) {
            try { team = board.registerNewTeam(teamName); }
            catch (Exception e) { return; }
        }
        try {
            String prefix = teamTabPrefixEnabled ? LegacyComponentSerializer.legacySection().serialize(getTeamPrefixComponent(teamKey)) : "";
            String before = null;
            try { before = team.getPrefix(); } catch (Exception ignored) {}
            team.setPrefix(prefix);
            // The single-space suffix is set only while the prefix is on, so both stay empty when
            // team prefixes are disabled.
            team.setSuffix(teamTabPrefixEnabled ? " " : "");
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
            for (Player member : getOnlineTeamPlayers(teamKey)) if (!team.hasEntry(member.getName())) team.addEntry(member.getName());
            String after = null;
            try { after = team.getPrefix(); } catch (Exception ignored) {}
            TabTrace.log("Teams.ensureNametagTeam", viewer, before, after, "team=" + teamName + " nametagEnabled=" + nametagEnabled);
        } catch (Exception ignored) {}
    }

    /**
     * Removes the player from every jettunified-team-* team on the board, iterating a copy of the
     * team set; skipped when TAB formats list names.
     */
    private void removeNametagTeam(Scoreboard board, Player player) {
        if (isTabHandlingNametag()) return;
        if (board == null || player == null) return;
        for (Team t : new HashSet<>(board.getTeams())) {
            if (t.getName().startsWith("jettunified-team-") && t.hasEntry(player.getName())) t.removeEntry(player.getName());
        }
    }

    /**
     * Re-applies team branding to all online players: a fallback list name when TAB and Rank
     * are both off, then nametags, then a final TAB formatting update.
     */
    public void refreshAllPlayerVisuals() {
        // Both flags are read once so every player in this pass sees the same TAB state.
        boolean tabControlling = isTabModuleControllingListName();
        boolean tabEnabled = isTabEnabled();

        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            String teamKey = getPlayerTeamKey(player.getUniqueId());

            // ── Step 1: No team, drop any team nametag ─────────────────────────
            if (teamKey == null) {
                // Players without a team lose nametag entries on whichever board they view: TAB's
                // when it provides one, otherwise the main scoreboard.
                org.bukkit.scoreboard.Scoreboard tabBoard = getTabBoardIfEnabled(player);
                if (tabBoard != null) {
                    removeNametagTeam(tabBoard, player);
                } else {
                    org.bukkit.scoreboard.Scoreboard main =
                            org.bukkit.Bukkit.getScoreboardManager() != null
                                    ? org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard()
                                    : null;
                    if (main != null) removeNametagTeam(main, player);
                }
                continue;
            }

            // ── Step 2: Fallback list name only when TAB is off and Rank is not handling it ──
            if (!tabEnabled) {
                me.cydarix.jettunified.RankDisplayManager rdm = plugin.getRankDisplayManager();
                // The rank manager counts only when both it and its tab display are enabled; then
                // it owns the list name and the team fallback is skipped.
                boolean rankOn = rdm != null && rdm.isEnabled() && rdm.isTabEnabled();
                if (!rankOn) {
                    String teamPrefix = getTabPrefixForPlayer(player);
                    if (teamPrefix != null && !teamPrefix.isEmpty()) {
                        net.kyori.adventure.text.Component teamComp =
                                me.cydarix.jettunified.modules.tab.util.TextUtil.deserialize(teamPrefix);
                        net.kyori.adventure.text.Component playerComp =
                                net.kyori.adventure.text.Component.text(player.getName(),
                                        net.kyori.adventure.text.format.NamedTextColor.WHITE);
                        net.kyori.adventure.text.Component result =
                                net.kyori.adventure.text.Component.empty()
                                .append(teamComp).append(playerComp);
                        // Before and after list names are gathered only for TabTrace.log.
                        String teamBefore = null;
                        try { teamBefore = player.getPlayerListName(); } catch (Exception ignored) {}
                        String teamAfter = null;
                        try { teamAfter = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(result); } catch (Exception ignored) {}
                        me.cydarix.jettunified.util.TabTrace.log(
                                "Teams.refreshAllPlayerVisuals team fallback", player, teamBefore, teamAfter,
                                "TAB OFF Rank OFF Team ON");
                        // The component setter is tried first; if it throws, the legacy string
                        // setter gets the prefix and name instead.
                        try { player.playerListName(result); }
                        catch (Exception ignored) {
                            try { player.setPlayerListName(teamPrefix + player.getName()); } catch (Exception ignored2) {}
                        }
                    }
                }
            }

            // ── Step 3: Nametags ────────────────────────────────────────────────
            if (nametagEnabled) {
                // With nametags enabled the team is ensured on the viewer's board; with them
                // disabled the player is removed from any leftover nametag team, so turning the
                // setting off cleans up.
                org.bukkit.scoreboard.Scoreboard tabBoard = getTabBoardIfEnabled(player);
                if (tabBoard != null) {
                    ensureNametagTeam(tabBoard, teamKey, player);
                } else {
                    org.bukkit.scoreboard.Scoreboard main =
                            org.bukkit.Bukkit.getScoreboardManager() != null
                                    ? org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard()
                                    : null;
                    if (main != null) ensureNametagTeam(main, teamKey, player);
                }
            } else {
                org.bukkit.scoreboard.Scoreboard tabBoard = getTabBoardIfEnabled(player);
                if (tabBoard != null) {
                    removeNametagTeam(tabBoard, player);
                } else {
                    org.bukkit.scoreboard.Scoreboard main =
                            org.bukkit.Bukkit.getScoreboardManager() != null
                                    ? org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard()
                                    : null;
                    if (main != null) removeNametagTeam(main, player);
                }
            }
        }

        // ── Step FINAL: Force TAB update last ──────────────────────────────────
        if (tabEnabled) {
            // TAB reformats last so its output wins over the fallback list names set above.
            try {
                me.cydarix.jettunified.modules.Module mod =
                        plugin.getModuleManager().getModule("tab");
                if (mod instanceof me.cydarix.jettunified.modules.tab.TabModule tab && tab.isEnabled()) {
                    for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                        try { tab.getFormattingManager().update(p); } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Refreshes list names and nametags for the ONLINE members of a team,
     * then runs a TAB update pass for all online players.
     */
    private void refreshTeamPlayers(String teamKey) {
        // Only players on the stored members list are refreshed; TAB then reformats everyone
        // online.
        if (teamKey == null || !teamExists(teamKey)) return;
        boolean tabControlling = isTabModuleControllingListName();
        boolean tabEnabled = isTabEnabled();
        java.util.Set<UUID> teamMembers = getTeamMembers(teamKey);
        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (!teamMembers.contains(player.getUniqueId())) continue;

            // TAB off: clear the listName. TAB on but not controlling it: Team writes the listName.
            if (!tabEnabled) {
                // Both the legacy and the component setter are reset with null so the default name
                // shows while TAB is off.
                try { player.setPlayerListName(null); } catch (Exception ignored) {}
                try { player.playerListName(null); } catch (Exception ignored) {}
            } else if (!tabControlling) {
                // TAB is on but not controlling the listName (e.g. DH/LP). Team owns the listName.
                player.setPlayerListName(buildTeamListName(teamKey, player.getName(), player));
            }
            // Same nametag add-or-remove choice as in refreshAllPlayerVisuals, limited to this
            // team's online members.
            if (nametagEnabled) {
                org.bukkit.scoreboard.Scoreboard tabBoard = getTabBoardIfEnabled(player);
                if (tabBoard != null) {
                    ensureNametagTeam(tabBoard, teamKey, player);
                } else {
                    org.bukkit.scoreboard.Scoreboard main =
                            org.bukkit.Bukkit.getScoreboardManager() != null
                                    ? org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard()
                                    : null;
                    if (main != null) ensureNametagTeam(main, teamKey, player);
                }
            } else {
                org.bukkit.scoreboard.Scoreboard tabBoard = getTabBoardIfEnabled(player);
                if (tabBoard != null) {
                    removeNametagTeam(tabBoard, player);
                } else {
                    org.bukkit.scoreboard.Scoreboard main =
                            org.bukkit.Bukkit.getScoreboardManager() != null
                                    ? org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard()
                                    : null;
                    if (main != null) removeNametagTeam(main, player);
                }
            }
        }
        // Force a TAB update for all online players so their real prefixes apply
        if (isTabEnabled()) {
            try {
                me.cydarix.jettunified.modules.Module mod =
                        plugin.getModuleManager().getModule("tab");
                if (mod instanceof me.cydarix.jettunified.modules.tab.TabModule tab
                        && tab.isEnabled()) {
                    for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                        try { tab.getFormattingManager().update(p); }
                        catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Refreshes playerListName and nametag scoreboard state for a single online player by UUID.
     */
    public void refreshPlayerVisuals(UUID playerUUID) {
        // Offline players are skipped; the join handler refreshes everyone when they return.
        if (playerUUID == null) return;
        org.bukkit.entity.Player player = org.bukkit.Bukkit.getPlayer(playerUUID);
        if (player == null) return;
        boolean tabControlling = isTabModuleControllingListName();
        boolean tabEnabled = isTabEnabled();
        String teamKey = getPlayerTeamKey(playerUUID);
        if (teamKey == null) {
            // No team: let Rank prefix apply if active, else clear to real name.
            if (!tabEnabled) {
                try { player.setPlayerListName(null); } catch (Exception ignored) {}
                try { player.playerListName(null); } catch (Exception ignored) {}
            } else if (!tabControlling) {
                // TAB on but not controlling listName (e.g. DH/LP). Let Rank own it if enabled.
                me.cydarix.jettunified.RankDisplayManager rdm =
                        plugin.getRankDisplayManager();
                // Rank prefix plus name when the rank manager's tab display yields a prefix;
                // otherwise null restores the default name.
                if (rdm != null && rdm.isTabEnabled()) {
                    String rankPrefix = rdm.getSerializedPrefixForPlayer(player);
                    if (!rankPrefix.isEmpty()) {
                        player.setPlayerListName(rankPrefix + player.getName());
                    } else {
                        player.setPlayerListName(null);
                    }
                } else {
                    player.setPlayerListName(null);
                }
            }
            // A teamless player is removed from all nametag teams on the board they view.
            org.bukkit.scoreboard.Scoreboard tabBoard = getTabBoardIfEnabled(player);
            if (tabBoard != null) {
                removeNametagTeam(tabBoard, player);
            } else {
                org.bukkit.scoreboard.Scoreboard main =
                        org.bukkit.Bukkit.getScoreboardManager() != null
                                ? org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard()
                                : null;
                if (main != null) removeNametagTeam(main, player);
            }
        } else {
            // Has team: clear the listName when TAB is off, build the team listName when TAB is on but not controlling it
            if (!tabEnabled) {
                try { player.setPlayerListName(null); } catch (Exception ignored) {}
                try { player.playerListName(null); } catch (Exception ignored) {}
            } else if (!tabControlling) {
                // TAB on but not controlling listName. Team keeps the listName.
                player.setPlayerListName(buildTeamListName(teamKey, player.getName(), player));
            }
            // Nametags
            if (nametagEnabled) {
                org.bukkit.scoreboard.Scoreboard tabBoard = getTabBoardIfEnabled(player);
                if (tabBoard != null)
                    ensureNametagTeam(tabBoard, teamKey, player);
                else {
                    org.bukkit.scoreboard.Scoreboard main =
                            org.bukkit.Bukkit.getScoreboardManager() != null
                                    ? org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard()
                                    : null;
                    if (main != null) ensureNametagTeam(main, teamKey, player);
                }
            } else {
                org.bukkit.scoreboard.Scoreboard tabBoard = getTabBoardIfEnabled(player);
                if (tabBoard != null)
                    removeNametagTeam(tabBoard, player);
                else {
                    org.bukkit.scoreboard.Scoreboard main =
                            org.bukkit.Bukkit.getScoreboardManager() != null
                                    ? org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard()
                                    : null;
                    if (main != null) removeNametagTeam(main, player);
                }
            }
        }
        // Let TAB run its update pass for this player to apply the scoreboard prefix.
        if (isTabEnabled()) {
            try {
                me.cydarix.jettunified.modules.Module mod =
                        plugin.getModuleManager().getModule("tab");
                if (mod instanceof me.cydarix.jettunified.modules.tab.TabModule tab
                        && tab.isEnabled()) {
                    try { tab.getFormattingManager().update(player); }
                    catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns a fresh empty Scoreboard with no teams registered,
     * or null when no scoreboard manager is available.
     */
    private org.bukkit.scoreboard.Scoreboard createEmptyScoreboard() {
        org.bukkit.scoreboard.ScoreboardManager manager = org.bukkit.Bukkit.getScoreboardManager();
        if (manager == null) return null;
        return manager.getNewScoreboard();
    }

    /**
     * Undoes this module's display changes for every online player at disable: list names are
     * reset, or set to the plain name when TAB runs without controlling them, and nametag entries
     * are removed. On the main board entries are removed directly, without the TAB check that
     * removeNametagTeam applies.
     */
    private void resetAllPlayerScoreboards() {
        org.bukkit.scoreboard.ScoreboardManager manager = org.bukkit.Bukkit.getScoreboardManager();
        if (manager == null) return;
        boolean tabControlling = isTabModuleControllingListName();
        boolean tabEnabled = isTabEnabled();
        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (!tabEnabled) {
                try { player.setPlayerListName(null); } catch (Exception ignored) {}
                try { player.playerListName(null); } catch (Exception ignored) {}
            } else if (!tabControlling) {
                // TAB on but not controlling listName (e.g. DH/LP). Fall back to raw name.
                player.setPlayerListName(player.getName());
            }
            org.bukkit.scoreboard.Scoreboard tabBoard = getTabBoardIfEnabled(player);
            if (tabBoard != null) {
                removeNametagTeam(tabBoard, player);
            } else {
                org.bukkit.scoreboard.Scoreboard mainBoard = manager.getMainScoreboard();
                if (mainBoard != null) {
                    // A copy of the team set is iterated and each removal is guarded so one
                    // failure does not stop the rest.
                    for (org.bukkit.scoreboard.Team t : new java.util.HashSet<>(mainBoard.getTeams())) {
                        if (t.getName().startsWith("jettunified-team-") && t.hasEntry(player.getName())) {
                            try { t.removeEntry(player.getName()); } catch (Exception ignored) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a separate scoreboard holding one nametag team for the key, with the same prefix,
     * suffix and visibility as ensureNametagTeam, and adds all online members.
     */
    private org.bukkit.scoreboard.Scoreboard createScoreboardForTeam(String teamKey) {
        org.bukkit.scoreboard.ScoreboardManager manager = org.bukkit.Bukkit.getScoreboardManager();
        if (manager == null) return null;

        // Create a dedicated board for this team
        org.bukkit.scoreboard.Scoreboard scoreboard = manager.getNewScoreboard();
        org.bukkit.scoreboard.Team team = scoreboard.registerNewTeam("jettunified-team-" + teamKey.replace(".", "-"));

        String prefix = teamTabPrefixEnabled
                ? net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection()
                .serialize(getTeamPrefixComponent(teamKey))
                : "";

        // Suffix is a single space when the prefix is enabled; otherwise prefix and suffix stay empty.
        team.setPrefix(prefix);
        team.setSuffix(teamTabPrefixEnabled ? " " : "");
        team.setOption(org.bukkit.scoreboard.Team.Option.NAME_TAG_VISIBILITY,
                org.bukkit.scoreboard.Team.OptionStatus.ALWAYS);

        // Add all online team members to this scoreboard
        for (org.bukkit.entity.Player member : getOnlineTeamPlayers(teamKey)) {
            team.addEntry(member.getName());
        }
        return scoreboard;
    }

    /**
     * Returns false when creation is disabled, an argument is null, or the resolved key already
     * exists; getTeamKey also resolves display names, so a name matching another team's display
     * name in any case is rejected. The owner becomes the first member and gets the OWNER role.
     */
    public boolean createTeam(String teamName, UUID ownerUUID) {
        if (!allowTeamCreation || teamName == null || ownerUUID == null) {
            return false;
        }

        String teamKey = getTeamKey(teamName);
        if (teamKey == null || teamKey.isEmpty() || teamExists(teamKey)) {
            return false;
        }

        // Initial values such as colour, home, level, xp and bank come from a new TeamData; the
        // team's UUID is random.
        TeamData team = new TeamData(UUID.randomUUID().toString(), teamName.trim(), ownerUUID);
        team.getMembers().add(ownerUUID);

        getStorage().set("teams." + teamKey + ".uuid", team.getUuid());
        getStorage().set("teams." + teamKey + ".display-name", team.getName());
        getStorage().set("teams." + teamKey + ".owner", ownerUUID.toString());
        getStorage().set("teams." + teamKey + ".color", team.getColor());
        // New teams start invite-only, with both privacy representations written.
        getStorage().set("teams." + teamKey + ".open", false);
        getStorage().set("teams." + teamKey + ".privacy", "INVITE_ONLY");
        getStorage().set("teams." + teamKey + ".members", new ArrayList<>(team.getMembers())
                .stream()
                .map(UUID::toString)
                .toList());
        getStorage().set("teams." + teamKey + ".invited-players", new ArrayList<>(team.getInvitedPlayers())
                .stream()
                .map(UUID::toString)
                .toList());
        getStorage().set("teams." + teamKey + ".allies", new ArrayList<>(team.getAllies()));
        getStorage().set("teams." + teamKey + ".home", team.getHome());
        getStorage().set("teams." + teamKey + ".created-at", team.getCreatedAt());
        getStorage().set("teams." + teamKey + ".level", team.getLevel());
        getStorage().set("teams." + teamKey + ".xp", team.getXp());
        getStorage().set("teams." + teamKey + ".bank", team.getBank());
        setTeamRole(teamKey, ownerUUID, TeamRole.OWNER);
        saveStorage();
        // Visuals and TAB refresh so the creator's prefix appears immediately.
        refreshAllPlayerVisuals();
        refreshTabForTeamChange();
        return true;
    }

    /**
     * Removes a team and everything pointing at it: its storage node, other teams' ally entries,
     * ally requests to and from it, and invites to it. The cached chest is dropped without saving,
     * so its contents go with the team node.
     */
    public boolean disbandTeam(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return false;
        }

        // Members are captured before the node is deleted, since afterwards they can no longer be
        // looked up.
        Set<UUID> disbandedMembers = new LinkedHashSet<>(getTeamMembers(teamKey));
        cachedTeamEnderChests.remove(teamKey);
        getStorage().set("teams." + teamKey, null);
        // Keys are copied because setTeamAllies writes into the same section being iterated.
        for (String otherKey : new LinkedHashSet<>(getTeamKeys())) {
            Set<String> otherAllies = new LinkedHashSet<>(getTeamAllies(otherKey));
            if (otherAllies.remove(teamKey)) {
                setTeamAllies(otherKey, otherAllies);
            }
        }
        // Requests addressed to this team sit under its own key; requests it sent sit under each
        // target's key and are removed in the loop below.
        getStorage().set("ally-requests." + teamKey, null);
        if (getStorage().contains("ally-requests")) {
            for (String targetKey : new LinkedHashSet<>(getStorage().getConfigurationSection("ally-requests").getKeys(false))) {
                removePendingAllyRequest(teamKey, targetKey);
            }
        }
        // Deletion happened first, so each former member now resolves to no team and loses the
        // prefix and nametag.
        for (UUID memberUUID : disbandedMembers) {
            refreshPlayerVisuals(memberUUID);
        }
        // Invites to the disbanded team are removed so they cannot be accepted later.
        if (getStorage().contains("invites")) {
            for (String recipientKey : new LinkedHashSet<>(getStorage().getConfigurationSection("invites").getKeys(false))) {
                String inviteTeam = getStorage().getString("invites." + recipientKey + ".team");
                if (teamKey.equals(inviteTeam)) {
                    getStorage().set("invites." + recipientKey, null);
                }
            }
        }
        saveStorage();
        return true;
    }

    /**
     * Prunes expired invites first, which may notify players and save storage, so an expired
     * invite is never reported as present.
     */
    public boolean hasInvite(UUID playerUUID) {
        pruneExpiredInvites();
        return playerUUID != null && getStorage().contains("invites." + playerUUID.toString() + ".team");
    }

    /**
     * Does not prune; callers check hasInvite first.
     */
    public String getInviteTeamKey(UUID playerUUID) {
        if (playerUUID == null) {
            return null;
        }
        return getStorage().getString("invites." + playerUUID.toString() + ".team");
    }

    /**
     * Null when no invite exists or the stored sender is not a valid UUID.
     */
    public UUID getInviteSender(UUID playerUUID) {
        if (playerUUID == null) {
            return null;
        }
        String sender = getStorage().getString("invites." + playerUUID.toString() + ".invited-by");
        if (sender == null) {
            return null;
        }
        try {
            return UUID.fromString(sender);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Refuses when the receiver already has a team or a live invite; invites are keyed by
     * receiver, so a player holds at most one. The expiry uses long arithmetic: with 60 seconds it
     * is now plus 60000 ms, and a large setting cannot overflow int.
     */
    public boolean createInvite(UUID receiverUUID, String teamKey, UUID inviterUUID) {
        if (receiverUUID == null || teamKey == null || inviterUUID == null || !teamExists(teamKey)) {
            return false;
        }

        pruneExpiredInvites();
        if (playerHasTeam(receiverUUID) || hasInvite(receiverUUID)) {
            return false;
        }

        getStorage().set("invites." + receiverUUID.toString() + ".team", teamKey);
        getStorage().set("invites." + receiverUUID.toString() + ".invited-by", inviterUUID.toString());
        getStorage().set("invites." + receiverUUID.toString() + ".expires-at",
                System.currentTimeMillis() + (inviteExpireSeconds * 1000L));
        saveStorage();
        return true;
    }

    /**
     * Returns false when no unexpired invite exists, after pruning.
     */
    public boolean removeInvite(UUID playerUUID) {
        if (playerUUID == null) {
            return false;
        }

        if (!hasInvite(playerUUID)) {
            return false;
        }

        getStorage().set("invites." + playerUUID.toString(), null);
        saveStorage();
        return true;
    }

    /**
     * An invite whose team has disappeared, or whose receiver joined another team meanwhile, is
     * removed and false returned. On success the player joins as MEMBER and the invite is
     * consumed.
     */
    public boolean acceptInvite(UUID playerUUID) {
        pruneExpiredInvites();
        if (playerUUID == null || !hasInvite(playerUUID)) {
            return false;
        }

        String teamKey = getInviteTeamKey(playerUUID);
        if (!teamExists(teamKey) || playerHasTeam(playerUUID)) {
            removeInvite(playerUUID);
            return false;
        }

        Set<UUID> members = new LinkedHashSet<>(getTeamMembers(teamKey));
        members.add(playerUUID);
        setTeamMembers(teamKey, members);
        setTeamRole(teamKey, playerUUID, TeamRole.MEMBER);
        removeInvite(playerUUID);
        saveStorage();
        refreshAllPlayerVisuals();
        return true;
    }

    /**
     * The owner cannot leave; with no team the key is null and teamExists fails, so false is
     * returned. The player's role entry is cleared, then their own visuals and those of the
     * remaining members are refreshed.
     */
    public boolean leaveTeam(UUID playerUUID) {
        if (playerUUID == null) {
            return false;
        }

        String teamKey = getPlayerTeamKey(playerUUID);
        if (!teamExists(teamKey) || isTeamOwner(playerUUID, teamKey)) {
            return false;
        }

        Set<UUID> members = new LinkedHashSet<>(getTeamMembers(teamKey));
        members.remove(playerUUID);
        setTeamMembers(teamKey, members);
        getStorage().set("teams." + teamKey + ".roles." + playerUUID.toString(), null);
        saveStorage();
        refreshPlayerVisuals(playerUUID);
        refreshTeamPlayers(teamKey);
        return true;
    }

    /**
     * Only members of the same team are involved and the owner can never be kicked. Plain members
     * kick nobody, admins kick only plain members, the owner kicks admins and members. No path
     * lets a player kick themselves: an owner target is rejected, and an admin or member actor
     * fails the role checks against their own role.
     */
    public boolean kickMember(String teamKey, UUID actorUUID, UUID targetUUID) {
        if (teamKey == null || actorUUID == null || targetUUID == null || !teamExists(teamKey)) {
            return false;
        }

        if (!isTeamMember(actorUUID, teamKey) || !isTeamMember(targetUUID, teamKey) || isTeamOwner(targetUUID, teamKey)) {
            return false;
        }

        TeamRole actorRole = getTeamRole(teamKey, actorUUID);
        TeamRole targetRole = getTeamRole(teamKey, targetUUID);
        if (actorRole == TeamRole.MEMBER) {
            return false;
        }

        if (actorRole == TeamRole.ADMIN && (targetRole == TeamRole.ADMIN || targetRole == TeamRole.OWNER)) {
            return false;
        }

        Set<UUID> members = new LinkedHashSet<>(getTeamMembers(teamKey));
        members.remove(targetUUID);
        setTeamMembers(teamKey, members);
        getStorage().set("teams." + teamKey + ".roles." + targetUUID.toString(), null);
        saveStorage();
        refreshPlayerVisuals(targetUUID);
        refreshTeamPlayers(teamKey);
        return true;
    }

    /**
     * Only the owner promotes, and only a plain member becomes ADMIN; an admin or owner target
     * returns false.
     */
    public boolean promoteMember(String teamKey, UUID actorUUID, UUID targetUUID) {
        if (teamKey == null || actorUUID == null || targetUUID == null || !teamExists(teamKey)) {
            return false;
        }

        if (!isTeamOwner(actorUUID, teamKey) || !isTeamMember(targetUUID, teamKey)) {
            return false;
        }

        if (isTeamAdmin(targetUUID, teamKey)) {
            return false;
        }

        setTeamRole(teamKey, targetUUID, TeamRole.ADMIN);
        saveStorage();
        return true;
    }

    /**
     * Only the owner demotes, and only an admin who is not the owner; the stored role entry is
     * then removed.
     */
    public boolean demoteMember(String teamKey, UUID actorUUID, UUID targetUUID) {
        if (teamKey == null || actorUUID == null || targetUUID == null || !teamExists(teamKey)) {
            return false;
        }

        if (!isTeamOwner(actorUUID, teamKey) || !isTeamAdmin(targetUUID, teamKey)) {
            return false;
        }

        if (isTeamOwner(targetUUID, teamKey)) {
            return false;
        }

        setTeamRole(teamKey, targetUUID, TeamRole.MEMBER);
        saveStorage();
        return true;
    }

    /**
     * The owner node is rewritten first, and it alone decides ownership in getTeamRole; the old
     * owner then gets a stored ADMIN role. Fails for self-transfer or a non-member target.
     */
    public boolean transferOwnership(String teamKey, UUID actorUUID, UUID targetUUID) {
        if (teamKey == null || actorUUID == null || targetUUID == null || !teamExists(teamKey)) {
            return false;
        }

        if (!isTeamOwner(actorUUID, teamKey) || !isTeamMember(targetUUID, teamKey) || targetUUID.equals(actorUUID)) {
            return false;
        }

        getStorage().set("teams." + teamKey + ".owner", targetUUID.toString());
        setTeamRole(teamKey, actorUUID, TeamRole.ADMIN);
        setTeamRole(teamKey, targetUUID, TeamRole.OWNER);
        saveStorage();
        refreshPlayerVisuals(actorUUID);
        refreshPlayerVisuals(targetUUID);
        refreshTeamPlayers(teamKey);
        return true;
    }

    /**
     * Deletes invites whose expires-at has passed and tells both sides; an invite with no or zero
     * expiry never expires. Keys are copied before deleting, and storage is saved once, only when
     * something was removed. Example: an invite created at t with 60 seconds is removed by the
     * first run at or after t+60000.
     */
    public void pruneExpiredInvites() {
        if (getStorage() == null || !getStorage().contains("invites")) {
            return;
        }
        boolean infoChanged = false;
        long now = System.currentTimeMillis();
        ConfigurationSection invitesSection = getStorage().getConfigurationSection("invites");
        for (String key : new LinkedHashSet<>(invitesSection.getKeys(false))) {
            long expires = getStorage().getLong("invites." + key + ".expires-at", 0L);
            if (expires > 0 && now >= expires) {
                String teamKey = getStorage().getString("invites." + key + ".team");
                String invitedBy = getStorage().getString("invites." + key + ".invited-by");
                getStorage().set("invites." + key, null);
                notifyInviteExpiry(key, teamKey, invitedBy);
                infoChanged = true;
            }
        }
        if (infoChanged) {
            saveStorage();
        }
    }

    /**
     * Notifies the inviter and the invitee when online; silently skips when a stored value is
     * missing or not a UUID. The invitee sees Unknown when the inviter is offline.
     */
    private void notifyInviteExpiry(String invitedUUID, String teamKey, String invitedByUUID) {
        if (invitedUUID == null || teamKey == null || invitedByUUID == null) {
            return;
        }
        UUID invitedId;
        UUID inviterId;
        try {
            invitedId = UUID.fromString(invitedUUID);
            inviterId = UUID.fromString(invitedByUUID);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        Player invitedPlayer = Bukkit.getPlayer(invitedId);
        Player inviter = Bukkit.getPlayer(inviterId);
        String teamName = getTeamDisplayName(teamKey);
        if (inviter != null && inviter.isOnline()) {
            sendMessage(inviter, "messages.team-invite-expired-sender",
                "<team>", teamName);
        }
        if (invitedPlayer != null && invitedPlayer.isOnline()) {
            String inviterName = inviter != null ? inviter.getName() : "Unknown";
            sendMessage(invitedPlayer, "messages.team-invite-expired-receiver",
                "<player>", inviterName);
        }
    }

    /**
     * A player has a team when any team lists them as member or names them owner.
     */
    private boolean playerHasTeam(UUID playerId) {
        return getPlayerTeamKey(playerId) != null;
    }
    public void sendMessage(CommandSender sender, String key) {
        sendMessage(sender, key, new String[0]);
    }

    /**
     * Placeholders come in token and value pairs; a token may be given as <name>, {name} or a bare
     * name, and both {name} and <name> forms in the text are replaced. Values are escaped before
     * parsing so player text shows literally. Example: ('<player>', 'Steve') fills both {player}
     * and <player>. A missing or empty message sends nothing.
     */
    public void sendMessage(CommandSender sender, String key, String... placeholders) {
        if (sender == null || getMessages() == null) {
            return;
        }
        String raw = getMessages().getString(key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        String formatted = raw;
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String rawTrigger = placeholders[i];
            String value = MiniMessage.miniMessage().escapeTags(placeholders[i + 1]);
            String trigger = rawTrigger;
            if (trigger.startsWith("<") && trigger.endsWith(">")) {
                trigger = trigger.substring(1, trigger.length() - 1);
            } else if (trigger.startsWith("{") && trigger.endsWith("}")) {
                trigger = trigger.substring(1, trigger.length() - 1);
            }
            formatted = formatted
                .replace("{" + trigger + "}", value)
                .replace("<" + trigger + ">", value);
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(formatted));
    }

    /**
     * Sends the keyed message to every online member, owner included.
     */
    public void broadcastTeamMessage(String teamKey, String messageKey, String... placeholders) {
        if (teamKey == null) {
            return;
        }
        for (Player player : getOnlineTeamPlayers(teamKey)) {
            sendMessage(player, messageKey, placeholders);
        }
    }

    /**
     * Builds a multi-line invite with clickable buttons that run /team accept and /team deny; the
     * header is reused as the closing line. Inviter and team names are escaped before insertion,
     * while the seconds value is inserted as plain text.
     */
    public void sendInviteMessage(Player invited, String inviterName, String teamName, int expiresInSeconds) {
        if (invited == null) {
            return;
        }
        String headerRaw = getMessages().getString(
            "messages.team-invite-header",
            "<gold>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</gold>");
        String bodyRaw = getMessages().getString(
            "messages.team-invite-body",
            "<yellow><player> invited you to join team \"<team>\"</yellow>");
        String expiresRaw = getMessages().getString(
            "messages.team-invite-expires",
            "<gray>Invite expires in <seconds> seconds.</gray>");
        String acceptRaw = getMessages().getString(
            "messages.team-invite-button-accept",
            "<green><bold>[✔ ACCEPT]</bold></green>");
        String denyRaw = getMessages().getString(
            "messages.team-invite-button-deny",
            "<red><bold>[✖ DENY]</bold></red>");
        String acceptHoverRaw = getMessages().getString(
            "messages.team-invite-button-accept-hover",
            "<white>Join this team</white>");
        String denyHoverRaw = getMessages().getString(
            "messages.team-invite-button-deny-hover",
            "<white>Decline invitation</white>");

        String bodyContent = bodyRaw
            .replace("<player>", MiniMessage.miniMessage().escapeTags(inviterName))
            .replace("<team>", MiniMessage.miniMessage().escapeTags(teamName));
        String expiresContent = expiresRaw.replace("<seconds>", String.valueOf(expiresInSeconds));

        Component header = MiniMessage.miniMessage().deserialize(headerRaw);
        Component body = MiniMessage.miniMessage().deserialize(bodyContent);
        Component accept = MiniMessage.miniMessage().deserialize(acceptRaw)
            .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize(acceptHoverRaw)))
            .clickEvent(ClickEvent.runCommand("/team accept"));
        Component deny = MiniMessage.miniMessage().deserialize(denyRaw)
            .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize(denyHoverRaw)))
            .clickEvent(ClickEvent.runCommand("/team deny"));
        Component expires = MiniMessage.miniMessage().deserialize(expiresContent);
        Component content = Component.empty()
            .append(header).append(Component.newline())
            .append(body).append(Component.newline())
            .append(accept).append(Component.text("     "))
            .append(deny).append(Component.newline())
            .append(expires).append(Component.newline())
            .append(header);
        invited.sendMessage(content);
    }

    /**
     * computeIfAbsent gives all members one shared Inventory, so two members viewing it at once
     * see each other's changes; it is built from storage only on the first open after enable or
     * after a size change.
     */
    public void openTeamEnderChest(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            sendMessage(player, "messages.team-not-in-team");
            return;
        }
        Inventory teamInventory = cachedTeamEnderChests.computeIfAbsent(teamKey, this::createTeamEnderChestInventory);
        player.openInventory(teamInventory);
    }

    /**
     * The holder is created first and handed the inventory afterwards, because the inventory needs
     * its holder at construction. Stored slots are maps from ItemStack.serialize; empty maps mark
     * empty slots, and stored entries beyond the current size are not loaded. The title uses the
     * display name at creation time.
     */
    private Inventory createTeamEnderChestInventory(String teamKey) {
        Inventory inventory = Bukkit.createInventory(new TeamEnderChestHolder(teamKey), teamEnderChestSize,
            Component.text(getTeamDisplayName(teamKey) + " Ender Chest"));
        TeamEnderChestHolder holder = (TeamEnderChestHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        List<?> stored = getStorage().getList("teams." + teamKey + ".echest.items");
        if (stored != null && !stored.isEmpty()) {
            for (int slot = 0; slot < stored.size() && slot < inventory.getSize(); slot++) {
                Object entry = stored.get(slot);
                if (entry instanceof Map<?, ?> serialized && !serialized.isEmpty()) {
                    // Keys are copied into a String-keyed map, the form ItemStack.deserialize
                    // takes.
                    Map<String, Object> data = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> rawEntry : serialized.entrySet()) {
                        data.put(String.valueOf(rawEntry.getKey()), rawEntry.getValue());
                    }
                    ItemStack item = ItemStack.deserialize(data);
                    inventory.setItem(slot, item);
                }
            }
        }
        return inventory;
    }

    /**
     * Writes every slot in order, with an empty map for empty or air slots, so list index equals
     * slot index. Example: a 27-slot chest with a 54-entry stored list saves the 27 current slots
     * followed by stored entries 27 to 53, keeping 54 entries.
     */
    private void saveTeamEnderChest(String teamKey, Inventory inventory) {
        if (teamKey == null || inventory == null || !teamExists(teamKey)) {
            return;
        }
        List<Object> serialized = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                serialized.add(item.serialize());
            } else {
                serialized.add(Collections.emptyMap());
            }
        }
        // Slots past a chest that shrank stay stored, for when it grows back
        List<?> stored = getStorage().getList("teams." + teamKey + ".echest.items");
        if (stored != null && stored.size() > inventory.getSize()) {
            serialized.addAll(stored.subList(inventory.getSize(), stored.size()));
        }
        getStorage().set("teams." + teamKey + ".echest.items", serialized);
        getStorage().set("teams." + teamKey + ".echest.size", inventory.getSize());
        saveStorage();
    }

    /**
     * Replaces every cached chest with one of the new size built from storage, then overlays the
     * live items for the slots both sizes share. Example going from 54 to 27: live slots 0 to 26
     * are copied, while slots 27 to 53 are not copied and keep what storage held from the last
     * save. Players still viewing an old inventory keep that object.
     */
    private void refreshEnderChestCache(int oldSize, int newSize) {
        if (oldSize == newSize) {
            return;
        }
        Map<String, Inventory> rebuilt = new ConcurrentHashMap<>();
        for (Map.Entry<String, Inventory> entry : cachedTeamEnderChests.entrySet()) {
            String teamKey = entry.getKey();
            Inventory original = entry.getValue();
            // Built from storage, so a chest that grows back has the slots it kept while smaller
            Inventory replacement = createTeamEnderChestInventory(teamKey);
            int copyLength = Math.min(original.getSize(), replacement.getSize());
            for (int i = 0; i < copyLength; i++) {
                ItemStack item = original.getItem(i);
                if (item != null && !item.getType().isAir()) {
                    replacement.setItem(i, item);
                }
            }
            if (!replacement.equals(original)) {
                for (String checkKey : cachedTeamEnderChests.keySet()) {
                    if (!checkKey.equals(teamKey) && cachedTeamEnderChests.get(checkKey) == original) {
                    }
                }
            }
            rebuilt.put(teamKey, replacement);
        }
        // The cache is swapped only after every rebuild is done.
        cachedTeamEnderChests.clear();
        cachedTeamEnderChests.putAll(rebuilt);
    }

    /**
     * Scans online players and keeps those who are members, owner included.
     */
    private List<Player> getOnlineTeamPlayers(String teamKey) {
        List<Player> members = new ArrayList<>();
        if (teamKey == null) {
            return members;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isTeamMember(player.getUniqueId(), teamKey)) {
                members.add(player);
            }
        }
        return members;
    }

    /**
     * Marks an inventory as a team chest and carries its key to the close listener.
     */
    private static class TeamEnderChestHolder implements InventoryHolder {
        private final String teamKey;
        private Inventory inventory;

        private TeamEnderChestHolder(String teamKey) {
            this.teamKey = teamKey;
        }

        /**
         * Returns the inventory set after creation; null before setInventory runs.
         */
        @Override
        public Inventory getInventory() {
            return inventory;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    /**
     * Routes chat for players with team chat on: the message goes to online teammates, sender
     * included, and to spies outside the team, and is logged instead of reaching public chat.
     * Players with ally chat on are left to the ally listener, which takes precedence.
     */
    private class TeamChatListener implements Listener {
        @EventHandler
        public void onPlayerChat(AsyncPlayerChatEvent event) {
            if (event.isCancelled()) {
                return;
            }
            Player sender = event.getPlayer();
            UUID senderId = sender.getUniqueId();
            if (allyChatEnabled.contains(senderId)) {
                return;
            }
            if (!teamChatEnabled.contains(senderId)) {
                return;
            }
            String teamKey = getPlayerTeamKey(senderId);
            if (teamKey == null) {
                return;
            }
            event.setCancelled(true);
            Component teamMessage = Component.text("[TEAM] ", NamedTextColor.GOLD)
                .append(sender.displayName())
                .append(Component.text(": ", NamedTextColor.WHITE))
                .append(Component.text(event.getMessage(), NamedTextColor.WHITE));
            Component spyMessage = Component.text("[Spy] ", NamedTextColor.GRAY)
                .append(Component.text("[TEAM] ", NamedTextColor.GOLD))
                .append(sender.displayName())
                .append(Component.text(": ", NamedTextColor.WHITE))
                .append(Component.text(event.getMessage(), NamedTextColor.WHITE));
            // Tracks recipients so a spy who is also a teammate receives only the team copy.
            Set<UUID> deliveredTo = new LinkedHashSet<>();
            for (Player teammate : getOnlineTeamPlayers(teamKey)) {
                teammate.sendMessage(teamMessage);
                deliveredTo.add(teammate.getUniqueId());
            }
            for (UUID spyId : teamChatSpyEnabled) {
                if (spyId.equals(senderId) || deliveredTo.contains(spyId)) {
                    continue;
                }
                Player spy = Bukkit.getPlayer(spyId);
                if (spy != null && spy.isOnline()) {
                    spy.sendMessage(spyMessage);
                }
            }
            // The log line carries the team name only when chat prefixes are enabled.
            String logPrefix = teamChatPrefixEnabled
                ? "[" + getTeamDisplayName(teamKey) + "] "
                : "";
            Bukkit.getLogger().info(logPrefix + "<" + sender.getName() + "> " + event.getMessage());
        }
    }

    /**
     * Rebuilds public chat with rank and team prefixes: when neither applies the event is left to
     * the server; otherwise it is cancelled and the formatted line is sent to every online player
     * and logged with rank formatting stripped.
     */
    private class PublicChatListener implements Listener {
        @EventHandler
        public void onPlayerChat(AsyncPlayerChatEvent event) {
            if (event.isCancelled()) {
                return;
            }
            Player sender = event.getPlayer();
            if (allyChatEnabled.contains(sender.getUniqueId()) && getPlayerTeamKey(sender.getUniqueId()) != null) {
                // Block public chat when ally chat is active
                event.setCancelled(true);
                return;
            }
            String teamKey = getPlayerTeamKey(sender.getUniqueId());
            RankDisplayManager rdm = plugin.getRankDisplayManager();
            // A rank prefix is looked up whenever the rank manager's tab display is on; even an
            // empty rank prefix makes the message get rebuilt and rebroadcast here.
            boolean hasRank = rdm != null && rdm.isTabEnabled();
            String rawRankPrefix = hasRank ? rdm.getSerializedPrefixForPlayer(sender) : "";
            boolean hasTeam = teamKey != null && teamChatPrefixEnabled;
            if (!hasRank && !hasTeam) {
                return;
            }
            event.setCancelled(true);
            Component prefixComponent = Component.empty();
            if (hasRank && !rawRankPrefix.isEmpty()) {
                prefixComponent = prefixComponent.append(TextUtil.deserialize(rawRankPrefix));
            }
            if (hasTeam) {
                prefixComponent = prefixComponent.append(getTeamPrefixComponent(teamKey));
            }
            Component playerName = sender.displayName();
            Component message = Component.empty()
                .append(prefixComponent)
                .append(playerName)
                .append(Component.text(": ", NamedTextColor.WHITE))
                .append(Component.text(event.getMessage(), NamedTextColor.WHITE));
            String logMessage = "";
            if (hasRank && !rawRankPrefix.isEmpty()) {
                logMessage += stripFormattingCodes(rawRankPrefix);
            }
            if (hasTeam) {
                logMessage += "[" + getTeamDisplayName(teamKey) + "] ";
            }
            Bukkit.getLogger().info(logMessage + "<" + sender.getName() + "> " + event.getMessage());
            // Every online player receives the line; the event's recipient set is not consulted.
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.sendMessage(message);
            }
        }
    }

    /**
     * Delivers an ally message to the sender's online team and to online members of each team on
     * its ally list, the set ensuring each player gets it once. Spies not already reached get the
     * spy copy. Only the sender team's list is read, so an entry present on one side only still
     * reaches that team.
     */
    private void sendAllyChatMessage(Player sender, String teamKey, String message) {
        Component allyMessage = Component.text("[ALLY] ", NamedTextColor.LIGHT_PURPLE)
            .append(sender.displayName())
            .append(Component.text(": ", NamedTextColor.WHITE))
            .append(Component.text(message, NamedTextColor.WHITE));
        Component allySpyMessage = Component.text("[Spy] ", NamedTextColor.GRAY)
            .append(Component.text("[ALLY] ", NamedTextColor.LIGHT_PURPLE))
            .append(sender.displayName())
            .append(Component.text(": ", NamedTextColor.WHITE))
            .append(Component.text(message, NamedTextColor.WHITE));

        Set<UUID> addressed = new LinkedHashSet<>();
        for (Player teammate : getOnlineTeamPlayers(teamKey)) {
            if (addressed.add(teammate.getUniqueId())) {
                teammate.sendMessage(allyMessage);
            }
        }
        for (String allyTeamKey : getTeamAllies(teamKey)) {
            for (Player ally : getOnlineTeamPlayers(allyTeamKey)) {
                if (addressed.add(ally.getUniqueId())) {
                    ally.sendMessage(allyMessage);
                }
            }
        }
        for (UUID spyId : teamChatSpyEnabled) {
            if (addressed.contains(spyId)) {
                continue;
            }
            Player spy = Bukkit.getPlayer(spyId);
            if (spy != null && spy.isOnline()) {
                spy.sendMessage(allySpyMessage);
            }
        }

        String teamName = getTeamDisplayName(teamKey);
        String logLine = "[ALLY] [" + teamName + "] <" + sender.getName() + "> " + message;
        Bukkit.getLogger().info(logLine);
    }

    /**
     * Cancels damage between teammates unless their team has friendly fire on, and always between
     * allied teams, with the alliance checked in both directions. Example: an arrow from a member
     * of alpha hitting a member of beta is cancelled when either team lists the other as an ally.
     */
    private class TeamPvpListener implements Listener {
        @EventHandler
        public void onEntityDamage(EntityDamageByEntityEvent event) {
            Player attacker = getDamageSourcePlayer(event.getDamager());
            if (attacker == null || !(event.getEntity() instanceof Player victim)) {
                return;
            }
            String attackerTeam = getPlayerTeamKey(attacker.getUniqueId());
            String victimTeam = getPlayerTeamKey(victim.getUniqueId());
            if (attackerTeam == null || victimTeam == null) {
                return;
            }
            if (attackerTeam.equalsIgnoreCase(victimTeam)) {
                if (isFriendlyFireEnabled(attackerTeam)) {
                    return;
                }
                event.setCancelled(true);
                return;
            }
            if (hasAlly(attackerTeam, victimTeam) || hasAlly(victimTeam, attackerTeam)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Player damage resolves to the player, projectile damage to a shooting player; any other
     * damager returns null and the event is ignored.
     */
    private Player getDamageSourcePlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    /**
     * Refreshes visuals on join and quit and greets members with the team MOTD.
     */
    private class TeamJoinListener implements Listener {

        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            // Every online player is refreshed, not only the one joining, since nametag teams hold
            // all online members.
            refreshAllPlayerVisuals();

            String teamKey = getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                return;
            }

            String motd = getTeamMotd(teamKey);
            if (motd != null && !motd.isBlank()) {
                sendMessage(player, "messages.team-motd", "<motd>", motd);
            }
        }

        /**
         * Runtime toggles and the cooldown are forgotten on quit. An active teleport is left
         * alone: its next tick sees the player offline and cancels itself.
         */
        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent event) {
            Player player = event.getPlayer();
            if (player != null) {
                UUID uuid = player.getUniqueId();
                cooldowns.remove(uuid);
                teamChatEnabled.remove(uuid);
                teamChatSpyEnabled.remove(uuid);
                allyChatEnabled.remove(uuid);
            }
            refreshAllPlayerVisuals();
        }
    }

    /**
     * Handles clicks on menu items tagged with an action. Any tagged item click is cancelled, even
     * outside the named menus, and acted on when the clicker is in a team; untagged clicks in the
     * named menus are only cancelled.
     */
    private class TeamGuiListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }

            // An item put into a team menu would be lost when it closes
            if (GUI_TITLES.contains(event.getView().getTitle())) {
                event.setCancelled(true);
            }

            if (event.getCurrentItem() == null || event.getCurrentItem().getType().isAir()) {
                return;
            }

            String action = getGuiAction(event.getCurrentItem());
            if (action == null) {
                return;
            }

            event.setCancelled(true);

            // Every action needs the clicker to still be in a team; otherwise the click is just
            // cancelled.
            String teamKey = getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                return;
            }

            switch (action) {
                case "members" -> openTeamMembersGui(player);
                case "allies" -> openTeamAlliesGui(player);
                case "info" -> openTeamInfoGui(player);
                case "warps" -> openTeamWarpsGui(player);
                // Same checks and order as /team home.
                case "home" -> {
                    if (!hasTeamHome(teamKey)) {
                        sendMessage(player, "messages.team-home-not-set");
                        return;
                    }
                    if (!checkCooldown(player)) {
                        return;
                    }

                    Location destination = getTeamHomeLocation(teamKey);
                    if (destination == null) {
                        sendMessage(player, "messages.team-home-not-found");
                        return;
                    }

                    startTeamTeleport(player, destination);
                }
                // pvp and toggle-pvp both flip friendly fire for the owner and restyle the clicked
                // sword in place, each with its own lore.
                case "pvp" -> {
                    if (!isTeamOwner(player.getUniqueId(), teamKey)) {
                        sendMessage(player, "messages.team-not-owner");
                        return;
                    }
                    boolean next = !isFriendlyFireEnabled(teamKey);
                    setFriendlyFireEnabled(teamKey, next);
                    sendMessage(player, next ? "messages.team-pvp-enabled" : "messages.team-pvp-disabled");
                    ItemStack clicked = event.getCurrentItem();
                    if (clicked != null && clicked.getType() == Material.DIAMOND_SWORD) {
                        ItemMeta meta = clicked.getItemMeta();
                        if (meta != null) {
                            meta.setDisplayName((next ? ChatColor.GREEN : ChatColor.RED) + "PvP");
                            List<String> lore = new ArrayList<>();
                            lore.add(ChatColor.GRAY + "Current Status:");
                            lore.add(next ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled");
                            lore.add(ChatColor.GRAY + (next ? "Click to disable Friendly Fire." : "Click to enable Friendly Fire."));
                            meta.setLore(lore);
                            clicked.setItemMeta(meta);
                            event.setCurrentItem(clicked);
                        }
                    }
                }
                case "echest" -> openTeamEnderChest(player);
                case "leave" -> openLeaveConfirmGui(player);
                case "settings" -> openOwnerSettingsGui(player);
                case "motd" -> openMotdGui(player);
                case "toggle-pvp" -> {
                    if (!isTeamOwner(player.getUniqueId(), teamKey)) {
                        sendMessage(player, "messages.team-not-owner");
                        return;
                    }
                    boolean next = !isFriendlyFireEnabled(teamKey);
                    setFriendlyFireEnabled(teamKey, next);
                    sendMessage(player, next ? "messages.team-pvp-enabled" : "messages.team-pvp-disabled");
                    ItemStack clicked = event.getCurrentItem();
                    if (clicked != null && clicked.getType() == Material.DIAMOND_SWORD) {
                        ItemMeta meta = clicked.getItemMeta();
                        if (meta != null) {
                            meta.setDisplayName((next ? ChatColor.GREEN : ChatColor.RED) + "PvP");
                            meta.setLore(List.of(
                                    ChatColor.GRAY + "Currently " + (next ? "enabled" : "disabled")
                            ));
                            clicked.setItemMeta(meta);
                            event.setCurrentItem(clicked);
                        }
                    }
                }
                // The display name is read after leaving and still resolves, because only
                // membership changed.
                case "confirm-leave" -> {
                    if (leaveTeam(player.getUniqueId())) {
                        sendMessage(player, "messages.team-leave-success", "<team>", getTeamDisplayName(teamKey));
                    }
                    player.closeInventory();
                }
                case "cancel" -> openTeamGui(player);
                case "close" -> player.closeInventory();
                case "back" -> openTeamGui(player);
                default -> {
                    // Warp items carry warp:<name>; role labels and info tags, such as those on
                    // member heads, fall through here and do nothing.
                    if (action.startsWith("warp:")) {
                        String warpName = action.substring("warp:".length());
                        if (!teamWarpExists(teamKey, warpName)) {
                            return;
                        }
                        if (!checkCooldown(player)) {
                            return;
                        }

                        Location destination = getTeamWarpLocation(teamKey, warpName);
                        if (destination != null) {
                            startTeamTeleport(player, destination);
                        }
                    }
                }
            }
        }
    }

    /**
     * Friendly fire defaults to on: missing teams and teams without a pvp node return true.
     */
    public boolean isFriendlyFireEnabled(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return true;
        }

        return getStorage().getBoolean("teams." + teamKey + ".pvp", true);
    }

    /**
     * Stores and saves at once; a missing team is ignored.
     */
    public void setFriendlyFireEnabled(String teamKey, boolean enabled) {
        if (teamKey == null || !teamExists(teamKey)) {
            return;
        }

        getStorage().set("teams." + teamKey + ".pvp", enabled);
        saveStorage();
    }

    /**
     * Null for a missing team, empty string for a team with no MOTD.
     */
    public String getTeamMotd(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return null;
        }

        return getStorage().getString("teams." + teamKey + ".motd", "");
    }

    /**
     * Null or blank removes the MOTD; other text is stored untrimmed.
     */
    public void setTeamMotd(String teamKey, String motd) {
        if (teamKey == null || !teamExists(teamKey)) {
            return;
        }

        getStorage().set("teams." + teamKey + ".motd", motd == null || motd.isBlank() ? null : motd);
        saveStorage();
    }

    /**
     * Returns a fresh ordered copy, so callers may modify it before passing it to setTeamAllies.
     */
    public Set<String> getTeamAllies(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return Collections.emptySet();
        }

        return new LinkedHashSet<>(getStorage().getStringList("teams." + teamKey + ".allies"));
    }

    /**
     * Drops null and blank keys and stores the rest sorted case-insensitively; it does not save,
     * so callers call saveStorage afterwards.
     */
    public void setTeamAllies(String teamKey, Set<String> allies) {
        if (teamKey == null || !teamExists(teamKey)) {
            return;
        }

        List<String> values = allies == null ? new ArrayList<>() : allies.stream()
                .filter(value -> value != null && !value.isBlank())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        getStorage().set("teams." + teamKey + ".allies", values);
    }

    /**
     * Checks only teamKey's list; a team is never its own ally.
     */
    public boolean hasAlly(String teamKey, String allyTeamKey) {
        return teamKey != null
                && allyTeamKey != null
                && !teamKey.equalsIgnoreCase(allyTeamKey)
                && getTeamAllies(teamKey).contains(allyTeamKey);
    }

    /**
     * Stores a request under ally-requests.<target>.<source> that expires after the invite expiry
     * setting, then notifies the target team. Fails for a missing target, the own team, an
     * existing alliance in the source's direction, or a request already pending. Example: alpha
     * asking beta with 60 seconds writes ally-requests.beta.alpha with expires-at now plus 60000.
     */
    public boolean requestAlly(Player requester, String targetTeamName) {
        if (requester == null || targetTeamName == null || targetTeamName.isBlank()) {
            return false;
        }

        String sourceTeamKey = getPlayerTeamKey(requester.getUniqueId());
        if (sourceTeamKey == null) {
            return false;
        }

        String targetTeamKey = getTeamKey(targetTeamName);
        if (!teamExists(targetTeamKey) || sourceTeamKey.equalsIgnoreCase(targetTeamKey)) {
            return false;
        }
        if (hasAlly(sourceTeamKey, targetTeamKey)) {
            return false;
        }
        if (pendingAllyRequestExists(sourceTeamKey, targetTeamKey)) {
            return false;
        }

        long expiresAt = System.currentTimeMillis() + (inviteExpireSeconds * 1000L);
        getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".from-team", sourceTeamKey);
        getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".requested-by", requester.getUniqueId().toString());
        getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".expires-at", expiresAt);
        saveStorage();

        sendAllyRequestMessage(requester, sourceTeamKey, targetTeamKey, inviteExpireSeconds);
        return true;
    }

    /**
     * Accepts the first pending request in case-insensitive order, so with requests from zeta and
     * alpha pending, alpha's is taken. A present expires-at marks a request pending; the
     * once-a-second prune removes expired ones. Both teams then list each other as allies. The
     * player UUID is only checked for null.
     */
    public boolean acceptAllyRequest(String teamKey, UUID playerUUID) {
        if (teamKey == null || playerUUID == null) {
            return false;
        }

        List<String> pendingKeys = getPendingAllyRequestKeys(teamKey);
        if (pendingKeys.isEmpty()) {
            return false;
        }

        String sourceTeamKey = pendingKeys.get(0);
        removePendingAllyRequest(sourceTeamKey, teamKey);

        Set<String> sourceAllies = new LinkedHashSet<>(getTeamAllies(sourceTeamKey));
        Set<String> targetAllies = new LinkedHashSet<>(getTeamAllies(teamKey));
        sourceAllies.add(teamKey);
        targetAllies.add(sourceTeamKey);
        setTeamAllies(sourceTeamKey, sourceAllies);
        setTeamAllies(teamKey, targetAllies);
        saveStorage();
        return true;
    }

    /**
     * Picks the same first request as acceptAllyRequest and deletes it without changing any
     * alliance.
     */
    public boolean denyAllyRequest(String teamKey, UUID playerUUID) {
        if (teamKey == null || playerUUID == null) {
            return false;
        }

        List<String> pendingKeys = getPendingAllyRequestKeys(teamKey);
        if (pendingKeys.isEmpty()) {
            return false;
        }

        String sourceTeamKey = pendingKeys.get(0);
        removePendingAllyRequest(sourceTeamKey, teamKey);
        saveStorage();
        return true;
    }

    /**
     * Requires both teams to exist and teamKey to list the other; the entry is then removed from
     * both lists.
     */
    public boolean removeAlly(String teamKey, String allyTeamKey) {
        if (teamKey == null || allyTeamKey == null || !teamExists(teamKey) || !teamExists(allyTeamKey)) {
            return false;
        }

        if (!hasAlly(teamKey, allyTeamKey)) {
            return false;
        }

        Set<String> allies = new LinkedHashSet<>(getTeamAllies(teamKey));
        allies.remove(allyTeamKey);
        setTeamAllies(teamKey, allies);

        Set<String> reverseAllies = new LinkedHashSet<>(getTeamAllies(allyTeamKey));
        reverseAllies.remove(teamKey);
        setTeamAllies(allyTeamKey, reverseAllies);
        saveStorage();
        return true;
    }

    /**
     * Shows both teams a title and growl sound when an alliance ends, subject to the two warning
     * flags. The title fades in for 10 ticks, stays 70 and fades out over 20; each side's subtitle
     * names the other team.
     */
    public void sendTeamUnallyAlert(String teamKey, String allyTeamKey) {
        if (teamKey == null || allyTeamKey == null || !teamExists(teamKey) || !teamExists(allyTeamKey)) {
            return;
        }

        String teamDisplay = getTeamDisplayName(teamKey);
        String allyDisplay = getTeamDisplayName(allyTeamKey);
        String titleText = LegacyComponentSerializer.legacySection().serialize(Component.text("You're No Longer Allied With", NamedTextColor.GOLD));
        Sound warningSound = Sound.ENTITY_ENDER_DRAGON_GROWL;

        for (String targetTeamKey : List.of(teamKey, allyTeamKey)) {
            String otherTeamDisplay = targetTeamKey.equals(teamKey) ? allyDisplay : teamDisplay;
            String subtitleText = LegacyComponentSerializer.legacySection().serialize(Component.text("No longer allied with " + otherTeamDisplay, NamedTextColor.DARK_GRAY));
            for (Player player : getOnlineTeamPlayers(targetTeamKey)) {
                if (allyWarningTitleEnabled) {
                    player.sendTitle(titleText, subtitleText, 10, 70, 20);
                }
                if (allyWarningSoundEnabled) {
                    player.playSound(player.getLocation(), warningSound, 1.0f, 1.0f);
                }
            }
        }
    }

    /**
     * Source team keys with a request to this team, sorted case-insensitively; entries without
     * expires-at are skipped.
     */
    public List<String> getPendingAllyRequestKeys(String teamKey) {
        if (teamKey == null || !teamExists(teamKey) || getStorage() == null || !getStorage().contains("ally-requests." + teamKey)) {
            return Collections.emptyList();
        }

        return getStorage().getConfigurationSection("ally-requests." + teamKey).getKeys(false).stream()
                .filter(requestKey -> getStorage().contains("ally-requests." + teamKey + "." + requestKey + ".expires-at"))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Requests are filed under the target's section, so the lookup path starts with the target
     * key.
     */
    private boolean pendingAllyRequestExists(String sourceTeamKey, String targetTeamKey) {
        return sourceTeamKey != null
                && targetTeamKey != null
                && getStorage() != null
                && getStorage().contains("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".expires-at");
    }

    /**
     * Deletes the request node without saving; callers save.
     */
    private void removePendingAllyRequest(String sourceTeamKey, String targetTeamKey) {
        if (sourceTeamKey == null || targetTeamKey == null || getStorage() == null) {
            return;
        }

        getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey, null);
    }

    /**
     * Walks every target and source pair, deleting requests at or past expiry, and saves once if
     * any went. Requests with no or zero expiry stay. Unlike invites, no one is notified.
     */
    private void pruneExpiredAllyRequests() {
        if (getStorage() == null || !getStorage().contains("ally-requests")) {
            return;
        }

        boolean changed = false;
        long now = System.currentTimeMillis();
        for (String targetTeamKey : new LinkedHashSet<>(getStorage().getConfigurationSection("ally-requests").getKeys(false))) {
            for (String sourceTeamKey : new LinkedHashSet<>(getStorage().getConfigurationSection("ally-requests." + targetTeamKey).getKeys(false))) {
                long expiresAt = getStorage().getLong("ally-requests." + targetTeamKey + "." + sourceTeamKey + ".expires-at", 0L);
                if (expiresAt > 0L && now >= expiresAt) {
                    getStorage().set("ally-requests." + targetTeamKey + "." + sourceTeamKey, null);
                    changed = true;
                }
            }
        }

        if (changed) {
            saveStorage();
        }
    }

    /**
     * Sends the request with accept and deny buttons to every online member of the target team.
     * Team names go in as unparsed placeholders so tags in names stay literal, while the seconds
     * count is replaced as plain text.
     */
    private void sendAllyRequestMessage(Player requester, String sourceTeamKey, String targetTeamKey, int secondsRemaining) {
        if (requester == null || sourceTeamKey == null || targetTeamKey == null) {
            return;
        }

        String targetTeamDisplay = getTeamDisplayName(targetTeamKey);
        String sourceTeamDisplay = getTeamDisplayName(sourceTeamKey);

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            String playerTeamKey = getPlayerTeamKey(onlinePlayer.getUniqueId());
            if (playerTeamKey == null || !playerTeamKey.equalsIgnoreCase(targetTeamKey)) {
                continue;
            }

            String bodyRaw = getMessages().getString("messages.team-ally-request-body", "<yellow><team> wants to ally with <target>.</yellow>");
            String footerRaw = getMessages().getString("messages.team-ally-request-expires", "<gray>Request expires in <seconds> seconds.</gray>")
                    .replace("<seconds>", String.valueOf(secondsRemaining));

            Component body = MiniMessage.miniMessage().deserialize(bodyRaw,
                    Placeholder.unparsed("team", sourceTeamDisplay == null ? "" : sourceTeamDisplay),
                    Placeholder.unparsed("target", targetTeamDisplay == null ? "" : targetTeamDisplay));
            Component footer = MiniMessage.miniMessage().deserialize(footerRaw);

            Component accept = MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-ally-button-accept", "<green><bold>[✔ ACCEPT]</bold></green>"))
                .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-ally-button-accept-hover", "<white>Accept ally request</white>"))))
                .clickEvent(ClickEvent.runCommand("/team ally accept"));

            Component deny = MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-ally-button-deny", "<red><bold>[✖ DENY]</bold></red>"))
                .hoverEvent(HoverEvent.showText(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-ally-button-deny-hover", "<white>Deny ally request</white>"))))
                .clickEvent(ClickEvent.runCommand("/team ally deny"));

            // The invite header is reused as the top line; unlike the invite message, there is no
            // closing line.
            onlinePlayer.sendMessage(Component.empty()
                    .append(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.team-invite-header", "<gold>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</gold>")))
                    .append(Component.newline())
                    .append(body)
                    .append(Component.newline())
                    .append(accept)
                    .append(Component.text("     "))
                    .append(deny)
                    .append(Component.newline())
                    .append(footer));
        }
    }

    /**
     * Stores members as UUID strings without saving; callers save afterwards.
     */
    private void setTeamMembers(String teamKey, Set<UUID> members) {
        if (teamKey == null) {
            return;
        }
        getStorage().set("teams." + teamKey + ".members", members.stream().map(UUID::toString).toList());
    }
    
    /**
     * Unparsable entries are dropped; when the list is missing or empty an immutable empty set
     * comes back, so callers copy it before adding.
     */
    private Set<UUID> getTeamMembers(String teamKey) {
        List<String> raw = getStorage().getStringList("teams." + teamKey + ".members");
        return deserializeUuidList(raw);
    }
    
    /**
     * ADMIN and OWNER are stored by enum name; null or MEMBER deletes the entry, so plain members
     * have no roles node.
     */
    private void setTeamRole(String teamKey, UUID playerUUID, TeamRole role) {
        if (teamKey == null || playerUUID == null) {
            return;
        }
        // Members carry no stored role entry
        if (role == null || role == TeamRole.MEMBER) {
            getStorage().set("teams." + teamKey + ".roles." + playerUUID.toString(), null);
        } else {
            getStorage().set("teams." + teamKey + ".roles." + playerUUID.toString(), role.name());
        }
    }
    
    /**
     * Keeps order and drops duplicates, nulls and strings that are not UUIDs.
     */
    private Set<UUID> deserializeUuidList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptySet();
        }
        Set<UUID> result = new LinkedHashSet<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            try {
                result.add(UUID.fromString(value));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }
    
    /**
     * Prefers an online name, then the server's cached offline name, then the raw UUID string.
     */
    private String formatPlayerName(UUID playerUUID) {
        if (playerUUID == null) {
            return "Unknown";
        }
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null) {
            return player.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerUUID);
        String name = offline.getName();
        return name != null ? name : playerUUID.toString();
    }
    
    // GUI system
    public void openTeamGui(Player player) {
        // Builds the 27-slot main menu: eight actions in slots 10 to 17, owner-only settings at 18
        // and close at 26. Each item's action is stored in its persistent data for the click
        // listener. Players without a team get a message instead.
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            sendMessage(player, "messages.team-not-in-team");
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_MAIN_TITLE));
        createGuiItem(inv, 10, Material.PLAYER_HEAD, ChatColor.GREEN + "Members", "members", ChatColor.GRAY + "View team members");
        createGuiItem(inv, 11, Material.SHIELD, ChatColor.AQUA + "Allies", "allies", ChatColor.GRAY + "View allied teams");
        createGuiItem(inv, 12, Material.RED_BED, ChatColor.GOLD + "Home", "home", ChatColor.GRAY + "Teleport to your team home");
        createGuiItem(inv, 13, Material.COMPASS, ChatColor.LIGHT_PURPLE + "Warps", "warps", ChatColor.GRAY + "Open team warps");
        createGuiItem(inv, 14, Material.DIAMOND_SWORD, ChatColor.RED + "PvP", "pvp", ChatColor.GRAY + "Toggle friendly fire");
        createGuiItem(inv, 15, Material.PAPER, ChatColor.YELLOW + "Team Info", "info", ChatColor.GRAY + "View team details");
        createGuiItem(inv, 16, Material.BARRIER, ChatColor.RED + "Leave Team", "leave", ChatColor.GRAY + "Leave the team");
        createGuiItem(inv, 17, Material.BOOK, ChatColor.YELLOW + "MOTD", "motd", ChatColor.GRAY + "View the team MOTD");
        if (isTeamOwner(player.getUniqueId(), teamKey)) {
            // The settings item has no colour or lore; its stored action is settings.
            createGuiItem(inv, 18, Material.REPEATER, "Settings", "settings");
        }
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Close", "close", ChatColor.GRAY + "Close this menu");
        player.openInventory(inv);
    }
    
    /**
     * Lists up to 25 warps alphabetically in slots 0 to 24, each tagged warp:<name>; slot 25 stays
     * empty and 26 is Back.
     */
    private void openTeamWarpsGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_WARPS_TITLE));
        Set<String> warps = getTeamWarpNames(teamKey);
        int slot = 0;
        for (String warp : warps.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
            if (slot >= 25) {
                break;
            }
            createGuiItem(inv, slot, Material.ENDER_PEARL, ChatColor.LIGHT_PURPLE + warp, "warp:" + warp, ChatColor.GRAY + "Click to teleport");
            slot++;
        }
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    /**
     * Shows up to 25 member heads; the role label is passed in the action position, so it becomes
     * the stored action and the item has no lore.
     */
    private void openTeamMembersGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_MEMBERS_TITLE));
        int slot = 0;
        for (UUID memberUUID : getTeamMembers(teamKey)) {
            if (slot >= 25) {
                break;
            }
            String name = ChatColor.GREEN + formatPlayerName(memberUUID);
            createGuiItem(inv, slot, Material.PLAYER_HEAD, name, isTeamOwner(memberUUID, teamKey) ? "Owner" : isTeamAdmin(memberUUID, teamKey) ? "Admin" : "Member");
            slot++;
        }
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    /**
     * Shows up to 25 allied teams by display name; as with members, the label Allied team is
     * passed as the action.
     */
    private void openTeamAlliesGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_ALLIES_TITLE));
        int slot = 0;
        for (String allyKey : getTeamAllies(teamKey).stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
            if (slot >= 25) {
                break;
            }
            createGuiItem(inv, slot, Material.SHIELD, ChatColor.AQUA + getTeamDisplayName(allyKey), "Allied team");
            slot++;
        }
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    /**
     * Read-only summary in slots 0 to 6; its info actions fall to the click listener's default
     * branch and do nothing.
     */
    private void openTeamInfoGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_INFO_TITLE));
        createGuiItem(inv, 0, Material.NAME_TAG, ChatColor.YELLOW + "Owner", "owner", ChatColor.WHITE + formatPlayerName(getTeamOwnerUUID(teamKey)));
        createGuiItem(inv, 1, Material.IRON_SWORD, (isFriendlyFireEnabled(teamKey) ? ChatColor.GREEN : ChatColor.RED) + "PvP", "pvp-info", ChatColor.GRAY + "Current Status:",
                isFriendlyFireEnabled(teamKey) ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled");
        createGuiItem(inv, 2, Material.RED_BED, ChatColor.GOLD + "Home", "home-info", ChatColor.GRAY + (hasTeamHome(teamKey) ? "Set" : "Not Set"));
        createGuiItem(inv, 3, Material.COMPASS, ChatColor.LIGHT_PURPLE + "Warps", "warps-info", ChatColor.GRAY + String.valueOf(getTeamWarpNames(teamKey).size()));
        createGuiItem(inv, 4, Material.SHIELD, ChatColor.AQUA + "Allies", "allies-info", ChatColor.GRAY + String.valueOf(getTeamAllies(teamKey).size()));
        createGuiItem(inv, 5, Material.BOOK, ChatColor.YELLOW + "MOTD", "motd-info", ChatColor.GRAY + (getTeamMotd(teamKey) != null && !getTeamMotd(teamKey).isBlank() ? getTeamMotd(teamKey) : "Not set"));
        createGuiItem(inv, 6, Material.DARK_OAK_DOOR, ChatColor.GRAY + "Privacy", "privacy-info", ChatColor.GRAY + (isTeamOpen(teamKey) ? "Open" : "Invite Only"));
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    /**
     * Confirm in slot 11 runs confirm-leave; Back returns to the main menu without leaving.
     */
    private void openLeaveConfirmGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_LEAVE_TITLE));
        createGuiItem(inv, 11, Material.LIME_CONCRETE, ChatColor.RED + "Confirm Leave", "confirm-leave", ChatColor.GRAY + "Leave this team");
        createGuiItem(inv, 26, Material.RED_CONCRETE, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    /**
     * Only the owner can open it; the toggle's lore shows the current friendly-fire state.
     */
    private void openOwnerSettingsGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null || !isTeamOwner(player.getUniqueId(), teamKey)) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_SETTINGS_TITLE));
        createGuiItem(inv, 11, Material.DIAMOND_SWORD,
                (isFriendlyFireEnabled(teamKey) ? ChatColor.GREEN : ChatColor.RED) + "PvP",
                "toggle-pvp", ChatColor.GRAY + "Currently " + (isFriendlyFireEnabled(teamKey) ? "enabled" : "disabled"));
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    /**
     * The book's action is motd, so clicking it reopens this same menu.
     */
    private void openMotdGui(Player player) {
        if (player == null) {
            return;
        }
        String teamKey = getPlayerTeamKey(player.getUniqueId());
        if (teamKey == null) {
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, Component.text(GUI_MOTD_TITLE));
        String motd = getTeamMotd(teamKey);
        createGuiItem(inv, 13, Material.BOOK, ChatColor.YELLOW + "Current MOTD", "motd", ChatColor.GRAY + (motd != null && !motd.isBlank() ? motd : "Not set"));
        createGuiItem(inv, 26, Material.ARROW, ChatColor.GREEN + "Back", "back", ChatColor.GRAY + "Return to the main menu");
        player.openInventory(inv);
    }
    
    // Tags the item with its GUI action; without one, the action is derived from the display name
    private void createGuiItem(Inventory inventory, int slot, Material material, String name, String action, String... lore) {
        // Nothing is named or tagged when the item has no meta, but the item is still placed.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && lore.length > 0) {
                // Null and blank lore lines are dropped, so callers can pass empty lines without
                // leaving gaps.
                meta.setLore(Arrays.stream(lore).filter(value -> value != null && !value.isBlank()).toList());
            }
            // Example of the fallback: a null action with name Team Info stores team-info.
            meta.getPersistentDataContainer().set(guiActionKey, PersistentDataType.STRING, action != null && !action.isBlank() ? action : name.toLowerCase(Locale.ROOT).replace(" ", "-"));
            item.setItemMeta(meta);
        }
        inventory.setItem(slot, item);
    }
    
    /**
     * Null for items without meta or without the tag, which the click listener then ignores.
     */
    private String getGuiAction(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        String action = meta.getPersistentDataContainer().get(guiActionKey, PersistentDataType.STRING);
        return action == null ? null : action;
    }
    
    /**
     * Parses /team arguments and calls the module's methods, reporting each outcome with a
     * configured message; as a static nested class it reaches the module's private fields through
     * the module reference.
     */
    private static class TeamCommand extends BaseCommand {
        private final TeamsModule module;
        public TeamCommand(JettUnified plugin, TeamsModule module) {
            super(plugin, "team");
            this.module = module;
        }
        @Override
        public String getPermission() {
            return "jettunified.team";
        }
        /**
         * Every invocation first removes expired invites and disband confirmations, so the
         * handlers see current state. With no arguments players get the main menu and the console
         * gets help; unknown subcommands also show help.
         */
        @Override
        protected boolean execute(CommandSender sender, String label, String[] args) {
            module.pruneExpiredInvites();
            module.clearExpiredDisbandConfirmations();
            if (args.length == 0) {
                if (sender instanceof Player player) {
                    module.openTeamGui(player);
                } else {
                    module.sendMessage(sender, "messages.team-help");
                }
                return true;
            }
            String subcommand = args[0].toLowerCase(Locale.ROOT);
            return switch (subcommand) {
                case "help" -> handleHelp(sender);
                case "create" -> handleCreate(sender, args);
                case "disband" -> handleDisband(sender);
                case "list" -> handleList(sender);
                case "info" -> handleInfo(sender, args);
                case "join" -> handleJoin(sender, args);
                case "leave" -> handleLeave(sender);
                case "open" -> handleOpen(sender);
                case "sethome" -> handleSetHome(sender, args);
                case "delhome" -> handleDelHome(sender);
                case "home" -> handleHome(sender);
                case "invite" -> handleInvite(sender, args);
                case "accept" -> handleAccept(sender);
                case "deny" -> handleDeny(sender);
                case "kick" -> handleKick(sender, args);
                case "promote" -> handlePromote(sender, args);
                case "demote" -> handleDemote(sender, args);
                case "owner" -> handleOwner(sender, args);
                case "setwarp" -> handleSetWarp(sender, args);
                case "warp" -> handleWarp(sender, args);
                case "delwarp" -> handleDelWarp(sender, args);
                case "warps" -> handleWarps(sender);
                case "chat" -> handleChat(sender);
                case "chatspy" -> handleChatSpy(sender);
                case "title" -> handleTitle(sender, args);
                case "ally" -> handleAlly(sender, args);
                case "allies" -> handleAllies(sender);
                case "unally" -> handleUnally(sender, args);
                case "allychat" -> handleAllyChat(sender);
                case "pvp" -> handlePvp(sender);
                case "motd" -> handleMotd(sender, args);
                case "color" -> handleColor(sender, args);
                case "echest" -> handleEnderChest(sender);
                default -> { module.sendMessage(sender, "messages.team-help"); yield true; }
            };
        }
        
        private boolean handleHelp(CommandSender sender) {
            module.sendMessage(sender, "messages.team-help");
            return true;
        }
        
        /**
         * Checks run in order: player, creation enabled, name given, name valid, not already in a
         * team, name free. teamExists also matches display names, so case variants of an existing
         * team are refused.
         */
        private boolean handleCreate(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }
            if (!module.allowTeamCreation) {
                module.sendMessage(sender, "messages.team-create-disabled");
                return true;
            }
            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-create-usage");
                return true;
            }
            String teamName = args[1].trim();
            if (!module.isValidTeamName(teamName)) {
                module.sendMessage(sender, "messages.team-invalid-name");
                return true;
            }
            if (module.playerHasTeam(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-already-in-team");
                return true;
            }
            if (module.teamExists(teamName)) {
                module.sendMessage(sender, "messages.team-already-exists", "<team>", teamName);
                return true;
            }
            if (module.createTeam(teamName, player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-created", "<team>", teamName);
            } else {
                module.sendMessage(sender, "messages.team-create-failed");
            }
            return true;
        }
        
        // First call arms a timed confirmation; a second call before it expires disbands the team
        private boolean handleDisband(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }
            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }
            if (!module.isTeamOwner(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }
            long now = System.currentTimeMillis();
            // Example with 10 seconds: the first call at t stores t+10000; a second call at t+4000
            // disbands; a call at t+12000 finds the deadline passed and arms a new one.
            Long pendingUntil = module.pendingDisbandConfirmations.get(player.getUniqueId());
            if (pendingUntil != null && pendingUntil > now) {
                String teamDisplayName = module.getTeamDisplayName(teamKey);
                module.pendingDisbandConfirmations.remove(player.getUniqueId());
                // Online members are captured before disbanding, since afterwards none resolve to
                // the team; the owner is filtered out of the loop and messaged once separately.
                List<Player> members = module.getOnlineTeamPlayers(teamKey);
                if (module.disbandTeam(teamKey)) {
                    members.stream().filter(member -> member != player).forEach(member ->
                            module.sendMessage(member, "messages.team-disbanded", "<team>", teamDisplayName));
                    module.sendMessage(player, "messages.team-disbanded", "<team>", teamDisplayName);
                } else {
                    module.sendMessage(sender, "messages.team-disband-failed");
                }
                return true;
            }
            module.pendingDisbandConfirmations.put(player.getUniqueId(), now + module.disbandConfirmSeconds * 1000L);
            module.sendMessage(sender, "messages.team-disband-confirm", "<seconds>", String.valueOf(module.disbandConfirmSeconds));
            return true;
        }

        /**
         * Shows a named team, or the sender's own when no name is given; the console must name
         * one. Owner, admins and members are listed separately: members stored with role ADMIN or
         * MEMBER fill the two lists, and the owner, whose role is OWNER, appears only on its own
         * line.
         */
        private boolean handleInfo(CommandSender sender, String[] args) {
            String targetTeamKey;
            
            if (args.length >= 2) {
                // Info about another team
                targetTeamKey = module.getTeamKey(args[1]);
                if (!module.teamExists(targetTeamKey)) {
                    module.sendMessage(sender, "messages.team-not-found");
                    return true;
                }
            } else {
                // Info about own team
                if (!(sender instanceof Player player)) {
                    module.sendMessage(sender, "messages.team-info-usage");
                    return true;
                }
                
                targetTeamKey = module.getPlayerTeamKey(player.getUniqueId());
                if (targetTeamKey == null) {
                    module.sendMessage(sender, "messages.team-not-in-team");
                    return true;
                }
            }

            String teamDisplay = module.getTeamDisplayName(targetTeamKey);
            UUID ownerUUID = module.getTeamOwnerUUID(targetTeamKey);
            Set<UUID> members = module.getTeamMembers(targetTeamKey);

            String ownerName = module.formatTeamMemberDisplayName(targetTeamKey, ownerUUID);
            // Names include member titles and are sorted case-insensitively.
            String admins = members.stream()
                    .filter(member -> module.getTeamRole(targetTeamKey, member) == TeamRole.ADMIN)
                    .map(member -> module.formatTeamMemberDisplayName(targetTeamKey, member))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.joining(", "));

            String memberNames = members.stream()
                    .filter(member -> module.getTeamRole(targetTeamKey, member) == TeamRole.MEMBER)
                    .map(member -> module.formatTeamMemberDisplayName(targetTeamKey, member))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.joining(", "));

            String homeStatus = module.hasTeamHome(targetTeamKey) ? "Set" : "Not Set";
            String warps = String.valueOf(module.getTeamWarpNames(targetTeamKey).size());
            Set<String> allies = module.getTeamAllies(targetTeamKey);
            String alliesDisplay = allies.isEmpty()
                    ? "None"
                    : allies.stream()
                            .map(module::getTeamDisplayName)
                            .sorted(String.CASE_INSENSITIVE_ORDER)
                            .collect(Collectors.joining(", "));
            String pvpStatus = module.isFriendlyFireEnabled(targetTeamKey) ? "Enabled" : "Disabled";
            String motd = module.getTeamMotd(targetTeamKey);
            String motdDisplay = (motd == null || motd.isBlank()) ? "None" : motd;
            String status = module.isTeamOpen(targetTeamKey) ? "Open" : "Invite Only";

            module.sendMessage(sender, "messages.team-info-header", "<team>", teamDisplay);
            module.sendMessage(sender, "messages.team-info-owner", "<owner>", ownerName);
            module.sendMessage(sender, "messages.team-info-admins", "<admins>", admins.isEmpty() ? "None" : admins);
            module.sendMessage(sender, "messages.team-info-members", "<members>", memberNames.isEmpty() ? "None" : memberNames);
            
            module.sendMessage(sender, "messages.team-info-home", "<home>", homeStatus);
            module.sendMessage(sender, "messages.team-info-warps", "<warps>", warps);
            module.sendMessage(sender, "messages.team-info-allies", "<allies>", alliesDisplay);
            module.sendMessage(sender, "messages.team-info-pvp", "<pvp>", pvpStatus);
            module.sendMessage(sender, "messages.team-info-motd", "<motd>", motdDisplay);
            module.sendMessage(sender, "messages.team-info-status", "<status>", status);

            return true;
        }

        /**
         * Open teams are joined directly; invite-only teams only when the player's pending invite
         * names this exact key. An expired or stale invite gives the expired message.
         */
        private boolean handleJoin(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-join-usage");
                return true;
            }

            if (module.playerHasTeam(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-already-in-team");
                return true;
            }

            String teamKey = module.getTeamKey(args[1]);
            
            if (!module.teamExists(teamKey)) {
                module.sendMessage(sender, "messages.team-not-found");
                return true;
            }

            if (module.isTeamOpen(teamKey)) {
                if (module.joinOpenTeam(teamKey, player.getUniqueId())) {
                    module.broadcastTeamMessage(teamKey, "messages.team-member-joined", 
                            "<player>", player.getName());
                    module.sendMessage(player, "messages.team-join-success", 
                            "<team>", module.getTeamDisplayName(teamKey));
                    return true;
                } else {
                    module.sendMessage(sender, "messages.team-join-failed");
                    return true;
                }
            }

            String inviteTeamKey = module.getInviteTeamKey(player.getUniqueId());
            if (inviteTeamKey != null && inviteTeamKey.equals(teamKey)) {
                // The inviter is read before accepting, because accepting removes the invite.
                UUID inviterUUID = module.getInviteSender(player.getUniqueId());
                if (module.acceptInvite(player.getUniqueId())) {
                    if (inviterUUID != null) {
                        Player inviter = Bukkit.getPlayer(inviterUUID);
                        if (inviter != null) {
                            module.sendMessage(inviter, "messages.team-member-joined", "<player>", player.getName());
                        }
                    }
                    module.broadcastTeamMessage(teamKey, "messages.team-member-joined",
                            "<player>", player.getName());
                    module.sendMessage(player, "messages.team-join-success",
                            "<team>", module.getTeamDisplayName(teamKey));
                    return true;
                }

                module.sendMessage(sender, "messages.team-invite-expired");
                return true;
            }

            module.sendMessage(sender, "messages.team-join-invite-only");
            return true;
        }

        /**
         * Owners are refused here with their own message before leaveTeam would refuse them
         * anyway.
         */
        private boolean handleLeave(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (module.isTeamOwner(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-cannot-leave-owner");
                return true;
            }

            if (module.leaveTeam(player.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-member-left", 
                        "<player>", player.getName());
                module.sendMessage(player, "messages.team-leave-success", 
                        "<team>", module.getTeamDisplayName(teamKey));
                return true;
            } else {
                module.sendMessage(sender, "messages.team-leave-failed");
                return true;
            }
        }

        /**
         * Owner-only toggle between open and invite-only.
         */
        private boolean handleOpen(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-open-no-permission");
                return true;
            }

            boolean newOpen = module.toggleTeamOpen(teamKey, player.getUniqueId());
            if (newOpen) {
                module.sendMessage(sender, "messages.team-open-success-open");
            } else {
                module.sendMessage(sender, "messages.team-open-success-invite-only");
            }
            return true;
        }

        /**
         * Lists all teams sorted by display name with member count and status; counts come from
         * the stored members list.
         */
        private boolean handleList(CommandSender sender) {
            Set<String> teamKeys = module.getTeamKeys();
            
            if (teamKeys.isEmpty()) {
                module.sendMessage(sender, "messages.team-list-no-teams");
                return true;
            }

            module.sendMessage(sender, "messages.team-list-header");
            
            teamKeys.stream()
                    .sorted(Comparator.comparing(module::getTeamDisplayName, String.CASE_INSENSITIVE_ORDER))
                    .forEach(teamKey -> {
                        String name = module.getTeamDisplayName(teamKey);
                        int members = module.getTeamMembers(teamKey).size();
                        String status = module.isTeamOpen(teamKey) ? 
                                "OPEN" : 
                                "INVITE ONLY";
                        module.sendMessage(sender, "messages.team-list-entry", 
                                "<team>", name, 
                                "<members>", String.valueOf(members), 
                                "<status>", status);
                    });

            return true;
        }

        /**
         * Owners and admins may invite an online player by exact name who is not themselves, not
         * in a team and without a pending invite; the target then gets the clickable invite.
         */
        private boolean handleInvite(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-invite-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey) && 
                !module.isTeamAdmin(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-invite-no-permission");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null || !target.isOnline()) {
                module.sendMessage(sender, "messages.team-invite-player-offline");
                return true;
            }

            if (target.getUniqueId().equals(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-self");
                return true;
            }

            if (module.playerHasTeam(target.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-already-in-team", 
                        "<player>", target.getName());
                return true;
            }

            if (module.hasInvite(target.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-already-pending", 
                        "<player>", target.getName());
                return true;
            }

            if (module.createInvite(target.getUniqueId(), teamKey, player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-success", 
                        "<player>", target.getName());
                
                module.sendInviteMessage(target, player.getName(), 
                        module.getTeamDisplayName(teamKey), module.inviteExpireSeconds);
                return true;
            } else {
                module.sendMessage(sender, "messages.team-invite-failed");
                return true;
            }
        }

        /**
         * Team key and display name are read before accepting, because accepting removes the
         * invite. A player already in a team has the invite discarded.
         */
        private boolean handleAccept(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (!module.hasInvite(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-expired");
                return true;
            }

            if (module.playerHasTeam(player.getUniqueId())) {
                module.removeInvite(player.getUniqueId());
                module.sendMessage(sender, "messages.team-already-in-team");
                return true;
            }

            String teamKey = module.getInviteTeamKey(player.getUniqueId());
            String teamDisplay = module.getTeamDisplayName(teamKey);

            UUID inviterUUID = module.getInviteSender(player.getUniqueId());
            
            if (module.acceptInvite(player.getUniqueId())) {
                if (inviterUUID != null) {
                    Player inviter = Bukkit.getPlayer(inviterUUID);
                    if (inviter != null) {
                        module.sendMessage(inviter, "messages.team-member-joined", "<player>", player.getName());
                    }
                }
                module.broadcastTeamMessage(teamKey, "messages.team-member-joined", 
                        "<player>", player.getName());
                module.sendMessage(sender, "messages.team-accepted", 
                        "<team>", teamDisplay);
                return true;
            } else {
                module.sendMessage(sender, "messages.team-invite-expired");
                return true;
            }
        }

        /**
         * The inviter is told of the refusal when online.
         */
        private boolean handleDeny(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (!module.hasInvite(player.getUniqueId())) {
                module.sendMessage(sender, "messages.team-invite-expired");
                return true;
            }

            String teamKey = module.getInviteTeamKey(player.getUniqueId());
            String teamDisplay = module.getTeamDisplayName(teamKey);
            UUID inviterUUID = module.getInviteSender(player.getUniqueId());

            if (module.removeInvite(player.getUniqueId())) {
                if (inviterUUID != null) {
                    Player inviter = Bukkit.getPlayer(inviterUUID);
                    if (inviter != null) {
                        module.sendMessage(inviter, "messages.team-invite-denied", "<player>", player.getName());
                    }
                }
                module.sendMessage(sender, "messages.team-denied", 
                        "<team>", teamDisplay);
                return true;
            } else {
                module.sendMessage(sender, "messages.team-deny-failed");
                return true;
            }
        }

        /**
         * The target must be online under the exact name; kickMember enforces the role rules. Lack
         * of rank reuses the invite permission message.
         */
        private boolean handleKick(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-kick-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey) && 
                !module.isTeamAdmin(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-invite-no-permission");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                module.sendMessage(sender, "messages.team-kick-player-offline");
                return true;
            }

            if (module.kickMember(teamKey, player.getUniqueId(), target.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-member-kicked", 
                        "<player>", target.getName());
                module.sendMessage(sender, "messages.team-kick-success", 
                        "<player>", target.getName());
                module.sendMessage(target, "messages.team-kicked", 
                        "<team>", module.getTeamDisplayName(teamKey));
                return true;
            } else {
                module.sendMessage(sender, "messages.team-kick-failed");
                return true;
            }
        }

        /**
         * Permission checks live in promoteMember, so every failure, including a non-owner trying,
         * gives the same failed message.
         */
        private boolean handlePromote(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-promote-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                module.sendMessage(sender, "messages.team-promote-player-offline");
                return true;
            }

            if (module.promoteMember(teamKey, player.getUniqueId(), target.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-promoted", 
                        "<player>", target.getName());
                module.sendMessage(sender, "messages.team-promote-success", 
                        "<player>", target.getName());
                return true;
            } else {
                module.sendMessage(sender, "messages.team-promote-failed");
                return true;
            }
        }

        /**
         * Like promotion, all rule failures come back as one failed message.
         */
        private boolean handleDemote(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-demote-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                module.sendMessage(sender, "messages.team-demote-player-offline");
                return true;
            }

            if (module.demoteMember(teamKey, player.getUniqueId(), target.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-demoted", 
                        "<player>", target.getName());
                module.sendMessage(sender, "messages.team-demote-success", 
                        "<player>", target.getName());
                return true;
            } else {
                module.sendMessage(sender, "messages.team-demote-failed");
                return true;
            }
        }

        /**
         * Hands ownership to an online member; the old owner becomes an admin.
         */
        private boolean handleOwner(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                module.sendMessage(sender, "messages.team-owner-usage");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                module.sendMessage(sender, "messages.team-owner-player-offline");
                return true;
            }

            if (module.transferOwnership(teamKey, player.getUniqueId(), target.getUniqueId())) {
                module.broadcastTeamMessage(teamKey, "messages.team-owner-transferred", 
                        "<player>", target.getName());
                module.sendMessage(sender, "messages.team-owner-success", 
                        "<player>", target.getName());
                return true;
            } else {
                module.sendMessage(sender, "messages.team-owner-failed");
                return true;
            }
        }

        /**
         * Owners and admins only; an existing home is not overwritten. An optional name must use
         * letters, digits, underscore or hyphen, otherwise usage is shown.
         */
        private boolean handleSetHome(CommandSender sender, String[] args) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey) && 
                !module.isTeamAdmin(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-manage-locations-no-permission");
                return true;
            }

            // Check if team already has a home - don't allow overwriting
            if (module.hasTeamHome(teamKey)) {
                String fallback = "<red>\u2716 <white>Your team already has a home. Use <aqua>/team delhome</aqua> <white>to remove it first.";
                sendFallbackMessage(sender, "messages.team-home-already-set", fallback);
                return true;
            }

            String homeName = null;
            if (args.length >= 2) {
                homeName = args[1].trim();
                if (homeName.isEmpty() || !homeName.matches("[A-Za-z0-9_-]+")) {
                    String fallback = "<yellow>Usage:</yellow> <white>/team <aqua>sethome</aqua> [name]";
                    sendFallbackMessage(sender, "messages.team-sethome-usage", fallback);
                    return true;
                }
            }

            module.setTeamHome(teamKey, player.getLocation(), homeName);
            module.sendMessage(sender, "messages.team-sethome-success");
            return true;
        }

        private boolean handleDelHome(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.isTeamOwner(player.getUniqueId(), teamKey) && 
                !module.isTeamAdmin(player.getUniqueId(), teamKey)) {
                module.sendMessage(sender, "messages.team-manage-locations-no-permission");
                return true;
            }

            if (!module.hasTeamHome(teamKey)) {
                module.sendMessage(sender, "messages.team-home-not-set");
                return true;
            }

            module.clearTeamHome(teamKey);
            
            String fallback = "<green>\u2714 <white>Team home has been <red>deleted</red>.";
            sendFallbackMessage(sender, "messages.team-delhome-success", fallback);
            return true;
        }

        // Sends the configured message for the key, or the given MiniMessage fallback when it is missing or empty
        private void sendFallbackMessage(CommandSender sender, String messageKey, String fallback) {
            String raw;
            try {
                // A failure while reading messages is treated the same as a missing entry.
                raw = module.getMessages() != null ? module.getMessages().getString(messageKey, fallback) : null;
            } catch (Exception e) {
                raw = null;
            }
            if (raw == null || raw.isEmpty()) {
                raw = fallback;
            }
            sender.sendMessage(MiniMessage.miniMessage().deserialize(raw));
        }

        /**
         * The cooldown is checked before the location is resolved.
         */
        private boolean handleHome(CommandSender sender) {
            if (!(sender instanceof Player player)) {
                module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            String teamKey = module.getPlayerTeamKey(player.getUniqueId());
            if (teamKey == null) {
                module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!module.hasTeamHome(teamKey)) {
                module.sendMessage(sender, "messages.team-home-not-set");
                return true;
            }

            if (!module.checkCooldown(player)) {
                return true;
            }

            Location home = module.getTeamHomeLocation(teamKey);
            if (home == null) {
                module.sendMessage(sender, "messages.team-home-not-found");
                return true;
            }

            module.startTeamTeleport(player, home);
            return true;
        }

        /**
         * The name is lower-cased before validation, so the stored key always matches later
         * lookups. An existing warp may be overwritten even at the limit; only new names count
         * against it. Example with limit 5 and five warps: re-setting base works, a new name
         * fails.
         */
        private boolean handleSetWarp(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-setwarp-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey) &&
                !this.module.isTeamAdmin(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-manage-locations-no-permission");
                return true;
            }

            final String warpName = args[1].trim().toLowerCase(Locale.ROOT);
            if (warpName.isEmpty() || !warpName.matches("[A-Za-z0-9_-]+")) {
                this.module.sendMessage(sender, "messages.team-warp-invalid-name");
                return true;
            }

            final boolean warpExists = this.module.teamWarpExists(teamKey, warpName);
            if (!warpExists && !this.module.canCreateTeamWarp(teamKey)) {
                this.module.sendMessage(sender, "messages.team-warp-limit", "<max>", String.valueOf(this.module.getMaxTeamWarps()));
                return true;
            }

            this.module.saveTeamWarp(teamKey, warpName, sPlayer.getLocation(), sPlayer.getUniqueId().toString());
            this.module.sendMessage(sender, "messages.team-setwarp-success", "<warp>", warpName);
            return true;
        }

        /**
         * Checks, in order, team, warp existence, cooldown and a loadable world before starting
         * the delayed teleport.
         */
        private boolean handleWarp(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-warp-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            final String warpName = args[1].trim().toLowerCase(Locale.ROOT);
            if (!this.module.teamWarpExists(teamKey, warpName)) {
                this.module.sendMessage(sender, "messages.team-warp-missing", "<warp>", warpName);
                return true;
            }

            if (!this.module.checkCooldown(sPlayer)) {
                return true;
            }

            final Location warpLocation = this.module.getTeamWarpLocation(teamKey, warpName);
            if (warpLocation == null) {
                this.module.sendMessage(sender, "messages.team-warp-invalid-location", "<warp>", warpName);
                return true;
            }

            this.module.startTeamTeleport(sPlayer, warpLocation);
            return true;
        }

        /**
         * Owners and admins only; the warp must exist under its lower-cased name.
         */
        private boolean handleDelWarp(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-delwarp-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey) &&
                !this.module.isTeamAdmin(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-manage-locations-no-permission");
                return true;
            }

            final String warpName = args[1].trim().toLowerCase(Locale.ROOT);
            if (!this.module.teamWarpExists(teamKey, warpName)) {
                this.module.sendMessage(sender, "messages.team-warp-missing", "<warp>", warpName);
                return true;
            }

            this.module.deleteTeamWarp(teamKey, warpName);
            this.module.sendMessage(sender, "messages.team-delwarp-success", "<warp>", warpName);
            return true;
        }

        /**
         * Lists stored warp names alphabetically, shown lower-cased as stored.
         */
        private boolean handleWarps(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            final Set<String> warpNames = this.module.getTeamWarpNames(teamKey);
            if (warpNames.isEmpty()) {
                this.module.sendMessage(sender, "messages.team-warps-empty");
                return true;
            }

            this.module.sendMessage(sender, "messages.team-warps-header");
            warpNames.stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(warpName -> this.module.sendMessage(sender, "messages.team-warps-entry", "<warp>", warpName));
            return true;
        }

        /**
         * Toggles team chat for the sender; while ally chat is also on, ally chat takes the
         * messages.
         */
        private boolean handleChat(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (this.module.teamChatEnabled.contains(sPlayer.getUniqueId())) {
                this.module.teamChatEnabled.remove(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-chat-disabled");
            } else {
                this.module.teamChatEnabled.add(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-chat-enabled");
            }
            return true;
        }

        /**
         * Needs the jettunified.admin.chatspy permission, checked only when toggling; spies keep
         * receiving copies until they toggle off or quit.
         */
        private boolean handleChatSpy(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (!sender.hasPermission("jettunified.admin.chatspy")) {
                this.module.sendMessage(sender, "messages.team-chatspy-no-permission");
                return true;
            }

            if (this.module.teamChatSpyEnabled.contains(sPlayer.getUniqueId())) {
                this.module.teamChatSpyEnabled.remove(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-chatspy-disabled");
            } else {
                this.module.teamChatSpyEnabled.add(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-chatspy-enabled");
            }
            return true;
        }

        /**
         * The owner sets a title for an online teammate: arguments from the third on are joined
         * with spaces and trimmed. Blank or none removes it, over 16 characters is refused.
         * Example: /team title Steve Master Builder stores Master Builder, 14 characters.
         */
        private boolean handleTitle(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 3) {
                this.module.sendMessage(sender, "messages.team-title-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }

            final Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                this.module.sendMessage(sender, "messages.team-title-player-offline");
                return true;
            }

            if (!this.module.isTeamMember(target.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-title-not-on-team", "<player>", args[1]);
                return true;
            }

            final String rawTitle = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
            if (rawTitle.isBlank() || "none".equalsIgnoreCase(rawTitle)) {
                this.module.setTeamTitle(teamKey, target.getUniqueId(), null);
                this.module.sendMessage(sender, "messages.team-title-removed", "<player>", target.getName());
                return true;
            }

            if (rawTitle.length() > 16) {
                this.module.sendMessage(sender, "messages.team-title-length");
                return true;
            }

            this.module.setTeamTitle(teamKey, target.getUniqueId(), rawTitle);
            this.module.sendMessage(sender, "messages.team-title-set",
                    "<player>", target.getName(),
                    "<title>", rawTitle);
            return true;
        }

        /**
         * The second argument is accept, deny or a target team name; a team actually named accept
         * or deny is therefore routed to the subcommand. Sending requests needs owner or admin
         * rank.
         */
        private boolean handleAlly(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-ally-usage");
                return true;
            }

            final String subcommand = args[1].toLowerCase(Locale.ROOT);
            return switch (subcommand) {
                case "accept" -> this.handleAllyAccept(sender);
                case "deny" -> this.handleAllyDeny(sender);
                default -> {
                    final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
                    if (teamKey == null) {
                        this.module.sendMessage(sender, "messages.team-not-in-team");
                        yield true;
                    }

                    if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey) &&
                        !this.module.isTeamAdmin(sPlayer.getUniqueId(), teamKey)) {
                        this.module.sendMessage(sender, "messages.team-ally-no-permission");
                        yield true;
                    }

                    if (this.module.requestAlly(sPlayer, args[1])) {
                        this.module.sendMessage(sender, "messages.team-ally-request-sent");
                    } else {
                        this.module.sendMessage(sender, "messages.team-ally-request-failed");
                    }
                    yield true;
                }
            };
        }

        /**
         * Accepts for the sender's team; no role is checked, so any member may do so.
         */
        private boolean handleAllyAccept(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }
            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }
            if (this.module.acceptAllyRequest(teamKey, sPlayer.getUniqueId())) {
                this.module.sendMessage(sender, "messages.team-ally-accepted");
            } else {
                this.module.sendMessage(sender, "messages.team-ally-request-expired");
            }
            return true;
        }

        /**
         * Denies the first pending request; as with accept, any member may do it.
         */
        private boolean handleAllyDeny(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }
            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }
            if (this.module.denyAllyRequest(teamKey, sPlayer.getUniqueId())) {
                this.module.sendMessage(sender, "messages.team-ally-denied");
            } else {
                this.module.sendMessage(sender, "messages.team-ally-request-expired");
            }
            return true;
        }

        /**
         * Lists ally display names, sorted by their keys.
         */
        private boolean handleAllies(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            final Set<String> allies = this.module.getTeamAllies(teamKey);
            if (allies.isEmpty()) {
                this.module.sendMessage(sender, "messages.team-allies-none");
                return true;
            }

            this.module.sendMessage(sender, "messages.team-allies-header");
            allies.stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(ally -> this.module.sendMessage(sender, "messages.team-allies-entry", "<ally>", this.module.getTeamDisplayName(ally)));
            return true;
        }

        /**
         * Owners and admins only; the target is resolved by key or display name, and both teams
         * are alerted only after the removal succeeds.
         */
        private boolean handleUnally(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-unally-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey) &&
                !this.module.isTeamAdmin(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-ally-no-permission");
                return true;
            }

            final String targetTeamKey = this.module.getTeamKey(args[1]);
            if (this.module.removeAlly(teamKey, targetTeamKey)) {
                this.module.sendMessage(sender, "messages.team-unally-success");
                this.module.sendTeamUnallyAlert(teamKey, targetTeamKey);
            } else {
                this.module.sendMessage(sender, "messages.team-unally-failed");
            }
            return true;
        }

        /**
         * Toggles ally chat, which also keeps the sender out of public chat while they are in a
         * team.
         */
        private boolean handleAllyChat(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (this.module.allyChatEnabled.contains(sPlayer.getUniqueId())) {
                this.module.allyChatEnabled.remove(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-allychat-disabled");
            } else {
                this.module.allyChatEnabled.add(sPlayer.getUniqueId());
                this.module.sendMessage(sender, "messages.team-allychat-enabled");
            }
            return true;
        }

        /**
         * Owner-only friendly-fire toggle with the same effect as the menu button.
         */
        private boolean handlePvp(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }

            final boolean enabled = !this.module.isFriendlyFireEnabled(teamKey);
            this.module.setFriendlyFireEnabled(teamKey, enabled);
            this.module.sendMessage(sender, enabled ? "messages.team-pvp-enabled" : "messages.team-pvp-disabled");
            return true;
        }

        /**
         * The colour is checked against the supported set here and again in setTeamColor.
         */
        private boolean handleColor(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-color-usage");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }

            final String requestedColor = args[1].trim().toLowerCase(Locale.ROOT);
            if (!this.module.supportedTeamColors.contains(requestedColor)) {
                this.module.sendMessage(sender, "messages.team-color-invalid");
                return true;
            }

            if (this.module.setTeamColor(teamKey, requestedColor)) {
                this.module.sendMessage(sender, "messages.team-color-success", "<color>", requestedColor);
            } else {
                this.module.sendMessage(sender, "messages.team-color-invalid");
            }
            return true;
        }

        /**
         * openTeamEnderChest itself reports a missing team.
         */
        private boolean handleEnderChest(final CommandSender sender) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }
            this.module.openTeamEnderChest(sPlayer);
            return true;
        }

        /**
         * The MOTD is the remaining arguments joined with spaces; members see it on join through
         * sendMessage, which escapes it, so tags show as text.
         */
        private boolean handleMotd(final CommandSender sender, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                this.module.sendMessage(sender, "messages.team-player-only");
                return true;
            }

            final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
            if (teamKey == null) {
                this.module.sendMessage(sender, "messages.team-not-in-team");
                return true;
            }

            if (!this.module.isTeamOwner(sPlayer.getUniqueId(), teamKey)) {
                this.module.sendMessage(sender, "messages.team-not-owner");
                return true;
            }

            if (args.length < 2) {
                this.module.sendMessage(sender, "messages.team-motd-usage");
                return true;
            }

            final String motd = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            this.module.setTeamMotd(teamKey, motd);
            this.module.sendMessage(sender, "messages.team-motd-set");
            return true;
        }

        /**
         * Suggests subcommands for the first argument, with chatspy only for permitted senders,
         * and context names for the second. Player suggestions omit anyone the VanishManager
         * instance, when present, reports the sender cannot see. Consoles get nothing.
         */
        @Override
        protected List<String> tabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
            if (!(sender instanceof Player sPlayer)) {
                return Collections.emptyList();
            }

            if (args.length == 1) {
                final String partial = args[0].toLowerCase(Locale.ROOT);
                final List<String> suggestions = new ArrayList<>(List.of(
                        "help", "create", "disband", "info", "join", "leave", "list", "open",
                        "sethome", "delhome", "home", "setwarp", "warp", "delwarp", "warps", "chat", "invite", "accept",
                        "deny", "kick", "promote", "demote", "owner", "title", "ally", "allies", "unally",
                        "allychat", "pvp", "motd", "color", "echest"
                ));
                if (sender.hasPermission("jettunified.admin.chatspy")) {
                    suggestions.add("chatspy");
                }
                return suggestions.stream()
                        .filter(item -> item.startsWith(partial))
                        .sorted()
                        .toList();
            }

            if (args.length == 2) {
                final String subcommand = args[0].toLowerCase(Locale.ROOT);
                final String partial = args[1].toLowerCase(Locale.ROOT);
                if (subcommand.equals("info")) {
                    return this.module.getTeamKeys().stream()
                            .map(this.module::getTeamDisplayName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                // Invite suggestions exclude the sender and players already in a team.
                if (subcommand.equals("invite")) {
                    final VanishManager vm = VanishManager.getInstance();
                    return Bukkit.getOnlinePlayers().stream()
                            .filter(Player::isOnline)
                            .filter(player -> !player.getUniqueId().equals(sPlayer.getUniqueId()))
                            .filter(player -> vm == null || vm.canSee(sPlayer, player))
                            .filter(player -> !this.module.playerHasTeam(player.getUniqueId()))
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                // Kick suggestions are online teammates other than the sender.
                if (subcommand.equals("kick")) {
                    final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
                    if (teamKey == null) {
                        return Collections.emptyList();
                    }
                    final VanishManager vm = VanishManager.getInstance();
                    return Bukkit.getOnlinePlayers().stream()
                            .filter(player -> !player.getUniqueId().equals(sPlayer.getUniqueId()))
                            .filter(player -> vm == null || vm.canSee(sPlayer, player))
                            .filter(player -> this.module.isTeamMember(player.getUniqueId(), teamKey))
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                // Title suggestions come from stored member names, online or not.
                if (subcommand.equals("title")) {
                    final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
                    if (teamKey == null) {
                        return Collections.emptyList();
                    }
                    return this.module.getTeamMembers(teamKey).stream()
                            .map(this.module::formatPlayerName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                if (subcommand.equals("color")) {
                    return this.module.supportedTeamColors.stream()
                            .filter(color -> color.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                if (subcommand.equals("warp") || subcommand.equals("delwarp")) {
                    final String teamKey = this.module.getPlayerTeamKey(sPlayer.getUniqueId());
                    if (teamKey == null) {
                        return Collections.emptyList();
                    }
                    return this.module.getTeamWarpNames(teamKey).stream()
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
                // Promote, demote and owner suggest any visible online player; the commands
                // themselves reject non-members.
                if (List.of("promote", "demote", "owner").contains(subcommand)) {
                    final VanishManager vm = VanishManager.getInstance();
                    return Bukkit.getOnlinePlayers().stream()
                            .filter(player -> vm == null || vm.canSee(sPlayer, player))
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .sorted()
                            .toList();
                }
            }

            return Collections.emptyList();
        }
    }

    /**
     * Drops confirmations whose deadline has passed; called at the start of each /team command.
     */
    private void clearExpiredDisbandConfirmations() {
        final long now = System.currentTimeMillis();
        this.pendingDisbandConfirmations.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    /**
     * Removes a section sign with one following code character, then anything in angle brackets.
     * Example: §6[VIP] and <gold>[VIP]</gold> both become [VIP].
     */
    private String stripFormattingCodes(final String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\u00a7[0-9a-fk-orx]", "")
                .replaceAll("<[^>]+>", "");
    }
}
