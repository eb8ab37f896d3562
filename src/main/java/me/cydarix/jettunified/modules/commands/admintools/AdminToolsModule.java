/*
 * Bundles a set of server administration commands as one module, registers the enabled ones and
 * holds the per-player state that those command objects read and change through this class's
 * public methods. onEnable runs in a fixed order: it reads config into the enable flags and nuke
 * limits, loads the social store, builds and registers the command handlers, puts stored nicknames
 * back on players already online, and only then registers three listeners. The shared state is a
 * god-mode UUID set, an AFK set, a map of private-message reply partners and the UUIDs of TNT
 * spawned for nuke; the inner listener reads and clears these as players join, quit, move, chat,
 * take damage or as TNT explodes. onDisable undoes the registrations, resets display names and
 * clears god mode only on a full stop, so a reload keeps it. Messages come from config keys, get
 * placeholder substitution, and are then parsed either as MiniMessage or as legacy ampersand text.
 */
package me.cydarix.jettunified.modules.commands.admintools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.BaseModule;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;

/**
 * Admin Tools Module
 * Provides administrative and teleport commands.
 */
public class AdminToolsModule extends BaseModule {
    
    /**
     * UUIDs of players in god mode. Membership outlives quitting and reloading, and the join
     * handler turns the invulnerable flag back on for anyone still listed; only a full stop of the
     * module empties it.
     */
    private final Set<UUID> godModePlayers = new HashSet<>();
    /**
     * Kept in a final field so onDisable can pass this same instance to HandlerList.unregisterAll;
     * a fresh instance would not match the registered one.
     */
    private final Listener playerListener = new AdminToolsListener();
    
    // Fly settings
    private boolean flyEnabled = true;
    /**
     * Read from fly.allow-in-creative with fallback false, and exposed through allowCreativeFly()
     * for the fly command.
     */
    private boolean allowCreativeFly = false;
    
    // God settings
    private boolean godEnabled = true;
    
    // Heal settings
    private boolean healEnabled = true;
    
    // Feed settings
    private boolean feedEnabled = true;
    
    // Speed settings
    private boolean speedEnabled = true;
    /**
     * Read from speed.default-speed with fallback 2; loadSettings applies no range limit, so any
     * integer in the config reaches the speed command.
     */
    private int defaultSpeed = 2;
    
    // More settings
    private boolean moreEnabled = true;
    
    // Hat settings
    private boolean hatEnabled = true;
    
    // Extinguish settings
    private boolean extinguishEnabled = true;
    
    // Suicide settings
    private boolean suicideEnabled = true;
    
    // Jump settings
    private boolean jumpEnabled = true;
    /**
     * Read from jump.max-distance with fallback 60 and not clamped; a zero or negative value is
     * passed on unchanged through getJumpMaxDistance.
     */
    private int jumpMaxDistance = 60;
    
    // Top settings
    private boolean topEnabled = true;
    
    // Bottom settings
    private boolean bottomEnabled = true;
    
    // Tphere settings
    private boolean tphereEnabled = true;
    
    // Tpall settings
    private boolean tpallEnabled = true;
    
    // World settings
    private boolean worldEnabled = true;
    
    // Sleep settings
    private boolean sleepEnabled = true;
    
    // Sleep percentage setting
    private boolean sleepPercentageEnabled = true;
    
    // Time settings
    private boolean timeEnabled = true;
    
    // Respawn Radius settings
    private boolean respawnRadiusEnabled = true;
    
    /**
     * Like the flags above, each of these is loaded from "<name>.enabled" with fallback true. When
     * one is false, registerCommands still builds that handler but does not register it.
     */
    private boolean pingEnabled = true;
    private boolean nearEnabled = true;
    private boolean seenEnabled = true;
    private boolean whoisEnabled = true;
    private boolean disposalEnabled = true;
    private boolean clearInventoryEnabled = true;
    private boolean giveEnabled = true;
    private boolean enchantEnabled = true;
    private boolean nickEnabled = true;
    private boolean afkEnabled = true;
    private boolean ignoreEnabled = true;
    private boolean mailEnabled = true;
    private boolean compassEnabled = true;
    private boolean tpsEnabled = true;
    private boolean weatherEnabled = true;
    private boolean spawnMobEnabled = true;
    private boolean fireballEnabled = true;
    private boolean nukeEnabled = true;
    private boolean antiochEnabled = true;
    private boolean bigTreeEnabled = true;
    private boolean msgEnabled = true;
    private boolean ptimeEnabled = true;
    private boolean spawnerEnabled = true;
    private boolean powerToolEnabled = true;
    private boolean getposEnabled = true;
    private boolean playtimeEnabled = true;
    private boolean itemNameEnabled = true;
    private boolean itemLoreEnabled = true;
    private boolean skullEnabled = true;

    /**
     * Starting values that hold only until loadSettings runs. That method clamps all three, and
     * its fallback for fuse-ticks is 40 rather than 80, so a config without nuke.fuse-ticks ends
     * up at 40 after enable.
     */
    private int nukeDefaultAmount = 10;
    private int nukeMaxAmount = 20;
    private int nukeFuseTicks = 80;
    
