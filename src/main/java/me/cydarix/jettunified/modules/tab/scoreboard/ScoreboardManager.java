package me.cydarix.jettunified.modules.tab.scoreboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.tab.condition.ConditionManager;
import me.cydarix.jettunified.modules.tab.placeholder.PlaceholderResolver;
import me.cydarix.jettunified.modules.teams.TeamsModule;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * ScoreboardManager for TAB module
 */
public class ScoreboardManager {
    private final JettUnified plugin;
    private final PlaceholderResolver placeholders;
    private final ConditionManager conditions;

    // Configuration
    private boolean enabled = false;
    private String title = "<gold>JettUnified";
    private List<String> lines = new ArrayList<>();
    private int refreshInterval = 20;
    private String displayCondition = null;

    // Tracking
    private final Map<UUID, PlayerBoard> boards = new HashMap<>();
    /**
     * Last resolved title and lines per player, used to skip updates whose text has not changed.
     */
    private final Map<UUID, String> lastTitle = new HashMap<>();
    private final Map<UUID, List<String>> lastLines = new HashMap<>();

    public ScoreboardManager(JettUnified plugin, PlaceholderResolver placeholders, ConditionManager conditions) {
        this.plugin = plugin;
        this.placeholders = placeholders;
        this.conditions = conditions;
    }

    /**
     * Load configuration from YAML
     */
    public void load(YamlConfiguration config) {
        ConfigurationSection sec = config.getConfigurationSection("scoreboard");
        if (sec == null) {
            this.enabled = false;
            clearAll();
            return;
        }

        this.enabled = sec.getBoolean("enabled", false);
        this.title = sec.getString("title", "<gold>JettUnified");
        this.lines = sec.getStringList("lines");
        // With no "lines" list, the title text becomes the only line, so the sidebar then shows
        // the title both as heading and as its single row.
        if (this.lines.isEmpty()) {
            String single = sec.getString("title");
            if (single != null) this.lines = List.of(single);
        }

        this.refreshInterval = sec.getInt("refresh-interval", 20);
        // Intervals below 5 are raised to 5, so a configured 1 becomes 5 and 30 stays 30.
        if (this.refreshInterval < 5) this.refreshInterval = 5;

        this.displayCondition = sec.getString("display-condition", null);
        // A blank condition counts as no condition, so the board shows for everyone.
        if (displayCondition != null && displayCondition.isBlank()) displayCondition = null;

        if (!enabled) {
            clearAll();
        } else {
            // Create boards for online players
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                // Forced so a reload redraws every board even when the resolved text has not
                // changed.
                createOrUpdate(p, true);
            }
        }
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Check if a TAB scoreboard exists WITHOUT creating one.
     * Returns the tracked board, or the player's current scoreboard if it carries
     * the TAB objective; null otherwise.
     */
    public Scoreboard getBoard(Player player) {
        if (player == null) return null;
        
        // Check if the scoreboard manager is available - if not, return null immediately
        if (org.bukkit.Bukkit.getScoreboardManager() == null) {
            return null;
        }
        
        // First check if we have a PlayerBoard for this player (most reliable)
        PlayerBoard board = boards.get(player.getUniqueId());
        // A board built without a scoreboard manager has a null scoreboard and is passed over.
        if (board != null && board.scoreboard != null) {
            return board.scoreboard;
        }
        
        // If no PlayerBoard but player has a scoreboard assigned, check if it was created by TAB
        try {
            Scoreboard existing = player.getScoreboard();
            if (existing != null) {
                // Check for TAB-specific objective
                Objective objective = existing.getObjective("JU_TabScoreboard");
                // A scoreboard without the TAB objective belongs to something else and is not
                // returned, even though the player has it.
                if (objective != null) {
                    return existing;
                }
                // If TAB objective doesn't exist, don't return another plugin's scoreboard
                return null;
            }
        } catch (Exception e) {
            // Ignore
        }
        
        return null;
    }

    /**
     * Ensure a scoreboard exists for the player (creates if needed)
     */
    public Scoreboard ensureBoard(Player player) {
        // If the scoreboard manager is not available, do nothing
        if (org.bukkit.Bukkit.getScoreboardManager() == null) return null;
        
        if (!enabled || player == null) return null;
        // Check display condition before creating
        if (displayCondition != null && !conditions.evaluate(player, displayCondition)) {
            return null;
        }
        // Check if we already have one
        PlayerBoard board = boards.get(player.getUniqueId());
        if (board != null && board.scoreboard != null) {
            return board.scoreboard;
        }
        // Create new one
        createOrUpdate(player, true);
        board = boards.get(player.getUniqueId());
        return board != null ? board.scoreboard : null;
    }

