// Stand-in for the Paper API: a world's game rule, by its vanilla name.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>("playersSleepingPercentage");
    public static final GameRule<Integer> SPAWN_RADIUS = new GameRule<>("spawnRadius");

    private final String name;

    private GameRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
