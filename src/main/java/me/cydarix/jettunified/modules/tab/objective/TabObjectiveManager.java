package me.cydarix.jettunified.modules.tab.objective;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.modules.tab.condition.ConditionManager;
import me.cydarix.jettunified.modules.tab.placeholder.PlaceholderResolver;
import me.cydarix.jettunified.modules.tab.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.RenderType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Manages scoreboard objectives for:
 *   - Below-name health meter (renders below the nametag)
 *   - Tab-list secondary number (ping, health, etc.)
 *
 * The objective is registered on each player's current scoreboard.
 */
public class TabObjectiveManager {

    private final JettUnified plugin;
    private final PlaceholderResolver placeholders;
    private final ConditionManager conditions;
    private final boolean isBelowName;

    private boolean enabled = false;
    private String value = "%health%";
    private String fancyValue = "";
    private String title = "TAB";
    private String renderType = "INTEGER";
    private DisplaySlot displaySlot;

    // Per-player scoreboard cache
    private final Map<UUID, Scoreboard> playerBoards = new HashMap<>();

    public TabObjectiveManager(JettUnified plugin, PlaceholderResolver placeholders,
                               ConditionManager conditions, boolean isBelowName) {
        this.plugin = plugin;
        this.placeholders = placeholders;
        this.conditions = conditions;
        this.isBelowName = isBelowName;
        this.displaySlot = isBelowName ? DisplaySlot.BELOW_NAME : DisplaySlot.PLAYER_LIST;
    }

    public void load(YamlConfiguration config, String path) {
        ConfigurationSection sec = config.getConfigurationSection(path);
        if (sec == null) {
            enabled = false;
            clearAll();
            return;
        }

        enabled = sec.getBoolean("enabled", false);
        // Defaults depend on the kind: below-name shows %health% titled "&cHealth"; tab list shows
        // %ping% titled "TAB".
        value = sec.getString("value", isBelowName ? "%health%" : "%ping%");
        fancyValue = sec.getString("fancy-value", "");
        title = sec.getString("title", isBelowName ? "&cHealth" : "TAB");
        renderType = sec.getString("render-type", "INTEGER");

        if (!enabled) {
            clearAll();
            return;
        }

        // With no scoreboard manager, nothing is applied now; enabled stays true, so later apply
        // calls can still register.
        if (Bukkit.getScoreboardManager() == null) return;

        // Apply to all online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            // forceReapply=true so a reload also refreshes titles on objectives that already
            // exist.
            apply(p, true);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Applies or re-applies the objective to a player's scoreboard.
     * If forceReapply is true, the title is refreshed even if the
     * objective already exists (use on reload).
     */
    public void apply(Player player, boolean forceReapply) {
        if (Bukkit.getScoreboardManager() == null) return;

        if (!enabled) {
            // Feature disabled — remove the objective
            remove(player);
            return;
        }

        // Use the player's current scoreboard
        Scoreboard board = player.getScoreboard();
        // In this path the title is still refreshed, by updateScores.
        if (board.getObjective(getObjectiveName()) != null && !forceReapply) {
            // Objective already exists — just update scores
            updateScores(board, player);
            return;
        }

        // Create objective or refresh its title
        Objective obj = board.getObjective(getObjectiveName());
        if (obj == null) {
            try {
                Criteria criteria = Criteria.DUMMY;
                try {
                    // Falls back to DUMMY if a custom criteria cannot be created.
                    criteria = Criteria.create(getObjectiveName());
                } catch (Exception ignored) {
                }
                obj = board.registerNewObjective(
                        getObjectiveName(),
                        criteria,
                        TextUtil.deserialize(placeholderResolveTitle(player)));
                obj.setDisplaySlot(displaySlot);

                try {
                    // An unrecognised render-type name leaves the server's default render type.
                    obj.setRenderType(RenderType.valueOf(renderType.toUpperCase()));
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                // The board is not cached on failure, so the next apply tries to register again.
                return;
            }
        } else {
            // Objective exists, just update title
            try {
                obj.displayName(TextUtil.deserialize(placeholderResolveTitle(player)));
            } catch (Exception ignored) {
            }
        }

        // Cache the scoreboard
        playerBoards.put(player.getUniqueId(), board);

        updateScores(board, player);
    }

    /** Updates scores/displayNames for all players. */
    public void updateAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (enabled) {
                apply(p, false);
            } else {
                // Disabled — remove silently
                remove(p);
            }
        }
    }

