package me.cydarix.jettunified.modules.teams;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.cydarix.jettunified.modules.BaseModule;

import org.bukkit.inventory.Inventory;

public class TeamsModule extends BaseModule {
    private final Map<String, Inventory> cachedTeamEnderChests = new ConcurrentHashMap<>();
    private int inviteExpireSeconds = 60;
    private boolean allowTeamCreation = true;
    private boolean nametagEnabled = false;
    private boolean teamTabPrefixEnabled = true;

    /**
     * Re-applies team branding to all online players: a fallback list name when TAB and Rank
     * are both off, then nametags, then a final TAB formatting update.
     */
    public void refreshAllPlayerVisuals() {
        boolean tabControlling = isTabModuleControllingListName();
        boolean tabEnabled = isTabEnabled();

        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            String teamKey = getPlayerTeamKey(player.getUniqueId());

            // ── Step 1: No team, drop any team nametag ─────────────────────────
            if (teamKey == null) {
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
                me.cydarix.jettunified.RankDisplayManager rdm2 = plugin.getRankDisplayManager();
                boolean rankOn = rdm2 != null && rdm2.isEnabled() && rdm2.isTabEnabled();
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
                        String teamBefore = null;
                        try { teamBefore = player.getPlayerListName(); } catch (Exception ignored) {}
                        String teamAfter = null;
                        try { teamAfter = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(result); } catch (Exception ignored) {}
                        me.cydarix.jettunified.util.TabTrace.log(
                                "Teams.refreshAllPlayerVisuals team fallback", player, teamBefore, teamAfter,
                                "TAB OFF Rank OFF Team ON");
                        try { player.playerListName(result); }
                        catch (Exception ignored) {
                            try { player.setPlayerListName(teamPrefix + player.getName()); } catch (Exception ignored2) {}
                        }
                    } else {
                        String teamBefore = null;
                        try { teamBefore = player.getPlayerListName(); } catch (Exception ignored) {}
                    }
                }
            }

            // ── Step 3: Nametags ────────────────────────────────────────────────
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

        // ── Step FINAL: Force TAB update last ──────────────────────────────────
        if (tabEnabled) {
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
        if (teamKey == null || !teamExists(teamKey)) return;
        boolean tabControlling = isTabModuleControllingListName();
        boolean tabEnabled = isTabEnabled();
        java.util.Set<UUID> teamMembers = getTeamMembers(teamKey);
        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (!teamMembers.contains(player.getUniqueId())) continue;

            // TAB off: clear the listName. TAB on but not controlling it: Team writes the listName.
            if (!tabEnabled) {
                try { player.setPlayerListName(null); } catch (Exception ignored) {}
                try { player.playerListName(null); } catch (Exception ignored) {}
            } else if (!tabControlling) {
                // TAB is on but not controlling the listName (e.g. DH/LP). Team owns the listName.
                player.setPlayerListName(buildTeamListName(teamKey, player.getName(), player));
            }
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
                    for (org.bukkit.scoreboard.Team t : new java.util.HashSet<>(mainBoard.getTeams())) {
                        if (t.getName().startsWith("jettunified-team-") && t.hasEntry(player.getName())) {
                            try { t.removeEntry(player.getName()); } catch (Exception ignored) {}
                        }
                    }
                }
            }
        }
    }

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

    public boolean createTeam(String teamName, UUID ownerUUID) {
        if (!allowTeamCreation || teamName == null || ownerUUID == null) {
            return false;
        }

        String teamKey = getTeamKey(teamName);
        if (teamKey == null || teamKey.isEmpty() || teamExists(teamKey)) {
            return false;
        }

        TeamData team = new TeamData(UUID.randomUUID().toString(), teamName.trim(), ownerUUID);
        team.getMembers().add(ownerUUID);

        getStorage().set("teams." + teamKey + ".uuid", team.getUuid());
        getStorage().set("teams." + teamKey + ".display-name", team.getName());
        getStorage().set("teams." + teamKey + ".owner", ownerUUID.toString());
        getStorage().set("teams." + teamKey + ".color", team.getColor());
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
        refreshAllPlayerVisuals();
        refreshTabForTeamChange();
        return true;
    }

    public boolean disbandTeam(String teamKey) {
        if (teamKey == null || !teamExists(teamKey)) {
            return false;
        }

        Set<UUID> disbandedMembers = new LinkedHashSet<>(getTeamMembers(teamKey));
        cachedTeamEnderChests.remove(teamKey);
        getStorage().set("teams." + teamKey, null);
        for (UUID memberUUID : disbandedMembers) {
            refreshPlayerVisuals(memberUUID);
        }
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

    public boolean hasInvite(UUID playerUUID) {
        pruneExpiredInvites();
        return playerUUID != null && getStorage().contains("invites." + playerUUID.toString() + ".team");
    }

    public String getInviteTeamKey(UUID playerUUID) {
        if (playerUUID == null) {
            return null;
        }
        return getStorage().getString("invites." + playerUUID.toString() + ".team");
    }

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

    public boolean kickMember(String teamKey, UUID actorUUID, UUID targetUUID) {
        if (teamKey == null || actorUUID == null || targetUUID == null || !teamExists(teamKey)) {
            return false;
        }

        if (!isTeamMember(actorUUID, teamKey) || isTeamOwner(targetUUID, teamKey)) {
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
}