    /**
     * Handler objects are rebuilt on every enable by registerCommands, so references held from a
     * previous enable cycle point at handlers that are no longer registered.
     */
    private FlyCommand flyCommand;
    private GodCommand godCommand;
    private HealCommand healCommand;
    private FeedCommand feedCommand;
    private SpeedCommand speedCommand;
    private MoreCommand moreCommand;
    private HatCommand hatCommand;
    private ExtinguishCommand extinguishCommand;
    private SuicideCommand suicideCommand;
    private JumpCommand jumpCommand;
    private TopCommand topCommand;
    private BottomCommand bottomCommand;
    private TphereCommand tphereCommand;
    private TpallCommand tpallCommand;
    private WorldCommand worldCommand;
    private SleepCommand sleepCommand;
    private SleepPercentageCommand sleepPercentageCommand;
    private TimeCommand timeCommand;
    private RespawnRadiusCommand respawnRadiusCommand;
    private PingCommand pingCommand;
    private NearCommand nearCommand;
    private SeenCommand seenCommand;
    private WhoisCommand whoisCommand;
    private DisposalCommand disposalCommand;
    private ClearInventoryCommand clearInventoryCommand;
    private GiveCommand giveCommand;
    private EnchantCommand enchantCommand;
    private NickCommand nickCommand;
    private AfkCommand afkCommand;
    private IgnoreCommand ignoreCommand;
    private MailCommand mailCommand;
    private CompassCommand compassCommand;
    private TpsCommand tpsCommand;
    private WeatherCommand weatherCommand;
    private SpawnMobCommand spawnMobCommand;
    private FireballCommand fireballCommand;
    private NukeCommand nukeCommand;
    private AntiochCommand antiochCommand;
    private BigTreeCommand bigTreeCommand;
    private MsgCommand msgCommand;
    private ReplyCommand replyCommand;
    private PTimeCommand ptimeCommand;
    private SpawnerCommand spawnerCommand;
    private PowerToolCommand powerToolCommand;
    private PowerToolToggleCommand powerToolToggleCommand;
    private GetPosCommand getPosCommand;
    private PlayTimeCommand playTimeCommand;
    private ItemNameCommand itemNameCommand;
    private ItemLoreCommand itemLoreCommand;
    private SkullCommand skullCommand;
    /**
     * Both listeners are created once per module instance and reused across enable and disable
     * cycles. The power tool listener needs the plugin and this module, so the constructor assigns
     * it.
     */
    private final Listener disposalListener = new DisposalListener();
    private final Listener powerToolListener;

    /**
     * Holds nicknames and mail. onEnable must load it before the nickname loop and before the join
     * listener is registered, because both read from it.
     */
    private final SocialStore socialStore;
    /**
     * Maps a player's UUID to the UUID of the player they would reply to. Entries are not removed
     * when either player leaves; getReplyTarget checks at lookup time whether the target is
     * online.
     */
    private final Map<UUID, UUID> replyTargets = new ConcurrentHashMap<>();
    /**
     * A concurrent set because the chat handler, driven by AsyncPlayerChatEvent, removes entries
     * off the main thread while move and quit handlers change it on the main thread.
     */
    private final Set<UUID> afkPlayers = ConcurrentHashMap.newKeySet();

    /** Active nuke TNT entity UUIDs — cleared on explode or module disable. */
    private final Set<UUID> nukeTntIds = ConcurrentHashMap.newKeySet();

    /**
     * Only sets metadata and builds the long-lived listener and store. No commands or events are
     * registered until onEnable.
     */
    public AdminToolsModule(JettUnified plugin) {
        super(plugin, "commands/admintools", "commands", false);
        setDisplayName("Admin Tools");
        setDescription("Server administration commands.");
        // Command names attached to the module through setCommands. The actual registration,
        // including the alias names, happens in registerCommands.
        setCommands(Arrays.asList(
            "/fly", "/god", "/heal", "/feed", "/speed",
            "/more", "/hat", "/extinguish", "/suicide",
            "/jump", "/top", "/bottom",
            "/tphere", "/tpall",
            "/world",
            "/sleep", "/sleeppercentage",
            "/time",
            "/respawnradius",
            "/ping", "/near", "/seen", "/whois",
            "/disposal", "/clearinventory",
            "/give", "/enchant", "/nick", "/afk",
            "/ignore", "/mail", "/compass", "/tps", "/weather",
            "/spawnmob", "/fireball", "/nuke", "/antioch", "/bigtree",
            "/msg", "/tell", "/w", "/reply", "/r",
            "/ptime", "/spawner",
            "/powertool", "/powertooltoggle"
        ));
        setIcon(Material.REDSTONE_BLOCK);
        setPermission("jettunified.fly");
        setConfigPath("modules.commands.admintools");
        // Built here because it needs the module reference, and kept final so onDisable can
        // unregister the same instance that onEnable registered.
        this.powerToolListener = new PowerToolListener(plugin, this);
        this.socialStore = new SocialStore(plugin);
    }

    @Override
    protected void onEnable() {
        // Settings must be loaded first because registerCommands reads the enable flags to decide
        // which commands to register.
        loadSettings();
        socialStore.load();
        registerCommands();

        // Re-apply persisted nicknames to players already online.
        for (Player online : org.bukkit.Bukkit.getOnlinePlayers()) {
            // Each player gets its own try block, so a failure for one player neither skips the
            // others nor stops the listener registration that follows the loop.
            try {
                String nick = socialStore.getNick(online.getUniqueId());
                // A null or blank stored nickname leaves the current display name as it is.
                // Nicknames.refresh is still called for every player.
                if (nick != null && !nick.isBlank()) {
                    online.displayName(net.kyori.adventure.text.Component.text(nick));
                }
                Nicknames.refresh(plugin, online);
            } catch (Exception ignored) {}
        }

        // Listeners are registered last, so the join handler only runs once the social store has
        // been loaded.
        var pm = org.bukkit.Bukkit.getPluginManager();
        pm.registerEvents(playerListener, plugin);
        pm.registerEvents(disposalListener, plugin);
        pm.registerEvents(powerToolListener, plugin);
    }
    
