/*
 * Wires the TAB list features (header and footer, list-name formatting, the sidebar scoreboard,
 * and two objective displays) into the plugin's module lifecycle. onEnable loads settings and
 * registers the listeners. It then finishes setup at once, or one tick later if Bukkit has no
 * scoreboard manager yet; a generation number from TabTrace lets that deferred task skip itself
 * when the module was toggled in between. completeScoreboardEnable applies every feature to online
 * players and starts a repeating refresh timer, and onReload reloads settings and restarts that
 * timer. onDisable cancels both tasks, clears the display managers, strips the sidebar objective
 * and JU_Tab_ teams, and lets RankDisplayManager reformat tab names. Join, quit and world-change
 * events keep each player's state in step.
 */
package me.cydarix.jettunified.modules.tab;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import me.cydarix.jettunified.JettUnified;
import me.cydarix.jettunified.RankDisplayManager;
import me.cydarix.jettunified.modules.BaseModule;
import me.cydarix.jettunified.modules.tab.animation.AnimationManager;
import me.cydarix.jettunified.modules.tab.condition.ConditionManager;
import me.cydarix.jettunified.modules.tab.formatting.TabFormattingManager;
import me.cydarix.jettunified.modules.tab.group.GroupManager;
import me.cydarix.jettunified.modules.tab.header.HeaderFooterManager;
import me.cydarix.jettunified.modules.tab.objective.TabObjectiveManager;
import me.cydarix.jettunified.modules.tab.placeholder.PlaceholderResolver;
import me.cydarix.jettunified.modules.tab.scoreboard.ScoreboardManager;
import me.cydarix.jettunified.modules.teams.TeamsModule;
import me.cydarix.jettunified.util.TabTrace;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Registered as a Bukkit listener in onEnable and unregistered in onDisable, so its event handlers
 * fire only while the module is enabled.
 */
public class TabModule extends BaseModule implements Listener {

    private final AnimationManager animationManager;
    private final PlaceholderResolver placeholderResolver;
    private final GroupManager groupManager;
    private final ConditionManager conditionManager;
    private final HeaderFooterManager headerFooterManager;
    private final TabFormattingManager formattingManager;
    private final ScoreboardManager scoreboardManager;
    /**
     * Two instances of the same class differ only in the last constructor flag; loadSettings reads
     * them from the "playerlist-objective" and "belowname-objective" sections.
     */
    private final TabObjectiveManager playerListObjective;
    private final TabObjectiveManager belowNameObjective;

    /**
     * The repeating per-player refresh; any earlier timer is cancelled before a new one is
     * scheduled, so at most one runs from this module.
     */
    private BukkitTask refreshTask;
    /**
     * Also set back to null by the task itself when it starts, so onDisable only cancels a task
     * that has not yet run.
     */
    private BukkitTask deferredInitTask; // deferred scoreboard init, tracked so onDisable can cancel it
    /**
     * Ticks between refresh passes; loadSettings raises values under 5 to 5, and both schedulers
     * apply Math.max(5, ...) again.
     */
    private int refreshInterval = 20;
    /**
     * Only decides whether refresh errors are logged; they are swallowed either way.
     */
    private boolean debug = false;
    // guard so completeScoreboardEnable() runs only once per enable cycle
    private boolean scoreboardInitialized = false;

    public TabModule(JettUnified plugin) {
        super(plugin, "tab", false);
        setDisplayName("TAB");
        setDescription("Custom TAB list, header/footer, scoreboard and objectives.");
        setCommands(Arrays.asList());
        setIcon(Material.PLAYER_HEAD);
        setPermission("jettunified.tab");
        setConfigPath("modules.tab");

        animationManager = new AnimationManager(plugin);
        groupManager = new GroupManager(plugin);
        // Construction order matters: the resolver needs the animation and group managers, and the
        // five display managers all share this resolver and the condition manager built next.
        placeholderResolver = new PlaceholderResolver(plugin, animationManager, groupManager);
        conditionManager = new ConditionManager();

        headerFooterManager = new HeaderFooterManager(plugin, placeholderResolver, conditionManager);
        formattingManager = new TabFormattingManager(plugin, placeholderResolver, groupManager, conditionManager);
        scoreboardManager = new ScoreboardManager(plugin, placeholderResolver, conditionManager);
        playerListObjective = new TabObjectiveManager(plugin, placeholderResolver, conditionManager, false);
        belowNameObjective = new TabObjectiveManager(plugin, placeholderResolver, conditionManager, true);
    }