    /**
     * Create or update scoreboard for player
     */
    public void createOrUpdate(Player player, boolean force) {
        // If the scoreboard manager is not available, do nothing
        if (org.bukkit.Bukkit.getScoreboardManager() == null) return;
        
        // While disabled, every update call removes the player's board.
        if (!enabled) {
            remove(player);
            return;
        }

        // Check display condition
        if (displayCondition != null && !conditions.evaluate(player, displayCondition)) {
            remove(player);
            return;
        }

        // Resolve title and lines
        String resolvedTitle = placeholders.resolve(player, title);
        List<String> resolvedLines = new ArrayList<>();
        for (String line : lines) {
            resolvedLines.add(placeholders.resolve(player, line));
        }

        // Check if unchanged
        if (!force) {
            String lastT = lastTitle.get(player.getUniqueId());
            List<String> lastL = lastLines.get(player.getUniqueId());
            // A player with no stored title gets null here, equals() is false, and the board is
            // built.
            if (resolvedTitle.equals(lastT) && resolvedLines.equals(lastL)) {
                return;
            }
        }

        // Update tracking
        lastTitle.put(player.getUniqueId(), resolvedTitle);
        // The stored list is a separate copy from the one handed to the board.
        lastLines.put(player.getUniqueId(), new ArrayList<>(resolvedLines));

        PlayerBoard board = boards.get(player.getUniqueId());
        if (board == null) {
            // Before creating new board, check if Teams module has a team we should preserve
            // Collect team data from old scoreboard if it exists
            Scoreboard oldBoard = null;
            Team oldTeam = null;
            String oldTeamName = null;
            try {
                oldBoard = player.getScoreboard();
                if (oldBoard != null) {
                        for (Team t : oldBoard.getTeams()) {
                            // Only the first team with this prefix that contains the player's own
                            // name is carried over.
                            if (t.getName().startsWith("jettunified-team-") && t.hasEntry(player.getName())) {
                                oldTeam = t;
                                oldTeamName = t.getName();
                                break;
                            }
                        }
                    }
            } catch (Exception e) {
                // Ignore
            }
            
            // Create new board
            board = new PlayerBoard(player, resolvedTitle, resolvedLines);
            boards.put(player.getUniqueId(), board);
            // Setting the new board replaces the old one, which is why the team was read from the
            // old board first; without the copy below the player's nametag team would vanish from
            // this view.
            player.setScoreboard(board.scoreboard);
            
            // Restore team if it existed (using string teamName to look up instead of Team object)
            if (oldTeam != null && oldTeamName != null) {
                try {
                    // The team is looked up by name because the old Team object belongs to the
                    // other scoreboard; an existing team of that name is reused.
                    org.bukkit.scoreboard.Team newTeam = board.scoreboard.getTeam(oldTeamName);
                    if (newTeam == null) {
                        newTeam = board.scoreboard.registerNewTeam(oldTeamName);
                    }
                    // Copy team properties
                    newTeam.setPrefix(oldTeam.getPrefix());
                    newTeam.setSuffix(oldTeam.getSuffix());
                    try {
                        newTeam.setOption(org.bukkit.scoreboard.Team.Option.NAME_TAG_VISIBILITY, 
                            oldTeam.getOption(org.bukkit.scoreboard.Team.Option.NAME_TAG_VISIBILITY));
                    } catch (Exception e) {
                        // Ignore
                    }
                    try {
                        newTeam.setOption(org.bukkit.scoreboard.Team.Option.COLLISION_RULE, 
                            oldTeam.getOption(org.bukkit.scoreboard.Team.Option.COLLISION_RULE));
                    } catch (Exception e) {
                        // Ignore
                    }
                    // Copy entries
                    for (String entry : oldTeam.getEntries()) {
                        // Entries already on the team are skipped, so running the copy twice adds
                        // nothing.
                        if (!newTeam.hasEntry(entry)) {
                            newTeam.addEntry(entry);
                        }
                    }
                    // The team display name is not copied
                } catch (Exception e) {
                    // Ignore if team copy fails
                }
            }
        } else {
            board.update(resolvedTitle, resolvedLines);
        }
    }