    @Override
    protected void onDisable() {
        // Teardown roughly mirrors enable: commands and listeners go first, so no handler runs
        // while the shared state below is being reset.
        unregisterCommands();
        HandlerList.unregisterAll(playerListener);
        HandlerList.unregisterAll(disposalListener);
        HandlerList.unregisterAll(powerToolListener);
        // After this, TNT spawned earlier and still on its fuse is no longer recognised, so if the
        // module is re-enabled, its damage to players is not cancelled.
        nukeTntIds.clear();

        // Reset every online player's display name to their real name.
        for (Player online : org.bukkit.Bukkit.getOnlinePlayers()) {
            try {
                // Runs on reload as well as on full stop. onEnable then restores the stored
                // nicknames, so a reload briefly shows real names.
                online.displayName(net.kyori.adventure.text.Component.text(online.getName()));
                Nicknames.refresh(plugin, online);
            } catch (Exception ignored) {}
        }

        // God mode is only cleared on a full stop, not on reload.
        if (!isReloading()) {
            // Must run before the clear, because it uses the set to find out which online players
            // to make vulnerable again.
            disableGodModeForAll();
            godModePlayers.clear();
        }
    }
    
    // ═══════════════════════════════════════════════════════
    // GETTERS
    // ═══════════════════════════════════════════════════════
    
    public boolean isFlyEnabled() { return flyEnabled; }
    /**
     * Returns the fly.allow-in-creative setting and has no "is" prefix, unlike the other flag
     * getters.
     */
    public boolean allowCreativeFly() { return allowCreativeFly; }
    public boolean isGodEnabled() { return godEnabled; }
    public boolean isHealEnabled() { return healEnabled; }
    public boolean isFeedEnabled() { return feedEnabled; }
    public boolean isSpeedEnabled() { return speedEnabled; }
    public int getDefaultSpeed() { return defaultSpeed; }
    public boolean isMoreEnabled() { return moreEnabled; }
    public boolean isHatEnabled() { return hatEnabled; }
    public boolean isExtinguishEnabled() { return extinguishEnabled; }
    public boolean isSuicideEnabled() { return suicideEnabled; }
    public boolean isJumpEnabled() { return jumpEnabled; }
    public boolean isTopEnabled() { return topEnabled; }
    public boolean isBottomEnabled() { return bottomEnabled; }
    public boolean isTphereEnabled() { return tphereEnabled; }
    public boolean isTpallEnabled() { return tpallEnabled; }
    public boolean isWorldEnabled() { return worldEnabled; }
    public boolean isSleepEnabled() { return sleepEnabled; }
    public boolean isSleepPercentageEnabled() { return sleepPercentageEnabled; }
    public boolean isTimeEnabled() { return timeEnabled; }
    public boolean isRespawnRadiusEnabled() { return respawnRadiusEnabled; }
    public boolean isPingEnabled() { return pingEnabled; }
    public boolean isNearEnabled() { return nearEnabled; }
    public boolean isSeenEnabled() { return seenEnabled; }
    public boolean isWhoisEnabled() { return whoisEnabled; }
    public boolean isDisposalEnabled() { return disposalEnabled; }
    public boolean isClearInventoryEnabled() { return clearInventoryEnabled; }
    public boolean isGiveEnabled() { return giveEnabled; }
    public boolean isEnchantEnabled() { return enchantEnabled; }
    public boolean isNickEnabled() { return nickEnabled; }
    public boolean isAfkEnabled() { return afkEnabled; }
    public boolean isIgnoreEnabled() { return ignoreEnabled; }
    public boolean isMailEnabled() { return mailEnabled; }
    public boolean isCompassEnabled() { return compassEnabled; }
    public boolean isTpsEnabled() { return tpsEnabled; }
    public boolean isWeatherEnabled() { return weatherEnabled; }

    public boolean isSpawnMobEnabled() { return spawnMobEnabled; }
    public boolean isFireballEnabled() { return fireballEnabled; }
    public boolean isNukeEnabled() { return nukeEnabled; }
    public boolean isAntiochEnabled() { return antiochEnabled; }
    public boolean isBigTreeEnabled() { return bigTreeEnabled; }
    public boolean isMsgEnabled() { return msgEnabled; }
    public boolean isPtimeEnabled() { return ptimeEnabled; }
    public boolean isSpawnerEnabled() { return spawnerEnabled; }
    public boolean isPowerToolEnabled() { return powerToolEnabled; }
    public boolean isGetposEnabled() { return getposEnabled; }
    public boolean isPlaytimeEnabled() { return playtimeEnabled; }
    public boolean isItemNameEnabled() { return itemNameEnabled; }
    public boolean isItemLoreEnabled() { return itemLoreEnabled; }
    public boolean isSkullEnabled() { return skullEnabled; }

    /**
     * Returns null when uuid is null, when no partner is recorded, or when the recorded partner is
     * offline. The stale entry stays in the map, so the reply works again once that player comes
     * back online.
     */
    public Player getReplyTarget(UUID uuid) {
        if (uuid == null) return null;
        UUID targetUuid = replyTargets.get(uuid);
        if (targetUuid == null) return null;
        Player p = org.bukkit.Bukkit.getPlayer(targetUuid);
        return (p != null && p.isOnline()) ? p : null;
    }

    /**
     * A null sender is ignored and a null target removes the mapping. Otherwise any earlier
     * partner is replaced, so only the latest conversation is kept.
     */
    public void setReplyTarget(UUID from, UUID to) {
        if (from == null) return;
        if (to == null) replyTargets.remove(from);
        else replyTargets.put(from, to);
    }