    @Override
    protected void onEnable() {
        // log enable with a new generation
        long gen = TabTrace.nextGeneration();
        TabTrace.logEvent("TAB ENABLE gen=" + gen);
        loadSettings();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Bukkit returns a null scoreboard manager before the first world has loaded, so setup is
        // pushed to the next server tick instead of failing now.
        if (Bukkit.getScoreboardManager() == null) {
            plugin.getLogger().info("[TAB] Scoreboard not yet available (STARTUP), deferring initialization...");
            // store the task ref so onDisable can cancel it before it fires
            deferredInitTask = Bukkit.getScheduler().runTask(plugin, () -> {
                deferredInitTask = null;
                TabTrace.logScheduled("TabModule.completeScoreboardEnable deferred", gen);
                // Example: enable takes gen 3 and schedules this task, then onDisable bumps the
                // counter to 4 before the tick; 4 != 3, so the task only logs and returns.
                if (TabTrace.currentGeneration() != gen) {
                    TabTrace.logExecuting("TabModule.completeScoreboardEnable deferred", gen);
                    return;
                }
                TabTrace.logExecuting("TabModule.completeScoreboardEnable deferred", gen);
                completeScoreboardEnable();
            });
            return;
        }
        completeScoreboardEnable();
    }

    /**
     * Completes scoreboard initialization when the server's ScoreboardManager is available.
     * Applies all TAB features to online players and starts the periodic refresh.
     * Idempotent: if already initialized, returns immediately.
     */
    private void completeScoreboardEnable() {
        // Set before any work, so onReload, which tests this flag, takes the reschedule path
        // afterwards instead of running full setup again.
        if (scoreboardInitialized) {
            return;
        }
        scoreboardInitialized = true;

        // Apply all TAB features to online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            applyAll(p);
        }

