// Stand-in for the Paper API: a scoreboard's teams and objectives by name, shown to the players who have it.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class Scoreboard {
    private final Map<String, Team> teams = new HashMap<>();
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<DisplaySlot, Objective> slots = new EnumMap<>(DisplaySlot.class);

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    void remove(Team team) {
        teams.remove(team.getName());
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    /** Used by Objective: an objective takes a display slot from the one that had it. */
    void display(Objective objective, DisplaySlot slot) {
        slots.values().remove(objective);
        slots.put(slot, objective);
    }

    void remove(Objective objective) {
        objectives.remove(objective.getName());
        slots.values().remove(objective);
    }

    /** Takes the entry's scores off every objective. */
    public void resetScores(String entry) {
        objectives.values().forEach(objective -> objective.scores.remove(entry));
    }

    /**
     * What a client shown this scoreboard sees, by part ("" for nothing): the sidebar's title and lines (highest
     * score first, each its team's prefix, entry and suffix), the scores in the tab list and below the names, and
     * the prefixes and suffixes of the players' nametags.
     */
    public Map<String, String> view() {
        Map<String, String> view = new LinkedHashMap<>();
        Objective sidebar = slots.get(DisplaySlot.SIDEBAR);
        List<String> lines = new ArrayList<>();
        if (sidebar != null) {
            new TreeMap<>(sidebar.scores).entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .forEach(score -> lines.add(nametag(score.getKey(), Server.plain(Component.text(score.getKey())))));
        }
        view.put("sidebar", sidebar == null ? ""
                : "title: " + Server.plain(sidebar.displayName()) + " | lines: " + String.join(" / ", lines));
        view.put("tab scores", scores(slots.get(DisplaySlot.PLAYER_LIST), false));
        view.put("below name", scores(slots.get(DisplaySlot.BELOW_NAME), true));
        Map<String, String> tags = new TreeMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            String tag = nametag(player.getName(), player.getName());
            if (!tag.equals(player.getName())) {
                tags.put(player.getName(), tag);
            }
        }
        view.put("nametags", String.join(", ",
                tags.entrySet().stream().map(tag -> tag.getKey() + ": " + tag.getValue()).toList()));
        return view;
    }

    /** The shown text in the team of the entry: its prefix, the text and its suffix. */
    private String nametag(String entry, String text) {
        for (Team team : teams.values()) {
            if (team.hasEntry(entry)) {
                return Server.plain(team.prefix()) + text + Server.plain(team.suffix());
            }
        }
        return text;
    }

    private static String scores(Objective objective, boolean titled) {
        if (objective == null) {
            return "";
        }
        List<String> scores = new ArrayList<>();
        new TreeMap<>(objective.scores).forEach((entry, score) -> scores.add(entry + " " + score));
        return (titled ? Server.plain(objective.displayName()) + ": " : "") + String.join(", ", scores);
    }
}
