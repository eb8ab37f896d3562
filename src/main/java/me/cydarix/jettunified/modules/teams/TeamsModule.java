package me.cydarix.jettunified.modules.teams;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.BaseModule;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

public class TeamsModule extends BaseModule {
    private final TeamCommand teamCommand;
    private final TeamChatListener chatListener = new TeamChatListener();
    private final TeamMoveListener moveListener = new TeamMoveListener();
    private Listener publicChatListener;
    private Listener allyChatListenerRef;
    private Listener teamPvpListenerRef;
    private Listener teamJoinListenerRef;
    private Listener teamEnderChestListenerRef;
    private Listener teamGuiListenerRef;
    private boolean listenersRegistered;
    private final Set<UUID> teamChatEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> teamChatSpyEnabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> allyChatEnabled = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> pendingDisbandConfirmations = new ConcurrentHashMap<>();
    private final NamespacedKey guiActionKey;
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, TeleportSession> activeTeleports = new ConcurrentHashMap<>();
    private final Map<String, Inventory> cachedTeamEnderChests = new ConcurrentHashMap<>();
    private final Set<String> supportedTeamColors = new LinkedHashSet<>(Arrays.asList(
            "red", "blue", "green", "yellow", "gold", "gray", "white",
            "dark_red", "dark_blue", "dark_green", "dark_gray", "aqua", "dark_aqua", "light_purple"
    ));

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
    private boolean allyWarningTitleEnabled = true;
    private boolean allyWarningSoundEnabled = true;

    private BukkitTask inviteCleanupTask;
    private BukkitTask allyCleanupTask;

    public TeamsModule(JettUnified plugin) {
        super(plugin, "teams", true);
        setDisplayName("Teams");
        setDescription("Full team management system.");
        setCommands(Arrays.asList("/team", "/teams"));
        setIcon(Material.GOLDEN_SWORD);
        setPermission("jettunified.team");
        setConfigPath("modules.teams");

        this.teamCommand = new TeamCommand(plugin, this);
        this.guiActionKey = new NamespacedKey(plugin, "team_gui_action");
    }