        // Start periodic refresh
        int interval = Math.max(5, refreshInterval);
        // Cancels an earlier timer so two refresh loops never run side by side.
        if (refreshTask != null) {
            try {
                refreshTask.cancel();
            } catch (Exception ignored) {
            }
        }
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Each player is wrapped on their own, so one failure does not stop the pass for
                // the rest.
                try {
                    headerFooterManager.update(p);
                    formattingManager.update(p);
                    playerListObjective.apply(p, false);
                    belowNameObjective.apply(p, false);
                    scoreboardManager.createOrUpdate(p, false);
                    // p.getScoreboard() is read after createOrUpdate, so scores are written to
                    // whichever board the player holds once the scoreboard step has run.
                    playerListObjective.updateScores(p.getScoreboard(), p);
                    belowNameObjective.updateScores(p.getScoreboard(), p);
                } catch (Exception e) {
                    if (debug) {
                        plugin.getLogger().warning("[TAB] Refresh error for " + p.getName() + ": " + e.getMessage());
                    }
                }
            }
        }, interval, interval);

        plugin.getLogger().info("[TAB] Scoreboard features initialized.");
    }

    /**
     * Returns true if the TAB module is enabled and the formatting manager is enabled.
     */
    public boolean isTabFormattingEnabled() {
        // The null checks cannot fail after construction, since every manager field is final and
        // set in the constructor.
        return isEnabled() && formattingManager != null && formattingManager.isEnabled();
    }

    /**
     * Returns true if the TAB module is enabled and the scoreboard manager is enabled.
     */
    public boolean isScoreboardEnabled() {
        return isEnabled() && scoreboardManager != null && scoreboardManager.isEnabled();
    }

    /**
     * Returns the ScoreboardManager instance for cross-module access.
     */
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    /**
     * Returns the player's board from the scoreboard manager,
     * or null if there is no scoreboard manager.
     */
    public Scoreboard getPlayerBoard(Player player) {
        if (scoreboardManager == null) return null;
        return scoreboardManager.getBoard(player);
    }

    /**
     * Ensures the player has a dedicated board if the TAB scoreboard is enabled.
     * Returns null if it is not enabled.
     */
    public Scoreboard ensurePlayerBoard(Player player) {
        // Checking isScoreboardEnabled first means a disabled module or disabled scoreboard never
        // creates a board for a player.
        if (!isScoreboardEnabled()) return null;
        return scoreboardManager.ensureBoard(player);
    }

    @Override
    protected void onDisable() {
        // log disable with a new generation, which invalidates deferred init tasks
        long gen = TabTrace.nextGeneration();
        TabTrace.logEvent("TAB DISABLE gen=" + gen);

        // Cancelled before anything else is torn down; the generation bump above also makes the
        // task return if it has already started.
        if (deferredInitTask != null) {
            try {
                deferredInitTask.cancel();
            } catch (Exception ignored) {
            }
            deferredInitTask = null;
        }
        if (refreshTask != null) {
            try {
                refreshTask.cancel();
            } catch (Exception ignored) {
            }
            refreshTask = null;
        }
        // reset init guard so a later onEnable initializes again
        scoreboardInitialized = false;
        // Stops the join, quit and world-change handlers from reapplying features during and after
        // teardown.
        HandlerList.unregisterAll(this);
        // Each clearAll sits in its own try so a failure in one manager does not skip the
        // remaining cleanup.
        try {
            headerFooterManager.clearAll();
        } catch (Exception ignored) {
        }
        try {
            formattingManager.clearAll();
        } catch (Exception ignored) {
        }
        try {
            scoreboardManager.clearAll();
        } catch (Exception ignored) {
        }
        // Remove the TAB sidebar objective and restore the main scoreboard for online players,
        // unless the Teams module still has a team for the player
        try {
            org.bukkit.scoreboard.ScoreboardManager sbm = Bukkit.getScoreboardManager();
            if (sbm != null) {
                Scoreboard main = sbm.getMainScoreboard();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    try {
                        Scoreboard board = p.getScoreboard();
                        // Only players whose current board holds the sidebar objective are
                        // touched; the objective is looked up again below before it is
                        // unregistered.
                        if (board != null && board.getObjective("JU_TabScoreboard") != null) {
                            Objective obj = board.getObjective("JU_TabScoreboard");
                            if (obj != null)
                                try {
                                    obj.unregister();
                                } catch (Exception ignored) {
                                }
                            // Defaults to false, so any error while asking the Teams module also
                            // sends the player back to the main board.
                            boolean keepForTeams = false;
                            try {
                                me.cydarix.jettunified.modules.Module mod = plugin.getModuleManager().getModule("teams");
                                // Keeps the player on their board only when the Teams module is
                                // enabled, has nametags on, and returns a team key for this
                                // player.
                                if (mod instanceof TeamsModule tm) {
                                    if (tm.isEnabled() && tm.isNametagEnabled()) {
                                        String key = tm.getPlayerTeamKey(p.getUniqueId());
                                        if (key != null)
                                            keepForTeams = true;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            if (!keepForTeams) {
                                try {
                                    p.setScoreboard(main);
                                } catch (Exception ignored) {
                                }
                                // Also clear any JU_TabScoreboard left on the main board
                                try {
                                    // The main board may also carry the sidebar objective, so it
                                    // is removed there after the player is moved to it.
                                    Objective mainObj = main.getObjective("JU_TabScoreboard");
                                    if (mainObj != null)
                                        mainObj.unregister();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Clean up JU_Tab_* teams of online players from the main scoreboard
                if (main != null) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        try {
                            // "JU_Tab_" is 7 characters plus the first 8 UUID characters gives 15,
                            // so the 16-character cut below leaves it unchanged; a UUID starting
                            // "1a2b3c4d" gives "JU_Tab_1a2b3c4d".
                            String teamName = "JU_Tab_" + p.getUniqueId().toString().substring(0, 8);
                            if (teamName.length() > 16)
                                teamName = teamName.substring(0, 16);
                            Team t = main.getTeam(teamName);
                            if (t != null) {
                                // The prefix is read before the team is unregistered so the trace
                                // log can record the value that was removed.
                                String beforePref = null;
                                try {
                                    beforePref = t.getPrefix() != null ? t.getPrefix().toString() : "null";
                                } catch (Exception ignored) {
                                }
                                if (t.hasEntry(p.getName()))
                                    t.removeEntry(p.getName());
                                try {
                                    t.unregister();
                                } catch (Exception ignored) {
                                }
                                TabTrace.log("TabModule.onDisable cleanup JU_Tab from MAIN", p, beforePref,
                                        "removed/unregistered", "team=" + teamName);
                            }
                            // Also check any other JU_Tab_* teams containing this player
                            for (Team team : new HashSet<>(main.getTeams())) {
                                if (team.getName().startsWith("JU_Tab_") && team.hasEntry(p.getName())) {
                                    String beforePref2 = null;
                                    try {
                                        beforePref2 = team.getPrefix() != null ? team.getPrefix().toString() : "null";
                                    } catch (Exception ignored) {
                                    }
                                    team.removeEntry(p.getName());
                                    try {
                                        team.unregister();
                                    } catch (Exception ignored) {
                                    }
                                    TabTrace.log("TabModule.onDisable cleanup JU_Tab fallback MAIN", p, beforePref2,
                                            "removed/unregistered", "team=" + team.getName());
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // The objective managers are cleared after the board cleanup, each in its own try like the
        // other managers.
        try {
            playerListObjective.clearAll();
        } catch (Exception ignored) {
        }
        try {
            belowNameObjective.clearAll();
        } catch (Exception ignored) {
        }
        // Reset tab list names for online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            try {
                // Both the String and the Component setter are called with null, so the list name
                // is reset through either API.
                p.setPlayerListName(null);
                p.playerListName(null);
            } catch (Exception ignored) {
            }
        }
        // Trigger RankDisplayManager to re-apply its own tab-list formatting as fallback
        try {
            // The fallback runs only when a RankDisplayManager exists and both it and its tab
            // option are enabled, and each player is updated in a separate try.
            RankDisplayManager rdm = plugin.getRankDisplayManager();
            boolean rankShouldFallback = rdm != null && rdm.isEnabled() && rdm.isTabEnabled();
            if (rankShouldFallback) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    try {
                        rdm.updatePlayerDisplay(p);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onReload() {
        loadSettings();
        // Full setup runs only if it never completed and the scoreboard manager now exists;
        // completeScoreboardEnable then starts the timer itself.
        if (!scoreboardInitialized && Bukkit.getScoreboardManager() != null) {
            // scoreboard available but not yet initialized: run full init
            completeScoreboardEnable();
        } else {
            // reschedule refresh
            if (refreshTask != null) {
                try {
                    refreshTask.cancel();
                } catch (Exception ignored) {
                }
                refreshTask = null;
            }
            int interval = Math.max(5, refreshInterval);
            // Runs the same per-player steps in the same order as the timer in
            // completeScoreboardEnable; keep the two in sync when adding a feature.
            refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    try {
                        headerFooterManager.update(p);
                        formattingManager.update(p);
                        playerListObjective.apply(p, false);
                        belowNameObjective.apply(p, false);
                        scoreboardManager.createOrUpdate(p, false);
                        playerListObjective.updateScores(p.getScoreboard(), p);
                        belowNameObjective.updateScores(p.getScoreboard(), p);
                    } catch (Exception e) {
                        if (debug)
                            plugin.getLogger()
                                    .warning("[TAB] Refresh error for " + p.getName() + ": " + e.getMessage());
                    }
                }
            }, interval, interval);
        }
        // Always re-apply to all online players
        for (Player p : Bukkit.getOnlinePlayers())
            applyAll(p);
    }

    private void loadSettings() {
        // The modules/tab folder under the plugin's data folder is created if missing, before
        // AnimationManager reads from it.
        File moduleDir = new File(plugin.getDataFolder(), "modules/tab");
        if (!moduleDir.exists())
            moduleDir.mkdirs();

        // Animations load from the folder even when there is no config section, unlike the
        // managers below.
        animationManager.load(moduleDir);

        // With no config, debug, refreshInterval and the managers keep their current values.
        if (getConfig() != null) {
            debug = getConfig().getBoolean("debug", false);
            // Example: a configured default of 2 is raised to 5, and a missing key gives 20.
            refreshInterval = getConfig().getInt("placeholder-refresh-intervals.default", 20);
            if (refreshInterval < 5)
                refreshInterval = 5;

            groupManager.load(getConfig());
            conditionManager.load(getConfig());
            headerFooterManager.load(getConfig());
            formattingManager.load(getConfig());
            scoreboardManager.load(getConfig());
            playerListObjective.load(getConfig(), "playerlist-objective");
            belowNameObjective.load(getConfig(), "belowname-objective");
        }
    }

    /**
     * Passes true to the apply and scoreboard calls where the refresh timer passes false, and
     * unlike the timer it does not call updateScores.
     */
    private void applyAll(Player player) {
        headerFooterManager.update(player);
        formattingManager.update(player);
        playerListObjective.apply(player, true);
        belowNameObjective.apply(player, true);
        scoreboardManager.createOrUpdate(player, true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Apply after a short delay (10 ticks)
        Bukkit.getScheduler().runTaskLater(plugin, () -> applyAll(p), 10L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // On quit each manager drops its per-player state at once, in the same handler tick,
        // unlike join and world change.
        headerFooterManager.clear(p);
        formattingManager.clear(p);
        scoreboardManager.remove(p);
        playerListObjective.remove(p);
        belowNameObjective.remove(p);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        // World change is handled on the next tick; the scoreboard step runs before header and
        // formatting, and the objective displays are left to the next refresh pass.
        Bukkit.getScheduler().runTask(plugin, () -> {
            scoreboardManager.onWorldChange(p);
            headerFooterManager.update(p);
            formattingManager.update(p);
        });
    }

    public AnimationManager getAnimationManager() {
        return animationManager;
    }

    public PlaceholderResolver getPlaceholderResolver() {
        return placeholderResolver;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public TabFormattingManager getFormattingManager() {
        return formattingManager;
    }

    public HeaderFooterManager getHeaderFooterManager() {
        return headerFooterManager;
    }

    /**
     * Returns the same instance as getScoreboardManager.
     */
    public ScoreboardManager getScoreboardManagerPublic() {
        return scoreboardManager;
    }
}
