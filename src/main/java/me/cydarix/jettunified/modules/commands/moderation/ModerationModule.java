/*
 * Runs the server's moderation tools: player and IP bans, jails, mutes, warnings, kicks and social
 * spy. State lives in in-memory maps that are rebuilt from module storage on enable and rewritten
 * in full after almost every change. onEnable reads settings, loads storage, registers the command
 * objects and listeners (which call back into the public methods here) and starts a repeating
 * purge of expired punishments. onDisable undoes those steps. For every expiry field, a value
 * above zero is an epoch-millisecond deadline and zero or below means permanent. Mutes are kept in
 * a map shared with the MuteManager built in the constructor.
 */
package me.cydarix.jettunified.modules.commands.moderation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.spawn.SpawnModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * getConfig, getMessages, getStorage and saveStorage are not defined in this class, so they come
 * from BaseModule. They supply the settings, the message texts and the persisted data used
 * throughout.
 */
public class ModerationModule extends BaseModule {
    /**
     * Per-command switches start as true and are overwritten by loadSettings. registerCommands
     * creates and registers a command only when its switch is on. muteEnabled also decides whether
     * the mute listener and cleanup task start, and socialspyEnabled also gates relaySocialSpy.
     */
    private boolean banEnabled = true;
    private boolean tempbanEnabled = true;
    private boolean unbanEnabled = true;
    private boolean untempbanEnabled = true;
    private boolean banipEnabled = true;
    private boolean unbanipEnabled = true;
    private boolean banlistEnabled = true;
    private boolean setjailEnabled = true;
    private boolean jailEnabled = true;
    private boolean unjailEnabled = true;
    private boolean deljailEnabled = true;
    private boolean jailsEnabled = true;
    private boolean killEnabled = true;
    private boolean kickEnabled = true;
    private boolean killallEnabled = true;
    private boolean sudoEnabled = true;
    private boolean socialspyEnabled = true;
    private boolean muteEnabled = true;
    private boolean warnEnabled = true;
    /**
     * Bans keyed by player UUID. bannedNames holds the same players' names and is kept in step by
     * addBan, removeBan, removeTemporaryBan and the purge, so name listings need no pass over the
     * records.
     */
    private final Map<UUID, BanRecord> activeBans = new LinkedHashMap<>();
    private final Set<String> bannedNames = new LinkedHashSet<>();
    /**
     * IP bans keyed by the address as typed. ipBanPlayers maps a player name to an address; it
     * backs removeIpBanByPlayerName and the unbanip suggestions, and trackPlayerIp also fills it
     * for players who are not banned.
     */
    private final Map<String, IpBanRecord> activeIpBans = new LinkedHashMap<>();
    private final Map<String, String> ipBanPlayers = new LinkedHashMap<>();
    /**
     * Last address seen per player. It is seeded from IP bans and from the knownips section when
     * loading, and updated by trackPlayerIp and addIpBan.
     */
    private final Map<UUID, String> lastKnownIps = new LinkedHashMap<>();
    /**
     * Currently jailed players. Each JailRecord may carry the location the player is sent back to
     * on release.
     */
    private final Map<UUID, JailRecord> jailedPlayers = new LinkedHashMap<>();
    /**
     * Players owed a release notice, with an optional place to return them to. Both are persisted
     * under unjailed-notify and unjailed-return and emptied through the consume methods below.
     */
    private final Set<UUID> pendingUnjailNotices = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Map<UUID, ReturnLocation> pendingUnjailReturns = new ConcurrentHashMap<>();
    /**
     * Jail definitions by name. Each name is also used directly as a storage path segment under
     * jails.
     */
    private final Map<String, JailLocation> jails = new LinkedHashMap<>();
    private final Set<UUID> socialSpyUsers = new LinkedHashSet<>();
    /**
     * Warnings per player, oldest first. After loading, a player appears here only if at least one
     * warning with a non-blank reason was read.
     */
    private final Map<UUID, List<WarnRecord>> activeWarnings = new LinkedHashMap<>();
    /**
     * The same map instance is handed to MuteManager in the constructor. Loading and saving here
     * therefore work on the data the manager reads.
     */
    private final Map<UUID, MuteRecord> activeMutes = new ConcurrentHashMap<>();
    /**
     * jailRadius is the radius given to stored jails that lack their own. jailProtectionRadius is
     * applied to every jail by isLocationInsideJailProtectionRegion.
     */
    private int jailRadius = 1;
    private int jailProtectionRadius = 2;
    /**
     * UUIDs of players in the middle of a teleportToJail call. An entry stays for two ticks after
     * the teleport so that isJailTeleporting reports true while the move is processed.
     */
    private final Set<UUID> jailTeleportingPlayers = new LinkedHashSet<>();
    /**
     * Command lists read by the listeners through the getters. Jail and mute entries are
     * lowercased and stripped of a leading slash by normalizeBlockedCommands.
     */
    private final List<String> jailBlockedCommands = new ArrayList<>();
    private final List<String> jailTeleportBlockedCommands = new ArrayList<>();
    private final List<String> muteBlockedCommands = new ArrayList<>();
    /**
     * Each listener field is non-null only while that listener is registered. registerListeners
     * and unregisterListeners test these fields to avoid double registration.
     */
    private me.cydarix.jettunified.modules.commands.moderation.ModerationListener listener;
    private me.cydarix.jettunified.modules.commands.moderation.JailProtectionListener jailProtectionListener;
    private me.cydarix.jettunified.modules.commands.moderation.MuteListener muteListener;
    private final me.cydarix.jettunified.modules.commands.moderation.MuteManager muteManager;
    /**
     * Handle of the repeating purge timer. onDisable cancels it before the final save.
     */
    private org.bukkit.scheduler.BukkitTask purgeTask;
    /**
     * References to the registered command instances. unregisterCommands clears them, and commands
     * created only as locals are still unregistered there by name.
     */
    private ModerationCommands.BanCommand banCommand;
    private ModerationCommands.TempbanCommand tempbanCommand;
    private ModerationCommands.UnbanCommand unbanCommand;
    private ModerationCommands.BanipCommand banipCommand;
    private ModerationCommands.UnbanipCommand unbanipCommand;
    private ModerationCommands.BanlistCommand banlistCommand;
    private ModerationCommands.SetJailCommand setJailCommand;
    private ModerationCommands.JailCommand jailCommand;
    private ModerationCommands.UnjailCommand unjailCommand;
    private ModerationCommands.DelJailCommand delJailCommand;
    private ModerationCommands.JailsCommand jailsCommand;
    private ModerationCommands.KillCommand killCommand;
    private ModerationCommands.KillAllCommand killAllCommand;
    private ModerationCommands.SudoCommand sudoCommand;
    private ModerationCommands.SocialSpyCommand socialSpyCommand;
    private ModerationCommands.JailTimeCommand jailTimeCommand;
    private ModerationCommands.WarnCommand warnCommand;
    private ModerationCommands.WarnResetCommand warnResetCommand;
    private ModerationCommands.WarnCountCommand warnCountCommand;

    /**
     * Passes the module id, its category and a flag to BaseModule, then sets the display metadata.
     * The MuteManager is built here, not in onEnable, so one manager and one activeMutes map
     * survive repeated disable/enable cycles.
     */
    public ModerationModule(JettUnified plugin) {
        super(plugin, "commands/moderation", "commands", true);
        setDisplayName("Moderation");
        setDescription("Moderation and punishment tools.");
        setCommands(java.util.Arrays.asList("/ban", "/tempban", "/unban", "/banip", "/kick", "/jail", "/mute", "/kill", "/sudo", "/socialspy"));
        setIcon(Material.IRON_SWORD);
        setPermission("jettunified.ban");
        setConfigPath("modules.commands.moderation");
        this.muteManager = new me.cydarix.jettunified.modules.commands.moderation.MuteManager(plugin, this, this.activeMutes);
    }

    /**
     * The order matters. Settings come first because the jail radius default is used while loading
     * jails. Data comes before commands and listeners so they never see an empty state.
     */
    @Override
    protected void onEnable() {
        loadSettings();
        loadPersistentData();
        registerCommands();
        registerListeners();
        // Starts after 100 ticks and repeats every 100 ticks, which is about five seconds at the
        // normal 20 ticks per second. It runs on the main thread, so it may teleport players.
        this.purgeTask = org.bukkit.Bukkit.getScheduler().runTaskTimer(this.plugin, this::purgeExpiredPunishments, 100L, 100L);
    }

    /**
     * Tear-down in the opposite order to onEnable.
     */
    @Override
    protected void onDisable() {
        // The timer is cancelled before saving so no purge can run, and save again, once the
        // module is going down.
        if (this.purgeTask != null) {
            this.purgeTask.cancel();
            this.purgeTask = null;
        }

        savePersistentData();
        unregisterListeners();
        unregisterCommands();
    }

    public boolean isBanEnabled() {
        return this.banEnabled;
    }

    public boolean isTempbanEnabled() {
        return this.tempbanEnabled;
    }

    public boolean isUnbanEnabled() {
        return this.unbanEnabled;
    }

    public boolean isUntempbanEnabled() {
        return this.untempbanEnabled;
    }

    public boolean isBanipEnabled() {
        return this.banipEnabled;
    }

    public boolean isUnbanipEnabled() {
        return this.unbanipEnabled;
    }

    public boolean isBanlistEnabled() {
        return this.banlistEnabled;
    }

    public boolean isMuteEnabled() {
        return this.muteEnabled;
    }

    public boolean isWarnEnabled() {
        return this.warnEnabled;
    }

    public boolean isSetjailEnabled() {
        return this.setjailEnabled;
    }

    public boolean isJailEnabled() {
        return this.jailEnabled;
    }

    public boolean isUnjailEnabled() {
        return this.unjailEnabled;
    }

    public boolean isDeljailEnabled() {
        return this.deljailEnabled;
    }

    public boolean isJailsEnabled() {
        return this.jailsEnabled;
    }

    public boolean isKillEnabled() {
        return this.killEnabled;
    }

    public boolean isKillallEnabled() {
        return this.killallEnabled;
    }

    public boolean isSudoEnabled() {
        return this.sudoEnabled;
    }

    public boolean isSocialspyEnabled() {
        return this.socialspyEnabled;
    }

    public boolean isKickEnabled() {
        return this.kickEnabled;
    }