    public SocialStore getSocialStore() { return socialStore; }

    /**
     * Safe to call with null, which counts as not AFK.
     */
    public boolean isAfk(UUID uuid) { return uuid != null && afkPlayers.contains(uuid); }

    /**
     * Adding a UUID that is already present, or removing one that is absent, has no effect. The
     * move, chat and quit handlers remove entries on their own.
     */
    public void setAfk(UUID uuid, boolean afk) {
        if (uuid == null) return;
        if (afk) afkPlayers.add(uuid);
        else afkPlayers.remove(uuid);
    }

    // ── Nuke TNT tracking ─────────────────────────────────────────────────────────

    /** Registers a nuke TNT entity so its damage to players can be cancelled. */
    public void trackNukeTnt(UUID entityUuid) {
        // Null UUIDs are ignored. Entries leave the set through untrackNukeTnt, on explosion in
        // the listener, or all at once in onDisable.
        if (entityUuid != null) nukeTntIds.add(entityUuid);
    }

    /** True if this entity is tracked as nuke TNT. */
    public boolean isNukeTnt(UUID entityUuid) {
        return entityUuid != null && nukeTntIds.contains(entityUuid);
    }

    /** Removes an entity from tracking. */
    public void untrackNukeTnt(UUID entityUuid) {
        if (entityUuid != null) nukeTntIds.remove(entityUuid);
    }

    public int getJumpMaxDistance() { return jumpMaxDistance; }

    /** Returns the raw config string for key, defaulting to the key itself. */
    public String getMessage(String key) {
        // getString returns the key itself when the messages config lacks it, so a missing entry
        // shows the raw key name to the player instead of producing null.
        return getMessages().getString(key, key);
    }

    public int getNukeDefaultAmount() { return nukeDefaultAmount; }
    public int getNukeMaxAmount() { return nukeMaxAmount; }
    public int getNukeFuseTicks() { return nukeFuseTicks; }
    
    // ═══════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════
    
    public String getMessage(String key, String placeholder, String replacement) {
        // The replacement is inserted before parsing, so any MiniMessage tags or ampersand codes
        // it contains are parsed along with the template.
        String message = getMessage(key);
        // Both placeholder styles are replaced. For example, the template "You have {count}" with
        // count set to "3" becomes "You have 3", and "<count> new" becomes "3 new". A leftover
        // <count> would otherwise reach MiniMessage as a tag.
        return message.replace("{" + placeholder + "}", replacement)
                     .replace("<" + placeholder + ">", replacement);
    }

    public void sendMessage(org.bukkit.command.CommandSender sender, String messageKey) {
        String raw = getMessage(messageKey);
        // The message key is resolved, parseMessage chooses the format, and the result goes to any
        // CommandSender, console included.
        sender.sendMessage(parseMessage(raw));
    }

    public void sendMessage(org.bukkit.command.CommandSender sender, String messageKey, String placeholder, String replacement) {
        String raw = getMessage(messageKey, placeholder, replacement);
        sender.sendMessage(parseMessage(raw));
    }
    
    // ═══════════════════════════════════════════════════════
    // GOD MODE HELPERS
    // ═══════════════════════════════════════════════════════
    
    public boolean isGodModeEnabled(Player player) {
        // Reports only membership in the set, not the player's actual invulnerable flag; the two
        // can differ after a reload or after another plugin changes the flag.
        return godModePlayers.contains(player.getUniqueId());
    }
    
    /**
     * Keeps the set and Bukkit's invulnerable flag in step. The set alone also drives the
     * damage-cancel handler, so damage is blocked by both means.
     */
    public void setGodMode(Player player, boolean enabled) {
        UUID playerId = player.getUniqueId();
        if (enabled) {
            godModePlayers.add(playerId);
            player.setInvulnerable(true);
        } else {
            godModePlayers.remove(playerId);
            player.setInvulnerable(false);
        }
    }
    
    // ═══════════════════════════════════════════════════════
    // CONFIG
    // ═══════════════════════════════════════════════════════
    
