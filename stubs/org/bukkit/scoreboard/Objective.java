// Stand-in for the Paper API: an objective of a scoreboard: its title, display slot and the entries' scores.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

/**
 * Keeps entry scores that Scoreboard reads to build its view; unregistering twice here does not
 * throw, unlike Paper, which throws IllegalStateException.
 */
public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private RenderType renderType = RenderType.INTEGER;
    final Map<String, Integer> scores = new HashMap<>();

    Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        scoreboard.display(this, slot);
    }

    public void setRenderType(RenderType renderType) {
        this.renderType = renderType;
    }

    public Score getScore(String entry) {
        return new Score(this, entry);
    }

    /** Used by Score. */
    void setScore(String entry, int score) {
        scores.put(entry, score);
    }

    public void unregister() {
        scoreboard.remove(this);
    }
}