    /**
     * Updates every online player's score on the given scoreboard
     * and sets the title as resolved for the target player.
     */
    public void updateScores(Scoreboard board, Player target) {
        if (Bukkit.getScoreboardManager() == null) return;
        if (board == null) return;

        final Objective obj = board.getObjective(getObjectiveName());
        if (obj == null) return;

        // Update every online player's score on this scoreboard
        for (Player p : Bukkit.getOnlinePlayers()) {
            // A non-empty fancy-value replaces value for the number source.
            String rawValue = (fancyValue != null && !fancyValue.isEmpty()) ? fancyValue : value;
            String resolved = placeholders.resolve(p, rawValue);
            // Keeps digits, '-' and only dots that sit between digits. For example, "&a12.5ms"
            // becomes "12.5", which rounds to 13.
            String stripped = TextUtil.stripLegacy(resolved).replaceAll("[^0-9.-]|(?<![0-9])\\.|\\.(?![0-9])", "");
            int score = 0;
            try {
                if (!stripped.isEmpty()) {
                    // Text such as "1.2.3" or "1-2" fails to parse, and out-of-int values fail
                    // toIntExact. Both leave the score at 0.
                    score = Math.toIntExact(Math.round(Double.parseDouble(stripped)));
                } else if (rawValue.contains("%health%")) {
                    score = (int) Math.round(p.getHealth());
                } else if (rawValue.contains("%ping%")) {
                    score = p.getPing();
                } else {
                    score = 0;
                }
            } catch (Exception ignored) {
            }
            try {
                // Scores are keyed by player name, so every player on this board sees everyone's
                // number.
                obj.getScore(p.getName()).setScore(score);
            } catch (Exception ignored) {
            }
        }

        // Update title
        try {
            // On a board shared by several players (such as the main scoreboard), the title ends
            // up resolved for the last target updated.
            String t = placeholderResolveTitle(target);
            obj.displayName(TextUtil.deserialize(t));
        } catch (Exception ignored) {
        }
    }

    private String placeholderResolveTitle(Player p) {
        return placeholders.resolve(p, title);
    }

    private String getObjectiveName() {
        // Fixed names per kind, so a below-name and a tab-list instance can share a board without
        // clashing.
        return isBelowName ? "JU_BelowName" : "JU_TabList";
    }

    /**
     * Removes the objective from a player's scoreboard and from the
     * main scoreboard.
     */
    public void remove(Player player) {
        // Remove from this player's scoreboard
        Scoreboard board = player.getScoreboard();
        Objective obj = (board != null) ? board.getObjective(getObjectiveName()) : null;
        if (obj != null) {
            try {
                obj.unregister();
            } catch (Exception ignored) {
            }
        }

        playerBoards.remove(player.getUniqueId());

        ScoreboardManager sbm = Bukkit.getScoreboardManager();
        if (sbm == null) return;

        // Also remove from main scoreboard to prevent leaks
        Scoreboard main = sbm.getMainScoreboard();
        // If the player's board is the main board, it was already handled above.
        if (main == null || main == board) return;

        // Unregistering on the main board removes the objective for every player using it.
        Objective m = main.getObjective(getObjectiveName());
        if (m != null) {
            try {
                m.unregister();
            } catch (Exception ignored) {
            }
        }
    }

    /** Removes objective from all players (e.g. on plugin disable). */
    public void clearAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            remove(p);
        }
        // Also clean the main scoreboard
        ScoreboardManager sbm = Bukkit.getScoreboardManager();
        if (sbm != null) {
            Scoreboard main = sbm.getMainScoreboard();
            if (main != null) {
                // Both names are removed, including the objective owned by the other kind's
                // instance.
                Objective o1 = main.getObjective("JU_BelowName");
                if (o1 != null) try {
                    o1.unregister();
                } catch (Exception ignored) {
                }
                Objective o2 = main.getObjective("JU_TabList");
                if (o2 != null) try {
                    o2.unregister();
                } catch (Exception ignored) {
                }
            }
        }
        playerBoards.clear();
    }
}