    private void loadSettings() {
        // Each flag falls back to true, so a missing section leaves its command enabled; only an
        // explicit false turns a command off.
        flyEnabled = getConfig().getBoolean("fly.enabled", true);
        allowCreativeFly = getConfig().getBoolean("fly.allow-in-creative", false);
        godEnabled = getConfig().getBoolean("god.enabled", true);
        healEnabled = getConfig().getBoolean("heal.enabled", true);
        feedEnabled = getConfig().getBoolean("feed.enabled", true);
        speedEnabled = getConfig().getBoolean("speed.enabled", true);
        moreEnabled = getConfig().getBoolean("more.enabled", true);
        hatEnabled = getConfig().getBoolean("hat.enabled", true);
        extinguishEnabled = getConfig().getBoolean("extinguish.enabled", true);
        suicideEnabled = getConfig().getBoolean("suicide.enabled", true);
        jumpEnabled = getConfig().getBoolean("jump.enabled", true);
        topEnabled = getConfig().getBoolean("top.enabled", true);
        bottomEnabled = getConfig().getBoolean("bottom.enabled", true);
        tphereEnabled = getConfig().getBoolean("tphere.enabled", true);
        tpallEnabled = getConfig().getBoolean("tpall.enabled", true);
        worldEnabled = getConfig().getBoolean("world.enabled", true);
        sleepEnabled = getConfig().getBoolean("sleep.enabled", true);
        sleepPercentageEnabled = getConfig().getBoolean("sleeppercentage.enabled", true);
        timeEnabled = getConfig().getBoolean("time.enabled", true);
        respawnRadiusEnabled = getConfig().getBoolean("respawnradius.enabled", true);
        pingEnabled = getConfig().getBoolean("ping.enabled", true);
        nearEnabled = getConfig().getBoolean("near.enabled", true);
        seenEnabled = getConfig().getBoolean("seen.enabled", true);
        whoisEnabled = getConfig().getBoolean("whois.enabled", true);
        disposalEnabled = getConfig().getBoolean("disposal.enabled", true);
        clearInventoryEnabled = getConfig().getBoolean("clearinventory.enabled", true);
        giveEnabled = getConfig().getBoolean("give.enabled", true);
        enchantEnabled = getConfig().getBoolean("enchant.enabled", true);
        nickEnabled = getConfig().getBoolean("nick.enabled", true);
        afkEnabled = getConfig().getBoolean("afk.enabled", true);
        ignoreEnabled = getConfig().getBoolean("ignore.enabled", true);
        mailEnabled = getConfig().getBoolean("mail.enabled", true);
        compassEnabled = getConfig().getBoolean("compass.enabled", true);
        tpsEnabled = getConfig().getBoolean("tps.enabled", true);
        weatherEnabled = getConfig().getBoolean("weather.enabled", true);

        spawnMobEnabled = getConfig().getBoolean("spawnmob.enabled", true);
        fireballEnabled = getConfig().getBoolean("fireball.enabled", true);
        nukeEnabled = getConfig().getBoolean("nuke.enabled", true);
        antiochEnabled = getConfig().getBoolean("antioch.enabled", true);
        bigTreeEnabled = getConfig().getBoolean("bigtree.enabled", true);
        msgEnabled = getConfig().getBoolean("msg.enabled", true);
        ptimeEnabled = getConfig().getBoolean("ptime.enabled", true);
        spawnerEnabled = getConfig().getBoolean("spawner.enabled", true);
        powerToolEnabled = getConfig().getBoolean("powertool.enabled", true);
        getposEnabled = getConfig().getBoolean("getpos.enabled", true);
        playtimeEnabled = getConfig().getBoolean("playtime.enabled", true);
        itemNameEnabled = getConfig().getBoolean("itemname.enabled", true);
        itemLoreEnabled = getConfig().getBoolean("itemlore.enabled", true);
        skullEnabled = getConfig().getBoolean("skull.enabled", true);

        // Neither value is clamped, unlike the nuke settings below.
        defaultSpeed = getConfig().getInt("speed.default-speed", 2);
        jumpMaxDistance = getConfig().getInt("jump.max-distance", 60);
        // Clamped to the range 1 to 100. For example, 250 becomes 100, 0 or a negative value
        // becomes 1, and a missing key gives 20.
        nukeMaxAmount = Math.max(1, Math.min(100, getConfig().getInt("nuke.max-amount", 20)));
        // Computed after the max so that it is clamped to 1 through the new max. For example, with
        // max 20, a default of 30 becomes 20 and a default of 0 becomes 1.
        nukeDefaultAmount = Math.max(1, Math.min(nukeMaxAmount, getConfig().getInt("nuke.default-amount", 10)));
        // Clamped to the range 1 to 1200 ticks; a missing key gives 40 and a value of 5000 becomes
        // 1200.
        nukeFuseTicks = Math.max(1, Math.min(1200, getConfig().getInt("nuke.fuse-ticks", 40)));
    }
    