    /**
     * Whether one player has social spy switched on. This differs from isSocialspyEnabled, which
     * reports whether the feature itself is enabled.
     */
    public boolean isSocialSpyEnabled(UUID uuid) {
        return this.socialSpyUsers.contains(uuid);
    }

    /**
     * Returns the live list, not a copy. It is rebuilt in place by loadSettings, so holders see
     * reloaded values.
     */
    public List<String> getJailBlockedCommands() {
        return this.jailBlockedCommands;
    }

    public List<String> getJailTeleportBlockedCommands() {
        return this.jailTeleportBlockedCommands;
    }

    /**
     * Falls back to the key itself when the message is missing or blank. resolveReason depends on
     * this: a result equal to its key means the text was never configured.
     */
    public String getMessage(String key) {
        String value = this.getMessages().getString(key);
        return value != null && !value.isBlank() ? value : key;
    }

    /**
     * Each key is replaced in both {key} and <key> forms, and a null value becomes empty. For
     * example, "Hi {player}" with player=Steve gives "Hi Steve". A null text yields "" rather than
     * failing.
     */
    public String replacePlaceholders(String text, Map<String, String> replacements) {
        if (text == null) {
            return "";
        } else {
            String resolved = text;

            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                String replacement = entry.getValue() == null ? "" : entry.getValue();
                resolved = resolved.replace("{" + entry.getKey() + "}", replacement).replace("<" + entry.getKey() + ">", replacement);
            }

            return resolved;
        }
    }

    /**
     * Looks up the message text and turns MiniMessage markup into a Component. A missing key is
     * shown as the key itself.
     */
    public Component parseMessage(String messageKey) {
        return MiniMessage.miniMessage().deserialize(this.getMessage(messageKey));
    }

    /**
     * Placeholders are filled in before MiniMessage parsing. Any tags inside replacement values
     * are therefore parsed too, which is why relaySocialSpy escapes the command text first.
     */
    public Component parseMessage(String messageKey, Map<String, String> replacements) {
        return MiniMessage.miniMessage().deserialize(this.replacePlaceholders(this.getMessage(messageKey), replacements));
    }

    public void sendMessage(CommandSender sender, String messageKey) {
        sender.sendMessage(this.parseMessage(messageKey));
    }

    public void sendMessage(CommandSender sender, String messageKey, Map<String, String> replacements) {
        sender.sendMessage(this.parseMessage(messageKey, replacements));
    }

    /**
     * A non-IP ban screen with no address. A non-positive expiresAt gives the permanent layout.
     */
    public Component buildBanDisconnect(Player player, String reason, String staff, long createdAt, long expiresAt) {
        return this.buildModerationDisconnect(false, player, null, reason, staff, createdAt, expiresAt);
    }

    public Component buildIpBanDisconnect(Player player, String ip, String reason, String staff, long createdAt, long expiresAt) {
        return this.buildModerationDisconnect(true, player, ip, reason, staff, createdAt, expiresAt);
    }

    /**
     * A null reason uses the kick-reason-default message, and a blank or null staff name becomes
     * "Console". The text comes from the configurable kick-disconnect message.
     */
    public Component buildKickDisconnect(Player player, String reason, String staff) {
        Map<String, String> replacements = new java.util.LinkedHashMap<>();
        replacements.put("player", player != null ? player.getName() : "");
        replacements.put("reason", reason == null ? this.getMessage("kick-reason-default") : reason);
        replacements.put("staff", staff != null && !staff.isBlank() ? staff : "Console");
        return this.parseMessage("kick-disconnect", replacements);
    }

    /**
     * Builds the ban screen as MiniMessage markup and parses it once at the end. isIp and whether
     * expiresAt is positive choose one of four headings. Temporary bans list remaining time,
     * expiry and then the banning staff; permanent bans list the staff and the creation date.
     * Staff and reason have their tags stripped so stored text cannot restyle the screen.
     */
    public Component buildModerationDisconnect(boolean isIp, Player player, String ip, String reasonRaw, String staffRaw, long createdAt, long expiresAt) {
        boolean isTemp = expiresAt > 0L;
        String staff = staffRaw != null && !staffRaw.isBlank() ? this.stripMiniMessageTags(staffRaw) : "Console";
        String resolvedReason = this.stripMiniMessageTags(this.resolveReason(reasonRaw, isIp, isTemp));
        // Both values are computed for every ban but only shown for temporary ones. formatDateTime
        // puts a line break between date and time, so Expires spans two lines.
        String remaining = isTemp ? this.formatDuration(expiresAt) : this.getMessage("duration-permanent");
        String expires = isTemp ? this.formatDateTime(expiresAt) : this.getMessage("duration-permanent");
        String date = this.formatDate(createdAt);
        // A module config value appeal-link takes priority over the appeal-link message text.
        String appeal = this.getConfig().getString("appeal-link", this.getMessage("appeal-link"));
        StringBuilder message = new StringBuilder();
        message.append("<gold>━━━━━━━━━━━━━━━━━━━━</gold>\n");
        if (isIp) {
            if (isTemp) {
                message.append("\n<gold><bold>Your IP has been Temporarily Banned</bold></gold>\n");
            } else {
                message.append("\n<dark_red><bold>Your IP has been Banned</bold></dark_red>\n");
            }
        } else if (isTemp) {
            message.append("\n<gold><bold>You have been Temporarily Banned</bold></gold>\n");
        } else {
            message.append("\n<dark_red><bold>You have been Permanently Banned</bold></dark_red>\n");
        }

        message.append("\n<gray>Reason</gray>\n").append("<white>").append(resolvedReason).append("</white>\n");
        // Temporary bans print Banned By after the expiry lines, and permanent bans print it
        // before Date. Both layouts therefore show the staff name once.
        if (isTemp) {
            message.append("\n<gray>Remaining</gray>\n").append("<yellow>").append(remaining).append("</yellow>\n");
            message.append("\n<gray>Expires</gray>\n").append("<white>").append(expires).append("</white>\n");
        } else {
            message.append("\n<gray>Banned By</gray>\n").append("<yellow>").append(staff).append("</yellow>\n");
            message.append("\n<gray>Date</gray>\n").append("<white>").append(date).append("</white>\n");
        }

        if (isTemp) {
            message.append("\n<gray>Banned By</gray>\n").append("<yellow>").append(staff).append("</yellow>\n");
        }

        message.append("\n<gray>Appeal</gray>\n").append("<aqua>").append(appeal).append("</aqua>\n");
        message.append("\n<gold>━━━━━━━━━━━━━━━━━━━━</gold>");
        return MiniMessage.miniMessage().deserialize(message.toString());
    }

    /**
     * Chooses the shown reason. Text typed by staff wins unless it is blank or equals one of the
     * default-reason key names, which are treated as no reason. Otherwise IP bans try
     * banip-default-reason and then ban-default-reason, and other bans use ban-default-reason. For
     * an unset message getMessage returns the key, which fails the check below, so the result is
     * "No reason provided".
     */
    private String resolveReason(String provided, boolean isIp, boolean isTemp) {
        final java.util.List<String> keys = java.util.List.of("ban-default-reason", "tempban-default-reason", "banip-default-reason");
        if (provided != null && !provided.isBlank() && !keys.contains(provided)) {
            if (!provided.equals("ban-default-reason") && !provided.equals("tempban-default-reason") && !provided.equals("banip-default-reason")) {
                return stripMiniMessageTags(provided);
            } else {
                return resolveReason(null, isIp, isTemp);
            }
        } else {
            String val = null;
            if (isIp) {
                val = this.getMessage("banip-default-reason");
                if (val == null || val.isBlank() || val.equals("banip-default-reason")) {
                    val = this.getMessage("ban-default-reason");
                }
            } else {
                val = this.getMessage("ban-default-reason");
            }

            if (val == null || val.isBlank() || keys.contains(val)) {
                val = "No reason provided";
            }

            return stripMiniMessageTags(val);
        }
    }

    /**
     * Removes anything between angle brackets and trims the result. For example, "<red>Spam</red>
     * " becomes "Spam". Null becomes "".
     */
    private String stripMiniMessageTags(String input) {
        if (input == null) {
            return "";
        } else {
            return input.replaceAll("<[^>]+>", "").trim();
        }
    }

    /**
     * Reads every switch and list from module config, each defaulting to enabled or empty.
     */
    private void loadSettings() {
        this.banEnabled = this.getConfig().getBoolean("ban.enabled", true);
        this.tempbanEnabled = this.getConfig().getBoolean("tempban.enabled", true);
        this.unbanEnabled = this.getConfig().getBoolean("unban.enabled", true);
        this.untempbanEnabled = this.getConfig().getBoolean("untempban.enabled", true);
        this.banipEnabled = this.getConfig().getBoolean("banip.enabled", true);
        this.unbanipEnabled = this.getConfig().getBoolean("unbanip.enabled", true);
        this.banlistEnabled = this.getConfig().getBoolean("banlist.enabled", true);
        this.setjailEnabled = this.getConfig().getBoolean("setjail.enabled", true);
        this.jailEnabled = this.getConfig().getBoolean("jail.enabled", true);
        this.unjailEnabled = this.getConfig().getBoolean("unjail.enabled", true);
        this.deljailEnabled = this.getConfig().getBoolean("deljail.enabled", true);
        this.jailsEnabled = this.getConfig().getBoolean("jails.enabled", true);
        this.killEnabled = this.getConfig().getBoolean("kill.enabled", true);
        this.killallEnabled = this.getConfig().getBoolean("killall.enabled", true);
        this.sudoEnabled = this.getConfig().getBoolean("sudo.enabled", true);
        this.socialspyEnabled = this.getConfig().getBoolean("socialspy.enabled", true);
        this.kickEnabled = this.getConfig().getBoolean("kick.enabled", true);
        // The lists are cleared before refilling so that a reload replaces entries instead of
        // appending duplicates.
        this.jailBlockedCommands.clear();
        this.jailBlockedCommands.addAll(this.normalizeBlockedCommands(this.getConfig().getStringList("jail.blocked-commands")));
        this.jailTeleportBlockedCommands.clear();
        // An explicit list, even an empty one, replaces the built-in defaults. These entries are
        // added as written, without the trimming, lowercasing and slash removal applied to the
        // jail and mute lists.
        if (this.getConfig().contains("jail.teleport-blocked-commands")) {
            this.jailTeleportBlockedCommands.addAll(this.getConfig().getStringList("jail.teleport-blocked-commands"));
        } else {
            this.jailTeleportBlockedCommands.addAll(List.of("spawn", "home", "homes", "back", "warp", "warps", "rtp", "lobby", "tpa", "tpahere", "tpaccept", "team home", "team warp"));
        }

        // jail.movement-radius takes priority over jail.radius when both keys exist. Either way
        // the default is 1.
        this.jailRadius = this.getConfig().contains("jail.movement-radius") ? this.getConfig().getInt("jail.movement-radius", 1) : this.getConfig().getInt("jail.radius", 1);
        this.jailProtectionRadius = this.getConfig().getInt("jail.protection-radius", 2);
        this.muteEnabled = this.getConfig().getBoolean("mute.enabled", true);
        this.warnEnabled = this.getConfig().getBoolean("warn.enabled", true);
        this.muteBlockedCommands.clear();
        this.muteBlockedCommands.addAll(this.normalizeBlockedCommands(this.getConfig().getStringList("mute.blocked-commands")));
    }

    /**
     * An empty configured list falls back to the built-in private-message and team chat commands.
     * Otherwise a copy is returned, so callers cannot change the stored list.
     */
    public List<String> getMuteBlockedCommands() {
        if (this.muteBlockedCommands.isEmpty()) {
            return List.of("msg", "m", "tell", "w", "whisper", "pm", "reply", "r", "team chat", "team allychat");
        } else {
            return new ArrayList<>(this.muteBlockedCommands);
        }
    }

    /**
     * Each enabled feature gets a fresh command object registered under its name and permission.
     */
    private void registerCommands() {
        // Unregistering first makes the method safe to call again while commands from a previous
        // run are still registered.
        this.unregisterCommands();
        if (this.banEnabled) {
            this.banCommand = new ModerationCommands.BanCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("ban", this.banCommand, "jettunified.ban");
        }

        if (this.tempbanEnabled) {
            this.tempbanCommand = new ModerationCommands.TempbanCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("tempban", this.tempbanCommand, "jettunified.tempban");
        }

        if (this.unbanEnabled) {
            this.unbanCommand = new ModerationCommands.UnbanCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("unban", this.unbanCommand, "jettunified.unban");
        }

        if (this.untempbanEnabled) {
            // This command and the kick, mute, unmute and muteinfo commands are kept only as
            // locals. unregisterCommands still removes them by name.
            this.plugin.getCommandManager().registerCommand("untempban", new ModerationCommands.UnTempbanCommand(this.plugin, this), "jettunified.untempban");
        }

        if (this.banipEnabled) {
            this.banipCommand = new ModerationCommands.BanipCommand(this.plugin, this);
            // Also reachable through the ban-ip alias.
            this.plugin.getCommandManager().registerCommand("banip", this.banipCommand, "jettunified.banip", List.of("ban-ip"));
        }

        if (this.kickEnabled) {
            ModerationCommands.KickCommand kickCommand = new ModerationCommands.KickCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("kick", kickCommand, "jettunified.kick");
        }

        if (this.unbanipEnabled) {
            this.unbanipCommand = new ModerationCommands.UnbanipCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("unbanip", this.unbanipCommand, "jettunified.unbanip");
        }

        if (this.banlistEnabled) {
            this.banlistCommand = new ModerationCommands.BanlistCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("banlist", this.banlistCommand, "jettunified.banlist");
        }

        if (this.setjailEnabled) {
            this.setJailCommand = new ModerationCommands.SetJailCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("setjail", this.setJailCommand, "jettunified.setjail");
        }

        if (this.jailEnabled) {
            this.jailCommand = new ModerationCommands.JailCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("jail", this.jailCommand, "jettunified.jail");
        }

        if (this.unjailEnabled) {
            this.unjailCommand = new ModerationCommands.UnjailCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("unjail", this.unjailCommand, "jettunified.unjail");
        }

        if (this.deljailEnabled) {
            this.delJailCommand = new ModerationCommands.DelJailCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("deljail", this.delJailCommand, "jettunified.deljail");
        }

        if (this.jailsEnabled) {
            this.jailsCommand = new ModerationCommands.JailsCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("jails", this.jailsCommand, "jettunified.jails");
        }

        if (this.killEnabled) {
            this.killCommand = new ModerationCommands.KillCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("kill", this.killCommand, "jettunified.kill");
        }

        if (this.killallEnabled) {
            this.killAllCommand = new ModerationCommands.KillAllCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("killall", this.killAllCommand, "jettunified.killall");
        }

        if (this.sudoEnabled) {
            this.sudoCommand = new ModerationCommands.SudoCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("sudo", this.sudoCommand, "jettunified.sudo");
        }

        if (this.socialspyEnabled) {
            this.socialSpyCommand = new ModerationCommands.SocialSpyCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("socialspy", this.socialSpyCommand, "jettunified.socialspy");
        }

        if (this.muteEnabled) {
            ModerationCommands.MuteCommand muteCommand = new ModerationCommands.MuteCommand(this.plugin, this);
            ModerationCommands.UnmuteCommand unmuteCommand = new ModerationCommands.UnmuteCommand(this.plugin, this);
            ModerationCommands.MuteInfoCommand muteInfoCommand = new ModerationCommands.MuteInfoCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("mute", muteCommand, "jettunified.mute");
            this.plugin.getCommandManager().registerCommand("unmute", unmuteCommand, "jettunified.unmute");
            this.plugin.getCommandManager().registerCommand("muteinfo", muteInfoCommand, "jettunified.muteinfo");
        }

        // jailtime is registered whatever the switches say, and with a null permission.
        this.jailTimeCommand = new ModerationCommands.JailTimeCommand(this.plugin, this);
        this.plugin.getCommandManager().registerCommand("jailtime", this.jailTimeCommand, null);
        if (this.warnEnabled) {
            this.warnCommand = new ModerationCommands.WarnCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("warn", this.warnCommand, "jettunified.warn");
            this.warnResetCommand = new ModerationCommands.WarnResetCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("warnreset", this.warnResetCommand, "jettunified.warnreset");
            this.warnCountCommand = new ModerationCommands.WarnCountCommand(this.plugin, this);
            this.plugin.getCommandManager().registerCommand("warncount", this.warnCountCommand, "jettunified.warncount");
            // warnstatus is a second name for the same WarnCountCommand instance, under the same
            // permission.
            this.plugin.getCommandManager().registerCommand("warnstatus", this.warnCountCommand, "jettunified.warncount");
        }
    }

    /**
     * Every name is unregistered whatever the switches say. A command enabled in an earlier run
     * and since switched off in config is therefore still removed.
     */
    private void unregisterCommands() {
        this.plugin.getCommandManager().unregisterCommand("ban");
        this.plugin.getCommandManager().unregisterCommand("tempban");
        this.plugin.getCommandManager().unregisterCommand("unban");
        this.plugin.getCommandManager().unregisterCommand("untempban");
        this.plugin.getCommandManager().unregisterCommand("banip");
        this.plugin.getCommandManager().unregisterCommand("kick");
        this.plugin.getCommandManager().unregisterCommand("unbanip");
        this.plugin.getCommandManager().unregisterCommand("banlist");
        this.plugin.getCommandManager().unregisterCommand("setjail");
        this.plugin.getCommandManager().unregisterCommand("jail");
        this.plugin.getCommandManager().unregisterCommand("unjail");
        this.plugin.getCommandManager().unregisterCommand("deljail");
        this.plugin.getCommandManager().unregisterCommand("jails");
        this.plugin.getCommandManager().unregisterCommand("kill");
        this.plugin.getCommandManager().unregisterCommand("killall");
        this.plugin.getCommandManager().unregisterCommand("sudo");
        this.plugin.getCommandManager().unregisterCommand("socialspy");
        this.plugin.getCommandManager().unregisterCommand("warn");
        this.plugin.getCommandManager().unregisterCommand("warnreset");
        this.plugin.getCommandManager().unregisterCommand("warncount");
        this.plugin.getCommandManager().unregisterCommand("warnstatus");
        this.plugin.getCommandManager().unregisterCommand("mute");
        this.plugin.getCommandManager().unregisterCommand("unmute");
        this.plugin.getCommandManager().unregisterCommand("muteinfo");
        this.plugin.getCommandManager().unregisterCommand("jailtime");
        this.banCommand = null;
        this.tempbanCommand = null;
        this.unbanCommand = null;
        this.banipCommand = null;
        this.unbanipCommand = null;
        this.banlistCommand = null;
        this.setJailCommand = null;
        this.jailCommand = null;
        this.unjailCommand = null;
        this.delJailCommand = null;
        this.killCommand = null;
        this.killAllCommand = null;
        this.sudoCommand = null;
        this.socialSpyCommand = null;
        this.jailTimeCommand = null;
    }

    /**
     * Any listeners from a previous run are removed first, so their handlers are never registered
     * twice.
     */
    private void registerListeners() {
        if (this.listener != null || this.jailProtectionListener != null || this.muteListener != null) {
            this.unregisterListeners();
        }

        this.jailProtectionListener = new me.cydarix.jettunified.modules.commands.moderation.JailProtectionListener(this, this.plugin);
        this.listener = new me.cydarix.jettunified.modules.commands.moderation.ModerationListener(this, this.plugin);
        this.plugin.getServer().getPluginManager().registerEvents(this.jailProtectionListener, this.plugin);
        this.plugin.getServer().getPluginManager().registerEvents(this.listener, this.plugin);
        // The mute listener and the manager's cleanup task run only while mutes are enabled. The
        // jail and general listeners are always registered.
        if (this.muteEnabled) {
            this.muteListener = new me.cydarix.jettunified.modules.commands.moderation.MuteListener(this.plugin, this, this.muteManager);
            this.plugin.getServer().getPluginManager().registerEvents(this.muteListener, this.plugin);
            this.muteManager.startCleanupTask();
        }

    }

    /**
     * Each listener is unregistered only if it exists, then dropped so registerListeners sees a
     * clean state.
     */
    private void unregisterListeners() {
        if (this.listener != null) {
            HandlerList.unregisterAll(this.listener);
            this.listener = null;
        }

        if (this.jailProtectionListener != null) {
            HandlerList.unregisterAll(this.jailProtectionListener);
            this.jailProtectionListener = null;
        }

        if (this.muteListener != null) {
            HandlerList.unregisterAll(this.muteListener);
            this.muteListener = null;
        }

        // Stopping the cleanup task is unconditional, so the call also runs when mutes were
        // disabled and no task was started.
        this.muteManager.stopCleanupTask();
    }

    /**
     * Rebuilds all in-memory state from storage, section by section. Malformed entries are skipped
     * one at a time instead of aborting the load.
     */
    private void loadPersistentData() {
        // Clearing first means a repeated enable replaces the state instead of merging with stale
        // data.
        this.activeBans.clear();
        this.bannedNames.clear();
        this.activeIpBans.clear();
        this.ipBanPlayers.clear();
        this.lastKnownIps.clear();
        this.jailedPlayers.clear();
        this.pendingUnjailNotices.clear();
        this.pendingUnjailReturns.clear();
        this.jails.clear();
        this.activeMutes.clear();
        this.socialSpyUsers.clear();
        ConfigurationSection bansSection = this.getStorage().getConfigurationSection("bans");
        if (bansSection != null) {
            // A key that is not a UUID makes UUID.fromString throw IllegalArgumentException, and
            // that single entry is skipped. A missing expiresAt reads as -1, which makes the ban
            // permanent.
            for (String key : bansSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    String name = bansSection.getString(key + ".name", "");
                    String reason = bansSection.getString(key + ".reason", "");
                    String staff = bansSection.getString(key + ".staff", "Console");
                    // A missing creation time becomes the load time, so the date on a permanent
                    // ban screen shows when the data was loaded.
                    long createdAt = bansSection.getLong(key + ".createdAt", System.currentTimeMillis());
                    long expiresAt = bansSection.getLong(key + ".expiresAt", -1L);
                    if (!name.isBlank()) {
                        this.bannedNames.add(name);
                    }

                    this.activeBans.put(uuid, new BanRecord(uuid, name, reason, staff, createdAt, expiresAt));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        ConfigurationSection ipSection = this.getStorage().getConfigurationSection("ipbans");
        if (ipSection != null) {
            // The section key is the address with dots replaced. The real address comes from the
            // .ip field and falls back to the key itself. A malformed uuid field throws and drops
            // the whole entry.
            for (String key : ipSection.getKeys(false)) {
                try {
                    String ip = ipSection.getString(key + ".ip", key);
                    String playerName = ipSection.getString(key + ".playerName", "");
                    // an IP ban without a player is stored with an empty uuid
                    String uuidRaw = ipSection.getString(key + ".uuid", "");
                    UUID playerUuid = uuidRaw != null && !uuidRaw.isBlank() ? UUID.fromString(uuidRaw) : null;
                    String reason = ipSection.getString(key + ".reason", "");
                    String staff = ipSection.getString(key + ".staff", "Console");
                    long createdAt = ipSection.getLong(key + ".createdAt", System.currentTimeMillis());
                    long expiresAt = ipSection.getLong(key + ".expiresAt", -1L);
                    this.activeIpBans.put(ip, new IpBanRecord(ip, playerName, playerUuid, reason, staff, createdAt, expiresAt));
                    if (!playerName.isBlank()) {
                        this.ipBanPlayers.put(playerName, ip);
                    }

                    // A player's address is recorded only when both a UUID and a name were stored.
                    // Entries from the knownips section, read later, overwrite these.
                    if (playerUuid != null && !playerName.isBlank()) {
                        this.lastKnownIps.put(playerUuid, ip);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        ConfigurationSection muteSection = this.getStorage().getConfigurationSection("mutes");
        if (muteSection != null) {
            for (String key : muteSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    String name = muteSection.getString(key + ".name", "");
                    String reason = muteSection.getString(key + ".reason", "");
                    String staff = muteSection.getString(key + ".staff", "Console");
                    long createdAt = muteSection.getLong(key + ".createdAt", System.currentTimeMillis());
                    long expiresAt = muteSection.getLong(key + ".expiresAt", -1L);
                    this.activeMutes.put(uuid, new MuteRecord(uuid, name, reason, staff, createdAt, expiresAt));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        ConfigurationSection jailsSection = this.getStorage().getConfigurationSection("jails");
        if (jailsSection != null) {
            // There is no parse step that can fail here, so no try block is needed. Missing
            // coordinates read as 0. A missing radius takes jailRadius, which is why loadSettings
            // must run first, and JailLocation raises anything below 1 to 1.
            for (String key : jailsSection.getKeys(false)) {
                String world = jailsSection.getString(key + ".world", "world");
                double x = jailsSection.getDouble(key + ".x");
                double y = jailsSection.getDouble(key + ".y");
                double z = jailsSection.getDouble(key + ".z");
                float yaw = (float) jailsSection.getDouble(key + ".yaw");
                float pitch = (float) jailsSection.getDouble(key + ".pitch");
                int radius = jailsSection.getInt(key + ".radius", this.jailRadius);
                this.jails.put(key, new JailLocation(world, x, y, z, yaw, pitch, radius));
            }
        }

        // Jail records are restored with their return location. That location is rebuilt only when
        // a world name exists and x is present; the NaN default is how a missing x is detected.
        ConfigurationSection jailedSection = this.getStorage().getConfigurationSection("jailed");
        if (jailedSection != null) {
            for (String key : jailedSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    String playerName = jailedSection.getString(key + ".playerName", "");
                    String jailName = jailedSection.getString(key + ".jailName", "");
                    String reason = jailedSection.getString(key + ".reason", "");
                    String staff = jailedSection.getString(key + ".staff", "Console");
                    long createdAt = jailedSection.getLong(key + ".createdAt", System.currentTimeMillis());
                    long expiresAt = jailedSection.getLong(key + ".expiresAt", -1L);

                    // Load persisted return location if present
                    String returnWorldUuid = jailedSection.getString(key + ".return-location.world-uuid", "");
                    String returnWorld = jailedSection.getString(key + ".return-location.world", "");
                    double returnX = jailedSection.getDouble(key + ".return-location.x", Double.NaN);
                    double returnY = jailedSection.getDouble(key + ".return-location.y", Double.NaN);
                    double returnZ = jailedSection.getDouble(key + ".return-location.z", Double.NaN);
                    float returnYaw = (float) jailedSection.getDouble(key + ".return-location.yaw", 0.0D);
                    float returnPitch = (float) jailedSection.getDouble(key + ".return-location.pitch", 0.0D);
                    me.cydarix.jettunified.modules.commands.moderation.ModerationModule.ReturnLocation rl = null;
                    if (returnWorld != null && !returnWorld.isBlank() && !Double.isNaN(returnX)) {
                        rl = new me.cydarix.jettunified.modules.commands.moderation.ModerationModule.ReturnLocation(returnWorldUuid, returnWorld, returnX, returnY, returnZ, returnYaw, returnPitch);
                    }

                    this.jailedPlayers.put(uuid, new JailRecord(uuid, playerName, jailName, reason, staff, createdAt, expiresAt, rl));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Only the keys matter: each valid UUID key marks a player with social spy on.
        ConfigurationSection socialSection = this.getStorage().getConfigurationSection("socialspy");
        if (socialSection != null) {
            for (String key : socialSection.getKeys(false)) {
                try {
                    this.socialSpyUsers.add(UUID.fromString(key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Each player's warnings are a list of maps. Entries with a blank reason are dropped, an
        // empty staff becomes Console, and a non-numeric createdAt becomes the load time. A bad
        // entry is skipped without losing the rest of the list.
        this.activeWarnings.clear();
        ConfigurationSection warnsSection = this.getStorage().getConfigurationSection("warns");
        if (warnsSection != null) {
            for (String key : warnsSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    List<WarnRecord> records = new ArrayList<>();

                    for (java.util.Map<?, ?> raw : warnsSection.getMapList(key)) {
                        try {
                            Object reasonRaw = raw.get("reason");
                            String reason = reasonRaw != null ? String.valueOf(reasonRaw) : "";
                            Object staffRaw = raw.get("staff");
                            String staff = staffRaw != null && !String.valueOf(staffRaw).isEmpty() ? String.valueOf(staffRaw) : "Console";
                            Object timeRaw = raw.get("createdAt");
                            long createdAt = timeRaw instanceof Number number ? number.longValue() : System.currentTimeMillis();
                            if (!reason.isBlank()) {
                                records.add(new WarnRecord(reason, staff, createdAt));
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // Players whose lists end up empty get no entry, which keeps getWarnedPlayers
                    // and getWarnings consistent.
                    if (!records.isEmpty()) {
                        this.activeWarnings.put(uuid, records);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Stored as a plain string list, unlike the keyed sections. Invalid UUIDs are skipped.
        for (String value : this.getStorage().getStringList("unjailed-notify")) {
            try {
                this.pendingUnjailNotices.add(UUID.fromString(value));
            } catch (IllegalArgumentException ignored) {
            }
        }

        // A return point is restored only when the world name is non-blank and x is present.
        // Missing y, z, yaw and pitch default to 0.
        ConfigurationSection unjailedReturnSection = this.getStorage().getConfigurationSection("unjailed-return");
        if (unjailedReturnSection != null) {
            for (String key : unjailedReturnSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    String world = unjailedReturnSection.getString(key + ".world", "");
                    double x = unjailedReturnSection.getDouble(key + ".x", Double.NaN);
                    if (world != null && !world.isBlank() && !Double.isNaN(x)) {
                        this.pendingUnjailReturns.put(uuid, new ReturnLocation(unjailedReturnSection.getString(key + ".world-uuid", ""), world, x, unjailedReturnSection.getDouble(key + ".y", 0.0D), unjailedReturnSection.getDouble(key + ".z", 0.0D), (float) unjailedReturnSection.getDouble(key + ".yaw", 0.0D), (float) unjailedReturnSection.getDouble(key + ".pitch", 0.0D)));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Loaded last so that these addresses override the ones seeded from IP bans above.
        ConfigurationSection knownIpsSection = this.getStorage().getConfigurationSection("knownips");
        if (knownIpsSection != null) {
            for (String key : knownIpsSection.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    String ip = knownIpsSection.getString(key, "");
                    if (!ip.isBlank()) {
                        this.lastKnownIps.put(uuid, ip);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // only once everything is loaded: a purge that removes anything saves all of it
        this.purgeExpiredPunishments();
    }

    /**
     * Rewrites every section from the in-memory state, then writes storage once. Each section is
     * set to null first so that removed bans, jails or players disappear from the file. Almost
     * every mutator calls this, so each change costs a full rewrite.
     */
    void savePersistentData() {
        this.getStorage().set("bans", null);
        this.getStorage().set("ipbans", null);
        this.getStorage().set("jails", null);
        this.getStorage().set("jailed", null);
        this.getStorage().set("mutes", null);
        this.getStorage().set("socialspy", null);
        this.getStorage().set("knownips", null);
        this.getStorage().set("unjailed-notify", null);

        for (Map.Entry<UUID, BanRecord> entry : this.activeBans.entrySet()) {
            String key = entry.getKey().toString();
            this.getStorage().set("bans." + key + ".name", (entry.getValue()).name);
            this.getStorage().set("bans." + key + ".reason", (entry.getValue()).reason);
            this.getStorage().set("bans." + key + ".staff", (entry.getValue()).staff);
            this.getStorage().set("bans." + key + ".createdAt", (entry.getValue()).createdAt);
            this.getStorage().set("bans." + key + ".expiresAt", (entry.getValue()).expiresAt);
        }

        for (Map.Entry<String, IpBanRecord> entry : this.activeIpBans.entrySet()) {
            // the address's dots would split the path, so it is kept under a key without them
            String key = entry.getKey().replace('.', '_');
            this.getStorage().set("ipbans." + key + ".ip", entry.getKey());
            this.getStorage().set("ipbans." + key + ".playerName", (entry.getValue()).playerName);
            // A missing UUID is written as an empty string, which the loader reads back as null.
            this.getStorage().set("ipbans." + key + ".uuid", (entry.getValue()).uuid != null ? (entry.getValue()).uuid.toString() : "");
            this.getStorage().set("ipbans." + key + ".reason", (entry.getValue()).reason);
            this.getStorage().set("ipbans." + key + ".staff", (entry.getValue()).staff);
            this.getStorage().set("ipbans." + key + ".createdAt", (entry.getValue()).createdAt);
            this.getStorage().set("ipbans." + key + ".expiresAt", (entry.getValue()).expiresAt);
        }

        for (Map.Entry<UUID, MuteRecord> entry : this.activeMutes.entrySet()) {
            String key = entry.getKey().toString();
            this.getStorage().set("mutes." + key + ".name", (entry.getValue()).name);
            this.getStorage().set("mutes." + key + ".reason", (entry.getValue()).reason);
            this.getStorage().set("mutes." + key + ".staff", (entry.getValue()).staff);
            this.getStorage().set("mutes." + key + ".createdAt", (entry.getValue()).createdAt);
            this.getStorage().set("mutes." + key + ".expiresAt", (entry.getValue()).expiresAt);
        }

        // The jail name goes straight into the path. A name containing a dot would therefore be
        // nested one level deeper on disk.
        for (Map.Entry<String, JailLocation> entry : this.jails.entrySet()) {
            String key = entry.getKey();
            this.getStorage().set("jails." + key + ".world", (entry.getValue()).world);
            this.getStorage().set("jails." + key + ".x", (entry.getValue()).x);
            this.getStorage().set("jails." + key + ".y", (entry.getValue()).y);
            this.getStorage().set("jails." + key + ".z", (entry.getValue()).z);
            this.getStorage().set("jails." + key + ".yaw", (entry.getValue()).yaw);
            this.getStorage().set("jails." + key + ".pitch", (entry.getValue()).pitch);
            this.getStorage().set("jails." + key + ".radius", (entry.getValue()).radius);
        }

        for (Map.Entry<UUID, JailRecord> entry : this.jailedPlayers.entrySet()) {
            String key = entry.getKey().toString();
            this.getStorage().set("jailed." + key + ".playerName", (entry.getValue()).playerName);
            this.getStorage().set("jailed." + key + ".jailName", (entry.getValue()).jailName);
            this.getStorage().set("jailed." + key + ".reason", (entry.getValue()).reason);
            this.getStorage().set("jailed." + key + ".staff", (entry.getValue()).staff);
            this.getStorage().set("jailed." + key + ".createdAt", (entry.getValue()).createdAt);
            this.getStorage().set("jailed." + key + ".expiresAt", (entry.getValue()).expiresAt);
            ReturnLocation rl = entry.getValue().getReturnLocation();
            if (rl != null) {
                this.getStorage().set("jailed." + key + ".return-location.world-uuid", rl.worldUuid);
                this.getStorage().set("jailed." + key + ".return-location.world", rl.world);
                this.getStorage().set("jailed." + key + ".return-location.x", rl.x);
                this.getStorage().set("jailed." + key + ".return-location.y", rl.y);
                this.getStorage().set("jailed." + key + ".return-location.z", rl.z);
                this.getStorage().set("jailed." + key + ".return-location.yaw", rl.yaw);
                this.getStorage().set("jailed." + key + ".return-location.pitch", rl.pitch);
            } else {
                this.getStorage().set("jailed." + key + ".return-location", null);
            }
        }

        for (UUID uuid : this.socialSpyUsers) {
            this.getStorage().set("socialspy." + uuid.toString(), true);
        }

        // The warns section is cleared here rather than with the others above, just before it is
        // rebuilt.
        this.getStorage().set("warns", null);

        for (Map.Entry<UUID, List<WarnRecord>> entry : this.activeWarnings.entrySet()) {
            List<Map<String, Object>> values = new ArrayList<>();

            for (WarnRecord warn : entry.getValue()) {
                java.util.LinkedHashMap<String, Object> raw = new java.util.LinkedHashMap<>();
                raw.put("reason", warn.reason);
                raw.put("staff", warn.staff);
                raw.put("createdAt", warn.createdAt);
                values.add(raw);
            }

            // Written as a list of maps, the form getMapList reads back when loading.
            this.getStorage().set("warns." + entry.getKey(), values);
        }

        for (Map.Entry<UUID, String> entry : this.lastKnownIps.entrySet()) {
            this.getStorage().set("knownips." + entry.getKey(), entry.getValue());
        }

        // Written as a plain list even when empty, so the key always exists after a save.
        List<String> unjailedNotify = new ArrayList<>();
        for (UUID uuid : this.pendingUnjailNotices) {
            unjailedNotify.add(uuid.toString());
        }
        this.getStorage().set("unjailed-notify", unjailedNotify);
        // Cleared and rebuilt separately. Null entries are skipped, although the concurrent map
        // used here cannot hold null values in any case.
        this.getStorage().set("unjailed-return", null);
        for (Map.Entry<UUID, ReturnLocation> entry : this.pendingUnjailReturns.entrySet()) {
            ReturnLocation rl = entry.getValue();
            if (rl == null) continue;
            String key = "unjailed-return." + entry.getKey().toString() + ".";
            this.getStorage().set(key + "world-uuid", rl.worldUuid);
            this.getStorage().set(key + "world", rl.world);
            this.getStorage().set(key + "x", rl.x);
            this.getStorage().set(key + "y", rl.y);
            this.getStorage().set(key + "z", rl.z);
            this.getStorage().set(key + "yaw", rl.yaw);
            this.getStorage().set(key + "pitch", rl.pitch);
        }

        this.saveStorage();
    }

    /**
     * Removes expired bans and IP bans, releases expired jails of players who are online, and
     * saves once if anything changed. Offline players with expired jails stay in jailedPlayers.
     * The return value tells callers whether a save took place.
     */
    public boolean purgeExpiredPunishments() {
        boolean changed = false;
        long now = System.currentTimeMillis();

        // purge expired bans
        boolean expiredBans = activeBans.entrySet().removeIf(entry -> {
            boolean expired = (entry.getValue()).expiresAt > 0L && (entry.getValue()).expiresAt <= now;
            if (expired) {
                bannedNames.remove((entry.getValue()).name);
            }

            return expired;
        });

        // For each expired IP ban, every name mapping whose key equals the banned player name,
        // ignoring case, is also removed.
        boolean expiredIpBans = activeIpBans.entrySet().removeIf(entry -> {
            boolean expired = (entry.getValue()).expiresAt > 0L && (entry.getValue()).expiresAt <= now;
            if (expired && (entry.getValue()).playerName != null && !(entry.getValue()).playerName.isBlank()) {
                ipBanPlayers.entrySet().removeIf(ipEntry -> (entry.getValue()).playerName.equalsIgnoreCase(ipEntry.getKey()));
            }

            return expired;
        });

        if (expiredBans || expiredIpBans) {
            changed = true;
        }

        // Expired entries are collected first and released afterwards. releasePlayer removes from
        // jailedPlayers, which would otherwise break this iteration with a
        // ConcurrentModificationException.
        List<UUID> expiredOnlineJails = new ArrayList<>();
        for (Map.Entry<UUID, JailRecord> entry : jailedPlayers.entrySet()) {
            JailRecord record = entry.getValue();
            if (record.expiresAt > 0L && record.expiresAt <= now) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null && player.isOnline()) {
                    expiredOnlineJails.add(entry.getKey());
                }
            }
        }

        for (UUID uuid : expiredOnlineJails) {
            // Each release is isolated, so one failing teleport or message neither stops the
            // others nor escapes into the scheduler. The change still counts even if the release
            // threw.
            try {
                this.releasePlayer(uuid, false);
            } catch (Exception ignored) {
            }

            changed = true;
        }

        // releasePlayer has already saved per player. This final save also covers bans removed
        // above.
        if (changed) {
            this.savePersistentData();
        }

        return changed;
    }

    /**
     * Mute changes go through MuteManager, which works on the shared activeMutes map.
     */
    public void addMute(UUID uuid, String name, String reason, long expiresAt, String staff) {
        this.muteManager.addMute(uuid, name, reason, expiresAt, staff);
    }

    /**
     * Appends a warning stamped with the current time, creating the player's list on first use,
     * and saves straight away.
     */
    public void addWarning(UUID uuid, String reason, String staff) {
        this.activeWarnings.computeIfAbsent(uuid, key -> new ArrayList<>()).add(new WarnRecord(reason, staff, System.currentTimeMillis()));
        this.savePersistentData();
    }

    /**
     * Returns a copy, so callers can sort or trim it without touching the stored list. A player
     * with no warnings gets an empty list, never null.
     */
    public List<WarnRecord> getWarnings(UUID uuid) {
        List<WarnRecord> records = this.activeWarnings.get(uuid);
        return records != null ? new ArrayList<>(records) : new ArrayList<>();
    }

    /**
     * Copies only players with at least one warning, keeping insertion order.
     */
    public Map<UUID, List<WarnRecord>> getWarnedPlayers() {
        Map<UUID, List<WarnRecord>> warned = new LinkedHashMap<>();

        for (Map.Entry<UUID, List<WarnRecord>> entry : this.activeWarnings.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                warned.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }

        return warned;
    }

    /**
     * Returns how many warnings were removed: 0 for a null UUID or a player with none. Storage is
     * written only when something was removed.
     */
    public int clearWarnings(UUID uuid) {
        if (uuid == null) {
            return 0;
        } else {
            List<WarnRecord> removed = this.activeWarnings.remove(uuid);
            int count = removed != null ? removed.size() : 0;
            if (count > 0) {
                this.savePersistentData();
            }

            return count;
        }
    }

    public void removeMute(UUID uuid) {
        this.muteManager.removeMute(uuid);
    }

    public boolean hasActiveMute(UUID uuid) {
        return this.muteManager.isMuted(uuid);
    }

    public MuteRecord getMuteRecord(UUID uuid) {
        return this.muteManager.getMuteRecord(uuid);
    }

    public List<String> getMutedNames() {
        return this.muteManager.getMutedNames();
    }

    public MuteManager getMuteManager() {
        return this.muteManager;
    }

    /**
     * Records the ban as issued by Console.
     */
    public void addBan(UUID uuid, String name, String reason, long expiresAt) {
        this.addBan(uuid, name, reason, expiresAt, "Console");
    }

    /**
     * Replaces any existing ban for the UUID. The creation time is always now, so re-banning
     * resets the date shown on the disconnect screen.
     */
    public void addBan(UUID uuid, String name, String reason, long expiresAt, String staff) {
        this.activeBans.put(uuid, new BanRecord(uuid, name, reason, staff, System.currentTimeMillis(), expiresAt));
        this.bannedNames.add(name);
        this.savePersistentData();
    }

    /**
     * Saves even when the player had no ban.
     */
    public void removeBan(UUID uuid) {
        BanRecord record = this.activeBans.remove(uuid);
        if (record != null) {
            this.bannedNames.remove(record.name);
        }

        this.savePersistentData();
    }

    /**
     * Lists names of timed bans straight from the map without purging first. Expired entries can
     * therefore appear until the next purge, which runs within about five seconds.
     */
    public List<String> getTemporaryBanNames() {
        List<String> names = new ArrayList<>();

        for (BanRecord record : this.activeBans.values()) {
            if (record.expiresAt > 0L && record.name != null && !record.name.isBlank()) {
                names.add(record.name);
            }
        }

        return names;
    }

    /**
     * Removes the first timed ban whose name matches, ignoring case, and returns right after
     * saving. Permanent bans, blank names and null names all give false.
     */
    public boolean removeTemporaryBan(String playerName) {
        if (playerName != null && !playerName.isBlank()) {
            Iterator<Map.Entry<UUID, BanRecord>> iterator = this.activeBans.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<UUID, BanRecord> entry = iterator.next();
                BanRecord record = entry.getValue();
                if (record.expiresAt > 0L && playerName.equalsIgnoreCase(record.name)) {
                    iterator.remove();
                    this.bannedNames.remove(record.name);
                    this.savePersistentData();
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Purging first ensures an expired ban is never reported. A purge that removes anything also
     * writes storage.
     */
    public boolean hasActiveBan(UUID uuid) {
        this.purgeExpiredPunishments();
        return this.activeBans.containsKey(uuid);
    }

    public BanRecord getBanRecord(UUID uuid) {
        this.purgeExpiredPunishments();
        return this.activeBans.get(uuid);
    }

    /**
     * Records an IP ban with no player UUID and Console as staff.
     */
    public void addIpBan(String ip, String playerName, String reason, long expiresAt) {
        this.addIpBan(ip, playerName, null, reason, expiresAt, "Console");
    }

    /**
     * Any earlier IP ban on the same address is replaced. The name mapping is overwritten to point
     * at this address, and the player's last known address is recorded when a UUID is given.
     */
    public void addIpBan(String ip, String playerName, UUID uuid, String reason, long expiresAt, String staff) {
        this.activeIpBans.put(ip, new IpBanRecord(ip, playerName, uuid, reason, staff, System.currentTimeMillis(), expiresAt));
        if (playerName != null && !playerName.isBlank()) {
            this.ipBanPlayers.put(playerName, ip);
        }

        if (uuid != null && ip != null && !ip.isBlank()) {
            this.lastKnownIps.put(uuid, ip);
        }

        this.savePersistentData();
    }

    /**
     * Only the address entry is removed. Names in ipBanPlayers that point at it are left as they
     * are.
     */
    public void removeIpBan(String ip) {
        this.activeIpBans.remove(ip);
        this.savePersistentData();
    }

    /**
     * Looks the name up with exact case, as stored. Removes both the name mapping and the ban on
     * the address it points to.
     */
    public boolean removeIpBanByPlayerName(String playerName) {
        String ip = this.ipBanPlayers.remove(playerName);
        if (ip != null) {
            this.activeIpBans.remove(ip);
            this.savePersistentData();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Purges first, so an expired IP ban reads as absent.
     */
    public boolean hasActiveIpBan(String ip) {
        this.purgeExpiredPunishments();
        return this.activeIpBans.containsKey(ip);
    }

    public IpBanRecord getIpBanRecord(String ip) {
        this.purgeExpiredPunishments();
        return this.activeIpBans.get(ip);
    }

    /**
     * A copy in insertion order, covering timed and permanent bans alike.
     */
    public List<String> getBannedNames() {
        return new ArrayList<>(this.bannedNames);
    }

    /**
     * The permanent counterpart of getTemporaryBanNames: records with expiresAt at or below zero
     * and a usable name.
     */
    public List<String> getPermanentBanNames() {
        List<String> names = new ArrayList<>();

        for (BanRecord record : this.activeBans.values()) {
            if (record.expiresAt <= 0L && record.name != null && !record.name.isBlank()) {
                names.add(record.name);
            }
        }

        return names;
    }

    /**
     * Snapshot of banned addresses, without purging.
     */
    public List<String> getBannedIps() {
        return new ArrayList<>(this.activeIpBans.keySet());
    }

    /**
     * Names come from ipBanPlayers. Because trackPlayerIp fills that map, names of unbanned
     * players can appear too.
     */
    public List<String> getUnbanipSuggestions() {
        return new ArrayList<>(this.ipBanPlayers.keySet());
    }

    /**
     * Adding a jail under an existing name replaces it. Players already jailed there are then sent
     * to the new spot.
     */
    public void addJail(String name, JailLocation location) {
        this.jails.put(name, location);
        this.savePersistentData();
    }

    public void removeJail(String name) {
        this.jails.remove(name);
        this.savePersistentData();
    }

    public List<String> getJailNames() {
        return new ArrayList<>(this.jails.keySet());
    }

    public JailLocation getJail(String name) {
        return this.jails.get(name);
    }

    public int getJailProtectionRadius() {
        return this.jailProtectionRadius;
    }

    /**
     * Checks every jail using the module-wide protection radius, not each jail's own radius. This
     * gives a wider area, with the default 2 against 1, for the protection listener. A location
     * without a world is never inside.
     */
    public boolean isLocationInsideJailProtectionRegion(Location location) {
        if (location != null && location.getWorld() != null) {
            for (JailLocation jailLocation : this.jails.values()) {
                if (jailLocation.contains(location, this.jailProtectionRadius)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Operators and holders of jettunified.jail.admin are exempt from jail protection.
     */
    public boolean canBypassJailProtection(Player player) {
        return player != null && (player.isOp() || player.hasPermission("jettunified.jail.admin"));
    }

    /**
     * Uses each jail's own movement radius, unlike the protection check above.
     */
    public boolean isLocationInsideJailRegion(Location location) {
        if (location != null && location.getWorld() != null) {
            for (JailLocation jailLocation : this.jails.values()) {
                if (jailLocation.contains(location)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns null for a blank name, an unknown jail, non-finite coordinates or a jail world that
     * is not loaded. toLocation returns null in that last case.
     */
    public Location resolveJailLocation(String jailName) {
        if (jailName != null && !jailName.isBlank()) {
            JailLocation jail = this.jails.get(jailName);
            if (jail == null) {
                return null;
            } else {
                return !Double.isFinite(jail.getX()) || !Double.isFinite(jail.getY()) || !Double.isFinite(jail.getZ()) ? null : jail.toLocation();
            }
        } else {
            return null;
        }
    }

    /**
     * Records the jail without teleporting; jailPlayer(Player) or teleportToJail does the move. It
     * returns false and changes nothing when the jail cannot be resolved to a loaded location.
     */
    public boolean jailPlayer(UUID uuid, String playerName, String jailName, String reason, long expiresAt, String staff) {
        Location jailLocation = this.resolveJailLocation(jailName);
        if (jailLocation == null) {
            return false;
        } else {
            // preserve any existing return location when overwriting a jail record
            JailRecord existing = this.jailedPlayers.get(uuid);
            JailRecord newRecord;
            // Re-jailing keeps the first return location. Otherwise a player already in jail would
            // have the jail itself captured as the place to return to.
            if (existing != null && existing.getReturnLocation() != null) {
                newRecord = new JailRecord(uuid, playerName, jailName, reason, staff, System.currentTimeMillis(), expiresAt, existing.getReturnLocation());
            } else {
                // try to capture player's current location as return-location if online
                Player player = Bukkit.getPlayer(uuid);
                ReturnLocation returnLocation = null;
                // The return point is captured only for an online player. An offline jailing gets
                // null here, and releasePlayer then falls back to bed and then server spawn.
                if (player != null && player.isOnline()) {
                    Location loc = player.getLocation();
                    returnLocation = new ReturnLocation(loc.getWorld() != null ? loc.getWorld().getUID().toString() : "", loc.getWorld() != null ? loc.getWorld().getName() : "", loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
                }
                newRecord = new JailRecord(uuid, playerName, jailName, reason, staff, System.currentTimeMillis(), expiresAt, returnLocation);
            }

            this.jailedPlayers.put(uuid, newRecord);
            this.savePersistentData();
            return true;
        }
    }

    /**
     * Moves an online player to their recorded jail. Players with no jail record are left where
     * they are.
     */
    public void jailPlayer(Player player) {
        if (player != null && player.isOnline()) {
            JailRecord record = this.getJailRecord(player.getUniqueId());
            if (record == null) {
                return;
            }

            this.teleportToJail(player);
        }
    }

    public boolean isJailed(UUID uuid) {
        return this.jailedPlayers.containsKey(uuid);
    }

    /**
     * Queues a release notice. A null return location also clears any older one, so a stale return
     * point is not used.
     */
    public void addPendingUnjailNotice(UUID uuid, ReturnLocation returnLocation) {
        if (uuid == null) {
            return;
        }

        this.pendingUnjailNotices.add(uuid);
        if (returnLocation != null) {
            this.pendingUnjailReturns.put(uuid, returnLocation);
        } else {
            this.pendingUnjailReturns.remove(uuid);
        }
        this.savePersistentData();
    }

    /**
     * Also drops the pending return location. A caller that needs that location must take it with
     * consumePendingUnjailReturn before calling this.
     */
    public boolean consumePendingUnjailNotice(UUID uuid) {
        if (uuid == null) {
            return false;
        }

        boolean present = this.pendingUnjailNotices.remove(uuid);
        this.pendingUnjailReturns.remove(uuid);
        if (present) {
            this.savePersistentData();
        }
        return present;
    }

    /**
     * Removes and returns the pending return point, saving only if one was present.
     */
    public ReturnLocation consumePendingUnjailReturn(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        ReturnLocation location = this.pendingUnjailReturns.remove(uuid);
        if (location != null) {
            this.savePersistentData();
        }
        return location;
    }

    /**
     * Looks the world up by name first and falls back to its UUID. A malformed UUID string is
     * ignored. Returns null when neither finds a loaded world, which makes releasePlayer try other
     * destinations.
     */
    public static Location resolveReturnLocation(ReturnLocation returnLocation) {
        if (returnLocation == null) {
            return null;
        } else {
            World world = null;
            if (returnLocation.world != null && !returnLocation.world.isBlank()) {
                world = Bukkit.getWorld(returnLocation.world);
            }

            if (world == null && returnLocation.worldUuid != null && !returnLocation.worldUuid.isBlank()) {
                try {
                    world = Bukkit.getWorld(UUID.fromString(returnLocation.worldUuid));
                } catch (Exception ignored) {
                }
            }

            if (world == null) {
                return null;
            } else {
                return new Location(world, returnLocation.x, returnLocation.y, returnLocation.z, returnLocation.yaw, returnLocation.pitch);
            }
        }
    }

    public JailRecord getJailRecord(UUID uuid) {
        return this.jailedPlayers.get(uuid);
    }

    /**
     * Names of jailed players, skipping blank and null names. Used for listings and suggestions.
     */
    public List<String> getJailedPlayerNames() {
        List<String> names = new ArrayList<>();

        for (JailRecord record : this.jailedPlayers.values()) {
            if (record.playerName != null && !record.playerName.isBlank()) {
                names.add(record.playerName);
            }
        }

        return names;
    }

    /**
     * Online players are released at once, with a teleport and a message. For offline players only
     * the record is removed and saved.
     */
    public void unjailPlayer(UUID uuid) {
        Player player = org.bukkit.Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            this.releasePlayer(uuid, false);
        } else {
            this.jailedPlayers.remove(uuid);
            this.savePersistentData();
        }
    }

    /**
     * Removes the record and saves before any teleport, so a failing teleport cannot leave the
     * player jailed. Destination order is saved return point, then bed spawn, then the spawn
     * module's spawn. With none of these, an online player stays in place but still gets the
     * message. offlineRelease chooses which message key is sent.
     */
    public void releasePlayer(UUID uuid, boolean offlineRelease) {
        JailRecord record = this.jailedPlayers.remove(uuid);
        this.savePersistentData();
        // Nothing is sent or moved when the player was not jailed, but storage has still been
        // written.
        if (record == null) {
            return;
        }

        Player player = org.bukkit.Bukkit.getPlayer(uuid);
        Location destination = resolveReturnLocation(record.getReturnLocation());
        // Bed spawn is tried only when the player object exists. Any exception from the server
        // call is ignored so the spawn fallback still runs.
        if (destination == null && player != null) {
            // try player's bed spawn
            try {
                Location bed = player.getBedSpawnLocation();
                if (bed != null) destination = bed;
            } catch (Exception ignored) {}
        }

        // The spawn module is looked up by id "spawn" and used only if it is a SpawnModule. A
        // missing module or one that fails leaves destination null.
        if (destination == null) {
            // fallback to server spawn if spawn module has one configured
            try {
                me.cydarix.jettunified.modules.Module moduleObj = this.plugin.getModuleManager().getModule("spawn");
                if (moduleObj instanceof SpawnModule spawnModule) {
                    destination = spawnModule.getSpawnLocation();
                }
            } catch (Exception ignored) {}
        }

        if (player != null && player.isOnline()) {
            if (destination != null) {
                player.teleport(destination);
            }

            if (offlineRelease) {
                this.sendMessage(player, "offline-release-message");
            } else {
                this.sendMessage(player, "release-message");
            }
        }
    }

    /**
     * Teleports a jailed, online player to their jail and marks them as teleporting meanwhile. A
     * missing jail is only logged, while an unloaded world or a refused teleport is also reported
     * to the player.
     */
    public void teleportToJail(Player player) {
        if (player != null && player.isOnline()) {
            JailRecord record = this.getJailRecord(player.getUniqueId());
            if (record == null) {
                return;
            }

            JailLocation location = this.jails.get(record.jailName);
            if (location == null) {
                this.plugin.getLogger().warning("Jail teleport failed for " + player.getName() + " because jail '" + record.jailName + "' was not found.");
                return;
            }

            UUID uuid = player.getUniqueId();
            // The mark is set before the teleport so that listeners checking isJailTeleporting
            // during the move let it through.
            this.jailTeleportingPlayers.add(uuid);
            Location jailLocation = location.toLocation();
            if (jailLocation == null) {
                this.plugin.getLogger().warning("Jail teleport failed for " + player.getName() + " because the jail world could not be resolved.");
                this.sendMessage(player, "jail-teleport-failed");
                this.jailTeleportingPlayers.remove(uuid);
                return;
            }

            boolean success = player.teleport(jailLocation);
            // The mark is cleared two ticks later rather than at once, so events that follow the
            // teleport still see it.
            Bukkit.getScheduler().runTaskLater(this.plugin, () -> this.jailTeleportingPlayers.remove(uuid), 2L);
            if (!success) {
                this.plugin.getLogger().warning("Jail teleport failed for " + player.getName() + " to jail '" + record.jailName + "'.");
                this.sendMessage(player, "jail-teleport-failed");
            }
        }
    }

    /**
     * True only for the short window set up by teleportToJail.
     */
    public boolean isJailTeleporting(UUID uuid) {
        return this.jailTeleportingPlayers.contains(uuid);
    }

    /**
     * Always updates the player's last address. The name mapping is updated only if the name does
     * not already point at an address under an active IP ban, so a banned player joining from a
     * new address keeps the mapping used for unbanip by name.
     */
    public void trackPlayerIp(UUID uuid, String playerName, String ip) {
        if (uuid != null && ip != null && !ip.isBlank()) {
            this.lastKnownIps.put(uuid, ip);
        }

        if (playerName != null && !playerName.isBlank() && ip != null && !ip.isBlank() && !this.activeIpBans.containsKey(this.ipBanPlayers.get(playerName))) {
            this.ipBanPlayers.put(playerName, ip);
        }
    }

    /**
     * Trims, lowercases and drops one leading slash. For example, " /MSG " becomes "msg". Entries
     * that are blank before or after cleaning, such as "/", are dropped.
     */
    private List<String> normalizeBlockedCommands(List<String> commands) {
        List<String> normalized = new ArrayList<>();

        for (String command : commands) {
            if (command != null && !command.isBlank()) {
                String cleaned = command.trim().toLowerCase(Locale.ROOT);
                if (cleaned.startsWith("/")) {
                    cleaned = cleaned.substring(1);
                }

                if (!cleaned.isBlank()) {
                    normalized.add(cleaned);
                }
            }
        }

        return normalized;
    }

    public String getLastKnownIp(UUID uuid) {
        return this.lastKnownIps.get(uuid);
    }

    /**
     * Flips the player's setting and saves, so the choice survives restarts.
     */
    public void toggleSocialSpy(UUID uuid) {
        if (this.socialSpyUsers.contains(uuid)) {
            this.socialSpyUsers.remove(uuid);
        } else {
            this.socialSpyUsers.add(uuid);
        }

        this.savePersistentData();
    }

    /**
     * Sends the formatted message to every online spy except the sender, matched by name ignoring
     * case. Offline spies, for whom getPlayer returns null, are skipped.
     */
    public void relaySocialSpy(String senderName, String targetName, String command) {
        if (!this.socialspyEnabled) {
            return;
        }

        for (UUID uuid : this.socialSpyUsers) {
            Player spy = Bukkit.getPlayer(uuid);
            if (spy != null && !spy.getName().equalsIgnoreCase(senderName)) {
                // The command text is escaped because it is substituted before MiniMessage
                // parsing, and a player could otherwise inject formatting tags.
                spy.sendMessage(this.parseMessage("socialspy-format", java.util.Map.of("staff", senderName, "target", targetName, "command", MiniMessage.miniMessage().escapeTags(command))));
            }
        }
    }

    /**
     * Sums every number-and-unit pair in the text and ignores anything else. For example, "1h30m"
     * gives 3,600,000 + 1,800,000 = 5,400,000 ms. No match, a zero total, blank input, or a number
     * too long for parseLong (which throws) all give -1.
     */
    public long parseDuration(String value) {
        if (value != null && !value.isBlank()) {
            try {
                String trimmed = value.trim().toLowerCase(Locale.ROOT);
                long totalMs = 0L;
                // mo is listed before m in the alternation, so "2mo" reads as two months of 30
                // days, not two minutes followed by a stray o.
                Matcher matcher = Pattern.compile("(\\d+)(mo|s|m|h|d|y)").matcher(trimmed);

                while (matcher.find()) {
                    long amount = Long.parseLong(matcher.group(1));
                    String unit = matcher.group(2);
                    totalMs += switch (unit) {
                        case "s" -> amount * 1000L;
                        case "m" -> amount * 60L * 1000L;
                        case "h" -> amount * 60L * 60L * 1000L;
                        case "d" -> amount * 24L * 60L * 60L * 1000L;
                        case "mo" -> amount * 30L * 24L * 60L * 60L * 1000L;
                        case "y" -> amount * 365L * 24L * 60L * 60L * 1000L;
                        default -> 0L;
                    };
                }

                return totalMs > 0L ? totalMs : -1L;
            } catch (Exception e) {
                return -1L;
            }
        } else {
            return -1L;
        }
    }

    /**
     * Formats the time left until expiresAt, not a length of time. Once a larger unit is shown,
     * the smaller ones follow even when zero. For example, 90,061 s gives "1d 1h 1m 1s", and
     * exactly 3,600 s gives "1h 0m". An already passed expiry gives "0s".
     */
    public String formatDuration(long expiresAt) {
        if (expiresAt <= 0L) {
            return this.getMessage("duration-permanent");
        } else {
            long remaining = Math.max(0L, expiresAt - System.currentTimeMillis());
            long seconds = remaining / 1000L;
            long days = seconds / 86400L;
            long hours = seconds % 86400L / 3600L;
            long minutes = seconds % 3600L / 60L;
            long secs = seconds % 60L;
            StringBuilder builder = new StringBuilder();
            if (days > 0L) {
                builder.append(days).append("d ");
            }

            if (hours > 0L || builder.length() > 0) {
                builder.append(hours).append("h ");
            }

            if (minutes > 0L || builder.length() > 0) {
                builder.append(minutes).append("m ");
            }

            // Seconds appear when non-zero, or as "0s" when nothing else was written.
            if (secs > 0L || builder.length() == 0) {
                builder.append(secs).append("s");
            }

            return builder.toString().trim();
        }
    }

    /**
     * Uses the server's default time zone and English month names, for example "05 Mar 2024". A
     * non-positive timestamp formats the current date.
     */
    public String formatDate(long timestamp) {
        java.time.format.DateTimeFormatter dateFmt = java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.ENGLISH);
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        if (timestamp <= 0L) return java.time.Instant.now().atZone(zone).format(dateFmt);
        return java.time.Instant.ofEpochMilli(timestamp).atZone(zone).format(dateFmt);
    }

    /**
     * The pattern's line break splits date and 12-hour time onto two lines of the disconnect
     * screen. A non-positive timestamp formats the current moment.
     */
    public String formatDateTime(long timestamp) {
        java.time.format.DateTimeFormatter dtFmt = java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy\nhh:mm a", java.util.Locale.ENGLISH);
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        if (timestamp <= 0L) return java.time.Instant.now().atZone(zone).format(dtFmt);
        return java.time.Instant.ofEpochMilli(timestamp).atZone(zone).format(dtFmt);
    }

    /**
     * An immutable ban entry. The outer class reads the private fields directly when saving and
     * purging.
     */
    public static class BanRecord {
        private final UUID uuid;
        private final String name;
        private final String reason;
        private final String staff;
        private final long createdAt;
        private final long expiresAt;

        public BanRecord(UUID uuid, String name, String reason, String staff, long createdAt, long expiresAt) {
            this.uuid = uuid;
            this.name = name;
            this.reason = reason;
            this.staff = staff;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }

        public UUID getUuid() {
            return this.uuid;
        }

        public String getName() {
            return this.name;
        }

        public String getReason() {
            return this.reason;
        }

        public String getStaff() {
            return this.staff;
        }

        public long getCreatedAt() {
            return this.createdAt;
        }

        public long getExpiresAt() {
            return this.expiresAt;
        }
    }

    /**
     * An immutable IP ban entry. uuid is null when the ban was made without a player UUID.
     */
    public static class IpBanRecord {
        private final String ip;
        private final String playerName;
        private final UUID uuid;
        private final String reason;
        private final String staff;
        private final long createdAt;
        private final long expiresAt;

        public IpBanRecord(String ip, String playerName, UUID uuid, String reason, String staff, long createdAt, long expiresAt) {
            this.ip = ip;
            this.playerName = playerName;
            this.uuid = uuid;
            this.reason = reason;
            this.staff = staff;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }

        public String getIp() {
            return this.ip;
        }

        public String getPlayerName() {
            return this.playerName;
        }

        public String getReason() {
            return this.reason;
        }

        public String getStaff() {
            return this.staff;
        }

        public long getCreatedAt() {
            return this.createdAt;
        }

        public long getExpiresAt() {
            return this.expiresAt;
        }
    }

    /**
     * A named jail spot plus the movement radius around it, measured in whole blocks on the x and
     * z axes only.
     */
    public static class JailLocation {
        private final String world;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;
        private final int radius;

        public JailLocation(String world, double x, double y, double z, float yaw, float pitch) {
            this(world, x, y, z, yaw, pitch, 1);
        }

        public JailLocation(String world, double x, double y, double z, float yaw, float pitch, int radius) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            // Radii below 1 are raised to 1, so a jail area is always at least 3 by 3 blocks.
            this.radius = Math.max(1, radius);
        }

        public String getWorld() {
            return this.world;
        }

        public double getX() {
            return this.x;
        }

        public double getY() {
            return this.y;
        }

        public double getZ() {
            return this.z;
        }

        public float getYaw() {
            return this.yaw;
        }

        public float getPitch() {
            return this.pitch;
        }

        public int getRadius() {
            return this.radius;
        }

        public boolean contains(Location location) {
            return this.contains(location, this.radius);
        }

        /**
         * Compares worlds by name and uses a square, not a circle, ignoring height. For example,
         * with x = 10.7 the centre column is 10, and radius 1 accepts block x 9 to 11. The radius
         * passed here is not clamped.
         */
        public boolean contains(Location location, int radius) {
            if (location != null && location.getWorld() != null && this.world != null) {
                if (!this.world.equals(location.getWorld().getName())) {
                    return false;
                } else {
                    int blockX = location.getBlockX();
                    int blockZ = location.getBlockZ();
                    int centerX = (int) Math.floor(this.x);
                    int centerZ = (int) Math.floor(this.z);
                    return Math.abs(blockX - centerX) <= radius && Math.abs(blockZ - centerZ) <= radius;
                }
            } else {
                return false;
            }
        }

        /**
         * Returns null when the world is not loaded. Callers must check for this before
         * teleporting.
         */
        public Location toLocation() {
            World worldObject = Bukkit.getWorld(this.world);
            return worldObject == null ? null : new Location(worldObject, this.x, this.y, this.z, this.yaw, this.pitch);
        }
    }

    /**
     * An immutable jail entry. A replacement record is built whenever a player is re-jailed.
     */
    public static class JailRecord {
        private final UUID uuid;
        private final String playerName;
        private final String jailName;
        private final String reason;
        private final String staff;
        private final long createdAt;
        private final long expiresAt;
        private final ReturnLocation returnLocation;

        public JailRecord(UUID uuid, String playerName, String jailName, String reason, String staff, long createdAt, long expiresAt) {
            this(uuid, playerName, jailName, reason, staff, createdAt, expiresAt, null);
        }

        public JailRecord(UUID uuid, String playerName, String jailName, String reason, String staff, long createdAt, long expiresAt, ReturnLocation returnLocation) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.jailName = jailName;
            this.reason = reason;
            this.staff = staff;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
            this.returnLocation = returnLocation;
        }

        public UUID getUuid() {
            return this.uuid;
        }

        public String getPlayerName() {
            return this.playerName;
        }

        public String getJailName() {
            return this.jailName;
        }

        public String getReason() {
            return this.reason;
        }

        public String getStaff() {
            return this.staff;
        }

        public long getExpiresAt() {
            return this.expiresAt;
        }

        public ReturnLocation getReturnLocation() {
            return this.returnLocation;
        }
    }

    /**
     * An immutable mute entry, using the module's expiry rule where zero or below means permanent.
     */
    public static class MuteRecord {
        private final UUID uuid;
        private final String name;
        private final String reason;
        private final String staff;
        private final long createdAt;
        private final long expiresAt;

        public MuteRecord(UUID uuid, String name, String reason, String staff, long createdAt, long expiresAt) {
            this.uuid = uuid;
            this.name = name;
            this.reason = reason;
            this.staff = staff;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }

        public UUID getUuid() {
            return this.uuid;
        }

        public String getName() {
            return this.name;
        }

        public String getReason() {
            return this.reason;
        }

        public String getStaff() {
            return this.staff;
        }

        public long getCreatedAt() {
            return this.createdAt;
        }

        public long getExpiresAt() {
            return this.expiresAt;
        }

        /**
         * True for any non-positive expiry, matching how purge and the ban lists treat expiresAt.
         */
        public boolean isPermanent() {
            return this.expiresAt <= 0L;
        }

        /**
         * A permanent mute never counts as expired.
         */
        public boolean isExpired() {
            return this.expiresAt > 0L && this.expiresAt <= System.currentTimeMillis();
        }
    }

    /**
     * A world-independent saved position. worldUuid may be an empty string; resolveReturnLocation
     * then relies on the world name alone. The fields have no getters and are read directly by the
     * outer class.
     */
    public static class ReturnLocation {
        private final String worldUuid;
        private final String world;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;

        public ReturnLocation(String worldUuid, String world, double x, double y, double z, float yaw, float pitch) {
            this.worldUuid = worldUuid;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * One immutable warning. It is saved as a map with reason, staff and createdAt keys.
     */
    public static class WarnRecord {
        private final String reason;
        private final String staff;
        private final long createdAt;

        public WarnRecord(String reason, String staff, long createdAt) {
            this.reason = reason;
            this.staff = staff;
            this.createdAt = createdAt;
        }

        public String getReason() {
            return this.reason;
        }

        public String getStaff() {
            return this.staff;
        }

        public long getCreatedAt() {
            return this.createdAt;
        }
    }
}
