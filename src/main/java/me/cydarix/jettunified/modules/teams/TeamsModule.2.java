package me.cydarix.jettunified.modules.teams;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.cydarix.jettunified.RankDisplayManager;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.smpcore.WorldRulesGuard;
import me.cydarix.jettunified.modules.tab.TabModule;
import me.cydarix.jettunified.util.TabTrace;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class TeamsModule extends BaseModule {
    private final Map<UUID, TeleportSession> activeTeleports = new ConcurrentHashMap<>();
    private final Set<String> supportedTeamColors = new LinkedHashSet<>(Arrays.asList(
            "red",
            "blue",
            "green",
            "yellow",
            "gold",
            "gray",
            "white",
            "dark_red",
            "dark_blue",
            "dark_green",
            "dark_gray",
            "aqua",
            "dark_aqua",
            "light_purple"
    ));
    private int teleportDelaySeconds = 3;
    private boolean teleportCancelOnMove = true;
    private int maxTeamWarps = 5;
    private boolean nametagEnabled = false;
    private boolean teamTabPrefixEnabled = true;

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

    private class TeamMoveListener implements Listener {
        @EventHandler
        public void onPlayerMove(PlayerMoveEvent event) {
            Player player = event.getPlayer();
            TeleportSession session = activeTeleports.get(player.getUniqueId());
            if (session == null || !session.isCancelOnMove()) return;
            if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                    && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;
            session.cancel(true);
            activeTeleports.remove(player.getUniqueId());
        }
    }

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
            this.cancelOnMove = teleportCancelOnMove;
            this.destination = destination;
        }

        public boolean isCancelOnMove() { return cancelOnMove; }

        public void start() {
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 0L, 20L);
        }

        private void tick() {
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
            String countdownMsg = getMessages().getString("messages.teleport-countdown", "<yellow>Teleporting in <aqua>" + remainingSeconds + "</aqua>...");
            player.sendActionBar(MiniMessage.miniMessage().deserialize(countdownMsg.replace("{seconds}", String.valueOf(remainingSeconds))));
            remainingSeconds--;
        }

        public void cancel(boolean sendCancelMessage) {
            if (task != null && !task.isCancelled()) task.cancel();
            activeTeleports.remove(playerId);
            if (player.isOnline()) {
                player.sendActionBar(Component.empty());
                if (sendCancelMessage) player.sendMessage(MiniMessage.miniMessage().deserialize(getMessages().getString("messages.teleport-cancelled", "<red>Teleport cancelled.</red>")));
            }
        }
    }

    public boolean teamWarpExists(String teamKey, String warpName) {
        if (teamKey == null || warpName == null || !teamExists(teamKey)) return false;
        return getStorage().contains("teams." + teamKey + ".warps." + warpName.toLowerCase(Locale.ROOT));
    }

    public Set<String> getTeamWarpNames(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) return Collections.emptySet();
        if (!getStorage().contains("teams." + teamKey + ".warps")) return Collections.emptySet();
        return getStorage().getConfigurationSection("teams." + teamKey + ".warps").getKeys(false);
    }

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

    public void deleteTeamWarp(String teamKey, String warpName) {
        if (teamKey == null || warpName == null || !teamWarpExists(teamKey, warpName)) return;
        getStorage().set("teams." + teamKey + ".warps." + warpName.toLowerCase(Locale.ROOT), null);
        saveStorage();
    }

    public boolean canCreateTeamWarp(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) return false;
        return getTeamWarpNames(teamKey).size() < maxTeamWarps;
    }

    public int getMaxTeamWarps() { return maxTeamWarps; }

    public String getTeamTitle(String teamKey, UUID playerUUID) {
        if (teamKey == null || playerUUID == null || !teamExists(teamKey)) return null;
        return getStorage().getString("teams." + teamKey + ".titles." + playerUUID.toString());
    }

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

    public String formatTeamMemberDisplayName(String teamKey, UUID playerUUID) {
        String displayName = formatPlayerName(playerUUID);
        String title = getTeamTitle(teamKey, playerUUID);
        if (title == null || title.isBlank()) return displayName;
        return displayName + " (" + title + ")";
    }

    public UUID getTeamOwnerUUID(String teamKey) {
        if (teamKey == null) return null;
        String owner = getStorage().getString("teams." + teamKey + ".owner");
        if (owner == null) return null;
        try { return UUID.fromString(owner); } catch (IllegalArgumentException exception) { return null; }
    }

    public TeamRole getTeamRole(String teamKey, UUID playerUUID) {
        if (teamKey == null || playerUUID == null || !teamExists(teamKey)) return TeamRole.MEMBER;
        if (playerUUID.equals(getTeamOwnerUUID(teamKey))) return TeamRole.OWNER;
        String storedRole = getStorage().getString("teams." + teamKey + ".roles." + playerUUID.toString(), "");
        return TeamRole.fromString(storedRole);
    }

    public boolean isTeamOwner(UUID playerUUID, String teamKey) {
        return getTeamRole(teamKey, playerUUID) == TeamRole.OWNER;
    }

    public boolean isTeamAdmin(UUID playerUUID, String teamKey) {
        TeamRole role = getTeamRole(teamKey, playerUUID);
        return role == TeamRole.OWNER || role == TeamRole.ADMIN;
    }

    public boolean isTeamMember(UUID playerUUID, String teamKey) {
        if (teamKey == null || playerUUID == null || !teamExists(teamKey)) return false;
        if (playerUUID.equals(getTeamOwnerUUID(teamKey))) return true;
        return getTeamMembers(teamKey).contains(playerUUID);
    }

    public String getPlayerTeamKey(UUID playerUUID) {
        if (playerUUID == null) return null;
        for (String teamKey : getTeamKeys()) if (isTeamMember(playerUUID, teamKey)) return teamKey;
        return null;
    }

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

    public String getTeamColor(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) return "white";
        String stored = getStorage().getString("teams." + teamKey + ".color", "white");
        return supportedTeamColors.contains(stored == null ? "white" : stored.toLowerCase(Locale.ROOT)) ? stored.toLowerCase(Locale.ROOT) : "white";
    }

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


    private boolean isTabModuleControllingListName() {
        me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("tab");
        if (mod instanceof TabModule tab) {
            return tab.isEnabled() && tab.isTabFormattingEnabled();
        }
        return false;
    }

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

    private Scoreboard getTabBoardIfEnabled(Player player) {
        me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("tab");
        if (mod instanceof TabModule tab && tab.isScoreboardEnabled()) return tab.getPlayerBoard(player);
        return null;
    }

    private boolean isTabEnabled() {
        me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("tab");
        return mod instanceof TabModule tab && tab.isEnabled();
    }

    private boolean isTabHandlingNametag() {
        return isTabModuleControllingListName();
    }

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
            team.setSuffix(teamTabPrefixEnabled ? " " : "");
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
            for (Player member : getOnlineTeamPlayers(teamKey)) if (!team.hasEntry(member.getName())) team.addEntry(member.getName());
            String after = null;
            try { after = team.getPrefix(); } catch (Exception ignored) {}
            TabTrace.log("Teams.ensureNametagTeam", viewer, before, after, "team=" + teamName + " nametagEnabled=" + nametagEnabled);
        } catch (Exception ignored) {}
    }

    private void removeNametagTeam(Scoreboard board, Player player) {
        if (isTabHandlingNametag()) return;
        if (board == null || player == null) return;
        for (Team t : new HashSet<>(board.getTeams())) {
            if (t.getName().startsWith("jettunified-team-") && t.hasEntry(player.getName())) t.removeEntry(player.getName());
        }
    }

}