    /**
     * Builds all handlers unconditionally, then registers only those whose flag is true, each
     * under its own permission node except where a group shares one below.
     */
    private void registerCommands() {
        flyCommand = new FlyCommand(plugin, this);
        godCommand = new GodCommand(plugin, this);
        healCommand = new HealCommand(plugin, this);
        feedCommand = new FeedCommand(plugin, this);
        speedCommand = new SpeedCommand(plugin, this);
        moreCommand = new MoreCommand(plugin, this);
        hatCommand = new HatCommand(plugin, this);
        extinguishCommand = new ExtinguishCommand(plugin, this);
        suicideCommand = new SuicideCommand(plugin, this);
        jumpCommand = new JumpCommand(plugin, this);
        topCommand = new TopCommand(plugin, this);
        bottomCommand = new BottomCommand(plugin, this);
        tphereCommand = new TphereCommand(plugin, this);
        tpallCommand = new TpallCommand(plugin, this);
        worldCommand = new WorldCommand(plugin, this);
        sleepCommand = new SleepCommand(plugin, this);
        sleepPercentageCommand = new SleepPercentageCommand(plugin, this);
        timeCommand = new TimeCommand(plugin, this);
        respawnRadiusCommand = new RespawnRadiusCommand(plugin, this);
        pingCommand = new PingCommand(plugin, this);
        nearCommand = new NearCommand(plugin, this);
        seenCommand = new SeenCommand(plugin, this);
        whoisCommand = new WhoisCommand(plugin, this);
        disposalCommand = new DisposalCommand(plugin, this);
        clearInventoryCommand = new ClearInventoryCommand(plugin, this);
        giveCommand = new GiveCommand(plugin, this);
        enchantCommand = new EnchantCommand(plugin, this);
        nickCommand = new NickCommand(plugin, this);
        afkCommand = new AfkCommand(plugin, this);
        ignoreCommand = new IgnoreCommand(plugin, this);
        mailCommand = new MailCommand(plugin, this);
        compassCommand = new CompassCommand(plugin, this);
        tpsCommand = new TpsCommand(plugin, this);
        weatherCommand = new WeatherCommand(plugin, this);
        spawnMobCommand = new SpawnMobCommand(plugin, this);
        fireballCommand = new FireballCommand(plugin, this);
        nukeCommand = new NukeCommand(plugin, this);
        antiochCommand = new AntiochCommand(plugin, this);
        bigTreeCommand = new BigTreeCommand(plugin, this);
        msgCommand = new MsgCommand(plugin, this, "msg");
        replyCommand = new ReplyCommand(plugin, this, "reply");
        ptimeCommand = new PTimeCommand(plugin, this);
        spawnerCommand = new SpawnerCommand(plugin, this);
        powerToolCommand = new PowerToolCommand(plugin, this);
        powerToolToggleCommand = new PowerToolToggleCommand(plugin, this);
        getPosCommand = new GetPosCommand(plugin, this);
        playTimeCommand = new PlayTimeCommand(plugin, this);
        itemNameCommand = new ItemNameCommand(plugin, this);
        itemLoreCommand = new ItemLoreCommand(plugin, this);
        skullCommand = new SkullCommand(plugin, this);

        if (flyEnabled) plugin.getCommandManager().registerCommand("fly", flyCommand, "jettunified.fly");
        if (godEnabled) plugin.getCommandManager().registerCommand("god", godCommand, "jettunified.god");
        if (healEnabled) plugin.getCommandManager().registerCommand("heal", healCommand, "jettunified.heal");
        if (feedEnabled) plugin.getCommandManager().registerCommand("feed", feedCommand, "jettunified.feed");
        if (speedEnabled) plugin.getCommandManager().registerCommand("speed", speedCommand, "jettunified.speed");
        if (moreEnabled) plugin.getCommandManager().registerCommand("more", moreCommand, "jettunified.more");
        if (hatEnabled) plugin.getCommandManager().registerCommand("hat", hatCommand, "jettunified.hat");
        if (extinguishEnabled) plugin.getCommandManager().registerCommand("extinguish", extinguishCommand, "jettunified.extinguish");
        if (suicideEnabled) plugin.getCommandManager().registerCommand("suicide", suicideCommand, "jettunified.suicide");
        if (jumpEnabled) plugin.getCommandManager().registerCommand("jump", jumpCommand, "jettunified.jump");
        if (topEnabled) plugin.getCommandManager().registerCommand("top", topCommand, "jettunified.top");
        if (bottomEnabled) plugin.getCommandManager().registerCommand("bottom", bottomCommand, "jettunified.bottom");
        if (tphereEnabled) plugin.getCommandManager().registerCommand("tphere", tphereCommand, "jettunified.tphere");
        if (tpallEnabled) plugin.getCommandManager().registerCommand("tpall", tpallCommand, "jettunified.tpall");
        if (worldEnabled) plugin.getCommandManager().registerCommand("world", worldCommand, "jettunified.world");
        if (sleepEnabled) plugin.getCommandManager().registerCommand("sleep", sleepCommand, "jettunified.sleep");
        if (sleepPercentageEnabled) plugin.getCommandManager().registerCommand("sleeppercentage", sleepPercentageCommand, "jettunified.sleeppercentage");
        if (timeEnabled) plugin.getCommandManager().registerCommand("time", timeCommand, "jettunified.time");
        if (respawnRadiusEnabled) plugin.getCommandManager().registerCommand("respawnradius", respawnRadiusCommand, "jettunified.respawnradius");
        if (pingEnabled) plugin.getCommandManager().registerCommand("ping", pingCommand, "jettunified.ping");
        if (nearEnabled) plugin.getCommandManager().registerCommand("near", nearCommand, "jettunified.near");
        if (seenEnabled) plugin.getCommandManager().registerCommand("seen", seenCommand, "jettunified.seen");
        if (whoisEnabled) plugin.getCommandManager().registerCommand("whois", whoisCommand, "jettunified.whois");
        if (disposalEnabled) plugin.getCommandManager().registerCommand("disposal", disposalCommand, "jettunified.disposal");
        if (clearInventoryEnabled) plugin.getCommandManager().registerCommand("clearinventory", clearInventoryCommand, "jettunified.clearinventory");
        if (giveEnabled) plugin.getCommandManager().registerCommand("give", giveCommand, "jettunified.give");
        if (enchantEnabled) plugin.getCommandManager().registerCommand("enchant", enchantCommand, "jettunified.enchant");
        if (nickEnabled) plugin.getCommandManager().registerCommand("nick", nickCommand, "jettunified.nick");
        if (afkEnabled) plugin.getCommandManager().registerCommand("afk", afkCommand, "jettunified.afk");
        if (ignoreEnabled) plugin.getCommandManager().registerCommand("ignore", ignoreCommand, "jettunified.ignore");
        if (mailEnabled) plugin.getCommandManager().registerCommand("mail", mailCommand, "jettunified.mail");
        if (compassEnabled) plugin.getCommandManager().registerCommand("compass", compassCommand, "jettunified.compass");
        if (tpsEnabled) plugin.getCommandManager().registerCommand("tps", tpsCommand, "jettunified.tps");
        if (weatherEnabled) plugin.getCommandManager().registerCommand("weather", weatherCommand, "jettunified.weather");
        if (spawnMobEnabled) plugin.getCommandManager().registerCommand("spawnmob", spawnMobCommand, "jettunified.spawnmob");
        if (fireballEnabled) plugin.getCommandManager().registerCommand("fireball", fireballCommand, "jettunified.fireball");
        if (nukeEnabled) plugin.getCommandManager().registerCommand("nuke", nukeCommand, "jettunified.nuke");
        if (antiochEnabled) plugin.getCommandManager().registerCommand("antioch", antiochCommand, "jettunified.antioch");
        if (bigTreeEnabled) plugin.getCommandManager().registerCommand("bigtree", bigTreeCommand, "jettunified.bigtree");
        // A single MsgCommand instance answers to msg, tell and w, and a single ReplyCommand to
        // reply and r. All five share jettunified.msg and are switched together by msg.enabled.
        if (msgEnabled) {
            plugin.getCommandManager().registerCommand("msg", msgCommand, "jettunified.msg");
            plugin.getCommandManager().registerCommand("tell", msgCommand, "jettunified.msg");
            plugin.getCommandManager().registerCommand("w", msgCommand, "jettunified.msg");
            plugin.getCommandManager().registerCommand("reply", replyCommand, "jettunified.msg");
            plugin.getCommandManager().registerCommand("r", replyCommand, "jettunified.msg");
        }
        if (ptimeEnabled) plugin.getCommandManager().registerCommand("ptime", ptimeCommand, "jettunified.ptime");
        if (spawnerEnabled) plugin.getCommandManager().registerCommand("spawner", spawnerCommand, "jettunified.spawner");
        // Both power tool commands share the jettunified.powertool node and the powertool.enabled
        // switch.
        if (powerToolEnabled) {
            plugin.getCommandManager().registerCommand("powertool", powerToolCommand, "jettunified.powertool");
            plugin.getCommandManager().registerCommand("powertooltoggle", powerToolToggleCommand, "jettunified.powertool");
        }
        if (getposEnabled) plugin.getCommandManager().registerCommand("getpos", getPosCommand, "jettunified.getpos");
        if (playtimeEnabled) plugin.getCommandManager().registerCommand("playtime", playTimeCommand, "jettunified.playtime");
        if (itemNameEnabled) plugin.getCommandManager().registerCommand("itemname", itemNameCommand, "jettunified.itemname");
        if (itemLoreEnabled) plugin.getCommandManager().registerCommand("itemlore", itemLoreCommand, "jettunified.itemlore");
        if (skullEnabled) plugin.getCommandManager().registerCommand("skull", skullCommand, "jettunified.skull");
    }
    