    /**
     * Update all boards
     */
    public void updateAll(boolean force) {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            createOrUpdate(p, force);
        }
    }

    /**
     * Check if we should keep the scoreboard (if Teams module is using it)
     */
    private boolean shouldKeepBoardForTeams(Player player) {
        // If the scoreboard manager is not available, do nothing
        if (org.bukkit.Bukkit.getScoreboardManager() == null) return false;
        try {
            me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("teams");
            if (mod instanceof TeamsModule) {
                TeamsModule teams = (TeamsModule) mod;
                // The board is kept only while Teams is enabled with nametags on and the player
                // has a team key; any error here counts as not keeping it.
                if (teams.isEnabled() && teams.isNametagEnabled()) {
                    // Check if player is in a team
                    String teamKey = teams.getPlayerTeamKey(player.getUniqueId());
                    if (teamKey != null) {
                        return true; // Keep scoreboard for Teams module
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return false;
    }

    /**
     * Remove scoreboard for player
     */
    public void remove(Player player) {
        // If the scoreboard manager is not available, just clean up our tracking
        if (org.bukkit.Bukkit.getScoreboardManager() == null) {
            boards.remove(player.getUniqueId());
            lastTitle.remove(player.getUniqueId());
            lastLines.remove(player.getUniqueId());
            return;
        }
        
        // Tracking is dropped first, so the next update redraws from scratch whichever branch runs
        // below.
        PlayerBoard board = boards.remove(player.getUniqueId());
        lastTitle.remove(player.getUniqueId());
        lastLines.remove(player.getUniqueId());

        if (board != null) {
            // Check if we should keep scoreboard for Teams module
            if (shouldKeepBoardForTeams(player)) {
                // Teams module is active, keep the scoreboard for nametags
                // Only the TAB objective and line teams are removed below
                try {
                    // Set scoreboard (already set, but ensure it)
                    Scoreboard currentBoard = board.scoreboard;
                    player.setScoreboard(currentBoard);
                } catch (Exception e) {
                    // Ignore
                }
            } else {
                // Teams module is not active, remove scoreboard entirely
                try {
                    // The main scoreboard gives the player the server's shared view back.
                    player.setScoreboard(plugin.getServer().getScoreboardManager().getMainScoreboard());
                } catch (Exception e) {
                    // Ignore
                }
            }
            board.unregister();
        } else {
            // Board not in map, but check if player has a scoreboard we created
            String objName = "JU_TabScoreboard";
            // A board that is no longer tracked is recognised by its objective name. Here only the
            // objective is removed, so its line teams stay on it.
            if (player.getScoreboard().getObjective(objName) != null) {
                if (shouldKeepBoardForTeams(player)) {
                    // Keep scoreboard for Teams, just remove objective
                    try {
                        Scoreboard sb = player.getScoreboard();
                        Objective obj = sb.getObjective(objName);
                        if (obj != null) {
                            obj.unregister();
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                } else {
                    // Remove scoreboard entirely
                    try {
                        player.setScoreboard(plugin.getServer().getScoreboardManager().getMainScoreboard());
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Clear all scoreboards
     */
    public void clearAll() {
        // If the scoreboard manager is not available, just clean up our tracking
        if (org.bukkit.Bukkit.getScoreboardManager() == null) {
            // Keys are copied first because entries are removed while looping.
            for (UUID id : new HashSet<>(boards.keySet())) {
                PlayerBoard b = boards.remove(id);
                if (b != null) {
                    try {
                        b.unregister();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
            boards.clear();
            lastTitle.clear();
            lastLines.clear();
            return;
        }
        
        // First, unregister all boards we manage
        for (UUID id : new HashSet<>(boards.keySet())) {
            Player p = plugin.getServer().getPlayer(id);
            if (p != null) {
                remove(p);
            } else {
                // Offline players only have their objective and line teams unregistered; their
                // scoreboard assignment is left as it is.
                PlayerBoard b = boards.remove(id);
                if (b != null) b.unregister();
            }
        }
        boards.clear();
        lastTitle.clear();
        lastLines.clear();

        // Clean up any TAB-created objectives still around
        // If the Teams module needs the scoreboard, only the TAB objective is removed;
        // otherwise the player gets the main scoreboard back
        String objName = "JU_TabScoreboard";
        // A second pass catches players still showing the TAB objective on a board that is not
        // tracked here.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.getScoreboard().getObjective(objName) != null) {
                // Check if we should keep scoreboard for Teams module
                if (shouldKeepBoardForTeams(p)) {
                    // Keep the scoreboard, just remove our objective
                    // This preserves teams/entries for nametags
                    try {
                        Scoreboard sb = p.getScoreboard();
                        Objective obj = sb.getObjective(objName);
                        if (obj != null) {
                            obj.unregister();
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                } else {
                    // Teams module is not active, restore main scoreboard
                    try {
                        p.setScoreboard(plugin.getServer().getScoreboardManager().getMainScoreboard());
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Handle world change for a player
     */
    public void onWorldChange(Player player) {
        // Force update on world change
        createOrUpdate(player, true);
    }

    /**
     * Player board wrapper
     */
    private class PlayerBoard {
        /**
         * Each player gets a scoreboard of their own with one sidebar objective; lineTeams maps
         * line index 0 to 14 to the team that carries that line's text.
         */
        final Scoreboard scoreboard;
        final Objective objective;
        final Map<Integer, Team> lineTeams = new HashMap<>();

        PlayerBoard(Player player, String title, List<String> lines) {
            org.bukkit.scoreboard.ScoreboardManager manager =
                    ScoreboardManager.this.plugin.getServer().getScoreboardManager();
            if (manager == null) {
                this.scoreboard = null;
                this.objective = null;
                return;
            }
            // The objective name must match the "JU_TabScoreboard" lookups in getBoard, remove and
            // clearAll, which use it to recognise boards built here.
            this.scoreboard = manager.getNewScoreboard();
            // Use Component-based display name
            this.objective = scoreboard.registerNewObjective(
                    "JU_TabScoreboard",
                    Criteria.DUMMY,
                    me.cydarix.jettunified.modules.tab.util.TextUtil.deserialize(title));
            this.objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            update(title, lines);
        }

        void update(String title, List<String> lines) {
            // Boards built while no scoreboard manager existed have no scoreboard or objective, so
            // updating them does nothing.
            if (scoreboard == null || objective == null) return;
            // Set title; a failure is retried once, then ignored
            try {
                objective.displayName(me.cydarix.jettunified.modules.tab.util.TextUtil.deserialize(title));
            } catch (Exception e) {
                try {
                    objective.displayName(me.cydarix.jettunified.modules.tab.util.TextUtil.deserialize(title));
                } catch (Exception e2) {
                    // Ignore
                }
            }

            // Unregister excess
            for (int i = lines.size(); i < 15; i++) {
                Team t = lineTeams.remove(i);
                if (t != null) t.unregister();
                scoreboard.resetScores(getEntryName(i));
            }

            // Update each line, splitting long lines into prefix/suffix
            for (int i = 0; i < lines.size() && i < 15; i++) {
                String line = lines.get(i);
                // Line 0 (first from top) gets the highest score: lines.size() - i
                // This ensures: Line 0 → score = lines.size(), Line 1 → score = lines.size() - 1, etc.
                int score = lines.size() - i;
                String entry = getEntryName(i);

                Team team = lineTeams.get(i);
                if (team == null) {
                    // Team names only have to be unique within this board; lineTeams makes sure
                    // each index is registered once.
                    team = scoreboard.registerNewTeam("JU_line_" + i);
                    team.addEntry(entry);
                    lineTeams.put(i, team);
                    // Register the score early so the entry is tied to an index/rank
                    objective.getScore(entry).setScore(score);
                }
                // Deserialize the line into a Component so we can split it if necessary
                net.kyori.adventure.text.Component full = me.cydarix.jettunified.modules.tab.util.TextUtil.deserialize(line);
                // Measure plain text length to decide whether to split
                String plain = PlainTextComponentSerializer.plainText().serialize(full);
                // Up to 48 visible characters go whole into the prefix. Longer text is split at
                // 42, and only the first 42-character part of the remainder is kept as suffix, so
                // anything past that is not shown.
                if (plain.length() <= 48) {
                    // Fits into prefix on a single line
                    team.prefix(full);
                    team.suffix(net.kyori.adventure.text.Component.empty());
                } else {
                    // Split the component so neither prefix nor suffix exceed a safe maximum
                    me.cydarix.jettunified.modules.tab.util.TextUtil.Pair<net.kyori.adventure.text.Component, net.kyori.adventure.text.Component> split = me.cydarix.jettunified.modules.tab.util.TextUtil.splitComponent(full, 42);

                    // Measure suffix plain-length and, if it's still too long, split again
                    String suffixPlain = PlainTextComponentSerializer.plainText().serialize(split.getSecond());
                    net.kyori.adventure.text.Component suffix = split.getSecond();
                    if (suffixPlain.length() > 42) {
                        me.cydarix.jettunified.modules.tab.util.TextUtil.Pair<net.kyori.adventure.text.Component, net.kyori.adventure.text.Component> secondSplit = me.cydarix.jettunified.modules.tab.util.TextUtil.splitComponent(suffix, 42);
                        suffix = secondSplit.getFirst();
                    }

                    team.prefix(split.getFirst());
                    team.suffix(suffix);
                }
                // Always update the score to ensure it's correct
                objective.getScore(entry).setScore(score);
            }
        }

        void unregister() {
            for (Team t : lineTeams.values()) {
                try {
                    t.unregister();
                } catch (Exception ignored) {
                }
            }
            lineTeams.clear();
            try {
                objective.unregister();
            } catch (Exception ignored) {
            }
        }

        /**
         * Generate a unique entry name for a line index.
         * Built from color codes only, so each line gets a distinct, invisible entry.
         */
        private String getEntryName(int index) {
            // Use ChatColor.values()[] as a small lookup table of compact color strings.
            // This gives up to ChatColor.values().length unique entries before wrapping.
            return org.bukkit.ChatColor.values()[index % org.bukkit.ChatColor.values().length].toString()
                    + org.bukkit.ChatColor.RESET.toString()
                    + org.bukkit.ChatColor.values()[(index + 5) % org.bukkit.ChatColor.values().length].toString();
        }
    }
}
