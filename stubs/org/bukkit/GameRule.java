// Stand-in for the Paper API: a world's game rule, with the type of its value.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Integer> SPAWN_RADIUS = new GameRule<>("spawnRadius");
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>("playersSleepingPercentage");

    private final String name;

    private GameRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