    /**
     * Unregisters every name whatever the current flags, so a command registered in the previous
     * cycle is removed even if the config has since disabled it.
     */
    private void unregisterCommands() {
        plugin.getCommandManager().unregisterCommand("fly");
        plugin.getCommandManager().unregisterCommand("god");
        plugin.getCommandManager().unregisterCommand("heal");
        plugin.getCommandManager().unregisterCommand("feed");
        plugin.getCommandManager().unregisterCommand("speed");
        plugin.getCommandManager().unregisterCommand("more");
        plugin.getCommandManager().unregisterCommand("hat");
        plugin.getCommandManager().unregisterCommand("extinguish");
        plugin.getCommandManager().unregisterCommand("suicide");
        plugin.getCommandManager().unregisterCommand("jump");
        plugin.getCommandManager().unregisterCommand("top");
        plugin.getCommandManager().unregisterCommand("bottom");
        plugin.getCommandManager().unregisterCommand("tphere");
        plugin.getCommandManager().unregisterCommand("tpall");
        plugin.getCommandManager().unregisterCommand("world");
        plugin.getCommandManager().unregisterCommand("sleep");
        plugin.getCommandManager().unregisterCommand("sleeppercentage");
        plugin.getCommandManager().unregisterCommand("time");
        plugin.getCommandManager().unregisterCommand("respawnradius");
        plugin.getCommandManager().unregisterCommand("ping");
        plugin.getCommandManager().unregisterCommand("near");
        plugin.getCommandManager().unregisterCommand("seen");
        plugin.getCommandManager().unregisterCommand("whois");
        plugin.getCommandManager().unregisterCommand("disposal");
        plugin.getCommandManager().unregisterCommand("clearinventory");
        plugin.getCommandManager().unregisterCommand("give");
        plugin.getCommandManager().unregisterCommand("enchant");
        plugin.getCommandManager().unregisterCommand("nick");
        plugin.getCommandManager().unregisterCommand("afk");
        plugin.getCommandManager().unregisterCommand("ignore");
        plugin.getCommandManager().unregisterCommand("mail");
        plugin.getCommandManager().unregisterCommand("compass");
        plugin.getCommandManager().unregisterCommand("tps");
        plugin.getCommandManager().unregisterCommand("weather");
        plugin.getCommandManager().unregisterCommand("spawnmob");
        plugin.getCommandManager().unregisterCommand("fireball");
        plugin.getCommandManager().unregisterCommand("nuke");
        plugin.getCommandManager().unregisterCommand("antioch");
        plugin.getCommandManager().unregisterCommand("bigtree");
        plugin.getCommandManager().unregisterCommand("msg");
        plugin.getCommandManager().unregisterCommand("tell");
        plugin.getCommandManager().unregisterCommand("w");
        plugin.getCommandManager().unregisterCommand("reply");
        plugin.getCommandManager().unregisterCommand("r");
        plugin.getCommandManager().unregisterCommand("ptime");
        plugin.getCommandManager().unregisterCommand("spawner");
        plugin.getCommandManager().unregisterCommand("powertool");
        plugin.getCommandManager().unregisterCommand("powertooltoggle");
        plugin.getCommandManager().unregisterCommand("getpos");
        plugin.getCommandManager().unregisterCommand("playtime");
        plugin.getCommandManager().unregisterCommand("itemname");
        plugin.getCommandManager().unregisterCommand("itemlore");
        plugin.getCommandManager().unregisterCommand("skull");
    }
    