    @Override
    protected void onEnable() {
        loadSettings();
        pruneExpiredInvites();
        pendingDisbandConfirmations.clear();

        plugin.getCommandManager().registerCommand("team", teamCommand, "jettunified.team");
        registerEventListeners();

        this.inviteCleanupTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::pruneExpiredInvites, 20L, 20L);
        this.allyCleanupTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::pruneExpiredAllyRequests, 20L, 20L);

        refreshAllPlayerVisuals();
        refreshCommandTree();
    }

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
        unregisterEventListeners();
        resetAllPlayerScoreboards();
        pendingDisbandConfirmations.clear();

        plugin.getCommandManager().unregisterCommand("team");
    }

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

    @Override
    protected void onReload() {
        loadSettings();
        pruneExpiredInvites();
    }

    private void loadSettings() {
        maxTeamNameLength = 16;
        allowTeamCreation = true;
        inviteExpireSeconds = 60;
        disbandConfirmSeconds = 10;
        boolean previousNametagEnabled = nametagEnabled;
        boolean previousTabPrefixEnabled = teamTabPrefixEnabled;
        boolean previousChatPrefixEnabled = teamChatPrefixEnabled;
        int previousEnderChestSize = teamEnderChestSize;
        if (getConfig() == null) {
            return;
        }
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
            this.teamEnderChestSize = configuredEnderChestSize == 54 ? 54 : 27;
        } catch (Exception ex) {
            plugin.getLogger().warning("[TeamsModule] Failed to load team.enderchest.size, using default: " + ex.getMessage());
            this.teamEnderChestSize = 27;
        }

        if (previousEnderChestSize != this.teamEnderChestSize) {
            refreshEnderChestCache(previousEnderChestSize, this.teamEnderChestSize);
        }

        if (previousNametagEnabled != nametagEnabled || previousTabPrefixEnabled != teamTabPrefixEnabled
                || previousChatPrefixEnabled != teamChatPrefixEnabled) {
            refreshAllPlayerVisuals();
        }

        plugin.getLogger().info("[TeamsModule] Settings loaded: allowTeamCreation=" + allowTeamCreation + ", maxTeamNameLength=" + maxTeamNameLength + ", inviteExpireSeconds=" + inviteExpireSeconds + ", disbandConfirmSeconds=" + disbandConfirmSeconds + ", teamEnderChestSize=" + teamEnderChestSize + ", nametagEnabled=" + nametagEnabled + ", tabPrefixEnabled=" + teamTabPrefixEnabled + ", chatPrefixEnabled=" + teamChatPrefixEnabled);
    }

    private void refreshCommandTree() {
        plugin.getServer().getScheduler().runTask(plugin, () ->
                plugin.getServer().getOnlinePlayers().forEach(player -> {
                    try {
                        player.updateCommands();
                    } catch (NoSuchMethodError ignored) {
                    }
                }));
    }

    public boolean isValidTeamName(String teamName) {
        if (teamName == null) return false;
        String trimmedName = teamName.trim();
        if (trimmedName.isEmpty() || trimmedName.length() > maxTeamNameLength) return false;
        return trimmedName.matches("[A-Za-z0-9_-]+");
    }

    public String getTeamKey(String teamName) {
        if (teamName == null) return null;
        String trimmed = teamName.trim();
        if (trimmed.isEmpty()) return null;

        String lowered = trimmed.toLowerCase(Locale.ROOT);
        if (getStorage() != null && getStorage().contains("teams." + lowered + ".owner")) {
            return lowered;
        }

        for (String key : getTeamKeys()) {
            String displayName = getStorage().getString("teams." + key + ".display-name", "");
            if (displayName.equalsIgnoreCase(trimmed)) {
                return key;
            }
        }

        return lowered;
    }

    public boolean teamExists(String input) {
        String key = getTeamKey(input);
        return key != null && !key.isEmpty() && getStorage().contains("teams." + key + ".owner");
    }

    public Set<String> getTeamKeys() {
        if (getStorage() == null || !getStorage().contains("teams")) {
            return Collections.emptySet();
        }
        return getStorage().getConfigurationSection("teams").getKeys(false);
    }

    public String getTeamDisplayName(String teamKey) {
        if (teamKey == null) {
            return null;
        }
        String displayName = getStorage().getString("teams." + teamKey + ".display-name");
        return displayName == null || displayName.isBlank() ? teamKey : displayName.trim();
    }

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

    public boolean isTeamOpen(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return false;
        }
        if (getStorage().contains("teams." + teamKey + ".open")) {
            return getStorage().getBoolean("teams." + teamKey + ".open", false);
        }
        return "OPEN".equalsIgnoreCase(getStorage().getString("teams." + teamKey + ".privacy", "OPEN"));
    }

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
        refreshAllPlayerVisuals();
        return true;
    }

    public boolean toggleTeamOpen(String teamKey, UUID ownerUUID) {
        if (teamKey == null || ownerUUID == null || !teamExists(teamKey) || !isTeamOwner(ownerUUID, teamKey)) {
            return false;
        }
        boolean nextOpen = !isTeamOpen(teamKey);
        getStorage().set("teams." + teamKey + ".open", nextOpen);
        getStorage().set("teams." + teamKey + ".privacy", nextOpen ? "OPEN" : "INVITE_ONLY");
        saveStorage();
        return nextOpen;
    }

    public void setTeamHome(String teamKey, Location location) {
        setTeamHome(teamKey, location, null);
    }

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
        getStorage().set("teams." + teamKey + ".home", null);
        saveStorage();
    }

    public boolean teamHomeExists(String teamKey) {
        return hasTeamHome(teamKey);
    }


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


    private class AllyChatListener implements Listener {
        @EventHandler
        public void onPlayerChat(AsyncPlayerChatEvent event) {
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

    private class TeamEnderChestListener implements Listener {
        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (event.getInventory().getHolder() instanceof TeamEnderChestHolder holder) {
                saveTeamEnderChest(holder.teamKey, event.getInventory());
            }
        }
    }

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

            session.cancel(true);
            activeTeleports.remove(player.getUniqueId());
        }
    }

}
