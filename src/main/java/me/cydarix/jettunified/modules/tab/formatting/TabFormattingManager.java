/*
 * Builds each player's tab-list name and overhead nametag from rank prefixes and suffixes, a
 * teams-module prefix and the player's display name. It writes the name to the player list and the
 * nametag to per-player scoreboard teams. load reads the config flags and must run before update
 * does anything. update resolves placeholders through the group and placeholder services and
 * caches a key of the resolved parts per player, so the list name is resent only when a part
 * changes. It then pushes the nametag prefix and suffix to a JU_Tab_ team on every board the
 * online players use. clear and clearAll undo both.
 */
package me.cydarix.jettunified.modules.tab.formatting;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.commands.admintools.Nicknames;
import me.cydarix.jettunified.modules.tab.condition.ConditionManager;
import me.cydarix.jettunified.modules.tab.group.GroupManager;
import me.cydarix.jettunified.modules.tab.placeholder.PlaceholderResolver;
import me.cydarix.jettunified.modules.tab.util.TextUtil;
import me.cydarix.jettunified.util.TabTrace;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class TabFormattingManager {

    private final JettUnified plugin;
    private final PlaceholderResolver placeholders;
    private final GroupManager groups;
    private final ConditionManager conditions;

    private boolean enabled = true;
    /**
     * Expression checked per player; when it passes, that player's formatting is removed instead
     * of applied. A blank config value is stored as null, meaning no condition.
     */
    private String disableCondition = null;

    private boolean showRank = true;
    private boolean showTeam = true;

    /**
     * Last cache key written per player UUID; it is emptied on load and clear so the next update
     * always rewrites the list name.
     */
    private final Map<UUID, String> lastListName = new HashMap<>();
    /**
     * Board made by ensureScoreboard; team writes go to the players' own or the main board
     * instead, and this one is only emptied in clearAll.
     */
    private Scoreboard scoreboard;
    private final Map<String, Team> groupTeams = new HashMap<>();

    public TabFormattingManager(JettUnified plugin, PlaceholderResolver placeholders,
                                 GroupManager groups, ConditionManager conditions) {
        this.plugin = plugin;
        this.placeholders = placeholders;
        this.groups = groups;
        this.conditions = conditions;
    }

    public void load(YamlConfiguration config) {
        ConfigurationSection sec = config.getConfigurationSection("tablist-name-formatting");
        // A missing tablist-name-formatting section turns the feature off; the other fields keep
        // their previous values.
        if (sec == null) {
            enabled = false;
            return;
        }

        enabled = sec.getBoolean("enabled", true);
        disableCondition = sec.getString("disable-condition", null);
        if (disableCondition != null && disableCondition.isBlank()) disableCondition = null;

        // show-rank and show-team are read from a top-level format section, not from the
        // formatting section, and fall back to true when it is absent.
        ConfigurationSection fmtSec = config.getConfigurationSection("format");
        if (fmtSec != null) {
            showRank = fmtSec.getBoolean("show-rank", true);
            showTeam = fmtSec.getBoolean("show-team", true);
        } else {
            showRank = true;
            showTeam = true;
        }

        // Emptied so a reload forces every player's list name to be rewritten on the next update.
        lastListName.clear();
        if (enabled) {
            ensureScoreboard();
        }
    }

    private void ensureScoreboard() {
        org.bukkit.scoreboard.ScoreboardManager manager = plugin.getServer().getScoreboardManager();
        // With no scoreboard manager the board is left unset, and clearAll later has nothing to
        // empty.
        if (manager == null) return;
        if (scoreboard == null) {
            scoreboard = manager.getNewScoreboard();
        }
    }

    private String getTeamPrefixForTab(org.bukkit.entity.Player player) {
        try {
            me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("teams");
            // Returns empty when the teams module is absent, of another type, disabled, or when
            // any lookup throws, so the tab name still renders without it.
            if (!(mod instanceof me.cydarix.jettunified.modules.teams.TeamsModule teams) || !teams.isEnabled()) return "";
            String p = teams.getTabPrefixForPlayer(player);
            return p != null ? p : "";
        } catch (Exception e) {
            return "";
        }
    }

    private boolean isTeamsNametagEnabled() {
        try {
            me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("teams");
            // Read by clear to decide whether a JU_Tab_ team may be unregistered or must stay
            // while the teams module drives nametags.
            if (!(mod instanceof me.cydarix.jettunified.modules.teams.TeamsModule teams)) return false;
            return teams.isEnabled() && teams.isNametagEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public void update(Player player) {
        if (!enabled) return;

        // Going through evaluate means both a stored condition name and a raw expression work
        // here; a true result strips the formatting and skips everything below.
        if (disableCondition != null && conditions.evaluate(player, disableCondition)) {
            clear(player);
            return;
        }

        // Rank parts are fetched only when the rank display manager exists and has tab output
        // enabled; otherwise all four stay empty.
        boolean rankEnabled = plugin.getRankDisplayManager() != null && plugin.getRankDisplayManager().isTabEnabled();

        String rawTabPrefix = rankEnabled ? groups.getEffectiveTabPrefix(player) : "";
        String rawTabSuffix = rankEnabled ? groups.getEffectiveTabSuffix(player) : "";
        String rawTagPrefix = rankEnabled ? groups.getEffectiveTagPrefix(player) : "";
        String rawTagSuffix = rankEnabled ? groups.getEffectiveTagSuffix(player) : "";

        if (!showRank) {
            rawTabPrefix = "";
            rawTabSuffix = "";
            rawTagPrefix = "";
            rawTagSuffix = "";
        }

        // Placeholders are resolved only when both rank flags hold; any null result is turned into
        // an empty string below, so the cache key and deserialization never see null.
        String rankTabPrefixResolved   = (showRank && rankEnabled) ? placeholders.resolve(player, rawTabPrefix) : "";
        String rankTabSuffixResolved   = (showRank && rankEnabled) ? placeholders.resolve(player, rawTabSuffix) : "";
        String rankTagPrefixResolved   = (showRank && rankEnabled) ? placeholders.resolve(player, rawTagPrefix) : "";
        String rankTagSuffixResolved   = (showRank && rankEnabled) ? placeholders.resolve(player, rawTagSuffix) : "";

        if (rankTabPrefixResolved == null) rankTabPrefixResolved = "";
        if (rankTabSuffixResolved == null) rankTabSuffixResolved = "";
        if (rankTagPrefixResolved == null) rankTagPrefixResolved = "";
        if (rankTagSuffixResolved == null) rankTagSuffixResolved = "";

        String teamPrefixRaw = showTeam ? getTeamPrefixForTab(player) : "";
        if (teamPrefixRaw == null) teamPrefixRaw = "";

        Component rankComp = TextUtil.deserialize(rankTabPrefixResolved);
        Component teamComp = TextUtil.deserialize(teamPrefixRaw);
        // The list name is assembled as rank prefix, team prefix, display name, then rank suffix.
        Component prefixCombined = Component.empty().append(rankComp).append(teamComp);
        Component nameComp = Nicknames.displayNameComponent(plugin, player);
        Component suffixComp = TextUtil.deserialize(rankTabSuffixResolved);
        Component finalComp = Component.empty().append(prefixCombined).append(nameComp).append(suffixComp);

        String displayName = Nicknames.displayName(plugin, player);
        // The key is built from the resolved strings rather than the component, e.g.
        // &c[A]|&9[T]|Alex| when the suffix is empty; an identical key on the next call skips the
        // list-name write.
        String cacheKey = rankTabPrefixResolved + "|" + teamPrefixRaw + "|" + displayName + "|" + rankTabSuffixResolved;
        String last = lastListName.get(player.getUniqueId());
        if (!cacheKey.equals(last)) {
            lastListName.put(player.getUniqueId(), cacheKey); // предотвращаем повторные попытки одной и той же ошибкой
            String before = null;
            // The previous list name is read only for the trace log, and a failure to read it
            // leaves null.
            try { before = player.getPlayerListName(); } catch (Exception ignored) {}
            String after = null;
            try { after = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(finalComp); } catch (Exception ignored) {}
            TabTrace.log("TabFormattingManager.update", player, before, after, "cache miss TAB rank+team");
            // The component setter is tried first; if it throws, the legacy section-string setter
            // is used, and a failure there is dropped.
            try {
                player.playerListName(finalComp);
            } catch (Exception e) {
                try {
                    player.setPlayerListName(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(finalComp));
                } catch (Exception ignored) {}
            }
        }

        // Unlike the list name, the nametag is not cached: each call reapplies the tag prefix, the
        // team prefix fetched again and the tag suffix on every board everyBoard returns.
        Component rankTagComp = TextUtil.deserialize(rankTagPrefixResolved);
        String teamNametagRaw = showTeam ? getTeamPrefixForTab(player) : "";
        Component teamTagComp = TextUtil.deserialize(teamNametagRaw);
        Component nametagPrefixCombined = Component.empty().append(rankTagComp).append(teamTagComp);
        Component nametagSuffixComp = TextUtil.deserialize(rankTagSuffixResolved);
        updateTeam(player, nametagPrefixCombined, nametagSuffixComp);
    }

    /**
     * Returns an existing board and never registers one: a board carrying the JU_TabScoreboard
     * objective, else any personal non-main board, else the main board.
     */
    private org.bukkit.scoreboard.Scoreboard getOrCreateBoard(Player player) {
        // Получаем текущий scoreboard игрока
        org.bukkit.scoreboard.Scoreboard current = player.getScoreboard();
        
        // Если на нашем scoreboard есть наш objective - используем его
        if (current != null && current.getObjective("JU_TabScoreboard") != null) {
            return current;
        }
        
        // Если это не main scoreboard - используем как есть
        if (current != null && current != plugin.getServer().getScoreboardManager().getMainScoreboard()) {
            return current;
        }
        
        // Иначе используем main scoreboard
        org.bukkit.scoreboard.Scoreboard main = plugin.getServer().getScoreboardManager().getMainScoreboard();
        return main != null ? main : current;
    }

    private java.util.Set<org.bukkit.scoreboard.Scoreboard> everyBoard(Player player) {
        java.util.Set<org.bukkit.scoreboard.Scoreboard> boards = new java.util.LinkedHashSet<>();
        // The LinkedHashSet drops duplicates, so a main board shared by many players is written
        // once, and the target's own board is handled first.
        boards.add(getOrCreateBoard(player));
        for (Player other : plugin.getServer().getOnlinePlayers()) boards.add(getOrCreateBoard(other));
        return boards;
    }

    //УЛЬТРА ВАЖНЫЙ МЕТОД, НЕ УДАЛЯТЬ
    private void updateTeam(Player player, Component prefix, Component suffix) {
        // The nametag shows on the player's own board and on every other player's board, where the others see it
        for (org.bukkit.scoreboard.Scoreboard board : everyBoard(player)) updateTeam(player, board, prefix, suffix);
    }

    /**
     * Writes one player's nametag prefix and suffix into that player's JU_Tab_ team on a single
     * board, creating the team when it is missing and moving the player's entry into it.
     */
    private void updateTeam(Player player, org.bukkit.scoreboard.Scoreboard board, Component prefix, Component suffix) {
        // Работает на текущем scoreboard игрока, чтобы nametag был виден! Не убирать такую логику
        if (board == null) return;

        // JU_Tab_ plus the first 8 UUID characters is 15 characters, so the 16-character cut below
        // leaves it unchanged.
        String teamName = "JU_Tab_" + player.getUniqueId().toString().substring(0, 8);
        if (teamName.length() > 16) teamName = teamName.substring(0, 16);
        org.bukkit.scoreboard.Team team = board.getTeam(teamName);
        boolean created = false;
        if (team == null) {
            // registerNewTeam throws when the name is already taken on that board, so the team is
            // looked up once more before giving up on this board.
            try {
                team = board.registerNewTeam(teamName);
                created = true;
            } catch (Exception e) {
                try {
                    team = board.getTeam(teamName);
                    if (team == null) {
                        return;
                    }
                } catch (Exception ex) {
                    return;
                }
            }
        }

        // The before and after prefixes and a board label are collected only for TabTrace: MAIN,
        // TAB for a board with the JU_TabScoreboard objective, or OTHER.
        String beforePrefix = null;
        try { beforePrefix = team.getPrefix() != null ? team.getPrefix().toString() : "null"; } catch (Exception ignored) {}
        String boardId = "unknown";
        try {
            org.bukkit.scoreboard.ScoreboardManager sbm = plugin.getServer().getScoreboardManager();
            if (sbm != null) {
                if (board == sbm.getMainScoreboard()) boardId = "MAIN";
                else if (board.getObjective("JU_TabScoreboard") != null) boardId = "TAB";
                else boardId = "OTHER";
            }
        } catch (Exception ignored) {}
        
        // Any exception from the team writes or tracing is swallowed here, so one failing board
        // does not stop the caller's loop over the remaining boards.
        try {
            team.prefix(prefix);
            team.suffix(suffix);
            
            // Убеждаемся, что entry добавлен в этот team на текущем scoreboard
            if (!team.hasEntry(player.getName())) {
                // Удаляем из других teams на этом scoreboard, если есть
                for (org.bukkit.scoreboard.Team t : board.getTeams()) {
                    if (t != team && t.hasEntry(player.getName())) {
                        t.removeEntry(player.getName());
                    }
                }
                // A name can sit in only one team per board, which is why the other teams were
                // emptied of it first.
                team.addEntry(player.getName());
            }

            String afterPrefix = null;
            try { afterPrefix = team.getPrefix() != null ? team.getPrefix().toString() : "null"; } catch (Exception ignored) {}
            String prefixStr = null;
            try { prefixStr = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().serialize(prefix); } catch (Exception ignored) {}
            // The logged prefix is cut to its first 30 characters.
            TabTrace.log("TabFormattingManager.updateTeam", player, beforePrefix, afterPrefix, "team=" + teamName + " board=" + boardId + " created=" + created + " prefixComp=" + (prefixStr != null ? prefixStr.substring(0, Math.min(30, prefixStr.length())) : "null"));

            TabTrace.logTeamState(player, "after updateTeam " + teamName);
        } catch (Exception ignored) {}
    }

    private void updateTeam(Player player, String prefix, String suffix) {
        updateTeam(player, TextUtil.deserialize(prefix), TextUtil.deserialize(suffix));
    }

    /**
     * Each update also rewrites that player's team on every online player's board, so one pass
     * performs roughly players times boards team writes.
     */
    public void updateAll() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            update(p);
        }
    }

    public void clear(Player player) {
        // Dropping the cache entry first means a later update always resends the list name.
        lastListName.remove(player.getUniqueId());
        // Восстанавливаем дефолтный формат игрока - сбрасываем tab name
        String before = null;
        try { before = player.getPlayerListName(); } catch (Exception ignored) {}
        TabTrace.log("TabFormattingManager.clear", player, before, "vanilla|null", "clear TAB formatting");

        try {
            // Both setters get null to restore the default list name; if the first throws, the
            // second is skipped.
            player.setPlayerListName(null);
            player.playerListName(null);
        } catch (Exception ignored) {}

        try {
            org.bukkit.scoreboard.ScoreboardManager sbm = plugin.getServer().getScoreboardManager();
            org.bukkit.scoreboard.Scoreboard main = sbm != null ? sbm.getMainScoreboard() : null;
            org.bukkit.scoreboard.Scoreboard current = player.getScoreboard();
            
            // Boards to scan are those from everyBoard plus the player's current and the main
            // board, deduplicated by the set; a failure in everyBoard still leaves those two.
            java.util.Set<org.bukkit.scoreboard.Scoreboard> boardsToCheck = new java.util.HashSet<>();
            try {
                boardsToCheck.addAll(everyBoard(player));
            } catch (Exception ignored) {}
            if (current != null) boardsToCheck.add(current);
            if (main != null) boardsToCheck.add(main);
            
            for (org.bukkit.scoreboard.Scoreboard board : boardsToCheck) {
                if (board == null) continue;
                // Must match the name built in updateTeam, otherwise this loop would not find the
                // player's team.
                String teamName = "JU_Tab_" + player.getUniqueId().toString().substring(0, 8);
                if (teamName.length() > 16) teamName = teamName.substring(0, 16);
                org.bukkit.scoreboard.Team t = board.getTeam(teamName);
                if (t != null) {
                    String beforePref = null;
                    try { beforePref = t.getPrefix() != null ? t.getPrefix().toString() : "null"; } catch (Exception ignored2) {}
                    if (t.hasEntry(player.getName())) t.removeEntry(player.getName());
                    // The team is unregistered only when the teams module is not driving nametags;
                    // otherwise it stays registered, without this player.
                    if (!isTeamsNametagEnabled()) {
                        try { t.unregister(); } catch (Exception ignored2) {}
                    }
                    String boardId = "unknown";
                    try {
                        if (board == main) boardId = "MAIN";
                        else if (board.getObjective("JU_TabScoreboard") != null) boardId = "TAB";
                        else boardId = "OTHER";
                    } catch (Exception ignored2) {}
                    TabTrace.log("TabFormattingManager.clear team", player, beforePref, "removed/unregistered", "team=" + teamName + " board=" + boardId);
                } else {
                    // When no team has the expected name, only the first JU_Tab_ team holding the
                    // player on that board is emptied, and it stays registered.
                    for (org.bukkit.scoreboard.Team team : board.getTeams()) {
                        if (team.hasEntry(player.getName()) && team.getName().startsWith("JU_Tab_")) {
                            String beforePref2 = null;
                            try { beforePref2 = team.getPrefix() != null ? team.getPrefix().toString() : "null"; } catch (Exception ignored2) {}
                            team.removeEntry(player.getName());
                            String boardId2 = "unknown";
                            try {
                                if (board == main) boardId2 = "MAIN";
                                else if (board.getObjective("JU_TabScoreboard") != null) boardId2 = "TAB";
                                else boardId2 = "OTHER";
                            } catch (Exception ignored2) {}
                            TabTrace.log("TabFormattingManager.clear team (fallback)", player, beforePref2, "removed", "team=" + team.getName() + " board=" + boardId2);
                            break;
                        }
                    }
                }
            }
            
            if (main != null) {
                // Iterates over a copy because unregistering teams changes the board's team set.
                // Every JU_Tab_ team holding the player on the main board is emptied and
                // unregistered, whatever the teams-module setting.
                for (org.bukkit.scoreboard.Team team : new java.util.HashSet<>(main.getTeams())) {
                    if (team.getName().startsWith("JU_Tab_") && team.hasEntry(player.getName())) {
                        String beforePref3 = null;
                        try { beforePref3 = team.getPrefix() != null ? team.getPrefix().toString() : "null"; } catch (Exception ignored2) {}
                        team.removeEntry(player.getName());
                        try { team.unregister(); } catch (Exception ignored2) {}
                        TabTrace.log("TabFormattingManager.clear team MAIN extra", player, beforePref3, "removed/unregistered", "team=" + team.getName() + " board=MAIN");
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    public void clearAll() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            clear(p);
        }
        // Also drops cache entries of players who went offline without being cleared.
        lastListName.clear();
        if (scoreboard != null) {
            for (org.bukkit.scoreboard.Team t : new java.util.HashSet<>(scoreboard.getTeams())) {
                try { t.unregister(); } catch (Exception ignored) {}
            }
        }
        // Only load, through ensureScoreboard, creates a new board after this.
        scoreboard = null;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