    /**
     * Only online players need this, because the quit handler already clears the flag for anyone
     * who left. Players outside the set keep whatever invulnerable state they had.
     */
    private void disableGodModeForAll() {
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (godModePlayers.contains(player.getUniqueId())) {
                player.setInvulnerable(false);
            }
        }
    }
    
    // ═══════════════════════════════════════════════════════
    // MESSAGE PARSING & LISTENER
    // ═══════════════════════════════════════════════════════

    private Component parseMessage(String raw) {
        // Null or empty text gives an empty component, so a key configured as "" sends an empty
        // line instead of failing.
        if (raw == null || raw.isEmpty()) {
            return Component.empty();
        }

        // The choice only checks that both '<' and '>' occur anywhere. "<green>Hi" goes to
        // MiniMessage, "&aHi" goes to the legacy '&' parser, and "&a5 < 6" has no '>' so it also
        // goes to legacy. A string that mixes tags with '&' codes is parsed only by MiniMessage.
        if (raw.contains("<") && raw.contains(">")) {
            return MiniMessage.miniMessage().deserialize(raw);
        } else {
            return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
        }
    }

    /**
     * A non-static inner class, so its handlers read and change the module's sets and map
     * directly.
     */
    private final class AdminToolsListener implements Listener {
        
        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            // Quitting turned the flag off but kept the UUID, so rejoining players in the set
            // become invulnerable again.
            if (godModePlayers.contains(player.getUniqueId())) {
                player.setInvulnerable(true);
            }
            // Apply nickname (visual only — real name preserved).
            String nick = socialStore.getNick(player.getUniqueId());
            // Only the display name changes; getName and the UUID are untouched, so lookups by
            // real name still work.
            if (nick != null && !nick.isBlank()) {
                player.displayName(net.kyori.adventure.text.Component.text(nick));
            }
            // Notify of unread mail count.
            int unread = socialStore.countUnread(player.getUniqueId());
            // The unread count fills both {count} and <count> in the mail-notify message; nothing
            // is sent when there is no unread mail.
            if (unread > 0) {
                sendMessage(player, "mail-notify", "count", String.valueOf(unread));
            }
        }
        
        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent event) {
            Player player = event.getPlayer();
            // Clears the live flag while leaving the UUID in the set, so god mode returns on
            // rejoin.
            if (godModePlayers.contains(player.getUniqueId())) {
                player.setInvulnerable(false);
            }
            // Removes the player's AFK mark on quit, so a rejoining player starts as not AFK and
            // no return broadcast is sent for them.
            afkPlayers.remove(player.getUniqueId());
        }

        @EventHandler
        public void onPlayerMove(PlayerMoveEvent event) {
            // Cheap check: only fire when player actually moved a block.
            if (event.getTo() == null) return;
            // Compares whole-block coordinates, so turning the head or moving within one block
            // does not count. For example, moving from x 10.2 to 10.8 at the same y and z is
            // ignored, while moving from 10.8 to 11.1 clears AFK.
            if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                    && event.getFrom().getBlockY() == event.getTo().getBlockY()
                    && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;
            Player p = event.getPlayer();
            // remove returns true only if the player was marked, so the broadcast goes out once
            // per AFK period and not on every later step.
            if (afkPlayers.remove(p.getUniqueId())) {
                for (Player online : org.bukkit.Bukkit.getOnlinePlayers()) {
                    // Sent to every online player, including the one who moved, with their real
                    // name in the player placeholder.
                    sendMessage(online, "afk-off-broadcast", "player", p.getName());
                }
            }
        }

        @EventHandler
        public void onPlayerChat(org.bukkit.event.player.AsyncPlayerChatEvent event) {
            Player p = event.getPlayer();
            // Chatting clears AFK with a private afk-off message to the sender only, unlike
            // movement, which broadcasts.
            if (afkPlayers.remove(p.getUniqueId())) {
                sendMessage(p, "afk-off");
            }
        }
        
        @EventHandler
        public void onEntityDamage(EntityDamageEvent event) {
            // Cancels every kind of damage to a listed player, including fall, fire and void, as a
            // second layer on top of setInvulnerable.
            if (!(event.getEntity() instanceof Player player)) return;
            if (!godModePlayers.contains(player.getUniqueId())) return;
            event.setCancelled(true);
        }

        /**
         * Cancels damage dealt to players by tracked nuke TNT.
         * Runs at HIGH priority so later handlers receive an already-cancelled event.
         */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onNukeTntDamage(EntityDamageByEntityEvent event) {
            // Only players are shielded; tracked TNT still damages mobs and other entities.
            if (!(event.getEntity() instanceof Player)) return;
            // Only primed TNT whose UUID was registered through trackNukeTnt qualifies; ordinary
            // TNT still damages players.
            if (event.getDamager() instanceof org.bukkit.entity.TNTPrimed tnt
                    && nukeTntIds.contains(tnt.getUniqueId())) {
                event.setCancelled(true);
            }
        }

        /**
         * Clean up TNT entity tracking after explosion so the set doesn't grow unbounded.
         * Runs at MONITOR so it fires after all other handlers.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onNukeTntExplode(EntityExplodeEvent event) {
            // Since ignoreCancelled is not set, the entry is dropped even if another plugin
            // cancelled the explosion. TNT that disappears without exploding stays listed until
            // untrackNukeTnt or onDisable.
            if (event.getEntity() instanceof org.bukkit.entity.TNTPrimed tnt) {
                nukeTntIds.remove(tnt.getUniqueId());
            }
        }
    }
}
